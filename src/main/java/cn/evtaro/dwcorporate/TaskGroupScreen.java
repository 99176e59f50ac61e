/*
 * Task groups on the phone and the terminal: create, invite, split and confirm shares, claim
 * together.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * A panel that lists the viewer's task groups and, for one selected group, offers invite handling,
 * membership and share edits, plan confirmation, leaving and, for the leader, a group claim. Every
 * change goes to the server as one Action packet through send, and the reply comes back through
 * update, which replaces data as a whole. build and draw then read only data, group and task.
 */
final class TaskGroupScreen extends PanelScreen {
    /**
     * mobile and token are passed unchanged into every Action packet.
     */
    final boolean mobile;
    final String token;
    /**
     * Holds the last view received from the server. It starts empty, so groups() and current()
     * return nothing before the first reply.
     */
    JsonObject data = new JsonObject();
    /** The selected group id ("" = the list) and the eligible task chosen for a claim. */
    String group = "";
    /**
     * 0 means no task is chosen. It is reset whenever a group is picked from the list, so a choice
     * never carries over to another group.
     */
    long task;
    /**
     * send sets this and only update clears it. action ignores clicks while it is set, so at most
     * one action is in flight.
     */
    boolean busy;

    /**
     * No request goes out here; the caller must call refresh, as TaskScreen.group does right after
     * construction.
     */
    TaskGroupScreen(Screen parent, boolean mobile, String token) {
        super("任务小组", 640, 450, parent, true, true);
        this.mobile = mobile; this.token = token; status = "正在读取小组…";
    }

    void refresh() { send("task_refresh", "", 0, "", 0); }
    /**
     * The selected group always travels in the Request's group slot. The packet carries the
     * revision of the last view, which ties the request to what the player saw.
     */
    void send(String action, String role, long amount, String text, long id) {
        busy = true;
        CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action(token, mobile, contextCompany(), ComputerScreen.n(data, "revision"),
                new CorporateService.Request(action, group, role, amount, 0, 0, 0, id, text, "")));
    }
    /**
     * type is prefixed, so action("invite", "bob", …) sends "task_group_invite". The player name
     * travels in the role slot.
     */
    void action(String type, String role, long amount, String text, long id) {
        if (busy) return;
        send("task_group_" + type, role, amount, text, id); status = "正在办理：" + CorporateComputerGroups.label(type);
        // Once a create has been sent, the name box is emptied with m_94144_("") so the next group
        // starts blank.
        if (type.equals("create") && fields.containsKey("name")) fields.get("name").m_94144_("");
        m_232761_();
    }

    /**
     * update clears busy for any reply. If the selected group is gone (left, removed or declined),
     * current() is empty and the screen falls back to the list. The status shows the server's
     * message first, then a no-groups hint, then the synced text.
     */
    void update(CorporatePackets.View view) {
        data = JsonParser.parseString(view.json()).getAsJsonObject(); busy = false;
        if (current().size() == 0) group = "";
        status = !view.status().isBlank() ? view.status() : groups().isEmpty() ? "尚未加入任务小组" : "小组已同步";
        if (f_96541_ != null) m_232761_();
    }
    /** Back to the task centre, which reads the tasks again. */
    @Override public void m_7379_() { super.m_7379_(); if (f_96541_ != null && f_96541_.f_91080_ == parent && parent instanceof TaskScreen tasks) tasks.refresh(); }

    List<JsonObject> groups() { List<JsonObject> out = new ArrayList<>(); for (JsonElement e : ComputerScreen.array(data, "groups")) out.add(e.getAsJsonObject()); return out; }
    /**
     * Returns the first group whose id equals group, or a new empty object when none matches.
     */
    JsonObject current() { return groups().stream().filter(row -> ComputerScreen.s(row, "id").equals(group)).findFirst().orElse(new JsonObject()); }
    /**
     * The viewer leads this group when the row's leader equals the view's actor.
     */
    boolean leader(JsonObject row) { return ComputerScreen.s(row, "leader").equals(ComputerScreen.s(data, "actor")); }

    /** The group's controls stacked from (x, y) in a column w wide. */
    void controls(int x, int y, int w, int h) {
        // Two columns with a 6 px gap: for w = 288 each is (288 − 6) / 2 = 141 wide. caption
        // leaves room above each field for its label.
        JsonObject row = current(); int half = (w - 6) / 2, caption = isPhone() ? 13 : lineHeight() + 4;
        // An invited group shows only accept and decline, then returns, so no edit controls appear
        // before the invite is answered.
        if (ComputerScreen.flag(row, "invited")) { button(x, y, half, h, "接受邀请", () -> action("accept", "", 0, "", 0)); button(x + half + 6, y, half, h, "拒绝邀请", () -> action("decline", "", 0, "", 0)); return; }
        boolean editable = ComputerScreen.flag(row, "editable");
        field("player", x, y + caption, half, "同事游戏名", "", 16, false); field("percent", x + half + 6, y + caption, half, "比例 %", "", 3, true); y += caption + 30;
        field("duty", x, y + caption, w, "分工（最多80字）", "", 80, false); y += caption + 30;
        // Three buttons with 4 px gaps: for w = 288, third = 93, and the buttons start at x, x+97
        // and x+194.
        int third = (w - 8) / 3;
        button(x, y, third, h, "邀请", () -> action("invite", value("player").strip(), 0, "", 0), editable);
        button(x + third + 4, y, third, h, "移除", () -> action("remove", value("player").strip(), 0, "", 0), editable);
        // Only an empty percent is stopped here, and it just sets the hint. Otherwise the parsed
        // number goes as amount and the duty as text. A blank player name sets the viewer's own
        // share, using actor.
        button(x + 2 * third + 8, y, third, h, "保存分配", () -> { String percent = value("percent").strip(); if (percent.isEmpty()) status = "比例须为 0—100 的整数"; else action("set", value("player").strip().isEmpty() ? ComputerScreen.s(data, "actor") : value("player").strip(), Long.parseLong(percent), value("duty").strip(), 0); }, editable);
        y += h + 6;
        boolean confirmed = ComputerScreen.array(row, "confirmed").asList().stream().anyMatch(v -> v.getAsString().equals(ComputerScreen.s(data, "actor")));
        // The row's version goes as amount, so the confirmation refers to the plan shown. The
        // button is enabled only when the plan is ready, the viewer has not yet confirmed and no
        // task is active.
        button(x, y, half, h, confirmed ? "已确认分配" : "确认分工和比例", () -> action("confirm", "", ComputerScreen.n(row, "version"), "", 0), ComputerScreen.flag(row, "planReady") && !confirmed && ComputerScreen.n(row, "activeTask") == 0);
        // Leaving is disabled while the group's active task has status SUBMITTED.
        button(x + half + 6, y, half, h, "退出小组", () -> action("leave", "", 0, "", 0), !ComputerScreen.s(row, "activeTaskStatus").equals("SUBMITTED"));
        y += h + 6;
        // Only the leader of a group with no active task gets past this point to the claim list.
        if (ComputerScreen.n(row, "activeTask") > 0 || !leader(row)) return;
        var eligible = ComputerScreen.array(data, "eligible");
        // Shows up to 1 eligible task on the phone and up to 3 on the terminal. Clicking one
        // stores its id in task and marks it with "● " on the next call to m_232761_.
        for (int i = 0; i < Math.min(isPhone() ? 1 : 3, eligible.size()); i++) { JsonObject item = eligible.get(i).getAsJsonObject(); long id = ComputerScreen.n(item, "id"); button(x, y, w, h, (id == task ? "● " : "") + "#" + id + " · " + ComputerScreen.n(item, "reward") + " CR " + ComputerScreen.s(item, "description"), () -> { task = id; m_232761_(); }); y += h + 4; }
        // True only when the chosen id is among the eligible tasks and that entry has canClaim.
        // With task = 0, nothing matches unless an entry has id 0.
        boolean claimable = eligible.asList().stream().anyMatch(v -> ComputerScreen.n(v.getAsJsonObject(), "id") == task && ComputerScreen.flag(v.getAsJsonObject(), "canClaim"));
        button(x, y, w, h, "按已确认比例接取所选任务", () -> action("claim", "", 0, "", task), claimable && ComputerScreen.flag(row, "planReady"));
    }

    void members(GuiGraphics g, int x, int y, int w) {
        JsonObject row = current(); int l = isPhone() ? 13 : lineHeight() + 2;
        text(g, ComputerScreen.s(row, "name") + " · 组长 " + ComputerScreen.s(row, "leader"), x, y, w, GOLD);
        if (ComputerScreen.flag(row, "invited")) { wrap(g, ComputerScreen.s(row, "leader") + " 邀请你加入小组。接受后仍需确认分工与报酬比例。", x, y + l, w, 3, INK); return; }
        // The total is drawn in INK only when it is exactly 100, and MUTED otherwise.
        text(g, "合计 " + ComputerScreen.n(row, "total") + "% · 已确认 " + ComputerScreen.array(row, "confirmed").size() + " / " + ComputerScreen.obj(row, "members").size()
                + (ComputerScreen.n(row, "activeTask") > 0 ? " · 执行 #" + ComputerScreen.n(row, "activeTask") : ""), x, y + l, w, ComputerScreen.n(row, "total") == 100 ? INK : MUTED);
        int i = 2;
        for (var e : ComputerScreen.obj(row, "members").entrySet()) text(g, e.getKey() + "  " + ComputerScreen.n(e.getValue().getAsJsonObject(), "percent") + "%  " + ComputerScreen.s(e.getValue().getAsJsonObject(), "duty"), x, y + l * i++, w, MUTED);
        List<String> invites = new ArrayList<>(); ComputerScreen.array(row, "invites").forEach(v -> invites.add(v.getAsString()));
        if (!invites.isEmpty()) text(g, "邀请中：" + String.join("、", invites), x, y + l * i, w, MUTED);
    }

    @Override void build() {
        if (isPhone()) { phoneNav(); } else button(514, 17, 90, 25, "刷新", this::refresh, !busy);
        if (ComputerScreen.flag(data, "taskLocked")) return;
        int x = isPhone() ? 18 : 24, w = isPhone() ? 204 : 244, h = isPhone() ? 21 : 25;
        // Taken on the phone for both the list and the detail view, and on the terminal only when
        // no group is selected.
        if (group.isEmpty() || isPhone()) {
            if (!group.isEmpty()) { button(18, 58, 60, 21, "← 列表", () -> { group = ""; m_232761_(); }); controls(18, 160, 204, 21); return; }
            int top = isPhone() ? 96 : 100 + lineHeight() + 4;
            field("name", x, top, w - 70, "新小组名称", "", 32, false); button(x + w - 64, top, 64, h, "创建", () -> action("create", "", 0, value("name").strip(), 0));
            List<JsonObject> rows = groups();
            // Lists up to 6 groups. Selecting one sets group and clears task.
            for (int i = 0; i < Math.min(6, rows.size()); i++) { String id = ComputerScreen.s(rows.get(i), "id"); button(x, top + 32 + i * (h + 6), w, h, ComputerScreen.s(rows.get(i), "name") + (ComputerScreen.flag(rows.get(i), "invited") ? " · 邀请" : ""), () -> { group = id; task = 0; m_232761_(); }); }
            // The phone list ends here; the terminal falls through so that, with a group chosen,
            // its controls appear beside the list.
            if (isPhone()) return;
        }
        if (!group.isEmpty()) controls(300, 200, 288, 25);
    }
    @Override void draw(GuiGraphics g) {
        if (isPhone()) { phoneHeader(g, "任务小组", groups().size() + " 个小组"); phoneStatus(g); } else heading(g, "任务小组", "分工、比例与协作接单", contextCompany());
        // Draws the lock notice, else the selected group's members, else, with no groups, a hint
        // that shares total 100% and all members confirm before the leader claims.
        if (ComputerScreen.flag(data, "taskLocked")) text(g, "加入本集团后可组建任务小组", isPhone() ? 18 : 24, 70, 240, MUTED);
        else if (!group.isEmpty()) members(g, isPhone() ? 18 : 300, isPhone() ? 86 : 70, isPhone() ? 204 : 288);
        else if (groups().isEmpty()) text(g, "创建小组并邀请同事；比例合计 100%，全员确认后由组长接单。", isPhone() ? 18 : 24, isPhone() ? 70 : 74, isPhone() ? 204 : 560, MUTED);
        // Only the terminal draws a footer; the phone shows status through phoneStatus.
        if (!isPhone()) footer(g, status);
    }
}
