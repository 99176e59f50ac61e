/*
 * Job applications: apply, withdraw, background check, approve or reject, auto-hire switch.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CompanyIdentity;
import cn.evtaro.deadworldeconomy.TerminalUi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class CorporateJobsScreen extends PanelScreen {
    /**
     * Server status codes map to display labels. state() falls back to the raw code for any status
     * not listed here, so an unknown "HELD" is shown as "HELD".
     */
    static final Map<String, String> STATUS = Map.of("PENDING", "待审核", "ACCEPTED", "已录用", "REJECTED", "未录用", "CANCELLED", "已撤回", "EXPIRED", "已过期");
    static final String NOTICE = "应聘信仅在游戏内流转，由本集团主管以上成员审核；录用后从普通职员开始，日薪按集团核定。";
    /**
     * These two values are fixed for the screen's life and are copied into every Action that send
     * builds.
     */
    final boolean mobile;
    final String token;
    /**
     * This is the company every request targets. update replaces it whenever a view names a
     * non-blank symbol.
     */
    String symbol;
    /**
     * This holds the latest accepted view. It is never null, because the constructor substitutes
     * an empty object, so rows(), flag() and num() read it without checks.
     */
    JsonObject data;
    /** selected is the chosen application id; refreshed and submitted are times in ms. */
    long selected, refreshed, submitted;
    /**
     * busy is set when a confirmed action goes out. It is cleared by the next accepted view or by
     * the 10-second timeout in the tick. While it is set, act ignores clicks and the action
     * buttons are disabled.
     */
    boolean busy;
    /**
     * This is the zero-based list page. Both build paths clamp it against the current row count,
     * so a list that shrinks never leaves it past the last page.
     */
    int page;
    /** The request armed by a first click (null = none) and the view revision seen then. */
    CorporateService.Request confirmed;
    /**
     * This is the revision of the view on screen when the request was armed. It is the revision
     * actually sent on the confirming click.
     */
    long confirmRevision;

    /**
     * The screen opens on whatever view data it is handed. The status reads as loading until the
     * first update arrives.
     */
    CorporateJobsScreen(Screen parent, boolean mobile, String token, String symbol, JsonObject data) {
        super("招聘收件箱", 640, 450, parent, true, true);
        this.mobile = mobile; this.token = token; this.symbol = symbol; this.data = data == null ? new JsonObject() : data; status = "正在读取应聘信…";
    }

    /**
     * Returns "" for a null object, a missing key or a non-primitive value (object, array or JSON
     * null), so callers can call isBlank or equals without null checks.
     */
    static String str(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }
    /**
     * Uses the same guards as str and also turns any exception from getAsLong into 0, for example
     * a string "abc". 0 therefore also means "no id" and "no revision".
     */
    static long num(JsonObject object, String key) {
        try { return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsLong() : 0L; }
        catch (RuntimeException e) { return 0L; }
    }
    /**
     * True only when the key holds a primitive whose string form is exactly "true", which covers
     * both a JSON boolean and the string "true".
     */
    boolean flag(String key) { return "true".equals(str(this.data, key)); }
    String companyName(String company) { return CompanyIdentity.name(company); }

    void send(CorporateService.Request request, long revision, String company) {
        CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action(this.token, this.mobile, company, revision, request));
    }

    /**
     * Asks the server for a fresh view, passing the revision currently shown. The reply comes back
     * through update.
     */
    void refresh() { refreshed = System.currentTimeMillis(); send(new CorporateService.Request("view", "", "", 0, 0, 0, 0), num(data, "revision"), symbol); }
    void update(CorporatePackets.View view) {
        JsonObject next = JsonParser.parseString(view.json()).getAsJsonObject();
        // A view older than the one shown is dropped, so a late reply cannot roll the list back.
        // An equal revision is accepted, which lets a plain refresh clear busy.
        if (num(next, "revision") < num(data, "revision")) return;
        // Any accepted view ends the pending submit and disarms the two-click confirmation, since
        // the armed request may no longer match the rows.
        data = next; busy = false; confirmed = null; refreshed = System.currentTimeMillis();
        if (!str(next, "symbol").isBlank()) symbol = str(next, "symbol");
        // If the selected application is gone from the new rows, the selection is cleared rather
        // than left pointing at nothing.
        if (current().size() == 0) selected = 0;
        // A status text from the server wins. Otherwise the status reflects whether any
        // applications remain.
        status = !view.status().isBlank() ? view.status() : rows().isEmpty() ? "暂无应聘信" : "应聘信已同步";
        if (f_96541_ != null) m_232761_();
    }
    /** Back to the directory, which reads the roster again. */
    @Override public void m_7379_() { super.m_7379_(); if (f_96541_ != null && f_96541_.f_91080_ == parent && parent instanceof CorporateScreen directory) directory.refresh(); }
    /**
     * After 10 000 ms with no accepted view, busy is dropped and the status warns the user to
     * refresh. Nothing is resent automatically.
     */
    @Override public void m_86600_() { super.m_86600_(); if (busy && System.currentTimeMillis() - submitted > 10_000L) { busy = false; status = "等待回执超时，请刷新核对，勿重复操作。"; m_232761_(); } }

    /**
     * Builds a new list on each call. It is empty when the view has no jobApplications key.
     */
    List<JsonObject> rows() { List<JsonObject> out = new ArrayList<>(); if (data.has("jobApplications")) for (JsonElement e : data.getAsJsonArray("jobApplications")) out.add(e.getAsJsonObject()); return out; }
    /**
     * An empty JsonObject, not null, stands for "no selection". Callers test size() == 0.
     */
    JsonObject current() { return rows().stream().filter(row -> num(row, "id") == selected).findFirst().orElse(new JsonObject()); }
    static String state(JsonObject row) { return STATUS.getOrDefault(str(row, "status"), str(row, "status")); }
    /** The background report in one line: its text fields, whatever the report holds. */
    static String background(JsonObject row) {
        // A missing or JSON-null report gives "". A primitive is used as is. An object's primitive
        // values are joined in entry order, so {"a":"ok","b":3,"c":{}} gives "ok · 3". Arrays give
        // "".
        JsonElement report = row.get("background");
        if (report == null || report.isJsonNull()) return "";
        if (report.isJsonPrimitive()) return report.getAsString();
        StringBuilder out = new StringBuilder();
        if (report.isJsonObject()) for (var e : report.getAsJsonObject().entrySet()) if (e.getValue().isJsonPrimitive()) out.append(out.isEmpty() ? "" : " · ").append(e.getValue().getAsString());
        return out.toString();
    }
    /**
     * Any one of the three permissions shows the review controls. Each button is still enabled
     * only by its own flag.
     */
    boolean reviewer(JsonObject row) { return "true".equals(str(row, "canApprove")) || "true".equals(str(row, "canReject")) || "true".equals(str(row, "canBackground")); }

    /** Every action takes two clicks with the same request; the revision of the first click goes out. */
    void act(CorporateService.Request request, String prompt) {
        // While a submit is pending, every click is ignored, including a confirming one.
        if (busy) return;
        // The first click arms the request. A later click whose rebuilt request equals the armed
        // one sends it. Whether edited reply text counts as a different request depends on
        // Request.equals.
        if (request.equals(confirmed)) {
            // confirmRevision goes out, not the current revision, so the server receives the
            // revision the user confirmed against.
            busy = true; submitted = System.currentTimeMillis(); send(request, confirmRevision, symbol); confirmed = null; status = "正在提交，请等待回执…";
            // Once an application is submitted, the saved letter draft and the field text are both
            // emptied.
            if (request.action().equals("job_apply")) { drafts.remove("letter"); if (fields.containsKey("letter")) fields.get("letter").m_94144_(""); }
        } else {
            confirmed = request; confirmRevision = num(data, "revision"); status = "再次点击确认：" + prompt;
            CorporateRecruitmentClient.confirmation(this, request.action());
        }
        m_232761_();
    }
    String armed(String action, String label) { return confirmed != null && confirmed.action().equals(action) ? "● 确认" + label : label; }
    /**
     * Fills only the action, id and text. The other Request fields stay empty or zero.
     */
    CorporateService.Request request(String action, long id, String text) { return new CorporateService.Request(action, "", "", 0, 0, 0, 0, id, text, ""); }
    void apply() { act(request("job_apply", 0, value("letter").strip()), "向" + companyName(symbol) + "投递应聘信 · 普通职员"); }
    /**
     * Every review action uses the selected application id. A background check sends empty text;
     * approve, reject and cancel send the stripped reply.
     */
    void review(String action, String prompt) { act(request(action, selected, action.equals("job_background") ? "" : value("reply").strip()), prompt); }
    void read() { JsonObject row = current(); f_96541_.m_91152_(new TextReportScreen(this, str(row, "player") + " 的应聘信", "状态：" + state(row) + "\n投递：" + CorporateMailboxScreen.date(num(row, "created")) + "\n\n" + str(row, "text") + (background(row).isBlank() ? "" : "\n\n背景调查：" + background(row)))); }

    /** Actions on the selected application, laid out from (x, y) in a column w wide. */
    void actions(int x, int y, int w, int h) {
        // Three buttons share the width minus two 4-pixel gaps. For w = 288, third = 93, and the
        // buttons start at x, x+97 and x+194.
        JsonObject row = current(); int third = (w - 8) / 3;
        if (reviewer(row)) {
            field("reply", x, y, w, "回复（选填，最多800字）", "", 800, false);
            button(x, y + 30, third, h, armed("job_background", "背调"), () -> review("job_background", "购买背景调查 " + num(data, "backgroundCheckPrice") + " CR（公账支付）"), "true".equals(str(row, "canBackground")) && !busy);
            button(x + third + 4, y + 30, third, h, armed("job_approve", "录用"), () -> review("job_approve", "录用 " + str(row, "player") + " 为普通职员"), "true".equals(str(row, "canApprove")) && !busy);
            button(x + 2 * third + 8, y + 30, third, h, armed("job_reject", "拒绝"), () -> review("job_reject", "拒绝 " + str(row, "player") + " 的应聘"), "true".equals(str(row, "canReject")) && !busy);
        }
        // The applicant's own withdraw button uses the whole column width and is shown whenever
        // the row allows cancelling.
        if ("true".equals(str(row, "canCancel"))) button(x, y + 30, w, h, armed("job_cancel", "撤回应聘"), () -> review("job_cancel", "撤回本人应聘信"), !busy);
    }

    @Override void build() {
        if (isPhone()) { buildPhone(); return; }
        CorporateRecruitmentClient.controls(this); button(514, 17, 90, 25, "刷新", this::refresh, !busy);
        int top = 80;
        // When the player may apply, the letter form takes the upper left and the list starts at
        // 236 instead of 80.
        if (flag("canApplyJob")) { field("letter", 24, 104, 244, CorporateRecruitmentClient.label(this, "应聘说明（必填，最多800字）"), "", 800, false); button(24, 134, 244, 25, armed("job_apply", CorporateRecruitmentClient.label(this, "投递应聘 · 普通职员")), this::apply, !busy); top = 236; }
        // Six rows per page, so the last page is (size - 1) / 6. Thirteen rows give pages 0 to 2.
        // An empty list gives -1 / 6 = 0 in integer division.
        List<JsonObject> rows = rows(); page = Math.max(0, Math.min(page, (rows.size() - 1) / 6));
        // Clicking the selected entry deselects it. Any selection change also disarms a pending
        // confirmation.
        for (int i = 0; i < 6 && page * 6 + i < rows.size(); i++) { JsonObject row = rows.get(page * 6 + i); long id = num(row, "id"); entry(24, top + i * entryPitch(), 244, entryHeight(), str(row, "player"), state(row) + " · " + CorporateMailboxScreen.date(num(row, "created")), id == selected, () -> { selected = id == selected ? 0 : id; confirmed = null; m_232761_(); }); }
        // The pager sits below the rows actually shown, with room for at least one row. Three rows
        // on the page put it at top + 3 × pitch + 4.
        int pager = top + Math.max(1, Math.min(6, rows.size() - page * 6)) * entryPitch() + 4;
        button(24, pager, 70, 23, "上一页", () -> { page--; m_232761_(); }, page > 0); button(198, pager, 70, 23, "下一页", () -> { page++; m_232761_(); }, (page + 1) * 6 < rows.size());
        // Without a selection, only the list, the pager and the apply form are built.
        if (current().size() == 0) return;
        button(300, 80, 288, 25, "阅读全文", this::read); actions(300, 256, 288, 25); contentEnd(pager + 40);
    }
    @Override void draw(GuiGraphics g) {
        if (isPhone()) { drawPhone(g); return; }
        heading(g, "招聘收件箱", companyName(symbol) + " · " + rows().size() + " 封应聘信", symbol);
        if (flag("canApplyJob")) { text(g, CorporateRecruitmentClient.label(this, "应聘岗位：普通职员"), 24, 70, 244, GOLD); wrap(g, CorporateRecruitmentClient.label(this, NOTICE).strip(), 24, 168, 244, 5, MUTED); }
        JsonObject row = current();
        if (row.size() == 0) empty(g, 300, 80, 288, 160, "mail", rows().isEmpty() ? "暂无应聘信" : "选择一封应聘信", flag("canReviewJobs") ? "审核、背调与录用在此办理。" : "这里只显示你本人的应聘。");
        else { text(g, str(row, "player") + " · " + state(row), 300, 114, 288, GOLD); text(g, "投递 " + CorporateMailboxScreen.date(num(row, "created")) + " · 截止 " + CorporateMailboxScreen.date(num(row, "expires")), 300, 130, 288, MUTED); TerminalUi.line(g, 300, 146, 288); wrap(g, str(row, "text"), 300, 152, 288, 4, INK); String bg = background(row), note = !str(row, "notice").isBlank() ? str(row, "notice") : str(row, "approvalBlock"); wrap(g, bg.isBlank() ? note : "背调：" + bg, 300, 214, 288, 2, MUTED); }
        footer(g, status);
    }

    void buildPhone() {
        phoneNav(); int top = 64;
        // On the phone, a selected application replaces the list with a detail page. "← 列表" clears
        // the selection to return.
        if (selected != 0 && current().size() > 0) {
            button(18, 58, 60, 21, "← 列表", () -> { selected = 0; confirmed = null; m_232761_(); }); button(162, 58, 60, 21, "全文", this::read);
            actions(18, 226, 204, 22); return;
        }
        if (flag("canApplyJob")) { field("letter", 18, 86, 204, CorporateRecruitmentClient.label(this, "应聘说明（必填，最多800字）"), "", 800, false); button(18, 116, 204, 22, armed("job_apply", CorporateRecruitmentClient.label(this, "投递应聘 · 普通职员")), this::apply, !busy); top = 208; }
        // A page holds eight rows without the letter form and four with it. page is clamped the
        // same way as on the desktop.
        List<JsonObject> rows = rows(); int per = top == 64 ? 8 : 4; page = Math.max(0, Math.min(page, (rows.size() - 1) / per));
        // Unlike the desktop list, tapping only selects; it never toggles the selection off.
        for (int i = 0; i < per && page * per + i < rows.size(); i++) { JsonObject row = rows.get(page * per + i); long id = num(row, "id"); button(18, top + i * 30, 204, 26, str(row, "player") + " · " + state(row), () -> { selected = id; confirmed = null; m_232761_(); }); }
        button(18, 334, 52, 21, "上一页", () -> { page--; m_232761_(); }, page > 0); button(88, 334, 64, 21, "刷新", this::refresh, !busy); button(170, 334, 52, 21, "下一页", () -> { page++; m_232761_(); }, (page + 1) * per < rows.size());
    }
    void drawPhone(GuiGraphics g) {
        phoneHeader(g, "招聘收件箱", companyName(symbol) + " · " + rows().size() + " 封"); phoneStatus(g);
        JsonObject row = current();
        if (selected != 0 && row.size() > 0) {
            text(g, str(row, "player") + " · " + state(row), 18, 88, 204, INK);
            text(g, "投递 " + CorporateMailboxScreen.date(num(row, "created")) + " · 截止 " + CorporateMailboxScreen.date(num(row, "expires")), 18, 102, 204, MUTED);
            wrap(g, str(row, "text"), 18, 118, 204, 4, INK);
            String bg = background(row), note = !str(row, "notice").isBlank() ? str(row, "notice") : str(row, "approvalBlock");
            wrap(g, bg.isBlank() ? note : "背调：" + bg, 18, 178, 204, 2, MUTED); return;
        }
        if (flag("canApplyJob")) { text(g, CorporateRecruitmentClient.label(this, "应聘岗位：普通职员"), 18, 58, 204, GOLD); wrap(g, CorporateRecruitmentClient.label(this, NOTICE).strip(), 18, 144, 204, 4, MUTED); }
        // The empty-list text depends on whether the player is an applicant or a reviewer, and it
        // sits lower when the apply form is shown.
        if (rows().isEmpty()) text(g, flag("canApplyJob") || !flag("canReviewJobs") ? "暂无本人应聘" : "暂无待审核应聘", 18, flag("canApplyJob") ? 212 : 68, 204, MUTED);
    }
}
