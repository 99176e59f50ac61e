/*
 * Company task centre on the phone and the terminal: list, create, claim, submit and review tasks.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CompanyIdentity;
import cn.evtaro.deadworldeconomy.ComputerScreen;
import cn.evtaro.deadworldeconomy.TerminalUi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * The company task centre. It lists tasks from the server view, shows the selected task's detail
 * and actions, and holds the create/publish form. Every action passes through act, which only
 * sends on a second click with an equal Request. update drops replies whose revision is older than
 * the one held.
 */
final class TaskScreen extends PanelScreen {
    final boolean mobile;
    final String token;
    /**
     * Starts as the caller's company and is replaced by a reply's taskCompany when that is
     * non-blank.
     */
    String symbol;
    /**
     * A null view from the caller becomes an empty object, so rows() and current() work before the
     * first reply.
     */
    JsonObject data;
    /** selected is the chosen task id; refreshed the time of the last refresh in ms. */
    long selected, refreshed;
    /** When the last action went out (ms); busy until its reply. */
    long submitted;
    /**
     * busy blocks act, creating swaps the detail for the form, and grouped is sent as 1 or 0 in a
     * publish.
     */
    boolean busy, creating, grouped;
    /**
     * Clamped in build and buildPhone before use, so paging past the end after rows shrink is
     * corrected.
     */
    int page;
    /** The photo attached to the next report (album id), "" for none. */
    String photo = "";
    /** The request armed by a first click (null = none). */
    CorporateService.Request confirmed;

    TaskScreen(Screen parent, boolean mobile, String token, String symbol, JsonObject data) {
        super("任务中心", 640, 450, parent, true, true);
        this.mobile = mobile; this.token = token; this.symbol = symbol; this.data = data == null ? new JsonObject() : data; status = "正在读取任务…";
    }

    static String str(JsonObject object, String key) { return CorporateJobsScreen.str(object, key); }
    static long num(JsonObject object, String key) { return CorporateJobsScreen.num(object, key); }
    /**
     * True only when str returns exactly "true".
     */
    static boolean flag(JsonObject object, String key) { return "true".equals(str(object, key)); }

    /**
     * Does not touch busy; only act marks an action as pending.
     */
    void send(CorporateService.Request request) {
        CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action(token, mobile, symbol, num(data, "revision"), request));
    }

    /**
     * refresh neither sets busy nor stamps submitted, so it is not subject to the 10 s timeout.
     */
    void refresh() { refreshed = System.currentTimeMillis(); send(new CorporateService.Request("task_refresh", "", "", 0, 0, 0, 0)); }
    void update(CorporatePackets.View view) {
        JsonObject next = JsonParser.parseString(view.json()).getAsJsonObject();
        // A reply older than the held view is ignored: holding revision 12, a reply with 11 is
        // dropped and busy stays set, while a reply with 12 or more is taken.
        if (num(next, "revision") < num(data, "revision")) return;
        // Clears any armed request, so a first click made against old data never completes against
        // new data.
        data = next; busy = false; confirmed = null; refreshed = System.currentTimeMillis();
        if (!str(next, "taskCompany").isBlank()) symbol = str(next, "taskCompany");
        // Selection is dropped when the selected task is no longer in the list.
        if (current().size() == 0) selected = 0;
        status = !view.status().isBlank() ? view.status() : flag(data, "taskLocked") ? "加入本集团后可查看和领取任务" : rows().isEmpty() ? "暂无可见任务" : "任务已同步";
        if (f_96541_ != null) m_232761_();
    }
    /**
     * Clears busy 10 s after the last send with no reply. For example, a send at t is released at
     * t + 10 001 ms with a warning to check before repeating.
     */
    @Override public void m_86600_() { super.m_86600_(); if (busy && System.currentTimeMillis() - submitted > 10_000L) { busy = false; status = "等待回执超时，请刷新核对，勿重复操作。"; m_232761_(); } }

    /**
     * Builds a new list from data's tasks each call, and an empty one when the key is absent.
     */
    List<JsonObject> rows() { List<JsonObject> out = new ArrayList<>(); if (data.has("tasks")) for (JsonElement e : data.getAsJsonArray("tasks")) out.add(e.getAsJsonObject()); return out; }
    JsonObject current() { return rows().stream().filter(row -> num(row, "id") == selected).findFirst().orElse(new JsonObject()); }
    /**
     * Gives, for example, "#7 <state> · 50 CR".
     */
    static String label(JsonObject row) { return "#" + num(row, "id") + " " + CorporateComputerPages.state(str(row, "status")) + " · " + num(row, "reward") + " CR"; }
    String companyName() { return CompanyIdentity.name(symbol); }

    /** Every action takes two clicks with the same request. */
    void act(CorporateService.Request request, String prompt) {
        // The first click stores the request and shows "click again" with the prompt. Only a
        // second click whose Request equals the armed one sends it. If a field changes between
        // clicks, the request differs and that click re-arms instead.
        if (busy) return;
        if (request.equals(confirmed)) {
            busy = true; submitted = System.currentTimeMillis(); send(request); confirmed = null; status = "正在提交，请等待回执…";
            // After a send, clears the text tied to the action, both draft and box: report for
            // task_submit, reason for approve, rework and cancel.
            for (String key : request.action().equals("task_submit") ? List.of("report") : List.of("task_approve", "task_rework", "task_cancel").contains(request.action()) ? List.of("reason") : List.<String>of()) { drafts.remove(key); if (fields.containsKey(key)) fields.get(key).m_94144_(""); }
            if (request.action().equals("task_submit")) photo = "";
            // A publish or create removes the form's fields and drafts outright and leaves the
            // form.
            if (request.action().startsWith("task_publish") || request.action().equals("task_create")) { for (String key : List.of("text", "reward", "minutes", "open", "points", "assign")) { drafts.remove(key); fields.remove(key); } creating = false; }
        } else { confirmed = request; status = "再次点击确认：" + prompt; }
        m_232761_();
    }
    /**
     * Marks a label when the armed request has this action name; the task id is not compared.
     */
    String armed(String action, String label) { return confirmed != null && confirmed.action().equals(action) ? "● 确认" + label : label; }
    CorporateService.Request request(String action, String text) { return new CorporateService.Request(action, "", "", 0, 0, 0, 0, selected, text, ""); }
    /**
     * A blank field counts as 0; any other text goes through Long.parseLong.
     */
    long number(String key) { String value = value(key).strip(); return value.isEmpty() ? 0 : Long.parseLong(value); }

    /** task_publish to the pool, or task_create to the named member; "D1:<public minutes>" when a public limit is given. */
    void publish() {
        // A blank assignee publishes to the pool, and a name creates a task for that member. The
        // role slot carries "D1:" plus the public minutes, so open = "30" sends "D1:30", and a
        // blank open sends "".
        String target = value("assign").strip(), open = value("open").strip();
        var request = new CorporateService.Request(target.isEmpty() ? "task_publish" : "task_create", target, open.isEmpty() ? "" : "D1:" + open,
                number("reward"), (int) number("minutes"), (int) number("points"), grouped ? 1 : 0, 0, value("text").strip(), "");
        act(request, (target.isEmpty() ? "发布公开任务" : "派给 " + target) + " · 预留 " + number("reward") + " CR");
    }
    /**
     * The report text goes in the text slot and the attached photo id in the last slot. The prompt
     * notes when a photo is included.
     */
    void submit() { act(new CorporateService.Request("task_submit", "", "", 0, 0, 0, 0, selected, value("report").strip(), photo), "提交任务 #" + selected + " 的报告" + (photo.isBlank() ? "" : "（含照片）")); }
    /**
     * PhotoScreen calls back with the chosen id, which then rides on the next submit.
     */
    void attach() { remember(); f_96541_.m_91152_(new PhotoScreen(this, id -> photo = id)); }
    /** The report photos of the selected task: each member's for a group, else the assignee's. */
    List<PhotoScreen.Attachment> photos() {
        JsonObject row = current(); List<PhotoScreen.Attachment> out = new ArrayList<>();
        if (row.has("groupReports") && row.get("groupReports").isJsonObject())
            for (var e : row.getAsJsonObject("groupReports").entrySet()) { String id = str(e.getValue().getAsJsonObject(), "photo"); if (!id.isBlank()) out.add(new PhotoScreen.Attachment(e.getKey(), id)); }
        // Falls back to the assignee's single photo only when no group report has one.
        if (out.isEmpty() && !str(row, "photo").isBlank()) out.add(new PhotoScreen.Attachment(str(row, "assignee"), str(row, "photo")));
        return out;
    }
    /**
     * Opens TaskGroupScreen with this screen as parent and requests its data at once.
     */
    void group() { remember(); TaskGroupScreen next = new TaskGroupScreen(this, mobile, token); f_96541_.m_91152_(next); next.refresh(); }
    /**
     * Changing selection also disarms any pending request and leaves the form.
     */
    void select(long id) { selected = id; confirmed = null; creating = false; m_232761_(); }

    /** Actions on the selected task, stacked down from (x, y) in a column w wide. */
    void actions(int x, int y, int w, int h) {
        JsonObject row = current(); long id = selected; int gap = h + 6, caption = isPhone() ? 13 : lineHeight() + 4, half = (w - 6) / 2, third = (w - 8) / 3;
        // A public task someone else holds keeps its claim key; the server answers why it cannot be taken.
        boolean taken = flag(row, "publicPool") && !str(row, "assignee").isBlank() && !str(row, "assignee").equals(str(data, "actor")) && !flag(row, "canCancel")
                && List.of("TODO", "SUBMITTED", "REWORK").contains(str(row, "status"));
        // Shown for claimable tasks and for taken ones, so the server can answer why a held task
        // cannot be claimed.
        if (flag(row, "canClaim") || taken) { button(x, y, w, h, armed("task_claim", "接取任务"), () -> act(request("task_claim", ""), "接取任务 #" + id), !busy); y += gap; }
        if (flag(row, "canSubmit")) {
            field("report", x, y + caption, w, "报告（文字或照片至少一项）", "", 800, false); y += caption + 30;
            button(x, y, half, h, photo.isBlank() ? "附照片" : "● 已附照片", this::attach, !busy); button(x + half + 6, y, half, h, armed("task_submit", "提交报告"), this::submit, !busy); y += gap;
        }
        if (flag(row, "canRelease")) { button(x, y, w, h, armed("task_release", "放回任务池"), () -> act(request("task_release", ""), "放回任务 #" + id), !busy); y += gap; }
        // Approve, rework and cancel share one reason field. Each button is enabled by its own
        // flag.
        if (flag(row, "canApprove") || flag(row, "canRework") || flag(row, "canCancel")) {
            field("reason", x, y + caption, w, "验收意见 / 退回或撤销原因", "", 800, false); y += caption + 30;
            button(x, y, third, h, armed("task_approve", "验收"), () -> act(request("task_approve", value("reason").strip()), "验收并发放 " + num(row, "payable") + " CR"), flag(row, "canApprove") && !busy);
            button(x + third + 4, y, third, h, armed("task_rework", "退回"), () -> act(request("task_rework", value("reason").strip()), "退回任务 #" + id + " 修改"), flag(row, "canRework") && !busy);
            button(x + 2 * third + 8, y, third, h, armed("task_cancel", "撤销"), () -> act(request("task_cancel", value("reason").strip()), "撤销任务 #" + id + " 并退回预留奖励"), flag(row, "canCancel") && !busy);
        }
    }

    /** The create/publish form, for the bound user, from (x, y) in a column w wide. */
    void form(int x, int y, int w, int h) {
        // One field row is its caption height plus 30 px. On the phone that is 13 + 30 = 43.
        int half = (w - 6) / 2, pitch = (isPhone() ? 13 : lineHeight() + 4) + 30;
        field("text", x, y, w, "任务说明（1～800字）", "", 800, false);
        field("reward", x, y + pitch, half, "奖励 CR（公司账户预留）", "", 12, true); field("minutes", x + half + 6, y + pitch, half, "完成期限（分钟）", "60", 5, true);
        field("open", x, y + 2 * pitch, half, "公开期限分钟（留空不计时）", "", 5, true);
        // The points field exists only when the view grants canAward.
        if (flag(data, "canAward")) field("points", x + half + 6, y + 2 * pitch, half, "贡献点（0～10000）", "", 5, true);
        field("assign", x, y + 3 * pitch, w, "指派给（留空＝发布到任务池）", "", 16, false);
        button(x, y + 4 * pitch - 8, w, h, (grouped ? "● " : "") + "允许小组协作", () -> { grouped = !grouped; m_232761_(); }, !busy);
        // Picks the same action name as publish does from the assign field, so the armed marker
        // matches the request that will be sent.
        button(x, y + 4 * pitch - 8 + h + 6, w, h, armed(value("assign").isBlank() ? "task_publish" : "task_create", "发布任务"), this::publish, !busy);
    }

    void detail(GuiGraphics g, int x, int y, int w) {
        JsonObject row = current(); int l = isPhone() ? 14 : lineHeight() + 4;
        // For a group task, adds the group name and the count of reports submitted against the
        // count of shares.
        String group = str(row, "groupName").isBlank() ? "" : " · 小组 " + str(row, "groupName") + "（已交 " + ComputerScreen.obj(row, "groupReports").size() + " / " + ComputerScreen.obj(row, "groupShares").size() + "）";
        text(g, "#" + selected + " · " + CorporateComputerPages.state(str(row, "status")) + group, x, y, w, GOLD);
        text(g, "奖励 " + num(row, "reward") + " CR · 未付 " + num(row, "payable") + " CR · 贡献 +" + num(row, "contribution") + (flag(row, "groupAllowed") ? " · 可小组协作" : ""), x, y + l, w, INK);
        text(g, "发布 " + str(row, "issuer") + " · 承接 " + (str(row, "assignee").isBlank() ? "待领取" : str(row, "assignee")), x, y + 2 * l, w, MUTED);
        text(g, str(row, "deadline"), x, y + 3 * l, w, MUTED);
        // The wrapped blocks are offset so they do not overlap: description gets 3 lines from
        // 4l+2, the report 2 lines from 7l+4, and the review 1 line from 9l+4.
        wrap(g, str(row, "description"), x, y + 4 * l + 2, w, 3, INK);
        if (!str(row, "submission").isBlank()) wrap(g, "报告：" + str(row, "submission"), x, y + 7 * l + 4, w, 2, MUTED);
        if (!str(row, "review").isBlank()) wrap(g, "意见：" + str(row, "review"), x, y + 9 * l + 4, w, 1, MUTED);
    }

    @Override void build() {
        if (isPhone()) { buildPhone(); return; }
        button(514, 17, 90, 25, "刷新", this::refresh, !busy);
        // Rescue contracts are personal: they stay open to a player outside any company.
        if (flag(data, "taskLocked")) { button(24, 250, 244, 25, "救援与回收", () -> RescueScreen.open(this)); return; }
        // Toggling the form disarms any pending request. The button is enabled only when the view
        // grants canPublish.
        button(24, 70, 78, 25, creating ? "● 发布任务" : "发布任务", () -> { remember(); creating = !creating; confirmed = null; m_232761_(); }, flag(data, "canPublish"));
        button(107, 70, 78, 25, "任务小组", this::group); button(190, 70, 78, 25, "物资委托", () -> MaterialTaskScreen.open(this, token, false, symbol));
        button(24, 100, 244, 25, "救援与回收", () -> RescueScreen.open(this));
        // Page clamp: with 12 rows the last page is (12−1)/5 = 2. With 0 rows, Java integer
        // division gives (−1)/5 = 0, so page stays 0.
        List<JsonObject> rows = rows(); page = Math.max(0, Math.min(page, (rows.size() - 1) / 5)); int top = 134;
        // Clicking the selected entry again clears the selection.
        for (int i = 0; i < 5 && page * 5 + i < rows.size(); i++) { JsonObject row = rows.get(page * 5 + i); long id = num(row, "id"); entry(24, top + i * entryPitch(), 244, entryHeight(), label(row), str(row, "description"), id == selected && !creating, () -> select(id == selected ? 0 : id)); }
        // The pager sits below the rows shown, never less than one pitch down. With 3 rows on the
        // page it lands at top + 3·pitch + 4.
        int pager = top + Math.max(1, Math.min(5, rows.size() - page * 5)) * entryPitch() + 4;
        button(24, pager, 70, 23, "上一页", () -> { page--; m_232761_(); }, page > 0); button(198, pager, 70, 23, "下一页", () -> { page++; m_232761_(); }, (page + 1) * 5 < rows.size());
        contentEnd(pager + 40);
        // While creating, the form takes the right column instead of detail and actions.
        if (creating) { form(300, 70 + lineHeight() + 4, 288, 25); return; }
        if (current().size() == 0) return;
        if (!photos().isEmpty()) button(498, 70, 90, 23, "报告照片", () -> f_96541_.m_91152_(PhotoScreen.taskAttachments(this, photos())));
        // Actions start at y 252, under the detail drawn by draw.
        actions(300, 252, 288, 25);
    }
    @Override void draw(GuiGraphics g) {
        if (isPhone()) { drawPhone(g); return; }
        heading(g, "任务中心", creating ? "发布任务 · 奖励从公司账户预留，验收后发放" : companyName() + " · " + rows().size() + " 项可见任务", symbol);
        // Shows the lock notice first, then a pick-or-empty placeholder, else the detail with a
        // rule under it.
        if (flag(data, "taskLocked")) empty(g, 24, 80, 564, 160, "tasks", "先加入一个集团", "公司任务只对本集团在职成员开放。");
        else if (!creating && current().size() == 0) empty(g, 300, 80, 288, 160, "tasks", rows().isEmpty() ? "暂无可见任务" : "选择一项任务", "领取、提交报告与验收在此办理。");
        else if (!creating) { detail(g, 300, 104, 288); TerminalUi.line(g, 300, 244, 288); }
        footer(g, status);
    }

    void buildPhone() {
        phoneNav();
        if (flag(data, "taskLocked")) { button(88, 334, 64, 21, "救援", () -> RescueScreen.open(this)); return; }
        if (creating) { button(18, 58, 60, 21, "← 列表", () -> { remember(); creating = false; confirmed = null; m_232761_(); }); form(18, 96, 204, 22); return; }
        // The phone shows a task's detail in place of the list.
        if (selected != 0 && current().size() > 0) {
            button(18, 58, 60, 21, "← 列表", () -> select(0));
            if (!photos().isEmpty()) button(162, 58, 60, 21, "照片", () -> f_96541_.m_91152_(PhotoScreen.taskAttachments(this, photos())));
            actions(18, 222, 204, 22); return;
        }
        button(18, 58, 64, 21, "发布", () -> { creating = true; confirmed = null; m_232761_(); }, flag(data, "canPublish")); button(88, 58, 64, 21, "小组", this::group); button(158, 58, 64, 21, "刷新", this::refresh, !busy);
        // The phone pages by 8 rows instead of 5.
        List<JsonObject> rows = rows(); page = Math.max(0, Math.min(page, (rows.size() - 1) / 8));
        // Rows are 30 px apart. Unlike the terminal list, clicking always selects and never
        // clears.
        for (int i = 0; i < 8 && page * 8 + i < rows.size(); i++) { JsonObject row = rows.get(page * 8 + i); long id = num(row, "id"); button(18, 86 + i * 30, 204, 26, label(row), () -> select(id)); }
        button(18, 334, 52, 21, "上一页", () -> { page--; m_232761_(); }, page > 0); button(88, 334, 64, 21, "救援", () -> RescueScreen.open(this)); button(170, 334, 52, 21, "下一页", () -> { page++; m_232761_(); }, (page + 1) * 8 < rows.size());
    }
    void drawPhone(GuiGraphics g) {
        phoneHeader(g, "任务中心", creating ? "发布任务 · 奖励从公司账户预留" : companyName() + " · " + rows().size() + " 项"); phoneStatus(g);
        if (flag(data, "taskLocked")) { text(g, "加入本集团后可查看和领取任务", 18, 68, 204, MUTED); return; }
        if (creating) return;
        // Same condition as buildPhone, so the detail is drawn exactly when its actions were
        // built.
        if (selected != 0 && current().size() > 0) { detail(g, 18, 86, 204); return; }
        if (rows().isEmpty()) text(g, "暂无可见任务", 18, 90, 204, MUTED);
    }
}
