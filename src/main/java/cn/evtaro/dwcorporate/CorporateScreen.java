// The corporate terminal: the phone company directory (mobile, J2) and the desktop workspace (J3) that CorporateWorkspace lays out and draws.
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CompanyIdentity;
import cn.evtaro.deadworldeconomy.TerminalPanelExtensions;
import cn.evtaro.deadworldeconomy.TerminalTheme;
import cn.evtaro.deadworldeconomy.TerminalUi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CorporateScreen extends Screen implements TerminalPanelExtensions.Carrier, TerminalPanelExtensions.WorkspaceNavigation {
    static final int GOLD = TerminalTheme.ACCENT, MUTED = TerminalTheme.MUTED, INK = TerminalTheme.TEXT;
    /** Desktop canvas: a 144 sidebar and a 640 body, 420 high (footer at y 399–411). */
    private static final int SIDEBAR = 144, WIDTH = 784, HEIGHT = 420;
    private static final float MAX_SCALE = 1.25F;

    /** A field caption drawn every frame. */
    record Caption(String text, int x, int y, int width) {}

    /** True on the phone (company directory); all workspace code is skipped then. */
    final boolean mobile;
    /** Echoed in every Action and matched with View.token(). */
    final String token;
    final Screen parent;
    JsonObject data = new JsonObject();
    String symbol = CorporateClient.lastCompany;
    String tab = "总览";
    boolean busy;
    String status = "";
    boolean snapshotValid;
    /** The selected roster member. */
    String selected = "";
    int rosterPage, logPage;
    /** Paint calls of a scrolled management page, replayed under the viewport clip. */
    final List<Consumer<GuiGraphics>> managementPaint = new ArrayList<>();
    boolean managementPage, narrowCanvas;
    final Viewport managementViewport = new Viewport();
    /** Non-null while the confirmation modal is open; confirmText is its message. */
    Object confirmation;
    String confirmText = "";
    /** The screen shown alone while a navigation waits for its reply. */
    Screen navigationBackdrop;
    float ox, oy, scale = 1;
    final List<Caption> captions = new ArrayList<>();

    CorporateScreen(boolean mobile, String token, Screen parent) {
        super(Component.m_237113_(mobile ? "企业名录" : "集团工作区"));
        this.mobile = mobile; this.token = token; this.parent = parent;
    }

    // Plain helpers.
    /** The value as text, "" if the object is null or the key is missing or not a primitive. */
    static String str(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }
    /** A CR amount with thousands separators (callers append " CR"). */
    static String money(long amount) { return String.format(Locale.ROOT, "%,d", amount); }
    static String progressionMessage(String status) { return status; }

    boolean flag(String key) { return "true".equals(str(this.data, key)); }
    JsonArray array(String key) { return this.data.has(key) && this.data.get(key).isJsonArray() ? this.data.getAsJsonArray(key) : new JsonArray(); }
    String companyName(String company) { return CompanyIdentity.name(company); }
    String contextCompany() { return this.symbol; }

    int sidebar() { return SIDEBAR; }
    int w() { return WIDTH; }
    int h() { return HEIGHT; }
    int desktopContentWidth() { return this.w() - this.sidebar(); }
    double mx(double mouseX) { return (mouseX - this.ox) / this.scale; }
    double my(double mouseY) { return (mouseY - this.oy) / this.scale; }

    Font astra$font() { return this.f_96547_; }
    void astra$widget(AbstractWidget widget) { this.m_142416_(widget); }
    void astra$remove(AbstractWidget widget) { this.m_169411_(widget); }
    /** Rebuilds every widget; m_7856_ runs CorporateWorkspace.afterInit again. */
    void astra$rebuild() { this.m_232761_(); }
    void noticesChanged() { if (this.f_96541_ != null) this.astra$rebuild(); }

    /** Colour comes before width here (PanelScreen.text has them the other way round). */
    void text(GuiGraphics g, String text, int x, int y, int color, int width) { TerminalUi.text(g, this.f_96547_, text, x, y, width, color); }
    /** Fills rows at the width from each source line; the last allowed row ends with "…" when text remains. */
    void wrap(GuiGraphics g, String text, int x, int y, int width, int maxLines, int color) {
        int rows = 0, line = this.managementLine();
        for (String source : (text == null ? "" : text).split("\\R", -1)) {
            if (rows >= maxLines) return;
            if (source.isEmpty()) { rows++; continue; }
            while (!source.isEmpty() && rows < maxLines) {
                String part = this.f_96547_.m_92834_(source, width);
                if (part.isEmpty()) return;
                source = source.substring(part.length());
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
    int modalButtonWidth() { return (this.modalWidth() - 62) / 2; }
    int modalActions() { return this.modalY() + this.modalHeight() - 46; }
    int managementLine() { return 12; }

    // TerminalPanelExtensions.Carrier and WorkspaceNavigation.
    @Override public TerminalPanelExtensions.Frame terminalFrame() { return this.mobile ? null : new TerminalPanelExtensions.Frame(this.w(), this.h(), this.sidebar(), MAX_SCALE); }
    @Override public String terminalCompany() { return this.symbol; }
    @Override public boolean terminalReadableBody() { return false; }
    @Override public Screen terminalParent() { return this.parent; }
    @Override public TerminalPanelExtensions.WorkspaceNavigation terminalNavigation() { return this.mobile ? null : this; }
    @Override public String terminalSelection() { return this.tab; }
    @Override public List<String> terminalTabs() { throw new UnsupportedOperationException("J3"); }
    @Override public boolean terminalNavigationEnabled() { throw new UnsupportedOperationException("J3"); }
    @Override public void navigateTerminal(Screen current, String tab) { throw new UnsupportedOperationException("J3"); }
    /** Child terminal screens get the grouped workspace sidebar. */
    @Override public boolean addNavigation(Screen screen, Font font, int x, Consumer<AbstractWidget> add) { return CorporateWorkspaceNavigation.addNavigation(screen, font, x, add); }

    // Screen: the tab body is built here and CorporateWorkspace.afterInit runs last; render goes through CorporateWorkspace.render.
    @Override protected void m_7856_() { throw new UnsupportedOperationException(this.mobile ? "J2" : "J3"); }
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) { CorporateWorkspace.render(this, g, mouseX, mouseY, partialTick); }
    void astra$originalRender(GuiGraphics g, int mouseX, int mouseY, float partialTick) { throw new UnsupportedOperationException("J2"); }

    // Server traffic and the session.
    void refresh() { throw new UnsupportedOperationException(this.mobile ? "J2" : "J3"); }
    void update(CorporatePackets.View view) { throw new UnsupportedOperationException(this.mobile ? "J2" : "J3"); }
    boolean accessLocked() { throw new UnsupportedOperationException(this.mobile ? "J2" : "J3"); }
    String accessMessage() { throw new UnsupportedOperationException(this.mobile ? "J2" : "J3"); }
    boolean board() { throw new UnsupportedOperationException(this.mobile ? "J2" : "J3"); }
    boolean manager() { throw new UnsupportedOperationException(this.mobile ? "J2" : "J3"); }

    // Workspace tabs and routing.
    void switchCompany(String company) { throw new UnsupportedOperationException("J3"); }
    void switchTab(String tab) { throw new UnsupportedOperationException("J3"); }
    void openProgression(String tab) { throw new UnsupportedOperationException("J3"); }
    void openMailbox() { throw new UnsupportedOperationException("J3"); }
    void openJobs() { throw new UnsupportedOperationException("J3"); }
    void openTasks() { throw new UnsupportedOperationException("J3"); }
    void openTerritories() { throw new UnsupportedOperationException("J3"); }
    boolean waitingNavigation() { throw new UnsupportedOperationException("J3"); }
    boolean scrolledPage() { throw new UnsupportedOperationException("J3"); }
    int bodyShift() { throw new UnsupportedOperationException("J3"); }
    void drawTerminal(GuiGraphics g) { throw new UnsupportedOperationException("J3"); }
    String tabNote() { throw new UnsupportedOperationException("J3"); }

    // Roster.
    boolean mayManageSelected() { throw new UnsupportedOperationException(this.mobile ? "J2" : "J3"); }
    String memberRole(JsonObject member) { throw new UnsupportedOperationException(this.mobile ? "J2" : "J3"); }
    JsonObject member(String name) { throw new UnsupportedOperationException(this.mobile ? "J2" : "J3"); }
    Collection<JsonObject> activeRoster() { throw new UnsupportedOperationException(this.mobile ? "J2" : "J3"); }
    List<JsonObject> visibleRoster() { throw new UnsupportedOperationException(this.mobile ? "J2" : "J3"); }

    /** Lays out a scrolled tab body (贡献与晋升 / 晋升审核 and the management pages). */
    final class Form {
        void action(String label, Runnable action, boolean enabled) { this.action(label, action, enabled, false); }
        void action(String label, Runnable action, boolean enabled, boolean selected) { throw new UnsupportedOperationException("J3"); }
        void paragraph(String text, int color) { throw new UnsupportedOperationException("J3"); }
        void line(String text, int color) { throw new UnsupportedOperationException("J3"); }
        void pair(String left, Runnable leftAction, boolean leftEnabled, String right, Runnable rightAction, boolean rightEnabled) { throw new UnsupportedOperationException("J3"); }
        void gap(int height) { throw new UnsupportedOperationException("J3"); }
    }

    /** Clip and scroll state of a scrolled management page. */
    final class Viewport {
        void clip(GuiGraphics g, float ox, float oy, float scale) { throw new UnsupportedOperationException("J3"); }
        int offset() { throw new UnsupportedOperationException("J3"); }
        void finish() { throw new UnsupportedOperationException("J3"); }
        void renderControls(GuiGraphics g, int mouseX, int mouseY, float partialTick) { throw new UnsupportedOperationException("J3"); }
        void scrollbar(GuiGraphics g) { throw new UnsupportedOperationException("J3"); }
        boolean owns(AbstractWidget widget) { throw new UnsupportedOperationException("J3"); }
    }
}
