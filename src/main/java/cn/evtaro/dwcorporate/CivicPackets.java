/*
 * Defines the client-to-server civic request packet carrying an id, an action name and a JSON
 * string. encode and decode write and read the three strings in the same order with the same
 * length caps. handle passes a packet to process on the server's work queue only when it arrived
 * from a client with a known sender player.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public final class CivicPackets {

    private CivicPackets() {}

    static void register() {
        CorporateMod.CHANNEL.registerMessage(7, Request.class, Request::encode, Request::decode,
                Request::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The computer's 个人履历 / 世界纪事 pages ask the app "civic" the same actions.
        ComputerRuntime.app("civic", (player, action, data) -> {
            JsonObject view = CivicRecords.handle(player, action, data);
            ComputerRuntime.view(player, "civic", view.toString(), view.get("message").getAsString(), 0);
        });
    }
    private static void process(ServerPlayer player, Request packet) {
        JsonObject data;
        try {
            data = JsonParser.parseString(packet.json()).getAsJsonObject();
        } catch (RuntimeException invalid) {
            data = new JsonObject();
        }
        reply(player, packet.id(), CivicRecords.handle(player, packet.action(), data));
    }
    /** Sends the civic view back to the phone screen that asked, matched by its request id. */
    static JsonObject reply(ServerPlayer player, String id, JsonObject payload) {
        payload.addProperty("civicView", true);
        payload.addProperty("requestId", id);
        CorporatePackets.send(player, new CorporatePackets.View("civic", true, false, payload.get("message").getAsString(), payload.toString()));
        return payload;
    }

    public record Request(String id, String action, String json) {

        public static void encode(Request packet, FriendlyByteBuf buffer) {
            // The caps 36, 16 and 2048 must match the limits in decode, field for field and in
            // order, or reading fails.
            buffer.m_130072_(packet.id, 36);
            buffer.m_130072_(packet.action, 16);
            buffer.m_130072_(packet.json, 2048);
        }

        public static Request decode(FriendlyByteBuf buffer) {
            return new Request(
                    buffer.m_130136_(36),
                    buffer.m_130136_(16),
                    buffer.m_130136_(2048));
        }

        public static void handle(Request packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Packets sent the wrong way, or with no sending player, are dropped without
            // processing.
            if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER
                    && context.getSender() != null) {
                context.enqueueWork(() -> process(context.getSender(), packet));
            }
            // Marked handled in every case, including dropped packets.
            context.setPacketHandled(true);
        }
    }
}
