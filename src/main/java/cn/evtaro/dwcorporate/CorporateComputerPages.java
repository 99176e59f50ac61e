/*
 * Corporate pages of the base mod's computer: the task centre ("tasks", J14) and the company
 * mailbox ("company_mail", J8).
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;
import cn.evtaro.deadworldeconomy.ComputerUi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

final class CorporateComputerPages {
    private CorporateComputerPages() {}

    static void register() {
        ComputerScreen.register("tasks", "任务中心", "接单 / 提交报告", "tasks", Tasks::new);
        ComputerScreen.register("company_mail", "集团邮箱", "通知 / 辞职", "mail", Mail::new);
    }

    /** Display label of a task status. */
    static String state(String status) { return status.equals("REWORK") ? "退回修改" : MaterialTaskScreen.state(status); }

    /** A corporate computer page: requests go to the open app with args(), typed text survives rebuilds in drafts. */
    abstract static class Base implements ComputerScreen.Page {
        final ComputerScreen c;
        final Map<String, String> drafts = new HashMap<>();
        final Map<String, EditBox> fields = new HashMap<>();

        Base(ComputerScreen c) { this.c = c; }

        /** Every request carries the app whose page sent it, so the server can route the view back. */
        JsonObject args() { JsonObject out = new JsonObject(); out.addProperty("app", this.c.app()); return out; }
        JsonObject textArg(String text) { JsonObject out = this.args(); out.addProperty("text", text); return out; }
        void send(String action) { this.send(action, new JsonObject()); }
        void send(String action, JsonObject payload) {
            JsonObject body = this.args();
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
            this.fields.put(name, this.c.input(x, y, w, hint, this.drafts.getOrDefault(name, initial), maxLength));
        }
        String value(String name) { EditBox box = this.fields.get(name); return box != null ? box.m_94155_() : this.drafts.getOrDefault(name, ""); }
    }

    /** The computer task centre. */
    static final class Tasks extends Base {
        /** Id of the task to show. */
        long selected;

        Tasks(ComputerScreen c) { super(c); }

        @Override public String title() { return "任务中心"; }
        @Override public void open() { throw new UnsupportedOperationException("J14"); }
        @Override public void build() { throw new UnsupportedOperationException("J14"); }
        @Override public void backdrop(GuiGraphics g) { throw new UnsupportedOperationException("J14"); }
        @Override public void draw(GuiGraphics g) { throw new UnsupportedOperationException("J14"); }
    }

    /** The computer company mailbox; tab "" = other notices, "defense" = territory defense. */
    static final class Mail extends Base {
        String tab = "";
        int page, offset;
        long selected;
        boolean resign;

        Mail(ComputerScreen c) { super(c); }

        @Override public String title() { return DefenseMailComputerSupport.title(this); }
        /** Every request names the tab, whose rows the reply carries, and the revision read. */
        @Override JsonObject args() { JsonObject out = super.args(); out.addProperty("tab", this.tab); out.addProperty("revision", ComputerScreen.n(this.c.data, "revision")); return out; }
        @Override public void open() { this.c.data = new JsonObject(); this.send("mail_open"); }
        JsonArray rows() { return CorporateDefenseChannels.computerRows(this.c.data, "defense".equals(this.tab)); }
        JsonObject current() { for (var row : this.rows()) if (ComputerScreen.n(row.getAsJsonObject(), "id") == this.selected) return row.getAsJsonObject(); return new JsonObject(); }
        @Override public void update() { this.page = Math.max(0, Math.min(this.page, (this.rows().size() - 1) / 8)); if (this.current().size() == 0) this.selected = 0; if (ComputerScreen.flag(this.c.data, "mailLocked")) this.resign = false; }
        @Override public void build() {
            this.fields.clear();
            DefenseMailComputerSupport.build(this);
            this.key(510, 68, 114, "刷新邮件", () -> this.send("mail_open"));
            if (ComputerScreen.flag(this.c.data, "mailLocked") || !this.c.data.has("mailLocked")) return;
            if (this.resign) {
                this.field("reason", 321, 160, 296, "辞职说明（可留空，最多 800 字）", "", 800);
                this.key(321, 200, 144, "确认辞职", ComputerScreen.flag(this.c.data, "canResign"), () -> { if (this.c.confirm("mail_resign", "辞职立即生效，无需批准")) this.send("mail_resign", this.textArg(this.value("reason"))); });
                this.key(473, 200, 144, "返回邮件", () -> { this.resign = false; this.c.rebuild(); });
                return;
            }
            JsonArray rows = this.rows();
            for (int i = 0; i < 8 && this.page * 8 + i < rows.size(); i++) {
                JsonObject row = rows.get(this.page * 8 + i).getAsJsonObject();
                long id = ComputerScreen.n(row, "id");
                this.c.control(126, 102 + i * 25, 179, 22, ComputerScreen.s(row, "title"), "", ComputerScreen.flag(row, "read") ? "" : "未读", ComputerUi.Kind.ROW, id == this.selected, true, () -> { this.selected = id; this.c.rebuild(); });
            }
            this.key(126, 315, 74, "上一页", this.page > 0, () -> { this.page--; this.c.rebuild(); });
            this.key(208, 315, 74, "下一页", (this.page + 1) * 8 < rows.size(), () -> { this.page++; this.c.rebuild(); });
            JsonObject mail = this.current();
            if (mail.size() > 0) {
                JsonObject body = new JsonObject();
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
            this.c.text(g, this.page + 1 + " / " + Math.max(1, (this.rows().size() + 7) / 8), 286, 320, 30, ComputerScreen.MUTED);
            JsonObject mail = this.current();
            if (mail.size() == 0) { this.c.empty(g, 321, 110, 296, 160, "mail", "选择一封邮件", "列表右侧标注未读的邮件。"); return; }
            this.c.text(g, DefenseMailPresentation.category(mail) + " / " + (ComputerScreen.flag(mail, "read") ? "已读" : "未读"), 321, 106, 296, ComputerScreen.MUTED);
            this.c.wrap(g, ComputerScreen.s(mail, "title"), 321, 122, 296, 2, ComputerScreen.GOLD);
            this.c.text(g, CorporateMailboxScreen.date(ComputerScreen.n(mail, "time")) + " · " + ComputerScreen.s(mail, "sender"), 321, 152, 296, ComputerScreen.MUTED);
            this.c.wrap(g, ComputerScreen.s(mail, "body"), 321, 170, 296, 8, ComputerScreen.TEXT);
        }
    }
}
