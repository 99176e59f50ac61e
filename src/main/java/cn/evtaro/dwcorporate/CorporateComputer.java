/*
 * Routes the computer actions listed here to the corporate phone action handler on the server, and
 * captures the resulting view for the computer app. register installs data lookups and hands
 * ACTIONS to ComputerRuntime with handle as the callback. handle keeps the player and args in a
 * thread-local Context for exactly the duration of CorporateMod.phoneComputerAction. capture,
 * called with a View during that call, reads the Context and forwards the view through
 * ComputerRuntime.view.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;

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
            "material_draft_sync", "material_draft_clear",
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
            CorporateMod.phoneComputerAction(player, ComputerRuntime.mobile(player).orElse(player.getUUID().toString()),
                    text(args, "company", 32), args.has("revision") ? number(args, "revision") : -1L,
                    request(action == null ? "" : action, args));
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
        JsonObject args = current.args();
        // Mail and material mutations are not captured; false leaves the view to the caller's
        // normal path.
        boolean mailMutation = bool(args, "mailMutation") || bool(args, "materialMutation");
        ToIntFunction<JsonObject> captured = source ->
                (int) Math.max(0L, Math.min(1_000L, number(source, "capturedInventionId")));
        if (!mailMutation) ComputerRuntime.view(player, text(args, "app", 64), view.json(), view.status(),
                captured.applyAsInt(args));
        return !mailMutation;
    }

    /**
     * The page's body as the action's request: target, role, amount, minutes, periods, cliff,
     * taskId (or task), text, photo; task_refresh pages by taskPage.
     */
    private static CorporateService.Request request(String action, JsonObject args) {
        long amount = number(args, action.equals("task_refresh") ? "taskPage" : "amount");
        return new CorporateService.Request(action, text(args, "target", 64), text(args, "role", 64), amount,
                integer(args, "minutes"), integer(args, "periods"), integer(args, "cliff"),
                number(args, args.has("taskId") ? "taskId" : "task"), text(args, "text", 1000), text(args, "photo", 64));
    }

    private static int integer(JsonObject source, String key) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, number(source, key)));
    }

    /**
     * Missing or non-primitive keys give "". Otherwise the value is trimmed and cut to max
     * characters, so "  abc  " with max 2 gives "ab".
     */
    private static String text(JsonObject source, String key, int max) {
        return source.has(key) && source.get(key).isJsonPrimitive()
                ? source.get(key).getAsString().trim().substring(0, Math.min(max,
                source.get(key).getAsString().trim().length())) : "";
    }

    /**
     * Any parse failure yields 0, so "1.5" or "x" both give 0.
     */
    private static long number(JsonObject source, String key) {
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

    private record Context(ServerPlayer player, JsonObject args) {
        private Context(ServerPlayer player, JsonObject args){this.player=player;this.args=args;}}
}
