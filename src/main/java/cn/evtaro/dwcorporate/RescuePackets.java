/*
 * The rescue-contract request from RescueScreen to the server: a request id, an action and its
 * JSON body. The server answers with a CorporatePackets.View carrying rescueView JSON.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public final class RescuePackets {
    private RescuePackets() {}

    /**
     * Runs on the server thread once handle has queued it. RescueService builds the whole answer,
     * then rescueView and requestId are stamped on so RescueScreen can tell this view apart and
     * match it to the request it sent. The view's message field becomes the View's status text.
     */
    private static void process(ServerPlayer player, Request packet) {
        JsonObject view = RescueService.handle(player, packet.action(), body(packet.json()));
        view.addProperty("rescueView", true);
        view.addProperty("requestId", packet.id());
        CorporatePackets.send(player, new CorporatePackets.View("rescue", true, false, view.get("message").getAsString(), view.toString()));
    }

    /** The computer page RescueComputerPage asks the app "rescue" the same actions; a refusal keeps okay false in the data. */
    static void computer(ServerPlayer player, String action, JsonObject body) {
        // The same RescueService.handle call as the phone packet, but the JSON goes back through
        // ComputerRuntime under the app name "rescue" instead of as a CorporatePackets.View, and
        // no requestId is added.
        JsonObject view = RescueService.handle(player, action, body);
        ComputerRuntime.view(player, "rescue", view.toString(), view.get("message").getAsString(), 0);
    }

    /**
     * Text that does not parse, or that parses to something other than an object (for example
     * "[1]"), becomes an empty object. RescueService then sees an action with no fields rather
     * than an exception escaping the network work.
     */
    private static JsonObject body(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException invalid) {
            return new JsonObject();
        }
    }

    public record Request(String id, String action, String json) {
        /**
         * Strings are written as id, action, json with limits 36, 32 and 16384; decode must read
         * them in this order with the same limits. A canonical UUID id is exactly 36 characters.
         */
        public static void encode(Request packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.id, 36);
            buffer.m_130072_(packet.action, 32);
            buffer.m_130072_(packet.json, 16_384);
        }

        public static Request decode(FriendlyByteBuf buffer) {
            return new Request(buffer.m_130136_(36), buffer.m_130136_(32), buffer.m_130136_(16_384));
        }

        public static void handle(Request packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            // Only packets that travel client to server and come with a sending player are
            // processed. The packet is marked handled either way, so anything else is silently
            // dropped.
            if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER && sender != null)
                context.enqueueWork(() -> process(sender, packet));
            context.setPacketHandled(true);
        }
    }
}
