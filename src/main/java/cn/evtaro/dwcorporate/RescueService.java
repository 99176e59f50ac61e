/*
 * Holds shared static state for rescue contracts and offers static entry points to publish,
 * preview, confirm, view, sweep and clear them. The state is a set of static fields: offers and a
 * long per player, both keyed by UUID, and a long per string key. Alongside them sit a Gson
 * instance, a logger, a loaded flag and a failure-log timestamp. As written, every method returns
 * a fixed null, false or zero and the void methods do nothing. No field is assigned or read here,
 * and no call order is enforced.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;
import cn.evtaro.deadworldeconomy.TaskMaterialDelivery;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class RescueService {
    /**
     * Record cap of 512, visible across the package rather than kept private.
     */
    static final int MAX_RECORDS = 512;
    /**
     * Fixed key string, private to this class.
     */
    private static final String KEY = "rescueContractsV1";
    /**
     * Static and non-final, so the map is shared by every caller and stays null until something
     * assigns it.
     */
    private static Map<UUID, Offer> OFFERS;
    private static Map<UUID, Long> LAST;
    private static Map<String, Long> DUE;
    private static Gson JSON;
    private static Logger LOG;
    private static boolean loaded;
    private static long nextFailureLog;

    private RescueService() {}

    /**
     * Mutable holder pairing one contract with its material requirements, a publication string and
     * a map from string keys to long payment amounts. All fields are public and stay null until
     * assigned.
     */
    public static final class Entry {
        public RescueRules.Contract contract;
        public List<TaskMaterialDelivery.Requirement> requirements;
        public String publication;
        public Map<String, Long> payments;
    }

    /**
     * Immutable snapshot of one pending offer. It holds the order and version it targets, the
     * recipient player, a private preview, a token and an until time. The connection is typed as
     * Object, so any value fits there.
     */
    private record Offer(Object connection, String order, long version,
            ServerPlayer recipient, TaskMaterialDelivery.PrivatePreview preview,
            String token, long until) {}

    private static String who(ServerPlayer player) {
        return null;
    }

    private static void need(boolean condition, String message) {}

    private static String text(JsonObject body, String key) {
        return null;
    }

    private static long number(JsonObject body, String key) {
        return 0L;
    }

    private static JsonObject records(JsonObject root) {
        return null;
    }

    static Entry read(JsonElement element) {
        return null;
    }

    private static String escrow(String order) {
        return null;
    }

    private static CorporateLedgerApi.Movement movement(String code, String group, long cost) {
        return null;
    }

    private static void stage(CorporateLedgerApi.Snapshot snapshot, Entry entry) {}

    private static void remember(RescueRules.Contract contract) {}

    private static void commit(CorporateLedgerApi.Snapshot snapshot, Entry entry,
            List<CorporateLedgerApi.Movement> movements, String action, String detail) {}

    private static List<CorporateLedgerApi.Movement> settlement(Entry entry, RescueRules.Settlement settlement) {
        return null;
    }

    private static boolean member(CorporateLedgerApi.Snapshot snapshot, String group, String player) {
        return false;
    }

    private static boolean scope(CorporateLedgerApi.Snapshot snapshot, ServerPlayer player,
            RescueRules.Contract contract) {
        return false;
    }

    /**
     * Same as the three-argument scope overload but with an extra CorporateService.State argument.
     */
    private static boolean scope(CorporateLedgerApi.Snapshot snapshot, ServerPlayer player,
            RescueRules.Contract contract, CorporateService.State state) {
        return false;
    }

    private static RescueRules.Point location(ServerPlayer player) {
        return null;
    }

    private static boolean at(ServerPlayer player, RescueRules.Point point) {
        return false;
    }

    private static ServerPlayer online(ServerPlayer player, String id) {
        return null;
    }

    private static String hash(String value) {
        return null;
    }

    private static long minutes(JsonObject body, String key) {
        return 0L;
    }

    static String publish(ServerPlayer actor, JsonObject body, long now) {
        return null;
    }

    private static long signed(JsonObject body, String key) {
        return 0L;
    }

    static String operate(ServerPlayer player, String action, JsonObject body, long now) {
        return null;
    }

    /**
     * The public overload takes a ledger snapshot; the package-visible one below takes only the
     * group string.
     */
    public static boolean groupLocked(CorporateLedgerApi.Snapshot snapshot, String group) {
        return false;
    }

    static boolean groupLocked(String group) {
        return false;
    }

    private static void validateGroup(CorporateLedgerApi.Snapshot snapshot, RescueRules.Contract contract) {}

    static JsonObject preview(ServerPlayer player, String order, long version, long now) {
        return null;
    }

    static String confirm(ServerPlayer player, String token, long now) {
        return null;
    }

    public static JsonObject handle(ServerPlayer player, String body, JsonObject root) {
        return null;
    }

    public static JsonObject view(ServerPlayer player, String order) {
        return null;
    }

    private static JsonObject view(ServerPlayer player, String order, JsonObject root) {
        return null;
    }

    private static JsonObject visible(ServerPlayer player, Entry entry, boolean full) {
        return null;
    }

    public static boolean canReadPhoto(ServerPlayer player, String order) {
        return false;
    }

    public static void sweep(long now) {}

    private static void logFailure(RuntimeException failure) {}

    public static void logout(UUID id) {}

    public static void stop() {}

}
