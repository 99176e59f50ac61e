/*
 * Defines the two photo messages and how each is written, read and dispatched. Request travels
 * from client to server and goes to PhotoStore.handle with the sending player; Reply travels back
 * and reaches PhotoClient.receive only on a client. Each decode reads fields in the order its
 * encode writes them, with the same length bounds, so changing one side alone breaks every
 * message.
 */
package cn.evtaro.dwcorporate;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public final class PhotoPackets {
    public record Request(String kind, String id, int offset, int total, byte[] data) {
        public static void encode(Request request, FriendlyByteBuf buffer) {
            buffer.m_130072_(request.kind, 12);
            buffer.m_130072_(request.id, 36);
            buffer.writeInt(request.offset);
            buffer.writeInt(request.total);
            buffer.m_130087_(request.data);
        }

        public static Request decode(FriendlyByteBuf buffer) {
            // The data bound is PhotoMediaPolicy.CHUNK, the same per-chunk ceiling
            // PhotoMediaTransfer.append enforces.
            return new Request(
                    buffer.m_130136_(12),
                    buffer.m_130136_(36),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.m_130101_(PhotoMediaPolicy.CHUNK)
            );
        }

        public static void handle(Request request, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context value = context.get();
            // Requests from the wrong direction or without a sending player are dropped, yet still
            // marked handled below.
            if (value.getDirection() == NetworkDirection.PLAY_TO_SERVER && value.getSender() != null) {
                // enqueueWork runs the store call on the main server thread rather than the
                // network thread.
                value.enqueueWork(() -> PhotoStore.handle(value.getSender(), request));
            }
            value.setPacketHandled(true);
        }
    }

    public record Reply(String kind, String id, int offset, int total, byte[] data,
                        String json, String status) {
        public static void encode(Reply reply, FriendlyByteBuf buffer) {
            buffer.m_130072_(reply.kind, 12);
            buffer.m_130072_(reply.id, 36);
            buffer.writeInt(reply.offset);
            buffer.writeInt(reply.total);
            buffer.m_130087_(reply.data);
            buffer.m_130072_(reply.json, 32768);
            buffer.m_130072_(reply.status, 512);
        }

        public static Reply decode(FriendlyByteBuf buffer) {
            return new Reply(
                    buffer.m_130136_(12),
                    buffer.m_130136_(36),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.m_130101_(PhotoMediaPolicy.CHUNK),
                    buffer.m_130136_(32768),
                    buffer.m_130136_(512)
            );
        }

        public static void handle(Reply reply, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context value = context.get();
            if (value.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
                // DistExecutor confines the PhotoClient reference to the client side, so a
                // dedicated server never runs that code.
                value.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT,
                        () -> () -> PhotoClient.receive(reply)
                ));
            }
            value.setPacketHandled(true);
        }
    }
}
