/*
 * Shared presentation of rescue contracts for RescueScreen (phone) and RescueComputerPage
 * (computer): labels, the detail and preview texts, the actions a viewer may take and the publish
 * body. The server decides; the actions only offer what it would accept.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.TaskMaterialDelivery;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class RescuePresentation {
    private RescuePresentation() {}

    /**
     * FILTERS and FILTER_NAMES are parallel by index, as are SCOPES and SCOPE_NAMES, so a new
     * entry must be added at the same position in both arrays.
     */
    static final String[] FILTERS = {"VISIBLE", "MINE", "ACTIVE", "CLOSED"};
    static final String[] FILTER_NAMES = {"可申请", "我的", "进行中", "已结束"};
    static final String[] SCOPES = {"INVITED", "GROUP"};
    static final String[] SCOPE_NAMES = {"指定好友", "任务小组"};

    /**
     * The id is the action name passed back to the rescue handler when the button is pressed; the
     * label is the button text.
     */
    record Action(String id, String label) {}

    /**
     * Only primitives come back. A missing key, JSON null, an array or an object all give null,
     * which is what makes s, n and b fall back to "", 0 and false.
     */
    private static JsonElement get(JsonObject object, String key) {
        if (object == null || !object.has(key)) return null;
        JsonElement value = object.get(key);
        return value.isJsonPrimitive() ? value : null;
    }

    /** "" when the object is null or the key is missing, null or not a primitive; numbers as text. */
    static String s(JsonObject object, String key) { JsonElement value = get(object, key); return value == null ? "" : value.getAsString(); }

    /** 0 when missing or not a number. */
    static long n(JsonObject object, String key) {
        // getAsLong also parses numeric strings, so "12" gives 12, while "abc" or true throw and
        // are turned into 0.
        JsonElement value = get(object, key);
        try { return value == null ? 0L : value.getAsLong(); } catch (RuntimeException e) { return 0L; }
    }

    /** False unless the value is true or "true". */
    static boolean b(JsonObject object, String key) { JsonElement value = get(object, key); return value != null && "true".equals(value.getAsString()); }

    /**
     * An unknown type or status code is shown raw rather than hidden, here and in state.
     */
    static String type(String type) { return switch (type) { case "SUPPLY" -> "物资补给"; case "ESCORT" -> "护送"; default -> type; }; }

    /**
     * Formats in the local machine's default time zone, with no year; a deadline of 0 shows the
     * epoch in that zone.
     */
    static String date(long millis) { return DateTimeFormatter.ofPattern("MM-dd HH:mm").format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())); }

    static String state(String status) {
        return switch (status) {
            case "OPEN" -> "招募中"; case "ACTIVE" -> "执行中"; case "DISPUTED" -> "协商中"; case "COMPLETED" -> "已完成结算";
            case "SETTLED" -> "协商结清"; case "REVOKED" -> "已撤回退款"; case "EXPIRED" -> "到期退款"; default -> status;
        };
    }

    /** The body an action on this contract starts from: its id and the version the player saw. */
    static JsonObject identity(JsonObject contract) {
        JsonObject body = new JsonObject();
        body.addProperty("id", s(contract, "id"));
        body.addProperty("version", n(contract, "version"));
        return body;
    }

    /**
     * Backpack counts in preview.quantities are matched to requirement rows by position. With
     * three requirements and quantities [5, 2], the third row gets no "背包可交" note. The validity
     * line appears only when until is positive.
     */
    static String previewText(JsonObject contract, JsonObject preview) {
        StringBuilder text = new StringBuilder("交接明细 · " + s(contract, "title") + "\n接收方 " + s(preview, "recipient") + " · 执行方合计 " + n(preview, "reward") + " CR\n");
        JsonArray quantities = preview != null && preview.has("quantities") && preview.get("quantities").isJsonArray() ? preview.getAsJsonArray("quantities") : new JsonArray();
        int i = 0;
        for (JsonElement row : requirements(contract)) {
            text.append("\n").append(s(row.getAsJsonObject(), "item")).append(" × ").append(n(row.getAsJsonObject(), "count"));
            if (i < quantities.size()) text.append("（背包可交 ").append(quantities.get(i).getAsLong()).append("）");
            i++;
        }
        if (n(preview, "until") > 0) text.append("\n\n预览有效至 ").append(date(n(preview, "until"))).append("；确认时按原物品整批扣取。");
        return text.toString();
    }

    /**
     * With no contract, or an empty one, only the terms text is shown. Otherwise the heading lines
     * come first, and each optional section below is added only when its field is present.
     */
    static String details(JsonObject contract, JsonObject data) {
        if (contract == null || contract.size() == 0) return s(data, "terms");
        StringBuilder text = new StringBuilder(s(contract, "title") + "\n" + type(s(contract, "type")) + " · " + state(s(contract, "status"))
                + " · 报酬 " + n(contract, "reward") + " CR\n发布者 " + s(contract, "owner") + " · 截止 " + date(n(contract, "deadline"))
                + "\n范围 " + (s(contract, "scope").equals("GROUP") ? "任务小组 " + s(contract, "group") : "指定好友")
                + "\n参与者 " + names(contract, "participants") + "\n条件 " + (s(contract, "details").isEmpty() ? "（确认参与者后可见）" : s(contract, "details")));
        // Each point is printed only when its key holds an object. The key decides the label, so
        // an ESCORT contract may show both the meeting point and the destination.
        for (String place : List.of("meeting", "destination")) {
            JsonObject point = contract.has(place) && contract.get(place).isJsonObject() ? contract.getAsJsonObject(place) : null;
            if (point != null) text.append(place.equals("meeting") ? "\n会合点 " : "\n护送终点 ").append(s(point, "dimension")).append(" ")
                    .append(n(point, "x")).append(", ").append(n(point, "y")).append(", ").append(n(point, "z"));
        }
        for (JsonElement row : requirements(contract))
            text.append("\n物资 ").append(s(row.getAsJsonObject(), "item")).append(" × ").append(n(row.getAsJsonObject(), "count"));
        if (!s(contract, "reason").isEmpty()) text.append("\n协商 ").append(s(contract, "disputeBy")).append("：").append(s(contract, "reason"));
        if (!s(contract, "offerBy").isEmpty()) text.append("\n分配方案 执行方合计 ").append(n(contract, "offer")).append(" CR · 提出 ")
                .append(s(contract, "offerBy")).append(" · 已同意 ").append(names(contract, "agreed"));
        if (b(contract, "revoked")) text.append("\n发布者已停止提供位置与照片");
        // One settlement line per entry in payments, in the map's order, each with the amount paid
        // to that player.
        if (contract.has("payments") && contract.get("payments").isJsonObject())
            for (Map.Entry<String, JsonElement> paid : contract.getAsJsonObject("payments").entrySet())
                text.append("\n结算 ").append(paid.getKey()).append(" ").append(paid.getValue().getAsLong()).append(" CR");
        return text.append("\n\n").append(s(data, "terms")).toString();
    }

    /** The buttons the viewer may press on this contract; the server checks each again. */
    static List<Action> actions(JsonObject contract, String self, boolean hasPreview) {
        // Only OPEN, ACTIVE and DISPUTED contracts offer anything; every other status gives an
        // empty list. For an ACTIVE SUPPLY contract a participant first gets preview, and confirm
        // replaces it only after a valid preview is held. agree is offered only while an offer
        // stands that the viewer has not yet agreed to.
        List<Action> actions = new ArrayList<>();
        String status = s(contract, "status");
        boolean mine = s(contract, "owner").equals(self), joined = listed(contract, "participants", self), party = mine || joined;
        if (status.equals("OPEN")) {
            if (!mine && !joined) actions.add(new Action("propose", "申请承接"));
            // The owner can start only after at least one participant has been accepted; the names
            // call returns "" for an empty or missing list.
            if (mine && !names(contract, "participants").isEmpty()) actions.add(new Action("accept", "确认全部参与者并开始"));
            if (mine) actions.add(new Action("revoke", "撤回委托并退款"));
        } else if (status.equals("ACTIVE") || status.equals("DISPUTED")) {
            if (joined && status.equals("ACTIVE") && s(contract, "type").equals("SUPPLY"))
                actions.add(hasPreview ? new Action("confirm", "确认扣取并交接") : new Action("preview", "核对背包并预览交接"));
            if (party && !s(contract, "offerBy").isEmpty() && !listed(contract, "agreed", self))
                actions.add(new Action("agree", "同意分配 " + n(contract, "offer") + " CR"));
            if (party) actions.add(new Action("offer", "提出分配方案"));
            if (party && status.equals("ACTIVE")) actions.add(new Action("dispute", "提出协商"));
            if (mine && !b(contract, "revoked")) actions.add(new Action("revoke", "停止提供位置与照片"));
        }
        return actions;
    }

    /** A preview answered for this contract at the version shown, with its token. */
    static boolean validPreview(JsonObject contract, JsonObject preview) {
        // Every check must hold: a non-blank token, a non-empty contract id, the same id and the
        // same version. A preview taken at version 3 is rejected once the contract reaches version
        // 4, so the player must preview again.
        return preview != null && !s(preview, "token").isBlank() && !s(contract, "id").isEmpty()
                && s(preview, "id").equals(s(contract, "id")) && n(preview, "version") == n(contract, "version");
    }

    /** The publish body from the draft fields (same defaults as the fields); the sixth argument, blank from both callers, adds nothing. */
    static JsonObject publication(Map<String, String> drafts, String type, String scope, String photo,
                                  List<TaskMaterialDelivery.Requirement> items, String sixth) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("scope", scope);
        // Each value is sent trimmed and as a string, the numbers included; an empty draft takes
        // the same default, such as "100" for reward.
        for (String[] field : new String[][] {{"title", ""}, {"details", ""}, {"reward", "100"}, {"publicMinutes", "60"}, {"completionMinutes", "60"}})
            body.addProperty(field[0], drafts.getOrDefault(field[0], field[1]).trim());
        if (scope.equals("GROUP")) body.addProperty("group", drafts.getOrDefault("group", "").trim());
        else body.addProperty("audience", drafts.getOrDefault("audience", "").trim());
        // An escort carries x, y, z and no requirements; any other type carries the requirements
        // list built from items, even when it is empty.
        if (type.equals("ESCORT")) for (String axis : List.of("x", "y", "z")) body.addProperty(axis, drafts.getOrDefault(axis, "").trim());
        else {
            JsonArray requirements = new JsonArray();
            for (TaskMaterialDelivery.Requirement item : items) {
                JsonObject row = new JsonObject();
                row.addProperty("item", item.item());
                row.addProperty("count", item.count());
                requirements.add(row);
            }
            body.add("requirements", requirements);
        }
        body.addProperty("photo", photo == null ? "" : photo);
        return body;
    }

    /**
     * A missing or non-array requirements field yields an empty array, so the loops in previewText
     * and details simply add no rows.
     */
    private static JsonArray requirements(JsonObject contract) {
        return contract != null && contract.has("requirements") && contract.get("requirements").isJsonArray() ? contract.getAsJsonArray("requirements") : new JsonArray();
    }

    /**
     * Exact string match; entries that are not primitives are skipped, and a missing or non-array
     * field means not listed.
     */
    private static boolean listed(JsonObject contract, String key, String name) {
        if (contract == null || !contract.has(key) || !contract.get(key).isJsonArray()) return false;
        for (JsonElement entry : contract.getAsJsonArray(key)) if (entry.isJsonPrimitive() && entry.getAsString().equals(name)) return true;
        return false;
    }

    /**
     * Joins the entries with "、"; a missing or non-array field gives "".
     */
    private static String names(JsonObject contract, String key) {
        List<String> names = new ArrayList<>();
        if (contract != null && contract.has(key) && contract.get(key).isJsonArray())
            for (JsonElement entry : contract.getAsJsonArray(key)) names.add(entry.getAsString());
        return String.join("、", names);
    }
}
