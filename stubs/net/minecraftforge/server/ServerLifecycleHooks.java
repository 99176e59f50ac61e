// Stand-in for Forge's ServerLifecycleHooks: the running integrated server, or null.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Loader hook (ModLoader.serverStarting/serverStopped). */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
