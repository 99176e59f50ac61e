// Stand-in for Forge's NetworkEvent: here only its Context, handed to a message handler on the receiving side.
package net.minecraftforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;

        /** Loader hook (SimpleChannel): sender is the sending player on the server side, null on the client. */
        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }

        public ServerPlayer getSender() { return sender; }

        /** Queues the work onto the receiving side's main thread. */
        public void enqueueWork(Runnable work) {
            if (direction == NetworkDirection.PLAY_TO_SERVER) sender.f_8924_.execute(work);
            else Minecraft.m_91087_().execute(work);
        }

        /** Nothing waits on the flag in this single-JVM transport. */
        public void setPacketHandled(boolean handled) { }
    }
}
