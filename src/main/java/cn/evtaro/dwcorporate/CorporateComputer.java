/*
 * Routes the computer actions listed here to the corporate phone action handler on the server, and
 * captures the resulting view for the computer app. register installs data lookups and hands
 * ACTIONS to ComputerRuntime with handle as the callback. handle keeps the player and args in a
 * thread-local Context for exactly the duration of CorporateMod.phoneComputerAction. capture,
 * called with a View during that call, reads the Context and forwards the view through
 * ComputerRuntime.view.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerPlayer;

final class CorporateComputer {
    /**
     * Set only inside handle's try block and removed in finally, so no Context outlives its action
     * or leaks to a later call on the same thread.
     */
    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();
    /**
     * Only these action names reach handle.
     */
    private static final Set<String> ACTIONS = new HashSet<>(java.util.List.of(
            "bind_prepare", "bind_commit", "sync", "manage", "finance", "generate_wage",
            "task_detail", "material_generate_task", "nursing_follow", "nursing_toggle",
            "nursing_direct_toggle", "nursing_check", "cash_transfer",
            "job_apply", "job_ready", "group_apply", "demote", "remove", "move_recruit",
            "create_group", "create", "recruit_generate", "approve", "reject",
            "withdraw_join_request", "report_detail", "report_monitor",
            "report_monitor_destruct", "report_monitor_assign", "report_assign",
            "report_payout", "report_cancel", "resign", "mail_read", "mail_delete",
            "mail_read_all", "mail_clear", "mail_reply", "mail_mark_read",
            "material_mark_read", "material_delete", "material_submit", "material_finish",
            "chat_unread",
            "chat_direct", "chat_star", "chat_open", "chat_send", "chat_read", "chat_sync",
            "chat_image", "chat_profile", "cash_balance", "cash_inspect", "notice_refresh",
            "notice_write", "civil_index", "achievement_detail", "report_view",
            "material_draft_sync", "material_draft_clear", "mail_open", "mail_resign",
            "task_refresh", "task_create", "task_publish", "task_claim", "task_release", "task_submit", "task_approve",
            "task_rework", "task_cancel", "task_group_create", "task_group_invite", "task_group_accept", "task_group_decline",
            "task_group_remove", "task_group_leave", "task_group_set", "task_group_confirm", "task_group_claim"));

    static void register() {
        CorporateComputerApps.install(CorporateData::json, CorporateData.Structure::first,
                CorporateData.Command::find, CorporateData.Group::find,
                CorporateData.Task::find, CorporateData.Chat::photo, CorporateData::corporate);
        ComputerRuntime.actions(ACTIONS, CorporateComputer::handle);}

    private static void handle(ServerPlayer player, String action, JsonObject args) {
        // The sync token is trimmed and capped at 128 characters.
        String sync = text(args, "sync", 128);
        CorporateData.UnderCover undercover = null;
        // A sync token switches the action to the player's deep-cover identity, if it matches.
        if (!sync.isBlank()) {
            undercover = CorporateData.deepCover(player);
            // Every check must pass: a deep cover exists, its mobile matches the player's, and its
            // token equals sync. Any mismatch drops the action silently.
            if (undercover == null || !undercover.mobile().equals(ComputerRuntime.mobile(player))
                    || !undercover.token().equals(sync)) return;
            // From here the action, Context and mobile all use the cover player.
            player = undercover.player();
        }
        try {
            CURRENT.set(new Context(player, args));
            // A null action becomes an empty string, and the mobile falls back to the player's
            // UUID string.
            CorporateMod.phoneComputerAction(player, action == null ? "" : action,
                    ComputerRuntime.mobile(player).orElse(player.getUUID().toString()));
        } finally {
            CURRENT.remove();
            // The cover is put back after the action, keyed by the cover player's UUID, because
            // player was reassigned above.
            if (undercover != null) CorporateData.deepCovers.put(player.getUUID(), undercover);
        }
    }

    static boolean capture(ServerPlayer player, CorporatePackets.View view) {
        Context current = CURRENT.get();
        // Identity check: only a view for the same player on the thread running handle is
        // captured.
        if (current == null || current.player() != player) return false;
        // The desktop workspace opener (manage) goes straight to the client, not to the computer app.
        if (view.open() && !view.mobile()) return false;
        JsonObject args = current.args();
        // Mail and material mutations are not captured; false leaves the view to the caller's
        // normal path.
        boolean mailMutation = bool(args, "mailMutation") || bool(args, "materialMutation");
        ToIntFunction<JsonObject> captured = source ->
                (int) Math.max(0L, Math.min(1_000L, number(source, "capturedInventionId")));
        String app = text(args, "app", 64);
        if (!mailMutation) ComputerRuntime.view(player, app, app.equals("company_mail") && view.json().contains("\"mailView\"")
                ? mailRows(view.json(), text(args, "tab", 16)) : view.json(), view.status(), captured.applyAsInt(args));
        return !mailMutation;
    }

    /** The page's body while handle runs, else empty. */
    static JsonObject args() {
        Context current = CURRENT.get();
        return current == null ? new JsonObject() : current.args();
    }

    /**
     * The computer mail page reads the mail of its tab ("" or "defense") as rows; a defense mail
     * row carries the chat fields of the defense broadcast test.
     */
    private static String mailRows(String json, String tab) {
        JsonObject view = JsonParser.parseString(json).getAsJsonObject();
        JsonArray rows = new JsonArray();
        for (var element : view.has("mail") ? view.remove("mail").getAsJsonArray() : new JsonArray()) {
            JsonObject row = element.getAsJsonObject();
            boolean defense = "territory_defense".equals(text(row, "sourceType", 64)) && number(row, "sourceChatId") > 0;
            if (defense != tab.equals("defense")) continue;
            if (defense) { row.addProperty("sender", "system"); row.addProperty("recipient", ""); row.addProperty("roleLabel", "领地防御"); }
            rows.add(row);
        }
        view.addProperty("tab", tab.equals("defense") ? "defense" : "");
        view.add("rows", rows);
        return view.toString();
    }

    /** A whole number of the body, held to the int range. */
    static int integer(JsonObject source, String key) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, number(source, key)));
    }

    /**
     * Missing or non-primitive keys give "". Otherwise the value is trimmed and cut to max
     * characters, so "  abc  " with max 2 gives "ab".
     */
    static String text(JsonObject source, String key, int max) {
        return source.has(key) && source.get(key).isJsonPrimitive()
                ? source.get(key).getAsString().trim().substring(0, Math.min(max,
                source.get(key).getAsString().trim().length())) : "";
    }

    /**
     * Any parse failure yields 0, so "1.5" or "x" both give 0.
     */
    static long number(JsonObject source, String key) {
        try {
            return source.has(key) && source.get(key).isJsonPrimitive()
                    ? Long.parseLong(source.get(key).getAsString().trim()) : 0L;
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    private static boolean bool(JsonObject source, String key) {
        return source.has(key) && source.get(key).isJsonPrimitive()
                && source.get(key).getAsBoolean();
    }

    private record Context(ServerPlayer player, JsonObject args) {}
}
