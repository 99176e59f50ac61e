/*
 * Receives completions from company tasks, government orders and rescue contracts, answers screen
 * actions, and converts between JSON and CivicRules.State. The civic state is kept under the key
 * "civic" of the ledger's corporate JSON (a field of CorporateService.State, so a corporate Tx
 * carries it).
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;
import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/** Civic records for corporate, logistics, government, and private closures. */
public final class CivicRecords {
    private static Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Events a page holds (the screens draw at most eight rows above their paging keys). */
    private static final int PAGE = 8;
    private CivicRecords() {}

    public static CivicRules.State read(JsonObject json) {
        JsonElement stored = json == null ? null : json.get("civic");
        CivicRules.State state = stored != null && stored.isJsonObject() ? JSON.fromJson(stored, CivicRules.State.class) : new CivicRules.State();
        if (state.profiles == null) state.profiles = new LinkedHashMap<>();
        if (state.rescuePairs == null) state.rescuePairs = new LinkedHashMap<>();
        return state;
    }
    private static void put(JsonObject json, CivicRules.State state) { json.add("civic", JSON.toJsonTree(state)); }

    /** An approved company task: each assignee (every share of a group task) gets PROJECT, a material task LOGISTICS. */
    static void company(CorporateService.Tx tx, TaskService.Task task) {
        if (tx.state.civic == null) tx.state.civic = read(null);
        List<String> players = task.groupShares != null && !task.groupShares.isEmpty() ? List.copyOf(task.groupShares.keySet()) : List.of(task.assignee);
        for (String player : players)
            if (CivicRules.player(player))
                CivicRules.record(tx.state.civic, player, "task:" + tx.symbol + ":" + task.id, task.materials != null ? "LOGISTICS" : "PROJECT",
                        tx.symbol + " 集团任务 #" + task.id + "：" + task.description, tx.now, true, true);
    }

    /** A government order outcome for the player who took it; only a success is credited and may be published. */
    public static void government(JsonObject order, String issuer, String item, String reason, boolean success, long at) {
        String player = CorporateLedgerApi.playerKey(ComputerScreen.s(order, "assignee"));
        if (!CivicRules.player(player)) return;
        commit(state -> CivicRules.record(state, player, "order:" + issuer + ":" + ComputerScreen.s(order, "id"), "COMMISSION",
                (success ? "完成政府委托：" : "未完成政府委托：") + eventTitle(order) + " · " + item + (reason == null || reason.isBlank() ? "" : " · " + reason),
                at, success, success), "政府委托履历");
    }

    /**
     * A closed rescue contract for its owner and its recipient. Private: never published. A
     * contract settled in under a minute, or a pair that already counted within PARTNER_WINDOW (in
     * either direction), keeps its record without decoration progress.
     */
    static void rescue(JsonObject contract, RescueRules.Contract rule) {
        String owner = ComputerScreen.s(contract, "owner"), recipient = ComputerScreen.s(contract, "recipient");
        if (!CivicRules.player(owner) || !CivicRules.player(recipient) || owner.equals(recipient)) return;
        long completed = completedTime(contract);
        boolean settled = java.util.Set.of("COMPLETED", "SETTLED").contains(ComputerScreen.s(contract, "status"));
        String pair = owner.compareTo(recipient) < 0 ? owner + "|" + recipient : recipient + "|" + owner;
        commit(state -> {
            Long last = state.rescuePairs.get(pair);
            boolean credited = settled && completed - ComputerScreen.n(contract, "created") >= 60_000L
                    && (last == null || completed - last >= CivicRules.PARTNER_WINDOW);
            if (credited) state.rescuePairs.put(pair, completed);
            for (String player : List.of(owner, recipient))
                CivicRules.record(state, player, "rescue:" + (player.equals(owner) ? recipient : owner) + ":" + ComputerScreen.s(contract, "id"),
                        "RESCUE", "私人协作：" + eventTitle(contract) + (settled ? "" : "（未完成）"), completed, credited, false);
        }, "救援协作履历");
    }

    /** Applies a change to the civic state at the current ledger revision; a refused commit fails with its message. */
    private static void commit(Consumer<CivicRules.State> change, String label) {
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        JsonObject json = snapshot.corporate() == null ? new JsonObject() : snapshot.corporate().deepCopy();
        CivicRules.State state = read(json);
        change.accept(state);
        put(json, state);
        CorporateLedgerApi.Result result = CorporateLedgerApi.commit(snapshot.revision(), json, List.of(), label, "SYSTEM");
        if (!result.ok()) throw new IllegalArgumentException(result.message());
    }

    /**
     * Answers view, equip, privacy and publish with the civic view: the player's profile, counts
     * and unlocks, and one page of events of the requested section (own records for profile and
     * history; for chronicle the published events of public cards, newest first). A change must
     * name the profile revision of the view it was made on.
     */
    public static JsonObject handle(ServerPlayer player, String action, JsonObject data) {
        String self = CorporateMod.actor(player).name();
        String message = "";
        boolean okay = true;
        try {
            switch (action) {
                case "view" -> {}
                case "equip", "privacy", "publish" -> commit(state -> {
                    CivicRules.Profile profile = CivicRules.profile(state, self);
                    if (ComputerScreen.n(data, "revision") != profile.revision) throw new IllegalArgumentException("履历已更新，请刷新后核对");
                    boolean visible = ComputerScreen.n(data, "visible") == 1;
                    if (action.equals("equip")) CivicRules.equip(state, self, ComputerScreen.s(data, "title"), ComputerScreen.s(data, "style"));
                    else if (action.equals("privacy")) CivicRules.privacy(state, self, visible);
                    else CivicRules.publish(state, self, ComputerScreen.s(data, "id"), visible);
                }, "履历设置");
                default -> throw new IllegalArgumentException("未知操作");
            }
            message = switch (action) {
                case "equip" -> "已装备：" + CivicPresentation.title(ComputerScreen.s(data, "title")) + " / " + CivicPresentation.style(ComputerScreen.s(data, "style"));
                case "privacy" -> ComputerScreen.n(data, "visible") == 1 ? "个人卡片已公开" : "个人卡片已隐藏";
                case "publish" -> ComputerScreen.n(data, "visible") == 1 ? "已刊登到世界纪事" : "已撤下此条纪事";
                default -> "";
            };
        } catch (IllegalArgumentException refused) {
            okay = false;
            message = refused.getMessage();
        }
        CivicRules.State state = read(CorporateLedgerApi.snapshot().corporate());
        CivicRules.Profile profile = CivicRules.profile(state, self);
        boolean chronicle = ComputerScreen.s(data, "section").equals("chronicle");
        List<JsonObject> rows = new ArrayList<>();
        if (chronicle) {
            for (Map.Entry<String, CivicRules.Profile> entry : state.profiles.entrySet())
                for (CivicRules.Event event : entry.getValue().events.values())
                    if (CivicRules.shown(entry.getValue(), event)) rows.add(row(entry.getKey(), entry.getValue(), event, false));
        } else {
            for (CivicRules.Event event : profile.events.values()) rows.add(row(self, profile, event, true));
        }
        rows.sort(Comparator.comparingLong(CivicRecords::completedTime).reversed());
        int pages = Math.max(1, (rows.size() + PAGE - 1) / PAGE);
        int page = Math.clamp(ComputerScreen.n(data, "page"), 0, pages - 1);
        JsonObject out = new JsonObject();
        out.addProperty("okay", okay);
        out.addProperty("message", message);
        out.addProperty("page", page);
        out.addProperty("pages", pages);
        out.addProperty("revision", profile.revision);
        out.addProperty("self", self);
        out.addProperty("title", profile.title);
        out.addProperty("style", profile.style);
        out.addProperty("visible", profile.visible);
        JsonObject counts = new JsonObject();
        for (String kind : CivicRules.KINDS) counts.addProperty(kind, profile.events.values().stream().filter(e -> e.kind.equals(kind)).count());
        out.add("counts", counts);
        out.add("unlocks", JSON.toJsonTree(profile.unlocks));
        JsonArray events = new JsonArray();
        rows.subList(page * PAGE, Math.min(rows.size(), page * PAGE + PAGE)).forEach(events::add);
        out.add("events", events);
        return out;
    }

    /**
     * One event as the screens read it. Another player's chronicle row carries only the player,
     * the equipped title, the kind and the day; its id names the player too, so rows stay distinct.
     */
    private static JsonObject row(String playerId, CivicRules.Profile profile, CivicRules.Event event, boolean self) {
        JsonObject row = new JsonObject();
        row.addProperty("id", self ? event.id : playerId + "/" + event.id);
        row.addProperty("kind", event.kind);
        row.addProperty("player", playerId);
        row.addProperty("title", profile.title);
        row.addProperty("completed", self ? event.completed : event.completed - Math.floorMod(event.completed + 8 * 3_600_000L, 86_400_000L));
        if (!self) return row;
        row.addProperty("reason", event.reason);
        row.addProperty("publicAllowed", event.publicAllowed);
        row.addProperty("published", event.published);
        return row;
    }

    private static String eventTitle(JsonObject event) {
        String title = ComputerScreen.s(event, "title");
        return title.isBlank() ? "#" + ComputerScreen.s(event, "id") : title;
    }

    private static long completedTime(JsonObject j) {
        long completed = ComputerScreen.n(j, "completed");
        return completed > 0 ? completed : System.currentTimeMillis();
    }
    private static boolean matchesId(String playerId, CivicRules.Event event) {
        return false;
    }
}
