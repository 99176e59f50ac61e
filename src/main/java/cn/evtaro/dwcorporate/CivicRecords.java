/*
 * Receives completions from company tasks, government orders and rescue contracts, answers screen
 * actions, and converts between JSON and CivicRules.State. Every method here returns a fixed null,
 * false or zero and writes nothing.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

/** Civic records for corporate, logistics, government, and private closures. */
public final class CivicRecords {
    private static Gson JSON;
    private CivicRecords() {}

    public static CivicRules.State read(JsonObject json) { return null; }
    private static void put(JsonObject json, CivicRules.State state) {}

    static void company(CorporateService.Tx tx, TaskService.Task task) {}

    public static void government(JsonObject order, String issuer, String item, String reason, boolean success, long at) {}

    static void rescue(JsonObject contract, RescueRules.Contract rule) {}

    /**
     * Returns null for every action, so callers get no reply object.
     */
    public static JsonObject handle(ServerPlayer player, String action, JsonObject data) {
        return null;
    }

    private static JsonObject row(String playerId, CivicRules.Profile profile, CivicRules.Event event, boolean self) {
        return null;
    }

    private static String eventTitle(JsonObject event) {
        return null;
    }

    private static long completedTime(JsonObject j) {
        return 0L;
    }

    private static boolean matchesId(String playerId, CivicRules.Event event) {
        return false;
    }
}
