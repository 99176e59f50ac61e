/*
 * Shared presentation of rescue contracts for RescueScreen (phone) and RescueComputerPage
 * (computer); contract logic is J17.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.TaskMaterialDelivery;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

final class RescuePresentation {
    private RescuePresentation() {}

    static final String[] FILTERS = {"VISIBLE", "MINE", "ACTIVE", "CLOSED"};
    static final String[] FILTER_NAMES = {"可申请", "我的", "进行中", "已结束"};
    static final String[] SCOPES = {"INVITED", "GROUP"};
    static final String[] SCOPE_NAMES = {"指定好友", "任务小组"};

    record Action(String id, String label) {}

    private static JsonElement get(JsonObject object, String key) {
        if (object == null || !object.has(key)) return null;
        JsonElement value = object.get(key);
        return value.isJsonPrimitive() ? value : null;
    }

    /** "" when the object is null or the key is missing, null or not a primitive; numbers as text. */
    static String s(JsonObject object, String key) { JsonElement value = get(object, key); return value == null ? "" : value.getAsString(); }

    /** 0 when missing or not a number. */
    static long n(JsonObject object, String key) {
        JsonElement value = get(object, key);
        try { return value == null ? 0L : value.getAsLong(); } catch (RuntimeException e) { return 0L; }
    }

    /** False unless the value is true or "true". */
    static boolean b(JsonObject object, String key) { JsonElement value = get(object, key); return value != null && "true".equals(value.getAsString()); }

    static String type(String type) { return switch (type) { case "SUPPLY" -> "物资补给"; case "ESCORT" -> "护送"; default -> type; }; }

    static String date(long millis) { return DateTimeFormatter.ofPattern("MM-dd HH:mm").format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())); }

    static String state(String status) { throw new UnsupportedOperationException("J17"); }
    static JsonObject identity(JsonObject contract) { throw new UnsupportedOperationException("J17"); }
    static String previewText(JsonObject contract, JsonObject preview) { throw new UnsupportedOperationException("J17"); }
    static String details(JsonObject contract, JsonObject data) { throw new UnsupportedOperationException("J17"); }
    static List<Action> actions(JsonObject contract, String self, boolean hasPreview) { throw new UnsupportedOperationException("J17"); }
    static boolean validPreview(JsonObject contract, JsonObject preview) { throw new UnsupportedOperationException("J17"); }
    static JsonObject publication(Map<String, String> drafts, String type, String scope, String photo,
                                  List<TaskMaterialDelivery.Requirement> items, String sixth) { throw new UnsupportedOperationException("J17"); }
}
