/*
 * Corporate pages of the base mod's computer: the task centre ("tasks", J14) and the company
 * mailbox ("company_mail", J8).
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;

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
        JsonObject args() { JsonObject out = new JsonObject(); out.addProperty("app", this.c.app()); out.addProperty("revision", ComputerScreen.n(this.c.data, "revision")); return out; }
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
        @Override public void open() { throw new UnsupportedOperationException("J8"); }
        @Override public void build() { throw new UnsupportedOperationException("J8"); }
        @Override public void backdrop(GuiGraphics g) { throw new UnsupportedOperationException("J8"); }
        @Override public void draw(GuiGraphics g) { throw new UnsupportedOperationException("J8"); }
    }
}
