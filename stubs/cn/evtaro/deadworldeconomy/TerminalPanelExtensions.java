// Stand-in for the economy mod's TerminalPanelExtensions: how terminal screens share their frame, company, navigation and sidebar selection along the parent chain.
package cn.evtaro.deadworldeconomy;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

public final class TerminalPanelExtensions {
    /** A terminal screen that hands its frame and context to the screens it opens. */
    public interface Carrier {
        Frame terminalFrame();
        String terminalCompany();
        boolean terminalReadableBody();
        Screen terminalParent();
        WorkspaceNavigation terminalNavigation();
        String terminalSelection();
    }

    /** Marker: a screen drawn as a terminal surface. */
    public interface TerminalSurface {}

    /** A workspace whose tabs appear as sidebar keys in the screens opened from it. */
    public interface WorkspaceNavigation {
        List<String> terminalTabs();
        boolean terminalNavigationEnabled();
        void navigateTerminal(Screen current, String tab);
        /** Adds the workspace's own sidebar keys; false leaves the plain list of {@link #terminalTabs()}. */
        default boolean addNavigation(Screen screen, Font font, int x, Consumer<AbstractWidget> add) { return false; }
    }

    /** Terminal canvas: width includes the sidebar. */
    public record Frame(int width, int height, int sidebar, float maxScale) {}

    public static Frame frame(Screen screen) { return screen instanceof Carrier c ? c.terminalFrame() : null; }

    public static boolean narrowWorkspace(Screen screen) {
        Frame f = frame(screen);
        return f != null && f.width() - f.sidebar() < 640;
    }

    public static WorkspaceNavigation navigation(Screen screen) {
        if (screen instanceof WorkspaceNavigation w) return w;
        return screen instanceof Carrier c ? c.terminalNavigation() : null;
    }

    public static String selection(Screen screen) {
        String s = screen instanceof Carrier c ? c.terminalSelection() : null;
        return s == null ? "" : s;
    }

    public static boolean readableBodyActive(Screen screen) { return screen instanceof Carrier c && c.terminalReadableBody(); }

    public static FormattedText readableBody(String text) { return Component.m_237113_(text == null ? "" : text); }

    public static void drawReadableBody(GuiGraphics g, Font font, String text, int x, int y, int width, int color) {
        TerminalUi.text(g, font, text, x, y, width, color);
    }

    /** Adds the workspace navigation keys at sidebar x {@code x}: the workspace's own, or one key per tab. */
    public static void addNavigation(Screen screen, Font font, int x, Consumer<AbstractWidget> add) {
        WorkspaceNavigation nav = navigation(screen);
        Frame f = frame(screen);
        if (nav == null || f == null || f.sidebar() <= 0 || nav.addNavigation(screen, font, x, add)) return;
        int y = 66;
        for (String tab : nav.terminalTabs()) {
            Button key = TerminalButtonBase.key(x + 10, y, f.sidebar() - 20, 20, tab, () -> nav.navigateTerminal(screen, tab));
            key.f_93623_ = nav.terminalNavigationEnabled();
            add.accept(key);
            y += 21;
        }
    }
}
