/*
 * The corporate mod's side of the economy mod's computer server: which computer actions reach the
 * corporate handler, the player's phone id, and the reply pushed to an open computer app.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerServer;

import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

final class ComputerRuntime {
    private ComputerRuntime() {}

    interface Handler {
        void handle(ServerPlayer player, String action, JsonObject args);
    }

    /** Only the listed action names reach the handler. */
    static void actions(Set<String> names, Handler handler) {
        ComputerServer.actions(names, handler::handle);
    }

    /** Every request to the computer app with this key reaches the handler. */
    static void app(String app, Handler handler) {
        ComputerServer.app(app, handler::handle);
    }

    static Optional<String> mobile(ServerPlayer player) {
        return ComputerServer.mobile(player);
    }

    /** Pushes a reply to the player's open computer app; the economy server keeps no invention id. */
    static void view(ServerPlayer player, String app, String json, String status, int capturedInventionId) {
        ComputerServer.reply(player, app, json, status);
    }
}
