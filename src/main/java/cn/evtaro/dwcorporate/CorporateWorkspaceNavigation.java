/*
 * Builds a grouped left sidebar for the desktop corporate workspace and reports false when it does
 * not apply, so callers can fall back to the generic terminal sidebar. addNavigation and sidebar
 * share one gate: a non-mobile CorporateScreen root, a height of at least 410 and no more than 13
 * tabs. Both also walk the same layout result. addNavigation turns each non-header placement into
 * a clickable RowButton, while sidebar paints only the group headers and the surrounding chrome,
 * so rows and headers line up on the same y values.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CompanyIdentity;
import cn.evtaro.deadworldeconomy.PhoneUi;
import cn.evtaro.deadworldeconomy.TerminalButtonBase;
import cn.evtaro.deadworldeconomy.TerminalPanelExtensions;
import cn.evtaro.deadworldeconomy.TerminalUi;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** 企业工作台左侧分组导航；不适用时回退到终端通用侧栏。 */
public final class CorporateWorkspaceNavigation {
    /**
     * Colours are ARGB with a full 0xFF alpha byte, so fills and text are drawn opaque.
     */
    static final int BACKGROUND = 0xFF101820;
    static final int SIDEBAR = 0xFF131E28;
    static final int CARD = 0xFF1B2935;
    static final int LINE = 0xFF2B3C49;
    static final int TEXT = 0xFFE7EDF2;
    static final int MUTED = 0xFF9CAEBB;
    static final int DISABLED = 0xFF60727F;

    /**
     * START_Y sits below the divider drawn at y 55. ROW_STRIDE is one pixel more than ROW_HEIGHT,
     * which leaves a 1-pixel gap between rows.
     */
    static final int START_Y = 66;
    static final int ROW_HEIGHT = 20;
    static final int ROW_STRIDE = 21;
    static final int HEADER_HEIGHT = 14;
    static final int GROUP_GAP = 4;

    /**
     * Group order and tab order here decide the drawing order. Any visible tab not listed falls
     * into a trailing "其他" group.
     */
    private static final List<Group> GROUPS = List.of(
            new Group("工作台", List.of("总览", "我的")),
            new Group("协作与运营", List.of("任务", "供货清单", "集团武装", "领地管理", "集团邮箱")),
            new Group("组织与财务", List.of("人事", "薪酬", "股权", "财务", "董事会", "记录")));

    private CorporateWorkspaceNavigation() {
    }

    /**
     * Returns null unless the screen's navigation target is a desktop CorporateScreen. Every entry
     * point treats null as "not applicable".
     */
    static CorporateScreen workspace(Screen screen) {
        return TerminalPanelExtensions.navigation(screen) instanceof CorporateScreen root && !root.mobile
                ? root : null;
    }

    public static boolean addNavigation(Screen screen, Font font, int x, Consumer<AbstractWidget> add) {
        CorporateScreen root = workspace(screen);
        TerminalPanelExtensions.Frame frame = TerminalPanelExtensions.frame(screen);
        // With all 13 configured tabs visible, the last row starts at 66 + 3*14 + 12*21 + 3*4 =
        // 372 and ends at 392, which is part of why short frames and longer tab lists fall back.
        if (root == null || frame == null || frame.sidebar() <= 0 || frame.height() < 410 || root.terminalTabs().size() > 13) {
            return false;
        }
        // Headers get no widget here because sidebar paints them as plain text.
        for (Placement placement : layout(root.terminalTabs())) {
            if (placement.header()) {
                continue;
            }
            // Rows are inset 10 px on each side of the sidebar, hence the width of sidebar minus
            // 20.
            RowButton button = new RowButton(screen, root, font, x + 10, placement.y(),
                    frame.sidebar() - 20, placement.label());
            // This is only the initial state; each render re-reads it from the root.
            button.f_93623_ = root.terminalNavigationEnabled();
            add.accept(button);
        }
        return true;
    }

    public static boolean sidebar(GuiGraphics graphics, Font font, String terminal, int width,
            int height, Screen screen) {
        CorporateScreen root = workspace(screen);
        // This mirrors the addNavigation gate using the passed width and height, so painting and
        // widgets fall back together.
        if (root == null || width <= 0 || height < 410 || root.terminalTabs().size() > 13) {
            return false;
        }
        String company = root.terminalCompany();
        // A child page, not the root, still needs the company body painted to the right of the
        // sidebar, inset by 1 px and skipped when no frame is known.
        if (screen != root) {
            TerminalPanelExtensions.Frame frame = TerminalPanelExtensions.frame(screen);
            if (frame != null) {
                CompanyCanvas.childBody(graphics, company, width + 1, 1,
                        frame.width() - width - 2, height - 2);
            }
        }
        int accent = TerminalUi.companyColor(company) | 0xFF000000;
        CorporateWorkspaceVisual.sidebar(graphics, company, 0, 0, width, height);
        graphics.m_280509_(width - 1, 0, width, height, LINE);
        TerminalUi.emblem(graphics, company, 12, 13, 30);
        drawText(graphics, font, "集团工作区", 51, 13, width - 63, MUTED);
        drawText(graphics, font, CompanyIdentity.shortName(company), 51, 31, width - 63, TEXT);
        // The divider under the company block sits at y 55, just above START_Y.
        graphics.m_280509_(12, 55, width - 12, 56, LINE);
        boolean first = true;
        for (Placement placement : layout(root.terminalTabs())) {
            if (!placement.header()) {
                continue;
            }
            // Every header except the first gets a separator 4 to 5 px above it, which falls
            // inside the GROUP_GAP left by layout.
            if (!first) {
                graphics.m_280509_(14, placement.y() - 5, width - 14, placement.y() - 4, LINE);
            }
            drawText(graphics, font, placement.label(), 16, placement.y() + 1, width - 32, MUTED);
            first = false;
        }
        // The footer is anchored to the bottom edge, 24 px up, independent of how many rows were
        // laid out.
        graphics.m_280509_(12, height - 24, width - 12, height - 23, LINE);
        drawText(graphics, font, "集团治理终端", 16, height - 16, width - 32, MUTED);
        return true;
    }

    public static void drawSidebar(GuiGraphics graphics, Font font, String terminal, int width,
            int height, Screen screen) {
        // If the grouped sidebar declines, the generic terminal sidebar is drawn instead, so
        // something is always painted.
        if (!sidebar(graphics, font, terminal, width, height, screen)) {
            TerminalUi.sidebar(graphics, font, terminal, width, height);
        }
    }

    static List<Placement> layout(List<String> visibleTabs) {
        // The LinkedHashSet drops duplicate tabs and keeps input order for the leftover "其他"
        // group, while grouped tabs follow GROUPS order. Example: ["财务","总览","X"] gives 工作台 at 66,
        // 总览 at 80, 组织与财务 at 105, 财务 at 119, 其他 at 144 and X at 158.
        LinkedHashSet<String> remaining = new LinkedHashSet<>(visibleTabs);
        List<Placement> result = new ArrayList<>();
        int y = START_Y;
        for (Group group : GROUPS) {
            List<String> visible = new ArrayList<>();
            for (String tab : group.tabs()) {
                if (remaining.remove(tab)) {
                    visible.add(tab);
                }
            }
            // A group with no visible tab gets no header and no gap.
            if (visible.isEmpty()) {
                continue;
            }
            result.add(new Placement(group.label(), y, true));
            y += HEADER_HEIGHT;
            for (String tab : visible) {
                result.add(new Placement(tab, y, false));
                y += ROW_STRIDE;
            }
            y += GROUP_GAP;
        }
        // The leftover group gets no trailing GROUP_GAP because nothing follows it.
        if (!remaining.isEmpty()) {
            result.add(new Placement("其他", y, true));
            y += HEADER_HEIGHT;
            for (String tab : remaining) {
                result.add(new Placement(tab, y, false));
                y += ROW_STRIDE;
            }
        }
        return List.copyOf(result);
    }

    /**
     * Some tabs outside GROUPS are mapped explicitly before the GROUPS lookup. Unknown tabs get
     * "集团工作区", not the "其他" label used by layout.
     */
    public static String groupLabel(String tab) {
        if (tab == null) {
            return "集团工作区";
        }
        if (Set.of("贡献与晋升").contains(tab)) {
            return "工作台";
        }
        if (Set.of("晋升审核", "财务专岗", "年度账本", "捐款兑换").contains(tab)) {
            return "组织与财务";
        }
        for (Group group : GROUPS) {
            if (group.tabs().contains(tab)) {
                return group.label();
            }
        }
        return "集团工作区";
    }

    /**
     * Null becomes an empty string; any other id is shown unchanged.
     */
    public static String displayLabel(String id) {
        return id == null ? "" : id;
    }

    private static void drawText(GuiGraphics graphics, Font font, String text, int x, int y,
            int width, int color) {
        // A non-positive width or null text draws nothing.
        if (width <= 0 || text == null) {
            return;
        }
        String value = text;
        // Overlong text is cut so that the kept part plus "…" fit the width. Math.max stops the
        // budget going negative when the width is narrower than the ellipsis.
        if (font.m_92895_(value) > width) {
            String suffix = "…";
            value = font.m_92834_(value, Math.max(0, width - font.m_92895_(suffix))) + suffix;
        }
        graphics.m_280056_(font, value, x, y, color, false);
    }

    /**
     * header separates group titles, which are painted only, from rows that become buttons.
     */
    record Placement(String label, int y, boolean header) {
    }

    private record Group(String label, List<String> tabs) {
    }

    /**
     * Renders its own row and keeps both the current screen and the root, because the selection is
     * read from the current screen while navigation goes through the root.
     */
    private static final class RowButton extends TerminalButtonBase {
        private final Screen current;
        private final CorporateScreen root;
        private final Font font;
        private final String tab;

        RowButton(Screen current, CorporateScreen root, Font font, int x, int y, int width, String tab) {
            super(x, y, width, ROW_HEIGHT, Component.m_237113_(tab), button -> {
                // The click rechecks both the widget flag and the root's live state, so a row
                // disabled after creation does not navigate.
                if (button.f_93623_ && root.terminalNavigationEnabled()) {
                    root.navigateTerminal(current, tab);
                }
            }, f_252438_);
            this.current = current;
            this.root = root;
            this.font = font;
            this.tab = tab;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Refreshing every frame keeps the row in step with the root's enabled state.
            this.f_93623_ = root.terminalNavigationEnabled();
            int x = m_252754_();
            int y = m_252907_();
            int width = m_5711_();
            boolean selected = tab.equals(TerminalPanelExtensions.selection(current));
            boolean focused = f_93622_ || m_93696_();
            int accent = TerminalUi.companyColor(root.terminalCompany()) | 0xFF000000;
            // The card background shows for the selected row, or for a focused row only while
            // enabled.
            if (selected || (focused && f_93623_)) {
                graphics.m_280509_(x, y, x + width, y + ROW_HEIGHT, CARD);
            }
            if (selected) {
                // The selected row gets a 2 px accent bar, inset 3 px at top and bottom.
                graphics.m_280509_(x, y + 3, x + 2, y + ROW_HEIGHT - 3, accent);
            }
            // Colour precedence: disabled first, then selected, then muted.
            int text = !f_93623_ ? DISABLED : selected ? TEXT : MUTED;
            // Text starts 12 px in and is 28 px narrower than the row, which leaves room on the
            // right for the focus marker and the PhoneUi mark.
            drawText(graphics, font, displayLabel(tab), x + 12, y + 6, width - 28, text);
            if (focused && f_93623_) {
                graphics.m_280509_(x + width - 10, y + 9, x + width - 7, y + 11, accent);
            }
            PhoneUi.mark(graphics, tab, x + width - 6, y + 5);
        }
    }
}
