/*
 * Corporate pages of the base mod's computer: the task centre ("tasks") and the company
 * mailbox ("company_mail").
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;
import cn.evtaro.deadworldeconomy.ComputerUi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

/**
 * Registers two pages with the base computer screen. Each page keeps its selection in its own
 * fields and the server view in c.data. Requests go through c.request, tagged with the app and the
 * revision. build recreates the widgets on each c.rebuild, and drafts carry typed text across
 * rebuilds.
 */
final class CorporateComputerPages {
    private CorporateComputerPages() {}

    static void register() {
        // The first argument is the page key; the same key is the icon name.
        ComputerScreen.register("tasks", "任务中心", "接单 / 提交报告", "tasks", Tasks::new);
        ComputerScreen.register("company_mail", "集团邮箱", "通知 / 辞职", "mail", Mail::new);
    }

    /** Display label of a task status. */
    static String state(String status) { return status.equals("REWORK") ? "退回修改" : MaterialTaskScreen.state(status); }

    /** A corporate computer page: requests go to the open app with args(), typed text survives rebuilds in drafts. */
    abstract static class Base implements ComputerScreen.Page {
        final ComputerScreen c;
        /**
         * fields holds the boxes of the current build only. remember copies their text into
         * drafts, and field seeds new boxes from drafts.
         */
        final Map<String, String> drafts = new HashMap<>();
        final Map<String, EditBox> fields = new HashMap<>();

        Base(ComputerScreen c) { this.c = c; }

        /** Every request carries the app whose page sent it, so the server can route the view back. */
        JsonObject args() { JsonObject out = new JsonObject(); out.addProperty("app", this.c.app()); out.addProperty("revision", ComputerScreen.n(this.c.data, "revision")); return out; }
        JsonObject textArg(String text) { JsonObject out = this.args(); out.addProperty("text", text); return out; }
        void send(String action) { this.send(action, new JsonObject()); }
        void send(String action, JsonObject payload) {
            JsonObject body = this.args();
            // JsonObject.add replaces an existing key, so a payload entry named app or revision
            // overrides the value from args.
            payload.entrySet().forEach(entry -> body.add(entry.getKey(), entry.getValue()));
            this.c.request(this.c.app(), action, body);
        }

        /** Page state lives in c.data; subclasses repair their selections. */
        @Override public void update() {}
        @Override public void remember() { this.fields.forEach((name, box) -> this.drafts.put(name, box.m_94155_())); }

        /** List panel on the left, detail panel on the right, from top down to y 308. */
        void split(GuiGraphics g, int top) { this.c.panel(g, 122, top, 187, 308 - top); this.c.panel(g, 317, top, 311, 308 - top); }
        void key(int x, int y, int w, String label, Runnable action) { this.key(x, y, w, label, true, action); }
        void key(int x, int y, int w, String label, boolean enabled, Runnable action) { this.c.button(x, y, w, label, enabled, action); }
        void field(String name, int x, int y, int w, String hint, String initial, int maxLength) {
            // A remembered draft wins over initial. For example, minutes shows "60" only until
            // typed text has been remembered.
            this.fields.put(name, this.c.input(x, y, w, hint, this.drafts.getOrDefault(name, initial), maxLength));
        }
        /**
         * When the box is not part of this build, the remembered draft is used, and "" when there
         * is none.
         */
        String value(String name) { EditBox box = this.fields.get(name); return box != null ? box.m_94155_() : this.drafts.getOrDefault(name, ""); }
    }

    /** The computer task centre. */
    static final class Tasks extends Base {
        /** Id of the task to show. */
        long selected;

        /**
         * Zero-based page of eight rows.
         */
        int page;
        boolean creating, grouped;
        /**
         * Image id attached to the next report; cleared after a confirmed submit.
         */
        String photo = "";

        Tasks(ComputerScreen c) { super(c); }

        JsonArray rows() { return ComputerScreen.array(this.c.data, "tasks"); }
        /**
         * Returns an empty object when no row matches; callers test size() == 0.
         */
        JsonObject current() { for (var e : rows()) if (ComputerScreen.n(e.getAsJsonObject(), "id") == selected) return e.getAsJsonObject(); return new JsonObject(); }
        /** A task action on the selected task after the computer's two-click confirmation. */
        void act(String action, String text, String warning) {
            // Only a submit carries the photo. The confirmation key is the action plus the whole
            // payload JSON, so changing text, task or photo between the two clicks gives a
            // different key.
            JsonObject payload = this.textArg(text); payload.addProperty("taskId", selected); payload.addProperty("photo", action.equals("task_submit") ? photo : "");
            // After a confirmed send, the report draft (submit) or reason draft (other actions) is
            // removed and the live box is blanked, so the text does not come back on rebuild.
            if (this.c.confirm("task:" + action + payload, warning)) { this.send(action, payload); String key = action.equals("task_submit") ? "report" : "reason"; drafts.remove(key); if (fields.containsKey(key)) fields.get(key).m_94144_(""); if (action.equals("task_submit")) photo = ""; }
        }
        /**
         * One to twelve digits after trimming, otherwise 0. Example: " 250 " gives 250, while
         * "-5", "1e3" and a thirteen-digit value give 0.
         */
        long number(String name) { String v = value(name).strip(); return v.matches("[0-9]{1,12}") ? Long.parseLong(v) : 0; }
        void publish() {
            String target = value("assign").strip(), open = value("open").strip();
            JsonObject payload = this.textArg(value("text").strip());
            // A non-empty public time limit travels as role "D1:<minutes>", and the points field
            // travels as periods.
            payload.addProperty("target", target); payload.addProperty("role", open.isEmpty() ? "" : "D1:" + open); payload.addProperty("amount", number("reward"));
            payload.addProperty("minutes", number("minutes")); payload.addProperty("periods", number("points")); payload.addProperty("cliff", grouped ? 1 : 0);
            // An empty assignee publishes to the pool (task_publish); a name creates a task
            // assigned to that player.
            String action = target.isEmpty() ? "task_publish" : "task_create";
            if (this.c.confirm("task:" + action + payload, (target.isEmpty() ? "发布公开任务" : "派给 " + target) + " · 预留 " + number("reward") + " CR")) {
                // The six form drafts and boxes are dropped only after a confirmed publish, so a
                // cancelled confirmation keeps the input.
                this.send(action, payload); creating = false; for (String key : List.of("text", "reward", "minutes", "open", "points", "assign")) { drafts.remove(key); fields.remove(key); }
            }
        }
        List<String[]> photos() {
            JsonObject row = current(); List<String[]> out = new ArrayList<>();
            // Pairs of [member, photo id] for each group report that has a photo.
            for (var e : ComputerScreen.obj(row, "groupReports").entrySet()) if (!ComputerScreen.s(e.getValue().getAsJsonObject(), "photo").isBlank()) out.add(new String[] {e.getKey(), ComputerScreen.s(e.getValue().getAsJsonObject(), "photo")});
            // With no group photos, the task's own photo is credited to the assignee.
            if (out.isEmpty() && !ComputerScreen.s(row, "photo").isBlank()) out.add(new String[] {ComputerScreen.s(row, "assignee"), ComputerScreen.s(row, "photo")});
            return out;
        }

        @Override public String title() { return "任务中心"; }
        @Override public void open() { this.send("task_refresh"); }
        /**
         * Clamps page to the last page. Example: 17 rows give (17 − 1) / 8 = 2, and 0 rows give −1
         * / 8 = 0, because Java integer division truncates toward zero.
         */
        @Override public void update() { if (current().size() == 0) selected = 0; page = Math.max(0, Math.min(page, (rows().size() - 1) / 8)); }
        @Override public void build() {
            // The boxes of the previous build are discarded; their text survives only in drafts.
            this.fields.clear();
            this.key(126, 68, 88, "刷新", this::open);
            this.key(218, 68, 110, "任务协作小组", !ComputerScreen.flag(this.c.data, "taskLocked"), () -> this.c.push("task_groups", new CorporateComputerGroups(this.c)));
            // remember runs before toggling so that typed text survives the rebuild.
            this.key(332, 68, 100, creating ? "返回任务详情" : "发布任务", ComputerScreen.flag(this.c.data, "canPublish"), () -> { this.remember(); creating = !creating; this.c.rebuild(); });
            this.key(436, 68, 110, "救援与回收", () -> this.c.push("rescue", new RescueComputerPage(this.c)));
            // A locked view keeps only the four top keys.
            if (ComputerScreen.flag(this.c.data, "taskLocked")) return;
            JsonArray rows = rows();
            // Rows left on this page, at most eight. Example: 17 rows on page 2 leave one row.
            for (int i = 0; i < Math.min(8, rows.size() - page * 8); i++) {
                JsonObject row = rows.get(page * 8 + i).getAsJsonObject(); long id = ComputerScreen.n(row, "id");
                this.c.row(126, 102 + i * 25, 179, TaskScreen.label(row), id == selected && !creating, () -> { selected = id; creating = false; this.c.rebuild(); });
            }
            this.key(126, 315, 74, "上一页", page > 0, () -> { page--; this.c.rebuild(); });
            this.key(208, 315, 74, "下一页", (page + 1) * 8 < rows.size(), () -> { page++; this.c.rebuild(); });
            int x = 321, w = 296, half = 144;
            if (creating) {
                this.field("text", x, 104, w, "任务说明（1～800字）", "", 800);
                this.field("reward", x, 130, half, "奖励 CR", "", 12); this.field("minutes", x + 152, 130, half, "完成期限（分钟）", "60", 5);
                this.field("open", x, 156, half, "公开期限分钟（空=不计时）", "", 5);
                // Without canAward there is no points box, so number("points") reads the draft or
                // "" and sends 0.
                if (ComputerScreen.flag(this.c.data, "canAward")) this.field("points", x + 152, 156, half, "贡献点", "", 5);
                this.field("assign", x, 182, w, "指派给（留空＝发布到任务池）", "", 16);
                this.c.choice(x, 210, w, "允许小组协作", grouped, () -> { this.remember(); grouped = !grouped; this.c.rebuild(); });
                this.key(x, 240, w, "确认发布任务", this::publish);
                return;
            }
            JsonObject row = current();
            if (row.size() == 0) return;
            // Opens the first photo: a group report's photo when there is one, otherwise the
            // task's own.
            if (!photos().isEmpty()) this.key(x + 206, 102, 90, "报告照片", () -> this.c.viewImage(photos().getFirst()[1]));
            // Action blocks stack downward from y 206, 26 per line, in the order the flags allow
            // them.
            int y = 206;
            if (ComputerScreen.flag(row, "canClaim")) { this.key(x, y, w, "接取任务", () -> act("task_claim", "", "接取任务 #" + selected)); y += 26; }
            if (ComputerScreen.flag(row, "canRelease")) { this.key(x, y, w, "放回任务池", () -> act("task_release", "", "放回任务 #" + selected)); y += 26; }
            if (ComputerScreen.flag(row, "canSubmit")) {
                this.field("report", x, y, w, "报告（文字或照片至少一项）", "", 800); y += 26;
                // remember runs before the image picker so the report text survives the rebuild it
                // causes.
                this.key(x, y, half, photo.isBlank() ? "附照片" : "● 已附照片", this.c.hasImages(), () -> { this.remember(); this.c.selectImage(id -> photo = id); });
                this.key(x + 152, y, half, "提交报告", () -> act("task_submit", value("report").strip(), "提交任务 #" + selected + " 的报告")); y += 26;
            }
            if (ComputerScreen.flag(row, "canApprove") || ComputerScreen.flag(row, "canRework") || ComputerScreen.flag(row, "canCancel")) {
                this.field("reason", x, y, w, "验收意见 / 退回或撤销原因", "", 800); y += 26;
                this.key(x, y, 96, "验收", ComputerScreen.flag(row, "canApprove"), () -> act("task_approve", value("reason").strip(), "验收并发放 " + ComputerScreen.n(row, "payable") + " CR"));
                this.key(x + 100, y, 96, "退回", ComputerScreen.flag(row, "canRework"), () -> act("task_rework", value("reason").strip(), "退回任务 #" + selected + " 修改"));
                this.key(x + 200, y, 96, "撤销", ComputerScreen.flag(row, "canCancel"), () -> act("task_cancel", value("reason").strip(), "撤销任务 #" + selected + " 并退回预留奖励"));
            }
        }
        @Override public void backdrop(GuiGraphics g) { this.split(g, 98); }
        @Override public void draw(GuiGraphics g) {
            int x = 321, w = 296;
            if (ComputerScreen.flag(this.c.data, "taskLocked")) { this.c.empty(g, 135, 126, 473, 162, "tasks", "先加入一个集团", "公司任务只对本集团在职成员开放。"); return; }
            if (rows().isEmpty()) this.c.text(g, "暂无可见任务", 130, 106, 170, ComputerScreen.MUTED);
            if (creating) { this.c.text(g, "发布任务 · 奖励从公司账户预留，验收后发放", x, 268, w, ComputerScreen.MUTED); return; }
            JsonObject row = current();
            if (row.size() == 0) { this.c.empty(g, x, 130, w, 150, "tasks", "选择一项任务", "领取、提交报告与验收在此办理；小组协作见任务协作小组。"); return; }
            // Shows reports handed in against shares assigned for grouped tasks.
            String group = ComputerScreen.s(row, "groupName").isBlank() ? "" : " · 小组 " + ComputerScreen.s(row, "groupName") + "（已交 " + ComputerScreen.obj(row, "groupReports").size() + " / " + ComputerScreen.obj(row, "groupShares").size() + "）";
            this.c.text(g, "#" + selected + " · " + state(ComputerScreen.s(row, "status")) + group, x, 106, w - 96, ComputerScreen.ACCENT);
            this.c.text(g, "奖励 " + ComputerScreen.n(row, "reward") + " CR · 未付 " + ComputerScreen.n(row, "payable") + " CR · 贡献 +" + ComputerScreen.n(row, "contribution") + (ComputerScreen.flag(row, "groupAllowed") ? " · 可小组协作" : ""), x, 120, w, ComputerScreen.TEXT);
            this.c.text(g, "发布 " + ComputerScreen.s(row, "issuer") + " · 承接 " + (ComputerScreen.s(row, "assignee").isBlank() ? "待领取" : ComputerScreen.s(row, "assignee")) + " · " + ComputerScreen.s(row, "deadline"), x, 134, w, ComputerScreen.MUTED);
            this.c.wrap(g, ComputerScreen.s(row, "description"), x, 150, w, 2, ComputerScreen.TEXT);
            String report = ComputerScreen.s(row, "submission"), review = ComputerScreen.s(row, "review");
            if (!report.isBlank()) this.c.wrap(g, "报告：" + report, x, 178, w, 1, ComputerScreen.MUTED);
            if (!review.isBlank()) this.c.wrap(g, "意见：" + review, x, 192, w, 1, ComputerScreen.MUTED);
        }
    }

    /** The computer company mailbox; tab "" = other notices, "defense" = territory defense. */
    static final class Mail extends Base {
        /**
         * Sent with every request so the reply carries that tab's rows.
         */
        String tab = "";
        int page, offset;
        long selected;
        /**
         * True while the resignation form replaces the mailbox; update clears it when the mailbox
         * is locked.
         */
        boolean resign;

        Mail(ComputerScreen c) { super(c); }

        @Override public String title() { return DefenseMailComputerSupport.title(this); }
        /** Every request names the tab, whose rows the reply carries, and the revision read. */
        @Override JsonObject args() { JsonObject out = super.args(); out.addProperty("tab", this.tab); out.addProperty("revision", ComputerScreen.n(this.c.data, "revision")); return out; }
        /**
         * Clearing data removes mailLocked, so build and draw show the connecting state until the
         * reply arrives.
         */
        @Override public void open() { this.c.data = new JsonObject(); this.send("mail_open"); }
        JsonArray rows() { return CorporateDefenseChannels.computerRows(this.c.data, "defense".equals(this.tab)); }
        JsonObject current() { for (var row : this.rows()) if (ComputerScreen.n(row.getAsJsonObject(), "id") == this.selected) return row.getAsJsonObject(); return new JsonObject(); }
        /**
         * The page is clamped as in Tasks.update, and the selection is dropped when its mail has
         * left the current tab's rows.
         */
        @Override public void update() { this.page = Math.max(0, Math.min(this.page, (this.rows().size() - 1) / 8)); if (this.current().size() == 0) this.selected = 0; if (ComputerScreen.flag(this.c.data, "mailLocked")) this.resign = false; }
        @Override public void build() {
            this.fields.clear();
            DefenseMailComputerSupport.build(this);
            this.key(510, 68, 114, "刷新邮件", () -> this.send("mail_open"));
            // No mailbox controls while the mailbox is locked or before the first view has
            // arrived.
            if (ComputerScreen.flag(this.c.data, "mailLocked") || !this.c.data.has("mailLocked")) return;
            if (this.resign) {
                this.field("reason", 321, 160, 296, "辞职说明（可留空，最多 800 字）", "", 800);
                // The confirmation key is fixed, so editing the reason between the two clicks
                // keeps the same confirmation.
                this.key(321, 200, 144, "确认辞职", ComputerScreen.flag(this.c.data, "canResign"), () -> { if (this.c.confirm("mail_resign", "辞职立即生效，无需批准")) this.send("mail_resign", this.textArg(this.value("reason"))); });
                this.key(473, 200, 144, "返回邮件", () -> { this.resign = false; this.c.rebuild(); });
                return;
            }
            JsonArray rows = this.rows();
            for (int i = 0; i < 8 && this.page * 8 + i < rows.size(); i++) {
                JsonObject row = rows.get(this.page * 8 + i).getAsJsonObject();
                long id = ComputerScreen.n(row, "id");
                // Unread mail shows a badge; read mail shows none.
                this.c.control(126, 102 + i * 25, 179, 22, ComputerScreen.s(row, "title"), "", ComputerScreen.flag(row, "read") ? "" : "未读", ComputerUi.Kind.ROW, id == this.selected, true, () -> { this.selected = id; this.c.rebuild(); });
            }
            this.key(126, 315, 74, "上一页", this.page > 0, () -> { this.page--; this.c.rebuild(); });
            this.key(208, 315, 74, "下一页", (this.page + 1) * 8 < rows.size(), () -> { this.page++; this.c.rebuild(); });
            JsonObject mail = this.current();
            if (mail.size() > 0) {
                JsonObject body = new JsonObject();
                // The selected mail id is sent under the key taskId.
                body.addProperty("taskId", this.selected);
                this.key(321, 280, 144, "标记已读", !ComputerScreen.flag(mail, "read"), () -> this.send("mail_read", body));
            }
            this.key(473, 280, 144, "办理本人辞职", ComputerScreen.flag(this.c.data, "canResign"), () -> { this.resign = true; this.c.rebuild(); });
        }
        @Override public void backdrop(GuiGraphics g) { this.split(g, 98); }
        @Override public void draw(GuiGraphics g) {
            DefenseMailComputerSupport.header(this, g);
            JsonObject data = this.c.data;
            if (!data.has("mailLocked")) { this.c.empty(g, 126, 110, 498, 180, "mail", "正在连接本集团邮箱…", "邮件同步后显示在这里。"); return; }
            if (ComputerScreen.flag(data, "mailLocked")) { this.c.empty(g, 126, 110, 498, 180, "shield", "集团邮箱已锁定", "入职后开放内部邮件；离职后不再显示原集团内容。"); return; }
            this.c.text(g, ComputerScreen.n(data, "unread") + " 封未读 · " + this.rows().size() + " 封", 342, 86, 154, ComputerScreen.MUTED);
            if (this.resign) { this.c.text(g, "办理本人离职 · " + ComputerScreen.s(data, "actor") + " · " + ComputerScreen.s(data, "role"), 321, 110, 296, ComputerScreen.GOLD); this.c.wrap(g, "辞职立即生效，72 个现实小时内不能加入其他集团。", 321, 128, 296, 2, ComputerScreen.MUTED); return; }
            if (this.rows().isEmpty()) this.c.empty(g, 126, 110, 175, 190, "mail", "收件箱为空", "收到新通知后会自动同步。");
            // this.page + 1 is added as a number before the string joins, so page 0 of 17 rows
            // reads "1 / 3". With no rows, Math.max keeps the total at 1.
            this.c.text(g, this.page + 1 + " / " + Math.max(1, (this.rows().size() + 7) / 8), 286, 320, 30, ComputerScreen.MUTED);
            JsonObject mail = this.current();
            if (mail.size() == 0) { this.c.empty(g, 321, 110, 296, 160, "mail", "选择一封邮件", "列表右侧标注未读的邮件。"); return; }
            this.c.text(g, DefenseMailPresentation.category(mail) + " / " + (ComputerScreen.flag(mail, "read") ? "已读" : "未读"), 321, 106, 296, ComputerScreen.MUTED);
            this.c.wrap(g, ComputerScreen.s(mail, "title"), 321, 122, 296, 2, ComputerScreen.GOLD);
            // The mail's time is formatted by CorporateMailboxScreen.date.
            this.c.text(g, CorporateMailboxScreen.date(ComputerScreen.n(mail, "time")) + " · " + ComputerScreen.s(mail, "sender"), 321, 152, 296, ComputerScreen.MUTED);
            this.c.wrap(g, ComputerScreen.s(mail, "body"), 321, 170, 296, 8, ComputerScreen.TEXT);
        }
    }
}
