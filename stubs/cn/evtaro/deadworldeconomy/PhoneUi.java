// Stand-in for the economy mod's PhoneUi: the 240x420 phone canvas, its keys, inputs and drawing helpers, and the unread mark.
package cn.evtaro.deadworldeconomy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PhoneUi {
    public static final int ACCENT = 0xFF3D8BFD, BORDER = 0xFF2A3340, MUTED = 0xFF8E99A6, TEXT = 0xFFF1F4F8;
    static final int WIDTH = 240, HEIGHT = 420, SCREEN = 0xFF0E1318, KEY = 0xFF1F2833, SURFACE = 0xFF26313D;

    /** A screen shown inside the phone. */
    public interface App { Screen phoneRoot(); }

    /** The phone home this screen belongs to, or null when it is no phone screen. */
    public static Screen root(Screen screen) {
        if (screen instanceof PhoneScreen) return screen;
        return screen instanceof App app ? app.phoneRoot() : null;
    }

    public static float scale(Screen screen) {
        return Math.min(1f, Math.min((screen.f_96543_ - 12) / (float) WIDTH, (screen.f_96544_ - 12) / (float) HEIGHT));
    }

    /** Back to the phone home. */
    public static void home(Screen screen) {
        Screen root = root(screen);
        Minecraft.m_91087_().m_91152_(root != null ? root : new PhoneScreen());
    }

    public static Button key(Font font, int x, int y, int w, int h, String label, Runnable action) { return styled(x, y, w, h, label, action, 0); }

    public static Button primaryKey(Font font, int x, int y, int w, int h, String label, Runnable action) { return styled(x, y, w, h, label, action, 1); }

    public static Button surfaceKey(Font font, int x, int y, int w, int h, String label, Runnable action) { return styled(x, y, w, h, label, action, 2); }

    private static Button styled(int x, int y, int w, int h, String label, Runnable action, int style) {
        return new TerminalButtonBase(x, y, w, h, Component.m_237113_(label), b -> { if (b.f_93623_) action.run(); }, TerminalButtonBase.NARRATION) {
            @Override protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                int bx = m_252754_(), by = m_252907_();
                if (style == 2) g.m_280509_(bx, by, bx + m_5711_(), by + m_93694_(), SURFACE);
                button(g, Minecraft.m_91087_().f_91062_, bx, by, m_5711_(), m_93694_(), m_6035_().getString(), f_93623_, f_93622_ || m_93696_(), style == 1);
            }
        };
    }

    /** Phone background with the app title and its owner line. */
    public static void frame(GuiGraphics g, Font font, String title, String owner) {
        g.m_280509_(0, 0, WIDTH, HEIGHT, SCREEN);
        text(g, font, title, 18, 18, WIDTH - 36, TEXT);
        if (owner != null && !owner.isBlank()) text(g, font, owner, 18, 34, WIDTH - 36, MUTED);
        line(g, 18, 50, WIDTH - 36);
    }

    public static void text(GuiGraphics g, Font font, String text, int x, int y, int width, int color) {
        TerminalUi.text(g, font, text, x, y, width, color);
    }

    /** Phone ink for a terminal colour: the terminal's muted and accent tones map onto the phone's. */
    public static int ink(int color) {
        return color == TerminalTheme.MUTED ? MUTED : color == TerminalTheme.ACCENT ? ACCENT : color == TerminalTheme.TEXT ? TEXT : color;
    }

    public static EditBox input(Font font, int x, int y, int w, int h, String hint) { return TerminalUi.input(font, x, y, w, h, hint); }

    public static void inputFrame(GuiGraphics g, int x, int y, int w, int h, boolean focused, boolean error) {
        g.m_280509_(x, y, x + w, y + h, error ? TerminalTheme.DANGER : focused ? ACCENT : BORDER);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, KEY);
    }

    public static void panel(GuiGraphics g, int x, int y, int w, int h) { g.m_280509_(x, y, x + w, y + h, KEY); }

    public static void rounded(GuiGraphics g, int x, int y, int w, int h, int radius, int color) { g.m_280509_(x, y, x + w, y + h, color); }

    public static int selection() { return 0xFF24364A; }

    public static void line(GuiGraphics g, int x, int y, int w) { g.m_280509_(x, y, x + w, y + 1, BORDER); }

    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h, String label, boolean active, boolean hovered, boolean primary) {
        g.m_280509_(x, y, x + w, y + h, !active ? SCREEN : primary ? ACCENT : hovered ? selection() : KEY);
        String s = label == null ? "" : label;
        text(g, font, s, x + Math.max(4, (w - font.m_92895_(s)) / 2), y + (h - 8) / 2, w - 8, active ? TEXT : MUTED);
    }

    /** The unread mark "●" at (x, y) when a registered badge source marks this label. */
    public static void mark(GuiGraphics g, String label, int x, int y) {
        if (!PhoneAppExtensions.badge(label)) return;
        int color = PhoneAppExtensions.badgeColor(label);
        if (color == 0) color = 0xFFE3424D;
        g.m_280509_(x - 3, y - 3, x + 3, y + 3, color);
        g.m_280056_(Minecraft.m_91087_().f_91062_, "●", x - 3, y - 4, color, false);
    }
}
