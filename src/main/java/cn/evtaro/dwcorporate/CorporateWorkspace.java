/*
 * Adds a desktop workspace layer on top of CorporateScreen. After the screen builds its widgets,
 * afterInit strips those in the header and sidebar band and adds its own navigation, header keys,
 * tab-group links, search boxes and overview tiles. render then paints the shell, header,
 * breadcrumb, body, status footer and any confirmation modal under one scale transform. Search
 * text lives in a per-screen State that outlives widget rebuilds, and filterRoster and filterLogs
 * read it. Mobile screens skip all of this and keep their own layout and rendering.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CompanyTreasuryPresentation;
import cn.evtaro.deadworldeconomy.CorporateLedgerApi;
import cn.evtaro.deadworldeconomy.TerminalButtonBase;
import cn.evtaro.deadworldeconomy.TerminalUi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public final class CorporateWorkspace {
    private static final int BG = 0xFF101820;
    private static final int CARD = 0xFF1B2935;
    private static final int BORDER = 0xFF2B3C49, TEXT = 0xFFE7EDF2, MUTED = 0xFF9CAEBB, DIM = 0xFF60727F;
    /**
     * Keyed weakly by screen, so an entry goes away once its screen is unreachable; the
     * synchronized wrapper makes each single call atomic.
     */
    private static final Map<CorporateScreen, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Tabs in one group share a link row, so switching within a group keeps the same row of keys.
     */
    private static final Set<String> PEOPLE = Set.of("人事", "薪酬", "股权", "晋升审核");
    private static final Set<String> FINANCE = Set.of("财务", "财务专岗", "年度账本", "捐款兑换");

    /**
     * Holds search text that must survive astra$rebuild, which discards and recreates every widget
     * including the search box.
     */
    private static final class State {
        String rosterQuery = "";
        String logQuery = "";
        /**
         * Set while a search-triggered rebuild runs, so responder calls during it are ignored and
         * do not overwrite the stored query.
         */
        boolean changingSearch;
    }

    private static State state(CorporateScreen screen) {
        return STATES.computeIfAbsent(screen, ignored -> new State());
    }

    private CorporateWorkspace() {}

    /**
     * Must run after the screen has added its own widgets, because it removes some of them and
     * draws tooltips for all of them.
     */
    public static void afterInit(CorporateScreen s) {
        if (s.mobile) return;
        // Iterates a copy because astra$remove changes the live list; anything left of the sidebar
        // edge or above y 117 is replaced by this class's own header and navigation.
        for (GuiEventListener child : new ArrayList<>(s.m_6702_())) {
            if (child instanceof AbstractWidget widget
                    && (widget.m_252754_() < s.sidebar() || widget.m_252907_() < 117))
                s.astra$remove(widget);
        }
        Font f = s.astra$font();
        CorporateWorkspaceNavigation.addNavigation(s, f, 0, s::astra$widget);
        // ex is the right content edge, and the header keys are laid out leftward from it.
        int ex = s.w() - 16;
        key(s, ex - 48, 15, 48, 24, "关闭", s::m_7379_, true, false);
        key(s, ex - 104, 15, 48, 24, "刷新", s::refresh, !s.busy, false);
        key(s, ex - 184, 15, 72, 24, "通知已读", () -> {
            s.status = "已标记 " + CorporateNoticeClient.readAll() + " 条通知；没有审批或执行业务操作。";
            s.astra$rebuild();
        }, !s.accessLocked() && !s.busy, false);
        // A locked session keeps only the close, refresh and read-notices keys.
        if (s.accessLocked()) return;
        int cx = s.sidebar() + 24, cy = 77;
        // An unbound board session gets a key that cycles companies: with symbol at index 3 the
        // next is (3+1)%4 = 0, and a symbol not in the list gives -1+1 = 0, the first company.
        if (s.board() && CorporateScreen.str(s.data, "lockedCompany").isBlank())
            key(s, ex - 184, 44, 184, 22, "监管：" + s.companyName(s.symbol), () ->
                    s.switchCompany(CorporateLedgerApi.COMPANIES.get((CorporateLedgerApi.COMPANIES.indexOf(s.symbol) + 1
                            ) % 4)), !s.busy, false);
        // People tabs put a search box first, except promotion review, whose links then start at
        // cx instead of 190 to the right of the box.
        if (PEOPLE.contains(s.tab)) {
            if (!s.tab.equals("晋升审核"))
                search(s, cx, cy, Math.min(178, s.desktopContentWidth() / 3), "搜索成员姓名 / 职务", false);
            links(s, new String[]{"人事", "薪酬", "股权", "晋升审核"}, cx + (
                    s.tab.equals("晋升审核") ? 0 : 190), cy, ex);
        } else if (FINANCE.contains(s.tab)) links(s, new String[]{"财务", "财务专岗", "年度账本", "捐款兑换"}, cx, cy,
                ex);
        else if (Set.of("我的", "贡献与晋升").contains(s.tab)) links(s, new String[]{"我的", "贡献与晋升", "财务专岗"},
                cx, cy, ex);
        else if (s.tab.equals("记录")) search(s, cx, cy, Math.min(300, s.desktopContentWidth() - 48),
                "搜索经办人 / 记录内容", true);
        else if (s.tab.equals("总览")) {
            key(s, cx, cy, 112, 23, "打开集团邮箱", s::openMailbox, !s.busy, false);
            if (s.flag("canReviewJobs"))
                key(s, cx + 122, cy, 144, 23, "招聘审核 / 背调", s::openJobs, !s.busy, false);
        }
        // Overview discards any management page state and content widgets, then adds its six tiles
        // in two rows of three.
        if (s.tab.equals("总览")) {
            // Overview shows its own tiles in place of any management page content.
            s.managementPaint.clear();
            s.managementPage = false;
            s.narrowCanvas = false;
            for (GuiEventListener child : new ArrayList<>(s.m_6702_()))
                if (child instanceof AbstractWidget widget && widget.m_252754_() >= s.sidebar()
                        && widget.m_252907_() >= 117)
                    s.astra$remove(widget);
            // Example: a content width of 600 gives w = (600 - 48 - 20) / 3 = 177 per tile.
            int gap = 10, w = (s.desktopContentWidth() - 48 - gap * 2) / 3;
            tile(s, cx, 233, w, 61, "任务与协作", "领取、提交、查看验收", s::openTasks);
            tile(s, cx + w + gap, 233, w, 61, "本期供货", "查看需求与交付进度",
                    () -> s.switchTab("供货清单"));
            tile(s, cx + (w + gap) * 2, 233, w, 61, "领地与防御", "基地、巡逻与固定防御", s::openTerritories);
            tile(s, cx, 305, w, 61, "贡献与晋升", "个人履历、申请与回执",
                    () -> s.openProgression("贡献与晋升"));
            tile(s, cx + w + gap, 305, w, 61, s.manager() ? "人员与审批" : "任职与薪酬",
                    s.manager() ? "成员档案、权限内的办理" : "本人合同、待遇与股权",
                    () -> s.switchTab(s.manager() ? "人事" : "我的"));
            tile(s, cx + (w + gap) * 2, 305, w, 61, "集团财务", "公私资金分开，按权限办理",
                    () -> s.switchTab("财务"));
        }
        // Edit boxes get no tooltip. A disabled key explains why it is disabled, and an enabled
        // key whose label is wider than its width minus 20 shows the full label.
        for (GuiEventListener child : s.m_6702_()) if (child instanceof AbstractWidget widget
                && !(widget instanceof EditBox)) {
            String label = widget.m_6035_().getString();
            if (!widget.f_93623_) widget.m_257544_(Tooltip.m_257550_(Component.m_237113_(disabledReason(s, label))));
            else if (f.m_92895_(label) > widget.m_5711_() - 20)
                widget.m_257544_(Tooltip.m_257550_(Component.m_237113_(label)));
        }
    }

    /**
     * Checks run in order and the first match wins, so busy and missing data take precedence over
     * permission or paging reasons; the last line is a generic fallback.
     */
    private static String disabledReason(CorporateScreen s, String label) {
        if (s.busy) return "正在等待服务器回执，请勿重复提交。";
        if (!s.snapshotValid) return "尚未取得有效数据，请刷新后再核对。";
        if (label.contains("公账流水")) return "当前会话尚无公账流水查看权限，或服务器未提供所需数据。";
        if (label.contains("年度账本") && !s.flag("fiscalAccess"))
            return "年度账本需要集团财务或相应管理权限。";
        if (Set.of("←", "上一页", "较新记录").contains(label)) return "当前已是第一页。";
        if (Set.of("→", "下一页", "更早记录").contains(label)) return "当前已是最后一页。";
        if ((label.contains("工资合同") || label.contains("核定津贴")) && !s.board())
            return "工资合同与岗位津贴由政府监管会话核定。";
        boolean action = Set.of("调整同级 / 降职", "办理选中成员离职", "保存工资合同",
                "发放一次性奖金", "授予分红凭证", "设分期归属", "终止指定计划",
                "设置每期贡献补贴（使用上方数量）").contains(label);
        // These member actions report a missing selection before checking whether the selected
        // member can be managed.
        if (action && s.selected.isBlank()) return "先从左侧选择成员，再按当前任职与成员状态办理。";
        if (action && !s.mayManageSelected()) return "所选成员不在本操作可管理范围内；普通管理者不能操作本人或同级及以上成员。";
        return "当前对象、权限或业务状态不满足条件，请核对本页说明。";
    }

    /**
     * Only routable labels become keys, and they share the span up to ex evenly.
     */
    private static void links(CorporateScreen s, String[] labels, int x, int y, int ex) {
        List<String> visible = new ArrayList<>();
        for (String label : labels) if (canRoute(s, label)) visible.add(label);
        // Example: ex - x = 400 with 4 visible labels gives (400 - 3*6) / 4 = 95, clamped to
        // 44..126; Math.max(1, …) avoids division by zero when nothing is visible, and then no key
        // is added.
        int w = Math.min(126, Math.max(44, (ex - x - Math.max(0, visible.size() - 1) * 6)
                / Math.max(1, visible.size())));
        for (String l : visible) {
            // Only the shown text changes; routing and the selected check still use the original
            // tab label l.
            String text = switch (l) {
                case "财务" -> "资金与流水";
                case "财务专岗" -> "财务岗位";
                case "我的" -> "任职档案";
                default -> l;
            };
            key(s, x, y, w, 23, text, () -> route(s, l), !s.busy, l.equals(s.tab));
            x += w + 6;
        }
    }

    /**
     * Three progression-related labels are always routable once unlocked; the others depend on
     * manager rank, the fiscalAccess flag or the screen's terminal tab list.
     */
    static boolean canRoute(CorporateScreen s, String label) {
        if (s.accessLocked()) return false;
        return switch (label) {
            case "财务专岗", "捐款兑换", "贡献与晋升" -> true;
            case "晋升审核" -> s.manager();
            case "年度账本" -> s.flag("fiscalAccess");
            default -> s.terminalTabs().contains(label);
        };
    }

    /**
     * Checks again at click time because busy or permissions may have changed after the key was
     * built.
     */
    private static void route(CorporateScreen s, String label) {
        if (s.busy || !canRoute(s, label)) return;
        if (Set.of("晋升审核", "贡献与晋升", "捐款兑换").contains(label))
            s.openProgression(label);
        else s.switchTab(label);
    }

    /**
     * The box starts with the stored query. setValue runs before the responder is attached, so
     * filling it in does not trigger a rebuild.
     */
    private static void search(CorporateScreen s, int x, int y, int w, String hint, boolean logs) {
        State state = state(s);
        EditBox box = TerminalUi.input(s.astra$font(), x, y, w, 23, hint);
        // Caps the query at 80 characters.
        box.m_94199_(80);
        box.m_94144_(logs ? state.logQuery : state.rosterQuery);
        box.m_94151_(value -> {
            if (state.changingSearch) return;
            if (logs) state.logQuery = value; else state.rosterQuery = value;
            // Both page indexes reset, so a narrower filter never leaves the view past its last
            // page.
            s.rosterPage = 0;
            s.logPage = 0;
            state.changingSearch = true;
            try {
                s.astra$rebuild();
                // The rebuild replaced this box, so the new one is found by a message equal to
                // this hint and gets focus back, which lets typing continue without a click.
                for (GuiEventListener listener : s.m_6702_())
                    if (listener instanceof EditBox fresh && hint.equals(
                            fresh.m_6035_().getString())) {
                        s.m_7522_(fresh);
                        fresh.m_93692_(true);
                        break;
                    }
            } finally {
                // Cleared in finally so a failed rebuild does not block every later keystroke.
                state.changingSearch = false;
            }
        });
        s.astra$widget(box);
    }

    /**
     * Matching is a case-insensitive substring test on name, a space and role, so one query can
     * span both; with no query the same list comes back unchanged.
     */
    public static List<JsonObject> filterRoster(CorporateScreen s,
                                                List<JsonObject> rows) {
        if (s.mobile) return rows;
        String q = state(s).rosterQuery.strip().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return rows;
        return rows.stream().filter(row -> (CorporateScreen.str(row, "name") + " "
                + s.memberRole(row)).toLowerCase(Locale.ROOT).contains(q)).toList();
    }

    /**
     * With an empty query the array is returned as is, including non-object entries; with a query
     * those entries are dropped.
     */
    public static JsonArray filterLogs(JsonArray logs,
                                       CorporateScreen s) {
        if (s.mobile) return logs;
        String q = state(s).logQuery.strip().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return logs;
        JsonArray out = new JsonArray();
        for (JsonElement item : logs) {
            if (item.isJsonObject() && (CorporateScreen.str(item.getAsJsonObject(), "actor") + " "
                    + CorporateScreen.str(item.getAsJsonObject(), "text")).toLowerCase(Locale.ROOT)
                    .contains(q)) out.add(item);
        }
        return out;
    }

    /**
     * An empty detail makes WorkspaceButton draw a single centred label.
     */
    private static void key(CorporateScreen s, int x, int y, int w, int h, String label, Runnable click, boolean enabled, boolean selected) {
        s.astra$widget(new WorkspaceButton(s, x, y, w, h, label, "", click, enabled, selected));
    }

    /**
     * Tiles are enabled only while not busy and holding a valid snapshot, whatever the session's
     * permissions.
     */
    private static void tile(CorporateScreen s, int x, int y, int w, int h, String title, String detail, Runnable click) {
        s.astra$widget(new WorkspaceButton(s, x, y, w, h, title, detail, click, !s.busy && s.snapshotValid, false));
    }

    /**
     * The mouse position is converted into scaled workspace coordinates, and every widget is drawn
     * here instead of by the screen's default pass.
     */
    public static void render(CorporateScreen s, GuiGraphics g, int mx, int my, float pt) {
        if (s.mobile) { s.astra$originalRender(g, mx, my, pt); return; }
        // While navigation is pending, only the backdrop is drawn, with the mouse far off-screen
        // so nothing shows hover.
        if (s.waitingNavigation()) {
            s.navigationBackdrop.m_88315_(g, -10_000, -10_000, pt);
            return;
        }
        g.m_280509_(0, 0, s.f_96543_, s.f_96544_, 0xC5080E13);
        PoseStack pose = g.m_280168_(); pose.m_85836_();
        pose.m_85837_(s.ox, s.oy, 0); pose.m_85841_(s.scale, s.scale, 1);
        Font f = s.astra$font(); int accent = TerminalUi.companyColor(s.symbol) | 0xFF000000;
        CompanyCanvas.rootShell(g, s.symbol, 0, 0, s.w(), s.h());
        CorporateWorkspaceNavigation.sidebar(g, f, s.symbol, s.sidebar(),
                s.h(), s);
        int cx = s.sidebar() + 24, ex = s.w() - 16;
        text(g, f, s.board() ? "监管工作区" : "集团运营", cx, 15,
                Math.max(30, s.desktopContentWidth() - 235), MUTED);
        text(g, f, s.companyName(s.symbol) + "  /  " + s.tab, cx, 32,
                Math.max(30, s.desktopContentWidth() - 235), TEXT);
        String actor = CorporateScreen.str(s.data, "actor");
        text(g, f, actor.isBlank() ? "正在读取任职信息" : actor + " · " + s.memberRole(s.member(actor)),
                cx, 52, Math.max(30, s.desktopContentWidth() - (s.board() ? 235 : 48)), MUTED);
        g.m_280509_(cx, 68, ex, 69, BORDER);
        String crumb = CorporateWorkspaceNavigation.groupLabel(s.tab) + "  /  " + s.tab;
        // Roster tabs add the selected member and, when filtering, the visible row count; the log
        // tab adds the filtered entry count.
        if (Set.of("人事", "薪酬", "股权").contains(s.tab)) {
            if (!s.selected.isBlank()) crumb += "  /  " + s.selected;
            if (!state(s).rosterQuery.isBlank()) crumb += "  ·  筛选结果："
                    + s.visibleRoster().size() + " 人";
        } else if (s.tab.equals("记录") && !state(s).logQuery.isBlank())
            crumb += "  ·  筛选结果：" + filterLogs(s.array("logs"), s).size() + " 条";
        text(g, f, crumb, cx, 106, ex - cx, MUTED);
        CorporateWorkspaceVisual.body(g, s.symbol, s.sidebar() + 12,
                119, s.desktopContentWidth() - 24,
                277);
        // Exactly one body is drawn: the locked notice, the overview metrics, or the terminal
        // shifted by the sidebar and body offset, unless a scrolled page draws its content further
        // down.
        if (s.accessLocked()) TerminalUi.empty(g, f, cx, 143, ex - cx, 216, "shield", "当前无法访问集团终端", s.accessMessage());
        else if (s.tab.equals("总览")) home(s, g, cx, ex, accent);
        else if (!s.scrolledPage()) {
            pose.m_85836_();
            pose.m_85837_(s.sidebar(), s.bodyShift(), 0);
            s.drawTerminal(g);
            pose.m_85849_();
        }
        for (CorporateScreen.Caption line : s.captions)
            s.text(g, line.text(), line.x(), line.y(), CorporateScreen.MUTED, line.width());
        // pmx and pmy are in workspace units and are used for every hover test below.
        int pmx = (int) s.mx(mx), pmy = (int) s.my(my);
        // A scrolled page clips to the viewport, replays the recorded paint calls shifted up by
        // the scroll offset, then draws only widgets the viewport does not own outside that clip.
        if (s.scrolledPage() && !s.accessLocked()) {
            s.managementViewport.clip(g, s.ox, s.oy, s.scale);
            pose.m_85836_();
            pose.m_85837_(0, -s.managementViewport.offset(), 0);
            for (var paint : s.managementPaint) paint.accept(g);
            pose.m_85849_();
            if (s.narrowCanvas) s.managementViewport.finish();
            // While a confirmation is open, the mouse is passed as -10_000 so nothing behind the
            // modal highlights.
            s.managementViewport.renderControls(g, s.confirmation == null ? pmx : -10_000,
                    s.confirmation == null ? pmy : -10_000, pt);
            g.m_280618_();
            s.managementViewport.scrollbar(g);
            for (GuiEventListener child : s.m_6702_())
                if (child instanceof AbstractWidget widget
                        && !s.managementViewport.owns(widget))
                    widget.m_88315_(g, s.confirmation == null ? pmx : -10_000,
                            s.confirmation == null ? pmy : -10_000, pt);
        } else for (GuiEventListener child : s.m_6702_())
            if (child instanceof AbstractWidget widget)
                widget.m_88315_(g, s.confirmation == null ? pmx : -10_000,
                        s.confirmation == null ? pmy : -10_000, pt);
        g.m_280509_(cx, 399, ex,
                400, BORDER);
        // Busy wins over the other states; the synced colour needs both a valid snapshot and
        // unlocked access.
        int dot = s.busy ? 0xFFEBBE68 : s.snapshotValid && !s.accessLocked() ? 0xFF7FC9AC : 0xFFE29086;
        g.m_280509_(cx, 407,
                cx + 4, 411, dot);
        text(g, f, s.busy ? "等待服务器回执" : !s.snapshotValid ? "数据未同步"
                : s.accessLocked() ? "访问受限" : "已同步", cx + 10,
                405, 111, dot);
        text(g, f, s.status.isBlank() ? s.tabNote() : CorporateScreen.progressionMessage(s.status), cx + 125,
                405, ex - cx - 125, MUTED);
        // Drawn last, inside the same scale transform, so it covers everything else.
        if (s.confirmation != null) modal(s, g, pmx, pmy);
        pose.m_85849_();
    }

    /**
     * Draws only the three metric cards and the captions; the clickable tiles between y 233 and
     * 366 are widgets added in afterInit.
     */
    private static void home(CorporateScreen s, GuiGraphics g, int x, int ex, int accent) {
        Font f = s.astra$font(); int gap = 10, w = (ex - x - gap * 2) / 3;
        metric(g, f, x, 132, w, "在职成员", s.activeRoster().size() + " 人", accent);
        metric(g, f, x + w + gap, 132, w, "集团公账", CompanyTreasuryPresentation.display(s.data) + " CR", accent);
        metric(g, f, x + (w + gap) * 2, 132, w, "可见任务", s.array("tasks").size() + " 项", accent);
        text(g, f, "常用办理", x, 211, 160, TEXT);
        text(g, f, "所有操作沿用当前任职权限", x + 164, 211, ex - x - 164, MUTED);
        text(g, f, "待办与消息从集团邮箱进入；审批结果以服务器回执为准。", x, 380, ex - x, MUTED);
    }

    private static void metric(GuiGraphics g, Font f, int x, int y, int w, String label, String value, int accent) {
        CorporateWorkspaceVisual.cardAccent(g, accent, x, y, w, 65);
        g.m_280509_(x + 12, y + 12, x + 15, y + 26, accent);
        text(g, f, label, x + 23, y + 14, w - 35, MUTED);
        text(g, f, value, x + 13, y + 40, w - 26, TEXT);
    }

    private static void modal(CorporateScreen s, GuiGraphics g, int mx, int my) {
        // The z translate of 400 lifts the modal above widgets drawn earlier in this frame.
        PoseStack pose = g.m_280168_(); g.m_280262_(); pose.m_85836_(); pose.m_85837_(0, 0, 400);
        int x = s.modalX(), y = s.modalY(), w = s.modalWidth(), bw = s.modalButtonWidth(), by = s.modalActions();
        g.m_280509_(0, 0, s.w(), s.h(), 0xD9081018);
        TerminalUi.rounded(g, x, y, w, s.modalHeight(), 8, CARD);
        s.text(g, "确认操作 · " + s.companyName(s.symbol), x + 19, y + 18, TEXT, w - 38);
        // Line count is the modal height minus 104 divided by the line height, at least 1: a
        // height of 200 with 12-pixel lines allows 8 lines.
        s.wrap(g, s.confirmText, x + 19, y + 46, w - 38, Math.max(1, (s.modalHeight() - 104)
                / s.managementLine()), TEXT);
        // Vertical band test shared by both buttons; each button then checks its own horizontal
        // span, bw wide and 20 apart.
        boolean hovered = my >= by && my < by + 28;
        TerminalUi.button(g, s.astra$font(), x + 21, by, bw, 28, "取消", true,
                hovered && mx >= x + 21 && mx < x + 21 + bw, false);
        TerminalUi.button(g, s.astra$font(), x + 41 + bw, by, bw, 28, "确认执行", true,
                hovered && mx >= x + 41 + bw && mx < x + 41 + bw * 2, true);
        g.m_280262_(); pose.m_85849_();
    }

    /**
     * Text wider than w is cut to w minus the ellipsis width, and the ellipsis is appended; null
     * text or a non-positive width draws nothing.
     */
    private static void text(GuiGraphics g, Font f, String s, int x, int y, int w, int c) {
        if (w <= 0 || s == null) return;
        String out = s;
        if (f.m_92895_(out) > w) out = f.m_92834_(out,
                Math.max(0, w - f.m_92895_("…"))) + "…";
        g.m_280056_(f, out, x, y, c, false);
    }

    /**
     * Serves both as a plain key and as a two-line overview tile, depending on whether detail is
     * blank.
     */
    private static final class WorkspaceButton extends TerminalButtonBase {
        final CorporateScreen s; final String detail; final boolean selected;

        WorkspaceButton(CorporateScreen s, int x, int y, int w, int h, String title,
                        String detail, Runnable click, boolean enabled, boolean selected) {
            // The click handler checks f_93623_ again, so a key built disabled never runs its
            // action.
            super(x, y, w, h, Component.m_237113_(title), b -> {
                        if (b.f_93623_) click.run();
                    },
                    Button.f_252438_);
            this.s = s; this.detail = detail; this.selected = selected;
            // Assigned after super so the caller's enabled value overrides the base default.
            this.f_93623_ = enabled;
        }

        /**
         * Without detail the title is centred: height 23 gives y + 7. With detail the title sits
         * at y + 13 and the detail at y + 37.
         */
        @Override protected void m_87963_(GuiGraphics g, int mx, int my, float partialTick) {
            int x = m_252754_(), y = m_252907_(), w = m_5711_(), h = m_93694_();
            boolean hovered = (f_93622_ || m_93696_());
            int accent = TerminalUi.companyColor(s.symbol) | 0xFF000000;
            CorporateWorkspaceVisual.button(g, x, y, w, h, 4, hovered && f_93623_ ? 0xFF263B4A
                    : selected ? 0xFF253844 : CARD);
            // The accent stripe marks selected links and every tile, and turns DIM when disabled.
            if (selected || !detail.isBlank()) g.m_280509_(x + 1, y + 6, x + 3, y + h - 6,
                    f_93623_ ? accent : DIM);
            CorporateWorkspace.text(g, s.astra$font(), m_6035_().getString(), x + 11, y +
                    (detail.isBlank() ? (h - 9) / 2 : 13), w - 22, f_93623_ ? TEXT : DIM);
            if (!detail.isBlank()) CorporateWorkspace.text(g, s.astra$font(), detail, x + 11, y + 37,
                    w - 22, MUTED);
            BadgeClient.workspaceButton(g, s, this);
        }
    }
}
