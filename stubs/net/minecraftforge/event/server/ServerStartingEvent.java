// Stand-in for Forge's ServerStartingEvent: Forge-bus event fired before the integrated server runs its first tick.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) { super(server); }
}
