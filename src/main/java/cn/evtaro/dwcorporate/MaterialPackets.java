/*
 * The material-task request from MaterialTaskScreen to the server: a request id, the screen's
 * token, the company and one operation with its JSON body. The server answers with a
 * CorporatePackets.View carrying materialView JSON.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public final class MaterialPackets {
    private MaterialPackets() {}

    /** The member as text: "" when missing or JSON null, any primitive through getAsString. */
    static String text(JsonObject root, String name) {
        if (root == null || !root.has(name)) return "";
        JsonElement value = root.get(name);
        return value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static void process(ServerPlayer player, Request packet) {
        throw new UnsupportedOperationException("J16");
    }

    public record Request(String requestId, String token, boolean mobile, String company, String operation,
                          String json) {
        public static void encode(Request packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.requestId, 36);
            buffer.m_130072_(packet.token, 64);
            buffer.writeBoolean(packet.mobile);
            buffer.m_130072_(packet.company, 16);
            buffer.m_130072_(packet.operation, 16);
            buffer.m_130072_(packet.json, 8192);
        }

        public static Request decode(FriendlyByteBuf buffer) {
            return new Request(buffer.m_130136_(36), buffer.m_130136_(64), buffer.readBoolean(),
                    buffer.m_130136_(16), buffer.m_130136_(16), buffer.m_130136_(8192));
        }

        public static void handle(Request packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER && sender != null)
                context.enqueueWork(() -> process(sender, packet));
            context.setPacketHandled(true);
        }
    }
}
