/*
 * The corporate terminal: the phone company directory (mobile) and the desktop workspace
 * that CorporateWorkspace lays out and draws.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CompanyIdentity;
import cn.evtaro.deadworldeconomy.CompanyTreasuryPresentation;
import cn.evtaro.deadworldeconomy.CorporateLedgerApi;
import cn.evtaro.deadworldeconomy.PhoneMotion;
import cn.evtaro.deadworldeconomy.PhoneUi;
import cn.evtaro.deadworldeconomy.TerminalPanelExtensions;
import cn.evtaro.deadworldeconomy.TerminalTheme;
import cn.evtaro.deadworldeconomy.TerminalUi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Runs one corporate terminal screen in one of two modes, chosen at construction: a phone company
 * directory with 概况, 成员 and 办理 pages, or a scaled desktop workspace whose tab bodies are built
 * here and then finished, drawn and navigated through CorporateWorkspace. Server actions become
 * CorporateService.Request packets carrying the session token, company symbol and snapshot
 * revision. Each View reply replaces the JSON snapshot in update, clears busy and rebuilds every
 * widget. Because widgets are rebuilt from scratch on each change, typed text lives in drafts and
 * role choices in counters. Scrolled desktop pages are laid out by Form and clipped and offset by
 * Viewport. Destructive phone actions need a second click, and desktop ones a confirmation modal.
 */
public final class CorporateScreen extends Screen implements TerminalPanelExtensions.Carrier, TerminalPanelExtensions.WorkspaceNavigation, PhoneUi.App {
    /**
     * Package-visible aliases of the terminal theme colours, used by the desktop tab bodies and
     * Form text below.
     */
    static final int GOLD = TerminalTheme.ACCENT, MUTED = TerminalTheme.MUTED, INK = TerminalTheme.TEXT;
    /** Desktop canvas: a 144 sidebar and a 640 body, 420 high (footer at y 399–411). */
    private static final int SIDEBAR = 144, WIDTH = 784, HEIGHT = 420;
    /**
     * Upper bound on desktop zoom, used by desktopLayout and by the frame handed to
     * TerminalPanelExtensions; a large window never enlarges the canvas past 1.25 times.
     */
    private static final float MAX_SCALE = 1.25F;
    /** The workspace tabs; the progression tabs are reached through their links and tiles. */
    private static final List<String> TABS = List.of("总览", "我的", "任务", "集团邮箱", "人事", "薪酬", "财务", "记录");
    /**
     * Pages outside the tab bar that switchTab still accepts; any other unknown name only produces
     * a "not open" status and no page.
     */
    private static final Set<String> PROGRESSION = Set.of("贡献与晋升", "晋升审核", "捐款兑换");

    /** A field caption drawn every frame. */
    record Caption(String text, int x, int y, int width) {}

    /** True on the phone (company directory); all workspace code is skipped then. */
    final boolean mobile;
    /** Echoed in every Action and matched with View.token(). */
    final String token;
    /**
     * The screen to return to: the phone's close goes back to it, phoneRoot derives the phone home
     * from it, and terminalParent reports it.
     */
    final Screen parent;
    /**
     * The last server snapshot; it starts empty, so str, num, flag and array read blank, 0, false
     * and an empty array before the first reply arrives.
     */
    JsonObject data = new JsonObject();
    /**
     * The company being viewed, seeded from CorporateClient.lastCompany and replaced by the
     * snapshot's symbol whenever the reply carries one.
     */
    String symbol = CorporateClient.lastCompany;
    /**
     * Current page name; the desktop starts on 总览 and the constructor moves the phone to 概况.
     */
    String tab = "总览";
    /**
     * Set from a request until its reply or the ten-second timeout in m_86600_; act and progress
     * refuse to send while it is set, and most keys are disabled.
     */
    boolean busy;
    /**
     * Message shown to the user; it is written by requests, replies, confirmation prompts,
     * cancellations and timeouts.
     */
    String status = "";
    /**
     * Set by the first update and not cleared anywhere here; until then the tabs collapse to 总览,
     * navigation is disabled and the bodies draw a loading line.
     */
    boolean snapshotValid;
    /** The selected roster member. */
    String selected = "";
    /**
     * Zero-based page indexes, clamped each time the roster or log page is rebuilt, so a page left
     * stale by filtering or a smaller snapshot is pulled back into range.
     */
    int rosterPage, logPage;
    /** Paint calls of a scrolled management page, replayed under the viewport clip. */
    final List<Consumer<GuiGraphics>> managementPaint = new ArrayList<>();
    /**
     * managementPage is reset in buildDesktop and set again by each Form constructor, so only
     * pages built through Form scroll and clip.
     */
    boolean managementPage, narrowCanvas;
    /**
     * A single viewport reused across rebuilds; its offset survives a rebuild and is reset to 0
     * only on a tab change, a company switch or a root-tab navigation.
     */
    final Viewport managementViewport = new Viewport();
    /** Non-null while the confirmation modal is open; confirmText is its message. */
    Object confirmation;
    String confirmText = "";
    /** The screen shown alone while a navigation waits for its reply. */
    Screen navigationBackdrop;
    /**
     * Canvas origin and zoom in window pixels; mx and my invert them, so widgets and clicks work
     * in canvas coordinates.
     */
    float ox, oy, scale = 1;
    /**
     * Cleared at each init and filled by input for fields that are not digits-only; the phone
     * render draws each caption as a muted label 13 pixels above its box.
     */
    final List<Caption> captions = new ArrayList<>();
    /** Phone directory: typed drafts (kept across rebuilds), roster page, role choices and when the last request left. */
    final Map<String, String> drafts = new HashMap<>();
    /**
     * Cycle indexes into appointable or into all roles; cycle reduces them modulo the list size,
     * so they can keep growing without going out of range.
     */
    int hireRole, moveRole, wageRole;
    /**
     * Time in milliseconds of the last send, which the tick compares against the ten-second
     * timeout.
     */
    long sent;

    /**
     * The title depends on the mode, and phone screens start on 概况, the phone's first page.
     */
    CorporateScreen(boolean mobile, String token, Screen parent) {
        super(Component.m_237113_(mobile ? "企业名录" : "集团工作区"));
        this.mobile = mobile; this.token = token; this.parent = parent;
        if (mobile) this.tab = "概况";
    }
    /** The phone home above the directory; the jobs screen opened from here lays itself out as a phone page through it. */
    @Override public Screen phoneRoot() { return this.mobile ? PhoneUi.root(this.parent) : null; }

    // Plain helpers.
    /** The value as text, "" if the object is null or the key is missing or not a primitive. */
    static String str(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }
    /** A CR amount with thousands separators (callers append " CR"). */
    static String money(long amount) { return String.format(Locale.ROOT, "%,d", amount); }
    /**
     * Returns the status unchanged.
     */
    static String progressionMessage(String status) { return status; }

    /**
     * True only for a primitive whose text is exactly "true"; a missing key, a non-primitive or
     * any other text reads as false.
     */
    boolean flag(String key) { return "true".equals(str(this.data, key)); }
    /**
     * Returns a fresh empty array when the key is missing or is not an array, so loops over it
     * simply do nothing.
     */
    JsonArray array(String key) { return this.data.has(key) && this.data.get(key).isJsonArray() ? this.data.getAsJsonArray(key) : new JsonArray(); }
    String companyName(String company) { return CompanyIdentity.name(company); }
    String contextCompany() { return this.symbol; }

    int sidebar() { return SIDEBAR; }
    int w() { return WIDTH; }
    int h() { return HEIGHT; }
    /**
     * The body width beside the sidebar: 784 - 144 = 640.
     */
    int desktopContentWidth() { return this.w() - this.sidebar(); }
    /**
     * Maps window to canvas: with ox 100 and scale 1.25, window x 350 becomes (350 - 100) / 1.25 =
     * 200.
     */
    double mx(double mouseX) { return (mouseX - this.ox) / this.scale; }
    double my(double mouseY) { return (mouseY - this.oy) / this.scale; }

    /**
     * Package-visible wrappers around the screen's font and its widget add and remove calls.
     */
    Font astra$font() { return this.f_96547_; }
    void astra$widget(AbstractWidget widget) { this.m_142416_(widget); }
    void astra$remove(AbstractWidget widget) { this.m_169411_(widget); }
    /** Rebuilds every widget; m_7856_ runs CorporateWorkspace.afterInit again. */
    void astra$rebuild() { this.m_232761_(); }
    /**
     * Skipped while f_96541_ is null, since a rebuild needs it.
     */
    void noticesChanged() { if (this.f_96541_ != null) this.astra$rebuild(); }

    /** Colour comes before width here (PanelScreen.text has them the other way round). */
    void text(GuiGraphics g, String text, int x, int y, int color, int width) { TerminalUi.text(g, this.f_96547_, text, x, y, width, color); }
    /** Fills rows at the width from each source line; the last allowed row ends with "…" when text remains. */
    void wrap(GuiGraphics g, String text, int x, int y, int width, int maxLines, int color) {
        // Rows are counted across all source lines and placed managementLine (12) apart, so a
        // blank source line still uses up a row.
        int rows = 0, line = this.managementLine();
        // The -1 limit keeps trailing empty lines, and each of them takes a row.
        for (String source : (text == null ? "" : text).split("\\R", -1)) {
            if (rows >= maxLines) return;
            if (source.isEmpty()) { rows++; continue; }
            while (!source.isEmpty() && rows < maxLines) {
                // part is the longest start of source that the font fits within width; removing
                // its length from source leaves the text for the next row.
                String part = this.f_96547_.m_92834_(source, width);
                // An empty part means not even one character fits; stopping here avoids an endless
                // loop.
                if (part.isEmpty()) return;
                source = source.substring(part.length());
                // On the last allowed row with text still left, the part is cut again to width
                // minus the ellipsis width (at least 1) and gets "…" appended. For example, with
                // maxLines 2 and text needing three rows, row two ends in the ellipsis and row
                // three is never drawn.
                if (rows == maxLines - 1 && !source.isEmpty()) part = this.f_96547_.m_92834_(part, Math.max(1, width - this.f_96547_.m_92895_("…"))) + "…";
                this.text(g, part, x, y + rows++ * line, color, width);
            }
        }
    }

    // Confirmation modal geometry: 取消 at [x+21, x+21+bw), 确认执行 at [x+41+bw, x+41+2bw), y in [actions, actions+28).
    int modalWidth() { return 420; }
    int modalHeight() { return 220; }
    int modalX() { return (this.w() - this.modalWidth()) / 2; }
    int modalY() { return (this.h() - this.modalHeight()) / 2; }
    /**
     * (420 - 62) / 2 = 179. With modalX = (784 - 420) / 2 = 182, 取消 covers x 203 to 381 and 确认执行
     * covers x 402 to 580.
     */
    int modalButtonWidth() { return (this.modalWidth() - 62) / 2; }
    /**
     * modalY is (420 - 220) / 2 = 100, so the button row starts at y 100 + 220 - 46 = 274 and ends
     * before 302.
     */
    int modalActions() { return this.modalY() + this.modalHeight() - 46; }
    /**
     * One row height shared by wrap, rows and Form.paragraph; changing it moves wrapped text and
     * the scroll extents together.
     */
    int managementLine() { return 12; }

    // TerminalPanelExtensions.Carrier and WorkspaceNavigation.
    @Override public TerminalPanelExtensions.Frame terminalFrame() { return this.mobile ? null : new TerminalPanelExtensions.Frame(this.w(), this.h(), this.sidebar(), MAX_SCALE); }
    @Override public String terminalCompany() { return this.symbol; }
    @Override public boolean terminalReadableBody() { return false; }
    @Override public Screen terminalParent() { return this.parent; }
    @Override public TerminalPanelExtensions.WorkspaceNavigation terminalNavigation() { return this.mobile ? null : this; }
    @Override public String terminalSelection() { return this.tab; }
    /** 人事 only for a manager or the board; a locked or unsynced session has the overview alone. */
    @Override public List<String> terminalTabs() {
        if (this.accessLocked() || !this.snapshotValid) return List.of("总览");
        // Keeps the fixed TABS order, and only 人事 can drop out; 任务 and 集团邮箱 stay listed and open
        // their own screens.
        return TABS.stream().filter(t -> !t.equals("人事") || this.manager()).toList();
    }
    /**
     * Navigation is off while a request is pending and before the first snapshot.
     */
    @Override public boolean terminalNavigationEnabled() { return !this.busy && this.snapshotValid; }
    /** 任务 and 集团邮箱 open their screens over the root; a root tab chosen in a child returns to the root, the child drawn until the fresh snapshot arrives. */
    @Override public void navigateTerminal(Screen current, String tab) {
        if (!this.terminalNavigationEnabled()) return;
        if (tab.equals("任务")) this.openTasks();
        else if (tab.equals("集团邮箱")) this.openMailbox();
        else if (current == this || !TABS.contains(tab)) this.switchTab(tab);
        else {
            // From a child screen: set the tab, reset the scroll, record the child as
            // navigationBackdrop, make this screen current and request a snapshot. update or the
            // timeout clears the backdrop, which ends waitingNavigation.
            this.tab = tab; this.managementViewport.offset = 0; this.navigationBackdrop = current;
            this.f_96541_.m_91152_(this); this.refresh();
        }
    }
    /** Child terminal screens get the grouped workspace sidebar. */
    @Override public boolean addNavigation(Screen screen, Font font, int x, Consumer<AbstractWidget> add) { return CorporateWorkspaceNavigation.addNavigation(screen, font, x, add); }

    // Screen: the tab body is built here and CorporateWorkspace.afterInit runs last; render goes through CorporateWorkspace.render.
    @Override protected void m_7856_() {
        // Captions are refilled by the builders below, so the list is cleared before each rebuild.
        this.captions.clear();
        // Layout is recomputed on every init, so a window resize updates the zoom and origin
        // before widgets are built.
        if (this.mobile) { this.phoneLayout(); this.buildPhone(); } else { this.desktopLayout(); this.buildDesktop(); }
        CorporateWorkspace.afterInit(this);
        // Scrolled rows move only now: afterInit drops every widget above y 117.
        if (!this.mobile) this.managementViewport.finish();
    }
    /**
     * All drawing enters through CorporateWorkspace.render; astra$originalRender below holds the
     * phone's own drawing.
     */
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) { CorporateWorkspace.render(this, g, mouseX, mouseY, partialTick); }
    /** The phone's own drawing; the desktop is drawn whole by CorporateWorkspace.render. */
    void astra$originalRender(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!this.mobile) return;
        // Pushes the pose, translates to the phone origin and scales, so everything up to the
        // matching pop at the end is drawn in canvas coordinates.
        this.phoneLayout(); var pose = g.m_280168_(); pose.m_85836_(); pose.m_85837_(this.ox, this.oy, 0); pose.m_85841_(this.scale, this.scale, 1);
        // The title shows the snapshot's company name plus the actor line; when the snapshot has
        // no name, it shows the directory name of the symbol alone.
        PhoneUi.frame(g, this.f_96547_, "企业名录", str(this.data, "name").isBlank() ? this.companyName(this.symbol) : str(this.data, "name") + " · " + this.actorLine());
        this.drawPhone(g);
        for (Caption caption : this.captions) this.text(g, caption.text(), caption.x(), caption.y(), PhoneUi.MUTED, caption.width());
        // Status wraps to at most two rows at y 358, above the phone keys at y 384.
        if (!this.status.isBlank()) this.wrap(g, this.status, 18, 358, 204, 2, PhoneUi.ACCENT);
        // Widgets are rendered with the mouse mapped into the canvas, which matches the scaled
        // pose.
        super.m_88315_(g, (int) this.mx(mouseX), (int) this.my(mouseY), partialTick);
        pose.m_85849_();
    }
    // Mouse input in canvas coordinates; while the desktop modal is open it takes every click.
    @Override public boolean m_6375_(double x, double y, int button) {
        // While the modal is open it takes every click, whether or not it hits a button; only its
        // two buttons react.
        if (!this.mobile && this.confirmation != null) { this.modalClick(this.mx(x), this.my(y)); return true; }
        return super.m_6375_(this.mx(x), this.my(y), button);
    }
    @Override public boolean m_6348_(double x, double y, int button) { return super.m_6348_(this.mx(x), this.my(y), button); }
    /**
     * Drag deltas are divided by scale as well, so dragged distances are measured in canvas
     * pixels.
     */
    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) { return super.m_7979_(this.mx(x), this.my(y), button, dx / this.scale, dy / this.scale); }
    @Override public boolean m_6050_(double x, double y, double delta) {
        if (!this.mobile && this.confirmation != null) return true;
        // On a scrolled page, wheel input over the body band (canvas y 119 up to 395) scrolls the
        // viewport instead of reaching widgets.
        if (!this.mobile && this.scrolledPage() && delta != 0 && this.my(y) >= Viewport.TOP && this.my(y) < Viewport.BOTTOM) { this.managementViewport.scroll(delta); return true; }
        return super.m_6050_(this.mx(x), this.my(y), delta);
    }
    /** Escape closes the desktop modal before the screen. */
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // 256 is the Escape key code; closing the modal sends nothing and rebuilds to drop its
        // buttons.
        if (!this.mobile && key == 256 && this.confirmation != null) { this.confirmation = null; this.astra$rebuild(); return true; }
        return super.m_7933_(key, scan, modifiers);
    }
    /** The phone directory returns to the phone home; the desktop closes. */
    @Override public void m_7379_() { if (this.mobile && this.f_96541_ != null) this.f_96541_.m_91152_(this.parent); else super.m_7379_(); }
    @Override public void m_86600_() {
        // After ten seconds without a reply the request is treated as lost: busy and the backdrop
        // are cleared and the user is told to refresh rather than repeat. A reply that arrives
        // later still goes through update.
        if (this.busy && System.currentTimeMillis() - this.sent > 10_000L) { this.busy = false; this.navigationBackdrop = null; this.status = "等待回执超时，请刷新核对，勿重复操作。"; this.astra$rebuild(); }
    }

    // Server traffic and the session.
    /** Asks for the directory (the workspace snapshot) of the current company. */
    void refresh() {
        this.busy = true; this.status = this.mobile ? "正在读取企业名录…" : "正在同步集团工作区…";
        // A view request with a blank target and role and zero amounts.
        this.send(new CorporateService.Request("view", "", "", 0, 0, 0, 0));
    }
    void send(CorporateService.Request request) {
        // Clears any armed or modal confirmation, so no pending confirm outlives an action. The
        // packet carries the current snapshot's revision, which is 0 before the first reply.
        this.sent = System.currentTimeMillis(); this.confirmation = null;
        CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action(this.token, this.mobile, this.symbol, num(this.data, "revision"), request));
        // Rebuilds only when the screen has a client, because refresh can run on a screen not yet
        // set up.
        if (this.f_96541_ != null) this.astra$rebuild();
    }
    void update(CorporatePackets.View view) {
        // Replaces the whole snapshot and clears busy, any confirmation and the navigation
        // backdrop in one step.
        this.data = JsonParser.parseString(view.json()).getAsJsonObject(); this.snapshotValid = true; this.busy = false; this.confirmation = null; this.navigationBackdrop = null;
        // A blank symbol in the reply keeps the company that was requested.
        if (!str(this.data, "symbol").isBlank()) this.symbol = str(this.data, "symbol");
        // A selection that is missing from the new roster is dropped, so later actions never
        // target a member who is gone.
        if (this.member(this.selected) == null) this.selected = "";
        // A server status wins; otherwise the message depends on the mode and on whether access is
        // locked.
        this.status = !view.status().isBlank() ? view.status() : !this.mobile ? (this.accessLocked() ? this.accessMessage() : "集团工作区已同步")
                : this.accessLocked() ? "未在本集团任职：可浏览名录，应聘请点「应聘 / 招聘」。" : "企业名录已同步";
        if (this.f_96541_ != null) this.astra$rebuild();
    }
    boolean accessLocked() { return flag("accessLocked"); }
    String accessMessage() { return this.accessLocked() ? "仅本集团在职成员或政府管理终端可办理本集团事务" : ""; }
    boolean board() { return flag("board"); }
    /** Manager rank or above in the shown company (Role MANAGER = ordinal 2), or the board. */
    boolean manager() { return this.board() || num(this.data, "rank") >= 2; }
    /**
     * Returns 0 for a null object, a missing or non-primitive key, or text that does not parse as
     * a long, such as "abc".
     */
    static long num(JsonObject object, String key) {
        try { return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsLong() : 0L; } catch (RuntimeException e) { return 0L; }
    }
    /**
     * Collects the element texts in order; a missing key gives an empty list.
     */
    List<String> strings(String key) { List<String> out = new ArrayList<>(); for (JsonElement e : this.array(key)) out.add(e.getAsString()); return out; }

    // Workspace tabs and routing.
    /** A board session supervises another company: a fresh snapshot of it. */
    void switchCompany(String company) {
        if (this.busy || !this.board()) return;
        // Resets the selection, both pages and the scroll, since they belong to the previous
        // company.
        this.symbol = company; this.selected = ""; this.rosterPage = this.logPage = 0; this.managementViewport.offset = 0; this.refresh();
    }
    /** Shows a tab from the snapshot held; the current tab again rebuilds it (paging relies on that). */
    void switchTab(String tab) {
        if (tab.equals("任务")) { this.openTasks(); return; }
        if (tab.equals("集团邮箱")) { this.openMailbox(); return; }
        // A name in neither set only updates the status and rebuilds.
        if (!TABS.contains(tab) && !PROGRESSION.contains(tab)) { this.status = tab + "：本终端暂未开放此页。"; this.astra$rebuild(); return; }
        // Changing tab resets the status, the scroll and the log page but keeps rosterPage;
        // choosing the current tab skips all of this, which leaves paging intact.
        if (!tab.equals(this.tab)) { this.tab = tab; this.status = ""; this.managementViewport.offset = 0; this.logPage = 0; }
        // Any armed confirmation or open modal is dropped on every switch.
        this.confirmation = null; this.astra$rebuild();
    }
    /** 贡献与晋升 / 晋升审核 / 捐款兑换 are root pages built by progression(Form). */
    void openProgression(String tab) { this.switchTab(tab); }
    void openMailbox() {
        // The mailbox screen gets this screen as its parent, replaces it, and then loads through
        // refresh(true).
        CorporateMailboxScreen mail = new CorporateMailboxScreen(this, this.mobile, this.token, this.symbol);
        this.f_96541_.m_91152_(mail); mail.refresh(true);
    }
    /** The job applications of the shown company, seeded with its auto-hire policy. */
    void openJobs() {
        CorporateJobsScreen jobs = new CorporateJobsScreen(this, this.mobile, this.token, this.symbol, CorporateRecruitmentClient.copyPolicy(new JsonObject(), this.data));
        this.f_96541_.m_91152_(jobs); jobs.refresh();
    }
    void openTasks() {
        // Tasks start from an empty JSON object and load through their own refresh.
        TaskScreen tasks = new TaskScreen(this, this.mobile, this.token, this.symbol, new JsonObject());
        this.f_96541_.m_91152_(tasks); tasks.refresh();
    }
    /** The project keeps no territories. */
    void openTerritories() { this.status = "领地与防御：本终端没有领地数据，暂未开放。"; this.astra$rebuild(); }
    /**
     * True only while a root-tab navigation from a child is still waiting for its reply.
     */
    boolean waitingNavigation() { return this.navigationBackdrop != null && this.busy; }
    boolean scrolledPage() { return this.managementPage; }
    /** The body is drawn at the top of its box; only scrolled pages move. */
    int bodyShift() { return 0; }
    /**
     * Gives a hint per tab; any tab not listed, including 总览 and the progression pages, gets the
     * general line.
     */
    String tabNote() {
        return switch (this.tab) {
            case "人事" -> "先从左侧选择成员；调岗、离职与录用都须在确认框中确认执行。";
            case "薪酬" -> "岗位日薪由政府管理终端核定；成员日薪以人事档案为准。";
            case "财务" -> "公账流水仅供查询，不改变集团余额。";
            case "记录" -> "记录按时间由新到旧，可按经办人或内容搜索。";
            default -> "所有操作沿用当前任职权限，结果以服务器回执为准。";
        };
    }

    // Roster.
    /** An active member other than the actor whose role the actor may appoint. */
    boolean mayManageSelected() {
        JsonObject m = this.member(this.selected);
        // Requires the member to be active, not to be the actor, and to hold a role listed in
        // appointable; selecting yourself therefore always gives false.
        return m != null && "true".equals(str(m, "active")) && !this.selected.equals(str(this.data, "actor")) && this.strings("appointable").contains(str(m, "role"));
    }
    /**
     * null gives 未任职, and an inactive member's label gets " · 已离职" appended.
     */
    String memberRole(JsonObject member) { return member == null ? "未任职" : str(member, "roleLabel") + ("true".equals(str(member, "active")) ? "" : " · 已离职"); }
    /**
     * A linear scan by name, so the first match wins if names repeat.
     */
    JsonObject member(String name) { for (JsonElement e : this.array("members")) if (str(e.getAsJsonObject(), "name").equals(name)) return e.getAsJsonObject(); return null; }
    Collection<JsonObject> activeRoster() { return this.roster().stream().filter(m -> "true".equals(str(m, "active"))).toList(); }
    /**
     * The phone shows the full roster, while the desktop applies CorporateWorkspace.filterRoster.
     */
    List<JsonObject> visibleRoster() { return this.mobile ? this.roster() : CorporateWorkspace.filterRoster(this, this.roster()); }
    List<JsonObject> roster() { List<JsonObject> out = new ArrayList<>(); for (JsonElement e : this.array("members")) out.add(e.getAsJsonObject()); return out; }

    // The phone directory: company keys, three pages (概况 / 成员 / 办理), the phone keys along the bottom.
    private void phoneLayout() { this.scale = PhoneMotion.scale(this); this.ox = PhoneMotion.left(this, this.scale); this.oy = PhoneMotion.top(this, this.scale); }
    /**
     * Blank without an actor. Otherwise it is the actor plus the role, or " · 政府管理终端" for a board
     * session that has no role.
     */
    private String actorLine() { String a = str(this.data, "actor"); return a.isBlank() ? "" : a + (str(this.data, "role").isBlank() ? (this.board() ? " · 政府管理终端" : "") : " · " + str(this.data, "role")); }
    /**
     * Adds a phone key in the highlighted style when primary is set, which marks the current
     * company, page or member. Disabled keys are still added and visible.
     */
    private Button key(int x, int y, int w, int h, String label, Runnable action, boolean enabled, boolean primary) {
        Button b = primary ? PhoneUi.primaryKey(this.f_96547_, x, y, w, h, label, action) : PhoneUi.key(this.f_96547_, x, y, w, h, label, action);
        b.f_93623_ = enabled; return this.m_142416_(b);
    }
    /**
     * Digits-only fields get no caption and accept only [0-9]* edits. The text is restored from
     * drafts and every edit is written back, so typing survives rebuilds.
     */
    private EditBox input(String key, int x, int y, int w, String caption, int max, boolean digits) {
        if (!digits) this.captions.add(new Caption(caption, x, y - 13, w));
        // max caps the length: 16 for names, 10 for wages, 12 for donations and 400 for reasons.
        EditBox box = this.mobile ? PhoneUi.input(this.f_96547_, x, y, w, 20, caption) : TerminalUi.input(this.f_96547_, x, y, w, 20, caption); box.m_94199_(max);
        if (digits) box.m_94153_(v -> v.matches("[0-9]*"));
        box.m_94144_(this.drafts.getOrDefault(key, "")); box.m_94151_(v -> this.drafts.put(key, v));
        return this.m_142416_(box);
    }
    /** Two clicks: the first arms the key and shows the prompt, a second on the same key answers true. */
    private boolean confirm(String key, String prompt) {
        // Matching uses equals on the armed key, so "fire:" plus a name arms only that member;
        // clicking a different key re-arms and the earlier arming is lost.
        if (key.equals(this.confirmation)) return true;
        // A send, a page or tab switch, or a member choice clears confirmation, so the second
        // click must come before any of those.
        this.confirmation = key; this.status = "再次点击确认：" + prompt; this.astra$rebuild(); return false;
    }
    /**
     * The armed key's label gets a "● 确认" prefix, showing which click will confirm.
     */
    private String armed(String key, String label) { return key.equals(this.confirmation) ? "● 确认" + label : label; }
    /**
     * Sends a ten-field request with the action, target, role, amount and text and zeros
     * elsewhere. It is ignored while busy, so a double click sends only once.
     */
    private void act(String action, String target, String role, long amount, String text) {
        if (this.busy) return;
        this.busy = true; this.status = "正在提交，请等待回执…";
        this.send(new CorporateService.Request(action, target, role, amount, 0, 0, 0, 0L, text, ""));
    }
    /** A progression action: the application id in taskId, a fresh request id in photo. */
    private void progress(String action, long amount, long id, String text) {
        if (this.busy) return;
        this.busy = true; this.status = "正在提交，请等待回执…";
        this.send(new CorporateService.Request(action, "", "", amount, 0, 0, 0, id, text, java.util.UUID.randomUUID().toString()));
    }
    /**
     * floorMod keeps the index in range even when it is negative: with three roles, index 4 picks
     * index 1. An empty list gives "".
     */
    private static String cycle(List<String> values, int index) { return values.isEmpty() ? "" : values.get(Math.floorMod(index, values.size())); }
    /**
     * An unknown enum name falls back to the raw string, including the "" an empty cycle returns.
     */
    private static String roleLabel(String role) { try { return CorporateService.Role.valueOf(role).label; } catch (RuntimeException e) { return role; } }
    /**
     * All Role constants in declaration order, for the wage editor, whereas hiring and moving
     * cycle over the snapshot's appointable list.
     */
    private List<String> roles() { return java.util.Arrays.stream(CorporateService.Role.values()).map(Enum::name).toList(); }

    private void buildPhone() {
        List<String> companies = CorporateLedgerApi.COMPANIES;
        // One key per company, 52 apart from x 18. Choosing one resets the selection, roster page
        // and confirmation and fetches that company.
        for (int i = 0; i < companies.size(); i++) {
            String code = companies.get(i);
            this.key(18 + i * 52, 56, 48, 20, CompanyIdentity.shortName(code), () -> { this.symbol = code; this.selected = ""; this.rosterPage = 0; this.confirmation = null; this.refresh(); }, !this.busy, code.equals(this.symbol));
        }
        String[] pages = {"概况", "成员", "办理"};
        // Page keys only change the local tab; no request is sent.
        for (int i = 0; i < pages.length; i++) { String page = pages[i]; this.key(18 + i * 70, 80, 64, 20, page, () -> { this.tab = page; this.confirmation = null; this.astra$rebuild(); }, true, page.equals(this.tab)); }
        // 概况 is the fallback, so any other tab value builds the overview keys.
        if (this.tab.equals("成员")) this.buildRoster(); else if (this.tab.equals("办理")) this.buildManage();
        else {
            this.key(18, 304, 100, 22, "应聘 / 招聘", this::openJobs, !this.busy, false);
            this.key(122, 304, 100, 22, "刷新", this::refresh, !this.busy, false);
            // Leaving takes two clicks through confirm("leave") and is enabled only when the
            // snapshot sets canLeave.
            this.key(18, 330, 204, 22, this.armed("leave", "离职 · 立即生效"), () -> { if (this.confirm("leave", "离开" + this.companyName(this.symbol) + "，集团权限收回、未来工资停止")) this.act("leave", "", "", 0, ""); }, flag("canLeave") && !this.busy, false);
        }
        // The three phone keys along the bottom are added on every page.
        this.m_142416_(PhoneUi.key(this.f_96547_, 18, 384, 60, 20, "返回", this::m_7379_));
        this.m_142416_(PhoneUi.key(this.f_96547_, 88, 384, 64, 20, "主屏幕", () -> PhoneUi.home(this)));
        this.m_142416_(PhoneUi.key(this.f_96547_, 162, 384, 60, 20, "关闭", PhoneMotion::closeCurrent));
    }
    private void buildRoster() {
        // Clamps to the last page: 13 members give (13 - 1) / 6 = 2, so pages 0 to 2. An empty
        // roster gives -1 / 6, which is 0 in Java.
        List<JsonObject> roster = this.roster(); this.rosterPage = Math.max(0, Math.min(this.rosterPage, (roster.size() - 1) / 6));
        for (int i = 0; i < 6 && this.rosterPage * 6 + i < roster.size(); i++) {
            JsonObject m = roster.get(this.rosterPage * 6 + i); String name = str(m, "name");
            // Clicking the selected member again clears the selection.
            this.key(18, 106 + i * 26, 204, 22, name + " · " + this.memberRole(m), () -> { this.selected = name.equals(this.selected) ? "" : name; this.confirmation = null; this.astra$rebuild(); }, true, name.equals(this.selected));
        }
        this.key(18, 262, 52, 20, "上一页", () -> { this.rosterPage--; this.astra$rebuild(); }, this.rosterPage > 0, false);
        // Next stays enabled while members remain past this page: page 1 with 13 members gives 12
        // < 13.
        this.key(170, 262, 52, 20, "下一页", () -> { this.rosterPage++; this.astra$rebuild(); }, (this.rosterPage + 1) * 6 < roster.size(), false);
        // Role and dismissal keys appear only for a member the actor may manage.
        if (!this.mayManageSelected()) return;
        // who is captured, so the lambdas act on the member selected when the keys were built.
        List<String> appointable = this.strings("appointable"); String role = cycle(appointable, this.moveRole), who = this.selected;
        // Each click moves to the next appointable role; the key is disabled when there is only
        // one role or none.
        this.key(18, 304, 100, 22, "改任：" + roleLabel(role), () -> { this.moveRole++; this.confirmation = null; this.astra$rebuild(); }, appointable.size() > 1, false);
        // A role change is sent at once without confirmation, unlike the dismissal below.
        this.key(122, 304, 100, 22, "调整职位", () -> this.act("role", who, role, 0, ""), !this.busy, false);
        // The arm key includes the name, so confirming one member can never dismiss another.
        this.key(18, 330, 204, 22, this.armed("fire:" + who, "办理 " + who + " 离职"), () -> { if (this.confirm("fire:" + who, "办理 " + who + " 离职，收回其集团权限")) this.act("fire", who, "", 0, ""); }, flag("canFire") && !this.busy, false);
    }
    private void buildManage() {
        if (flag("canHire")) {
            List<String> appointable = this.strings("appointable"); String role = cycle(appointable, this.hireRole);
            this.input("hire", 18, 122, 204, "录用玩家（名称）", 16, false);
            this.key(18, 148, 100, 22, "职位：" + roleLabel(role), () -> { this.hireRole++; this.astra$rebuild(); }, appointable.size() > 1, false);
            // Hiring sends the stripped draft name and the role shown on the key, with no
            // confirmation step on the phone.
            this.key(122, 148, 100, 22, "确认录用", () -> this.act("hire", this.drafts.getOrDefault("hire", "").strip(), role, 0, ""), !this.busy, false);
        }
        if (flag("canConfigureWages")) {
            // Wage roles cycle over every Role, not only the appointable ones.
            String role = cycle(this.roles(), this.wageRole);
            this.key(18, 206, 100, 20, "岗位：" + roleLabel(role), () -> { this.wageRole++; this.astra$rebuild(); }, true, false);
            this.input("wage", 122, 206, 100, "日薪 CR", 10, true);
            // An empty wage is sent as -1. The digit filter and ten-character cap keep parseLong
            // within long range, since the most it can read is 9,999,999,999.
            this.key(18, 232, 204, 22, "保存岗位日薪", () -> { String v = this.drafts.getOrDefault("wage", ""); this.act("role_wage", "", role, v.isEmpty() ? -1 : Long.parseLong(v), ""); }, !this.busy, false);
        }
        // Shown only to the board and disabled unless canInitializeFirstHires; FRESH_CONFIRM is
        // both the prompt and the request text.
        if (this.board()) this.key(18, 330, 204, 22, this.armed("fresh", "声明为全新集团"), () -> { if (this.confirm("fresh", CorporateEmployment.FRESH_CONFIRM)) this.act("initialize_fresh", "", "", 0, CorporateEmployment.FRESH_CONFIRM); }, flag("canInitializeFirstHires") && !this.busy, false);
    }
    private void drawPhone(GuiGraphics g) {
        int ink = PhoneUi.TEXT, muted = PhoneUi.MUTED;
        // Before the first snapshot only a loading line is drawn.
        if (!this.snapshotValid) { this.wrap(g, "正在读取企业名录…", 18, 110, 204, 2, muted); return; }
        if (this.tab.equals("成员")) {
            if (this.roster().isEmpty()) this.wrap(g, "本集团暂无成员。首位成员由政府管理终端录用。", 18, 110, 204, 3, muted);
            // The page count rounds up and is at least 1: 13 members give (13 + 5) / 6 = 3.
            this.text(g, (this.rosterPage + 1) + " / " + Math.max(1, (this.roster().size() + 5) / 6) + " · 在职 " + this.activeRoster().size(), 78, 268, muted, 88);
            JsonObject m = this.member(this.selected);
            // The owed amount is shown only when it is positive.
            if (m != null) this.text(g, this.selected + " · 日薪 " + money(num(m, "salary")) + " CR" + (num(m, "owed") > 0 ? " · 欠薪 " + money(num(m, "owed")) + " CR" : ""), 18, 288, ink, 204);
            return;
        }
        if (this.tab.equals("办理")) {
            // any records whether some section applied, so a user without rights sees one
            // explanation instead of an empty page.
            boolean any = false;
            if (flag("canHire")) { PhoneUi.line(g, 18, 104, 204); any = true; }
            if (flag("canConfigureWages")) { this.text(g, "核定岗位日薪（政府管理终端）", 18, 186, muted, 204); any = true; }
            if (this.board()) { this.wrap(g, "首聘历史：" + str(this.data, "firstHireHistory"), 18, 266, 204, 4, muted); any = true; }
            if (!any) this.wrap(g, "你没有本集团的人事权限。录用与调岗需主管以上职位，岗位日薪由政府管理终端核定。", 18, 110, 204, 4, muted);
            return;
        }
        // The last entry matching the symbol wins; with no match, num on null reads 0 for members,
        // bank and debt.
        JsonObject company = null;
        for (JsonElement e : this.array("companies")) if (str(e.getAsJsonObject(), "symbol").equals(this.symbol)) company = e.getAsJsonObject();
        this.text(g, this.companyName(this.symbol) + " · 在职 " + num(company, "members") + " 人 · 公账 " + money(num(company, "bank")) + " CR"
                + (num(company, "debt") > 0 ? " · 欠薪 " + money(num(company, "debt")) + " CR" : ""), 18, 108, ink, 204);
        // self falls back to an empty object, so every field below reads blank or 0.
        JsonObject self = this.data.has("self") && this.data.get("self").isJsonObject() ? this.data.getAsJsonObject("self") : new JsonObject();
        String employer = str(this.data, "accessCompany");
        this.text(g, "true".equals(str(self, "active")) ? "我的任职：" + str(self, "roleLabel") + " · 日薪 " + money(num(self, "salary")) + " CR"
                : "我的任职：未在本集团任职" + (employer.isBlank() ? "" : "（现任 " + this.companyName(employer) + "）"), 18, 124, ink, 204);
        String reward = str(self, "firstHireRewardStatus");
        // The ordinal and amount are appended only when the snapshot has firstHireOrdinal.
        if (self.has("firstHireOrdinal")) reward += " · 第 " + num(self, "firstHireOrdinal") + " 名 · " + money(num(self, "firstHireReward")) + " CR";
        if ("true".equals(str(self, "active")) || self.has("firstHireOrdinal")) this.text(g, "首聘奖励：" + reward, 18, 138, muted, 204);
        long after = num(self, "crossCompanyAfter");
        // The pay line shows for active members or anyone still owed, and a non-blank payrollHeld
        // replaces it with its reason. Otherwise a future crossCompanyAfter shows when the
        // cooldown ends.
        if ("true".equals(str(self, "active")) || num(self, "owed") > 0)
            this.text(g, str(self, "payrollHeld").isBlank() ? "薪酬：个人账户 " + money(num(self, "balance")) + " CR · 欠薪 " + money(num(self, "owed")) + " CR"
                    : "薪酬暂停：" + str(self, "payrollHeld"), 18, 152, muted, 204);
        else if (after > System.currentTimeMillis()) this.text(g, "跨集团冷却至 " + CorporateMailboxScreen.date(after), 18, 152, muted, 204);
        this.text(g, "岗位日薪", 18, 170, muted, 204); PhoneUi.line(g, 18, 182, 204);
        // Role rows step 13 pixels from y 186.
        int y = 186;
        for (JsonElement e : this.array("roles")) {
            JsonObject r = e.getAsJsonObject();
            this.text(g, str(r, "roleLabel"), 18, y, ink, 100);
            this.text(g, "true".equals(str(r, "configured")) ? money(num(r, "dailyWage")) + " CR/日" : "未核定", 122, y, muted, 100);
            y += 13;
        }
        List<String> all = new ArrayList<>();
        for (JsonElement e : this.array("companies")) all.add(CompanyIdentity.shortName(str(e.getAsJsonObject(), "symbol")) + " " + num(e.getAsJsonObject(), "members"));
        this.text(g, "各集团在职人数", 18, 254, muted, 204); this.text(g, String.join(" · ", all), 18, 268, ink, 204);
        JsonObject me = this.member(str(this.data, "actor"));
        // The first matching case wins: reviewer, then applicant, then an active member without
        // review rights, otherwise employed elsewhere.
        this.text(g, flag("canReviewJobs") ? "招聘：可审核本集团应聘信" : flag("canApplyJob") ? "未任职：可投递应聘信 · 普通职员"
                : me != null && "true".equals(str(me, "active")) ? "招聘审核需主管以上职位" : "已在其他集团任职，不能应聘", 18, 286, muted, 204);
    }

    // The desktop workspace: the canvas scaled into the window; CorporateWorkspace adds the header, sidebar, links and tiles.
    private void desktopLayout() {
        // Fits the canvas in the window minus a 12-pixel margin, capped at 1.25: a 1000 by 500
        // window gives min(988 / 784, 488 / 420) = min(1.26, 1.16) = 1.16.
        this.scale = Math.min(MAX_SCALE, Math.min((this.f_96543_ - 12F) / this.w(), (this.f_96544_ - 12F) / this.h()));
        // Centres the scaled canvas in the window.
        this.ox = (this.f_96543_ - this.w() * this.scale) / 2; this.oy = (this.f_96544_ - this.h() * this.scale) / 2;
    }
    private Button desk(int x, int y, int w, int h, String label, Runnable action, boolean enabled) {
        // The press handler checks f_93623_ again, so a button disabled after creation does
        // nothing. Whether the label starts with ● is passed to TerminalButton.forFlight as its
        // first flag.
        Button b = TerminalButton.forFlight(Button.m_253074_(Component.m_237113_(label), p -> { if (p.f_93623_) action.run(); }).m_252987_(x, y, w, h), label.startsWith("●"), false);
        b.f_93623_ = enabled; return this.m_142416_(b);
    }
    /** Opens the confirmation modal; 确认执行 runs the action, 取消 closes it and nothing is sent. */
    private void ask(String text, Runnable action) { this.confirmation = action; this.confirmText = text; this.astra$rebuild(); }
    private void modalClick(double x, double y) {
        int left = this.modalX(), bw = this.modalButtonWidth(), by = this.modalActions();
        // Clicks outside the 28-high button row do nothing, but m_6375_ still swallows them.
        if (y < by || y >= by + 28) return;
        // Cancel only closes the modal and notes that nothing ran.
        if (x >= left + 21 && x < left + 21 + bw) { this.confirmation = null; this.status = "已取消，未执行任何操作。"; this.astra$rebuild(); }
        else if (x >= left + 41 + bw && x < left + 41 + bw * 2 && this.confirmation instanceof Runnable action) { this.confirmation = null; action.run(); }
    }
    /**
     * Falls back to an empty object, so callers read blank or 0 from a missing self block.
     */
    private JsonObject self() { return this.data.has("self") && this.data.get("self").isJsonObject() ? this.data.getAsJsonObject("self") : new JsonObject(); }

    private void buildDesktop() {
        // The paint list, scroll flag and owned widgets are reset on each rebuild, and a Form
        // refills them.
        this.managementPaint.clear(); this.managementPage = false; this.managementViewport.owned.clear();
        // A locked or unsynced session gets no tab-body widgets.
        if (!this.snapshotValid || this.accessLocked()) return;
        switch (this.tab) {
            case "人事" -> this.buildPersonnel();
            case "记录" -> this.buildLogs();
            case "我的" -> this.mine(new Form());
            case "薪酬" -> this.wages(new Form());
            case "财务" -> this.finance(new Form());
            case "贡献与晋升", "晋升审核", "捐款兑换" -> this.progression(new Form());
            // 总览 and any other tab build nothing here.
            default -> {}
        }
    }
    /** 人事: the roster (searched, nine a page) on the left, the selected member and hiring on the right. */
    private void buildPersonnel() {
        // Left column at canvas x 168, right column at 424, nine members a page with pages rounded
        // up: 19 members give (19 + 8) / 9 = 3.
        List<JsonObject> roster = this.visibleRoster(); int x = this.sidebar() + 24, rx = x + 256, pages = Math.max(1, (roster.size() + 8) / 9);
        // Clamped because the search filter can shrink the list.
        this.rosterPage = Math.max(0, Math.min(this.rosterPage, pages - 1));
        for (int i = 0; i < 9 && this.rosterPage * 9 + i < roster.size(); i++) {
            JsonObject m = roster.get(this.rosterPage * 9 + i); String name = str(m, "name");
            // Selecting resets moveRole, so the role cycle restarts at the first appointable role.
            this.desk(x, 127 + i * 25, 232, 22, (name.equals(this.selected) ? "● " : "") + name + " · " + this.memberRole(m), () -> { this.selected = name.equals(this.selected) ? "" : name; this.moveRole = 0; this.astra$rebuild(); }, true);
        }
        this.desk(x, 356, 64, 22, "上一页", () -> { this.rosterPage--; this.astra$rebuild(); }, this.rosterPage > 0);
        this.desk(x + 168, 356, 64, 22, "下一页", () -> { this.rosterPage++; this.astra$rebuild(); }, this.rosterPage + 1 < pages);
        // who and m are fixed when the page is built, so the modal describes and targets the
        // member selected then.
        List<String> appointable = this.strings("appointable"); JsonObject m = this.member(this.selected); String who = this.selected, role = cycle(appointable, this.moveRole);
        if (m != null) {
            // These buttons appear for any selected member but are enabled only when that member
            // can be managed.
            this.desk(rx, 190, 164, 22, "改任：" + roleLabel(role), () -> { this.moveRole++; this.astra$rebuild(); }, this.mayManageSelected() && appointable.size() > 1);
            // On the desktop a role change goes through the modal, unlike the phone.
            this.desk(rx + 172, 190, 172, 22, "调整同级 / 降职", () -> this.ask("将 " + who + " 的岗位由" + roleLabel(str(m, "role")) + "调整为" + roleLabel(role) + "。\n有核定日薪的岗位按新岗位计薪。",
                    () -> this.act("role", who, role, 0, "")), this.mayManageSelected() && !this.busy);
            this.desk(rx, 218, 344, 22, "办理选中成员离职", () -> this.ask("办理 " + who + " 离职：收回其集团权限，结清工资，未来工资停止。",
                    () -> this.act("fire", who, "", 0, "")), this.mayManageSelected() && flag("canFire") && !this.busy);
        }
        // Without canHire the hiring row is left out.
        if (!flag("canHire")) return;
        String hire = cycle(appointable, this.hireRole);
        this.input("hire", rx, 300, 164, "录用玩家（名称）", 16, false);
        this.desk(rx + 172, 300, 82, 22, "岗位：" + roleLabel(hire), () -> { this.hireRole++; this.astra$rebuild(); }, appointable.size() > 1);
        // The name is read from drafts at click time, so the modal shows exactly what was typed
        // then.
        this.desk(rx + 262, 300, 82, 22, "确认录用", () -> { String target = this.drafts.getOrDefault("hire", "").strip();
            this.ask("录用 " + target + " 为" + roleLabel(hire) + "，按岗位核定日薪计薪。", () -> this.act("hire", target, hire, 0, "")); }, !this.busy);
    }
    /** 记录: the company log (newest first), searched, twelve a page. */
    private void buildLogs() {
        // Pages come from the filtered log count, twelve a page: 25 entries give (25 + 11) / 12 =
        // 3.
        int pages = Math.max(1, (CorporateWorkspace.filterLogs(this.array("logs"), this).size() + 11) / 12), x = this.sidebar() + 24;
        this.logPage = Math.max(0, Math.min(this.logPage, pages - 1));
        // 较新记录 moves to a lower page index, since the logs run newest first.
        this.desk(x, 370, 80, 22, "较新记录", () -> { this.logPage--; this.astra$rebuild(); }, this.logPage > 0);
        this.desk(this.w() - 96, 370, 80, 22, "更早记录", () -> { this.logPage++; this.astra$rebuild(); }, this.logPage + 1 < pages);
    }
    /** The unscrolled tab bodies (人事, 记录), drawn shifted right by the sidebar. */
    void drawTerminal(GuiGraphics g) {
        // Coordinates here exclude the sidebar shift: x 24 and rx 280 plus 144 give 168 and 424,
        // the columns buildPersonnel uses.
        int x = 24, rx = 280, ink = INK, muted = MUTED;
        if (!this.snapshotValid) { this.text(g, "正在同步集团工作区…", x, 131, muted, 400); return; }
        if (this.tab.equals("记录")) {
            JsonArray logs = CorporateWorkspace.filterLogs(this.array("logs"), this);
            if (logs.isEmpty()) this.text(g, "暂无记录。", x, 131, muted, 400);
            // Twelve rows, 19 pixels apart from y 129: the actor in a 96-wide muted column and the
            // text after it.
            for (int i = 0; i < 12 && this.logPage * 12 + i < logs.size(); i++) {
                JsonObject log = logs.get(this.logPage * 12 + i).getAsJsonObject();
                this.text(g, str(log, "actor"), x, 129 + i * 19, muted, 96);
                this.text(g, str(log, "text"), x + 104, 129 + i * 19, ink, 480);
            }
            this.text(g, "第 " + (this.logPage + 1) + " / " + Math.max(1, (logs.size() + 11) / 12) + " 页 · 共 " + logs.size() + " 条", x + 220, 377, muted, 160);
            return;
        }
        if (!this.tab.equals("人事")) return;
        List<JsonObject> roster = this.visibleRoster();
        if (roster.isEmpty()) this.text(g, "没有符合的成员。", x, 131, muted, 232);
        // The 在职 count is taken from the full roster, not the filtered one.
        this.text(g, (this.rosterPage + 1) + " / " + Math.max(1, (roster.size() + 8) / 9) + " · 在职 " + this.activeRoster().size(), x + 72, 362, muted, 92);
        JsonObject m = this.member(this.selected);
        if (m == null) this.wrap(g, "先从左侧选择成员，再按当前任职与成员状态办理。", rx, 131, 344, 2, muted);
        else {
            this.text(g, this.selected + " · " + this.memberRole(m), rx, 131, ink, 344);
            this.text(g, "日薪 " + money(num(m, "salary")) + " CR", rx, 147, muted, 344);
            this.text(g, this.mayManageSelected() ? "可在权限内调岗或办理离职" : "该成员不在你可管理的职级范围内", rx, 163, muted, 344);
        }
        // Without hiring rights an explanation takes the place of the hiring row.
        if (!flag("canHire")) this.wrap(g, "录用与调岗需主管以上职位；首位成员由政府管理终端录用。", rx, 288, 344, 2, muted);
    }

    /** 我的: the session's own employment. */
    private void mine(Form form) {
        JsonObject self = this.self(); boolean active = "true".equals(str(self, "active"));
        form.paragraph(active ? "任职：" + this.companyName(str(self, "company")) + " · " + str(self, "roleLabel") : "任职：未在任何集团任职", INK);
        // Salary and progress counts are shown only while the member is active.
        if (active) form.paragraph("日薪 " + money(num(self, "salary")) + " CR · 贡献积分 " + num(self, "contributionPoints") + " · 完成任务 " + num(self, "completedTasks") + " 项", INK);
        String reward = str(self, "firstHireRewardStatus");
        if (self.has("firstHireOrdinal")) reward += " · 第 " + num(self, "firstHireOrdinal") + " 名 · " + money(num(self, "firstHireReward")) + " CR";
        if (active || self.has("firstHireOrdinal")) form.line("首聘奖励：" + reward, MUTED);
        // The cooldown is shown only while its end lies in the future.
        if (num(self, "crossCompanyAfter") > System.currentTimeMillis()) form.line("跨集团冷却至 " + CorporateMailboxScreen.date(num(self, "crossCompanyAfter")), MUTED);
        form.gap(8);
        // The modal text states the 72-hour cooldown; the leave request itself carries no extra
        // data.
        if (flag("canLeave")) form.action("办理本人离职", () -> this.ask("离开" + this.companyName(this.symbol) + "：集团权限收回、未来工资停止，72 个现实小时内不能加入其他集团。",
                () -> this.act("leave", "", "", 0, "")), !this.busy);
    }
    /** 薪酬: the role wages (the board sets them) and the members' contract wages. */
    private void wages(Form form) {
        form.paragraph("岗位日薪（政府管理终端核定）", GOLD);
        for (JsonElement e : this.array("roles")) {
            JsonObject r = e.getAsJsonObject();
            form.line(str(r, "roleLabel") + "：" + ("true".equals(str(r, "configured")) ? money(num(r, "dailyWage")) + " CR/日" : "未核定"), INK);
        }
        if (flag("canConfigureWages")) {
            String role = cycle(this.roles(), this.wageRole);
            // The wage controls are owned by the Form, so they scroll with the page; the edit box
            // sits one pixel lower than the buttons.
            form.own(this.desk(form.x, form.y, 160, 22, "岗位：" + roleLabel(role), () -> { this.wageRole++; this.astra$rebuild(); }, true));
            form.own(this.input("wage", form.x + 168, form.y + 1, 120, "日薪 CR", 10, true));
            // An empty wage is sent as -1, as on the phone.
            form.own(this.desk(form.x + 296, form.y, 160, 22, "保存岗位日薪", () -> { String v = this.drafts.getOrDefault("wage", ""); this.act("role_wage", "", role, v.isEmpty() ? -1 : Long.parseLong(v), ""); }, !this.busy));
            // Form does not advance over owned widgets by itself, so gap(28) moves past the
            // control row.
            form.gap(28);
        }
        form.gap(6);
        form.paragraph("成员日薪", GOLD);
        List<JsonObject> roster = this.visibleRoster();
        if (roster.isEmpty()) form.line("没有符合的成员。", MUTED);
        // Every visible member gets a line, so a long roster lengthens the scroll range.
        for (JsonObject m : roster) form.line(str(m, "name") + " · " + this.memberRole(m) + " · 日薪 " + money(num(m, "salary")) + " CR"
                + (num(m, "owed") > 0 ? " · 欠薪 " + money(num(m, "owed")) + " CR" : ""), INK);
    }
    /** 财务: the treasury where the session may see it, and the cash journal key. */
    private void finance(Form form) {
        if (flag("treasuryVisible")) {
            form.paragraph("集团公账 " + CompanyTreasuryPresentation.display(this.data) + " CR", INK);
            form.line("累计发放工资 " + money(num(this.data, "paidSalary")) + " CR · 奖金 " + money(num(this.data, "paidBonus")) + " CR", MUTED);
        } else {
            form.paragraph("公账未公开", GOLD);
            form.paragraph("集团公账余额与流水仅本集团主管及以上、财务专岗或政府管理终端可见。", MUTED);
        }
        form.gap(8);
        // CorporateCashJournalClient supplies both the action and, from the snapshot, whether it
        // is available.
        form.action("公账流水 · 收入与支出", CorporateCashJournalClient.action(this, this.symbol, this.data), CorporateCashJournalClient.available(this.data) && !this.busy);
    }
    /** 贡献与晋升 / 晋升审核 / 捐款兑换: the snapshot's view; the progression actions are added here. */
    private void progression(Form form) {
        JsonObject self = this.self();
        String role = "true".equals(str(self, "active")) ? this.companyName(str(self, "company")) + " · " + str(self, "roleLabel") : "未在任何集团任职";
        // A missing progression block gives an empty object, so every count reads 0 and no target,
        // application or review appears.
        JsonObject p = this.data.has("progression") && this.data.get("progression").isJsonObject() ? this.data.getAsJsonObject("progression") : new JsonObject();
        switch (this.tab) {
            case "贡献与晋升" -> {
                form.paragraph("当前任职：" + role, INK);
                form.paragraph("贡献积分 " + num(p, "points") + "（含保护津贴 " + num(p, "benefitPoints") + "）· 任务功绩 " + num(p, "taskMerit") + " · 完成任务 " + num(p, "completedTasks") + " 项", INK);
                // The apply form appears only when the snapshot names a next rank.
                if (p.has("target")) {
                    form.paragraph("下一职级：" + str(p, "targetLabel") + "（" + str(p, "route") + "）· 申请费 " + num(p, "fee") + " 贡献积 · 贡献积 ≥ " + num(p, "requiredMerit")
                            + " · 完成任务 ≥ " + num(p, "requiredTasks") + " · 任职 ≥ " + num(p, "requiredTenureDays") + " 天（已任职 " + num(p, "tenureDays") + " 天）", INK);
                    form.line("true".equals(str(p, "eligible")) ? "符合申请条件" : "暂不符合：" + str(p, "eligibility"), "true".equals(str(p, "eligible")) ? GOLD : MUTED);
                    // The reason box is placed 14 below the current row, and gap(42) then clears
                    // it.
                    form.own(this.input("promotionReason", form.x, form.y + 14, form.width, "申请理由（可留空）", 400, false)); form.gap(42);
                    // A new application sends id 0, since it has no id yet.
                    form.action("申请晋升为" + str(p, "targetLabel"), () -> this.progress("progression_apply", 0, 0, this.drafts.getOrDefault("promotionReason", "")), !this.busy);
                }
                for (JsonElement e : p.has("applications") ? p.getAsJsonArray("applications") : new JsonArray()) {
                    JsonObject a = e.getAsJsonObject();
                    form.line("#" + num(a, "id") + " " + str(a, "fromLabel") + " → " + str(a, "targetLabel") + " · " + str(a, "route") + " · " + str(a, "statusLabel")
                            + (str(a, "reviewReason").isBlank() ? "" : " · " + str(a, "reviewReason")), INK);
                    // Only applications marked canWithdraw get a button, and it carries that
                    // application's id.
                    if ("true".equals(str(a, "canWithdraw"))) form.action("撤回申请 #" + num(a, "id"), () -> this.progress("progression_withdraw", 0, num(a, "id"), ""), !this.busy);
                }
            }
            case "晋升审核" -> {
                form.paragraph(this.companyName(this.symbol) + " · 晋升申请按职级审核，主管及以上可见本页。资深职员由AI审核，主管及以上由已绑定的用户账户审核。", INK);
                JsonArray reviews = p.has("reviews") ? p.getAsJsonArray("reviews") : new JsonArray();
                if (reviews.isEmpty()) form.line("暂无待审晋升申请。", MUTED);
                for (JsonElement e : reviews) {
                    JsonObject a = e.getAsJsonObject();
                    form.paragraph("#" + num(a, "id") + " " + str(a, "player") + " · " + str(a, "fromLabel") + " → " + str(a, "targetLabel") + " · " + str(a, "route") + " · "
                            + str(a, "statusLabel") + "\n申请时贡献积 " + num(a, "knownMerit") + " · 理由：" + str(a, "reason"), INK);
                    // Approving sends amount 1 and rejecting sends amount 0, both with the
                    // application id.
                    if ("true".equals(str(a, "canReview"))) form.pair("批准 #" + num(a, "id"), () -> this.progress("progression_review", 1, num(a, "id"), ""), !this.busy,
                            "驳回 #" + num(a, "id"), () -> this.progress("progression_review", 0, num(a, "id"), ""), !this.busy);
                    else form.line("AI审核".equals(str(a, "route")) ? "由已接入的AI审核服务决定" : "须由已绑定的用户账户（主管及以上）审核", MUTED);
                }
            }
            default -> {
                form.paragraph("以 CR 捐款兑换贡献积分 · 当前贡献积分 " + num(p, "points"), INK);
                if ("true".equals(str(p, "donationEnabled"))) {
                    form.line("每 " + num(p, "crPerPoint") + " CR 兑换 1 点 · 每日上限 " + num(p, "dailyPointsLimit") + " 点 · 今日已兑换 " + num(p, "donatedToday") + " 点", MUTED);
                    form.own(this.input("donation", form.x, form.y, 160, "捐款 CR", 12, true));
                    // An empty donation sends 0. The digit filter and twelve-character cap keep
                    // parseLong within long range.
                    form.own(this.desk(form.x + 168, form.y, 160, 22, "确认捐款", () -> { String v = this.drafts.getOrDefault("donation", ""); this.progress("progression_donate", v.isEmpty() ? 0 : Long.parseLong(v), 0, ""); }, !this.busy));
                    form.gap(28);
                } else form.line("捐款兑换尚未开放。", MUTED);
            }
        }
        form.gap(8);
        // Every progression page ends with the block that CorporateSalesContributionUi adds.
        CorporateSalesContributionUi.add(this, form);
    }

    /** Lays out a scrolled tab body (贡献与晋升 / 晋升审核 and the management pages). */
    final class Form {
        /**
         * Canvas x 168 and width 640 - 48 = 592; y starts 8 below the band top, at 127.
         */
        final int x = CorporateScreen.this.sidebar() + 24, width = CorporateScreen.this.desktopContentWidth() - 48;
        int y = Viewport.TOP + 8;

        /**
         * Creating a Form marks the page as scrolled and makes it the viewport's measure for the
         * scroll range.
         */
        Form() { CorporateScreen.this.managementPage = true; CorporateScreen.this.managementViewport.form = this; }
        void action(String label, Runnable action, boolean enabled) { this.action(label, action, enabled, false); }
        /**
         * A full-width button, 22 high, followed by 6 pixels of spacing.
         */
        void action(String label, Runnable action, boolean enabled, boolean selected) {
            this.own(CorporateScreen.this.desk(this.x, this.y, this.width, 22, (selected ? "● " : "") + label, action, enabled)); this.y += 28;
        }
        void paragraph(String text, int color) {
            // The row count is measured now, so the deferred paint draws exactly those rows; three
            // wrapped rows advance y by 3 * 12 + 6 = 42.
            int top = this.y, rows = CorporateScreen.this.rows(text, this.width);
            // Drawing is deferred: the captured top and row count are replayed later from
            // managementPaint.
            CorporateScreen.this.managementPaint.add(g -> CorporateScreen.this.wrap(g, text, this.x, top, this.width, rows, color));
            this.y += rows * CorporateScreen.this.managementLine() + 6;
        }
        void line(String text, int color) {
            int top = this.y;
            CorporateScreen.this.managementPaint.add(g -> CorporateScreen.this.text(g, text, this.x, top, color, this.width));
            this.y += 16;
        }
        void pair(String left, Runnable leftAction, boolean leftEnabled, String right, Runnable rightAction, boolean rightEnabled) {
            // Two buttons with an 8-pixel gap: width 592 gives halves of 292.
            int half = (this.width - 8) / 2;
            this.own(CorporateScreen.this.desk(this.x, this.y, half, 22, left, leftAction, leftEnabled));
            this.own(CorporateScreen.this.desk(this.x + half + 8, this.y, half, 22, right, rightAction, rightEnabled));
            this.y += 28;
        }
        void gap(int height) { this.y += height; }
        /** The widget scrolls with the page. */
        <T extends AbstractWidget> T own(T widget) { CorporateScreen.this.managementViewport.owned.put(widget, widget.m_252907_()); return widget; }
    }
    /** Rows wrap() fills for the text at the width, with no limit. */
    private int rows(String text, int width) {
        int rows = 0;
        for (String source : (text == null ? "" : text).split("\\R", -1)) {
            if (source.isEmpty()) { rows++; continue; }
            // Stops on an empty part, as wrap does, so text that cannot fit never loops forever.
            while (!source.isEmpty()) { String part = this.f_96547_.m_92834_(source, width); if (part.isEmpty()) break; source = source.substring(part.length()); rows++; }
        }
        return Math.max(1, rows);
    }

    /** Clip and scroll state of a scrolled management page: the body box, y 119 to 396. */
    final class Viewport {
        /**
         * The body band in canvas y; only owned widgets and deferred paint move inside it.
         */
        static final int TOP = 119, BOTTOM = 396;
        /** The page's widgets and their unscrolled y. */
        final Map<AbstractWidget, Integer> owned = new IdentityHashMap<>();
        Form form;
        /**
         * Scroll distance in canvas pixels, 0 at the top; it is kept across rebuilds and clamped
         * in finish.
         */
        int offset;

        /**
         * The clip runs from 12 past the sidebar to 12 before the right edge: x 156 to 772.
         */
        private int left() { return CorporateScreen.this.sidebar() + 12; }
        private int right() { return CorporateScreen.this.w() - 12; }
        /**
         * The page bottom plus 8 beyond the band: a Form ending at y 500 allows 500 + 8 - 396 =
         * 112 pixels of scroll.
         */
        private int maximum() { return this.form == null ? 0 : Math.max(0, this.form.y + 8 - BOTTOM); }
        void clip(GuiGraphics g, float ox, float oy, float scale) {
            // Converts the canvas box to window pixels, flooring the top-left and ceiling the
            // bottom-right so partial pixels stay inside the clip.
            g.m_280588_((int) Math.floor(ox + this.left() * scale), (int) Math.floor(oy + TOP * scale), (int) Math.ceil(ox + this.right() * scale), (int) Math.ceil(oy + BOTTOM * scale));
        }
        int offset() { return this.offset; }
        /** Clamps the offset to the page and moves its widgets; one not wholly inside the box is hidden and takes no click. */
        void finish() {
            this.offset = Math.max(0, Math.min(this.offset, this.maximum()));
            // Each widget moves from its recorded y. A widget at y 380 that is 22 high ends at 402
            // > 396 with offset 0, so it stays hidden until scrolled by at least 6.
            this.owned.forEach((widget, y) -> { widget.m_253211_(y - this.offset); widget.f_93624_ = y - this.offset >= TOP && y - this.offset + widget.m_93694_() <= BOTTOM; });
        }
        void renderControls(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Outside the band the mouse is passed far off-canvas, so scrolled widgets show no
            // hover there.
            boolean inside = mouseY >= TOP && mouseY < BOTTOM;
            for (AbstractWidget widget : this.owned.keySet())
                if (CorporateScreen.this.m_6702_().contains(widget)) widget.m_88315_(g, inside ? mouseX : -10_000, inside ? mouseY : -10_000, partialTick);
        }
        void scrollbar(GuiGraphics g) {
            // The thumb is sized from the 277-pixel band against a content height of 277 plus the
            // maximum scroll.
            if (this.maximum() > 0) TerminalUi.scroll(g, this.right() - 6, TOP, BOTTOM - TOP, this.offset, BOTTOM - TOP, BOTTOM - TOP + this.maximum());
        }
        boolean owns(AbstractWidget widget) { return this.owned.containsKey(widget); }
        /**
         * Each wheel notch moves 26 pixels; a positive delta lowers the offset, and finish then
         * clamps it and repositions the widgets.
         */
        void scroll(double delta) { this.offset -= (int) Math.copySign(26, delta); this.finish(); }
    }
}
