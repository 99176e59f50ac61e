/*
 * The two corporate messages on CorporateMod.CHANNEL. Action carries one request from a client
 * screen to the server; View carries the server's reply JSON back. Each decode reads the fields in
 * the order encode writes them, with the same caps.
 */
package cn.evtaro.dwcorporate;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Serializes the two corporate messages on CorporateMod.CHANNEL. Action goes from client to
 * server, and its handler queues CorporateService.handle for the sending player on the main
 * thread. View goes from server to client, and its handler queues CorporateClient.receive, only on
 * the client dist. send offers each view to the two computer capture hooks first and puts it on
 * the channel only when neither takes it. The caps below bound every string field, on both the
 * encode and the decode side.
 */
public final class CorporatePackets {
    /**
     * Character caps per string field. encode and decode share them, so a field written under a
     * cap is read back under the same one; JSON gets the largest because it carries whole reply
     * views.
     */
    static final int TOKEN = 64;
    static final int COMPANY = 32;
    static final int NAME = 64;
    static final int TEXT = 4096;
    static final int PHOTO = 64;
    static final int STATUS = 2048;
    static final int JSON = 262_144;

    private CorporatePackets() {}

    /** Offers the view to the computer bridges first; only an uncaptured view goes on the channel. */
    static void send(ServerPlayer player, View view) {
        // The || stops at the first hook that captures. ComputerMaterials is never offered a view
        // CorporateComputer took, and a captured view never reaches the client screen.
        if (CorporateComputer.capture(player, view) || ComputerMaterials.capture(player, view)) return;
        CorporateMod.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), view);
    }

    private static void write(FriendlyByteBuf buffer, String value, int cap) {
        // Null becomes the empty string, so the decoded record carries "" where the sender had
        // null.
        buffer.m_130072_(Objects.toString(value, ""), cap);
    }

    public record Action(String token, boolean mobile, String company, long revision,
                         CorporateService.Request request) {
        public static void encode(Action packet, FriendlyByteBuf buffer) {
            CorporateService.Request r = packet.request;
            write(buffer, packet.token, TOKEN);
            buffer.writeBoolean(packet.mobile);
            write(buffer, packet.company, COMPANY);
            buffer.writeLong(packet.revision);
            // The request's fields follow in the order of the Request constructor that decode
            // calls, so a new field has to go at the same position in both methods.
            write(buffer, r.action(), NAME);
            write(buffer, r.target(), NAME);
            write(buffer, r.role(), NAME);
            buffer.writeLong(r.amount());
            buffer.writeInt(r.minutes());
            buffer.writeInt(r.periods());
            buffer.writeInt(r.cliff());
            buffer.writeLong(r.taskId());
            write(buffer, r.text(), TEXT);
            write(buffer, r.photo(), PHOTO);
        }

        public static Action decode(FriendlyByteBuf buffer) {
            String token = buffer.m_130136_(TOKEN);
            boolean mobile = buffer.readBoolean();
            String company = buffer.m_130136_(COMPANY);
            long revision = buffer.readLong();
            // Java evaluates arguments left to right, so these reads consume the buffer in the
            // order encode wrote them: action, target, role, amount, minutes, periods, cliff,
            // taskId, text, photo.
            CorporateService.Request request = new CorporateService.Request(buffer.m_130136_(NAME),
                    buffer.m_130136_(NAME), buffer.m_130136_(NAME), buffer.readLong(), buffer.readInt(),
                    buffer.readInt(), buffer.readInt(), buffer.readLong(), buffer.m_130136_(TEXT),
                    buffer.m_130136_(PHOTO));
            return new Action(token, mobile, company, revision, request);
        }

        public static void handle(Action packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            // A packet from the wrong direction or without a sending player is dropped but still
            // marked handled. The work is queued rather than run where the packet arrives.
            if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER && sender != null)
                context.enqueueWork(() -> CorporateService.handle(sender, packet));
            context.setPacketHandled(true);
        }
    }

    public record View(String token, boolean mobile, boolean open, String status, String json) {
        public static void encode(View packet, FriendlyByteBuf buffer) {
            write(buffer, packet.token, TOKEN);
            buffer.writeBoolean(packet.mobile);
            buffer.writeBoolean(packet.open);
            write(buffer, packet.status, STATUS);
            write(buffer, packet.json, JSON);
        }

        public static View decode(FriendlyByteBuf buffer) {
            return new View(buffer.m_130136_(TOKEN), buffer.readBoolean(), buffer.readBoolean(),
                    buffer.m_130136_(STATUS), buffer.m_130136_(JSON));
        }

        public static void handle(View packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // DistExecutor keeps CorporateClient from being touched outside the client dist.
            // setPacketHandled follows in every case, as in Action.
            if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT)
                context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> CorporateClient.receive(packet)));
            context.setPacketHandled(true);
        }
    }
}
