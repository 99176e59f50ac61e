// Stand-in for the game's connection: the single-JVM transport carrying encoded packets between the integrated server and the client.
package net.minecraftforge.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public final class LocalNetwork {
    /** The server player the client plays as (set by the launcher at login); null when not connected. */
    public static volatile ServerPlayer clientPlayer;

    private record Packet(SimpleChannel channel, NetworkDirection direction, ServerPlayer player, FriendlyByteBuf buffer) { }

    private static final Queue<Packet> IN_FLIGHT = new ConcurrentLinkedQueue<>();

    /** Channel hook: queues one encoded packet; player is the sender (to server) or the target (to client). */
    public static void queue(SimpleChannel channel, NetworkDirection direction, ServerPlayer player, FriendlyByteBuf buffer) {
        IN_FLIGHT.add(new Packet(channel, direction, player, buffer));
    }

    public static boolean pending() { return !IN_FLIGHT.isEmpty(); }

    /** Delivers every in-flight packet; a packet to a player the client does not play as is dropped. */
    public static boolean pump() {
        boolean delivered = false;
        for (Packet packet; (packet = IN_FLIGHT.poll()) != null; ) {
            if (packet.direction() == NetworkDirection.PLAY_TO_CLIENT && packet.player() != clientPlayer) continue;
            packet.channel().receive(packet.buffer(), packet.direction(), packet.player());
            delivered = true;
        }
        return delivered;
    }
}
