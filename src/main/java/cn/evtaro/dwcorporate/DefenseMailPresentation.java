/*
 * Decides how territory-defense mail is classified, filtered, counted as unread and marked read
 * for the corporate mailbox. Mail counts as defense only with sourceType "territory_defense" and a
 * positive sourceChatId. Such mail appears solely under the CATEGORY filter, and that filter shows
 * nothing else. The JSON readers fall back to "", 0 or false on missing, null or unconvertible
 * fields, so malformed rows are filtered rather than thrown. rows feeds the unread checks, the
 * phone badge and markVisible, which mutates the same objects it returns.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** 集团邮箱中领地防御的分类、筛选与已读规则共用逻辑。 */
public final class DefenseMailPresentation {
    public static final String CATEGORY = "领地防御";

    private static final List<String> FILTERS = List.of(
            "全部", "未读", "人事", "招聘", "任务", "财务", "股权", CATEGORY);

    private DefenseMailPresentation() {
    }

    private static String str(JsonObject source, String name) {
        try {
            return source == null || !source.has(name) || source.get(name).isJsonNull()
                    ? "" : source.get(name).getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static long num(JsonObject source, String name) {
        try {
            return source == null || !source.has(name) || source.get(name).isJsonNull()
                    ? 0L : source.get(name).getAsLong();
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    private static boolean flag(JsonObject source, String name) {
        try {
            return source != null && source.has(name) && !source.get(name).isJsonNull()
                    && source.get(name).getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Both conditions are needed; a defense source with a chat id of 0 or less is classified by
     * its own category field.
     */
    public static boolean defense(JsonObject mail) {
        return "territory_defense".equals(str(mail, "sourceType")) && num(mail, "sourceChatId") > 0L;
    }

    public static String category(JsonObject mail) {
        return defense(mail) ? CATEGORY : str(mail, "category");
    }

    public static String[] filters() {
        return FILTERS.toArray(new String[0]);
    }

    public static Set<String> filterSet() {
        return Set.copyOf(FILTERS);
    }

    /**
     * Unknown values give indexOf -1 and so restart at "全部", and CATEGORY, being last, wraps back
     * to "全部".
     */
    public static String nextFilter(String current) {
        return FILTERS.get((FILTERS.indexOf(current) + 1) % FILTERS.size());
    }

    public static boolean matches(JsonObject mail, String filter) {
        // Defense mail is excluded even from "全部" and "未读".
        if (defense(mail)) {
            return CATEGORY.equals(filter);
        }
        if (CATEGORY.equals(filter)) {
            return false;
        }
        return "全部".equals(filter)
                || ("未读".equals(filter) && !flag(mail, "read"))
                || category(mail).equals(filter);
    }

    public static List<JsonObject> rows(JsonObject data, String filter, boolean locked) {
        List<JsonObject> out = new ArrayList<>();
        // A locked, absent or non-array mailbox yields an empty list, not null.
        if (locked || data == null || !data.has("mail") || !data.get("mail").isJsonArray()) {
            return out;
        }
        for (JsonElement element : data.getAsJsonArray("mail")) {
            if (element.isJsonObject() && matches(element.getAsJsonObject(), filter)) {
                out.add(element.getAsJsonObject());
            }
        }
        return out;
    }

    public static boolean unread(JsonObject data, String filter) {
        // The mailLocked key must be present and false; data without that key never reports
        // unread.
        return data != null && data.has("mailLocked") && !flag(data, "mailLocked")
                && rows(data, filter, false).stream().anyMatch(mail -> !flag(mail, "read"));
    }

    public static int phoneUnread(JsonObject data, String filter, String label) {
        if (data == null || !data.has("mailLocked") || flag(data, "mailLocked")) {
            return 0;
        }
        // -1 means no mail matched the label. Otherwise the result is 1 for unread or 0 for read,
        // with "● " prefixed to the title when unread. Example: label "● 报告" with one unread mail
        // titled 报告 gives 1.
        int state = -1;
        for (JsonObject mail : rows(data, filter, false)) {
            // Mail with no read field is left out of the badge check.
            if (!mail.has("read")) {
                continue;
            }
            int unread = flag(mail, "read") ? 0 : 1;
            String expected = (unread == 0 ? "" : "● ") + str(mail, "title");
            if (!expected.equals(label)) {
                continue;
            }
            // Matches that disagree on read state give 0 instead of a mixed result.
            if (state != -1 && state != unread) {
                return 0;
            }
            state = unread;
        }
        return state;
    }

    public static int phoneBadge(JsonObject data, String label) {
        Screen current = Minecraft.m_91087_().f_91080_;
        // The filter comes from the open mailbox screen, or "全部" when another screen is open.
        String filter = current instanceof CorporateMailboxScreen page ? page.filter : "全部";
        return phoneUnread(data, filter, label);
    }

    public static Set<String> ordinaryNoticeKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (var entry : CorporateNoticeClient.rows.entrySet()) {
            // Only defense notices are excluded, so the kept keys can be handled without touching
            // defense reminders.
            if (!"mail:defense".equals(entry.getValue().kind())) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    public static void readVisible(CorporateMailboxScreen screen) {
        if (screen.locked()) {
            return;
        }
        markVisible(screen.data, screen.filter, false,
                id -> CorporateNoticeClient.read("mail:" + screen.symbol + ":" + id));
        screen.status = "当前分类已标记已读；其他分类提醒保留。";
    }

    /** 只标记当前筛选下可见的邮件为已读，并重新统计未读数。 */
    public static int markVisible(JsonObject data, String filter, boolean locked,
            java.util.function.LongConsumer read) {
        // Ids of 0 or less are skipped, neither reported nor flagged. The unread total is then
        // recounted over the whole mailbox, not just the filtered rows, and stored in "unread".
        if (locked) {
            return 0;
        }
        int marked = 0;
        for (JsonObject mail : rows(data, filter, false)) {
            long id = num(mail, "id");
            if (id <= 0L) {
                continue;
            }
            read.accept(id);
            mail.addProperty("read", true);
            marked++;
        }
        long unread = 0L;
        if (data.has("mail") && data.get("mail").isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray("mail")) {
                if (element.isJsonObject() && !flag(element.getAsJsonObject(), "read")) {
                    unread++;
                }
            }
        }
        data.addProperty("unread", unread);
        return marked;
    }

    public static void open(Screen returnTo, boolean personal, String company, String symbol) {
        CorporateMailboxScreen screen = new CorporateMailboxScreen(returnTo, personal, company, symbol);
        // The filter is set before the screen is handed to Minecraft, so the mailbox opens on the
        // defense category, and refresh runs after that.
        screen.filter = CATEGORY;
        Minecraft.m_91087_().m_91152_(screen);
        screen.refresh(true);
    }
}
