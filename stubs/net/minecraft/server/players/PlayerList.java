// Stand-in for Minecraft 1.20.1's PlayerList: the online players, joined and removed by the launcher.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final ServerLevel level = new ServerLevel();
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** getPlayer */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    /** getPlayers (read-only view) */
    public List<ServerPlayer> m_11314_() { return Collections.unmodifiableList(players); }

    /** Launcher hook: a new player with the offline-mode UUID of name joins (the online one if already joined). */
    public ServerPlayer join(String name) {
        ServerPlayer online = byName(name);
        if (online != null) return online;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        players.add(player);
        return player;
    }

    /** Launcher hook: the player leaves. */
    public void leave(ServerPlayer player) { players.remove(player); }

    /** Launcher hook: the online player of that name (any case), or null. */
    public ServerPlayer byName(String name) {
        for (ServerPlayer player : players) if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        return null;
    }
}
