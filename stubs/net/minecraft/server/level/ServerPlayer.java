// Stand-in for Minecraft 1.20.1's ServerPlayer: a joined player with its server and an operator permission level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** Launcher hook: operator level (console "op" sets 2). */
    public int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile, new Inventory());
        this.f_8924_ = server;
    }

    /** hasPermissions */
    public boolean m_20310_(int level) { return permissionLevel >= level; }
}
