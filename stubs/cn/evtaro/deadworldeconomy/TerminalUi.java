// Stand-in for the economy mod's TerminalUi: terminal drawing helpers over GuiGraphics (fills and texts only).
package cn.evtaro.deadworldeconomy;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class TerminalUi {
    public static final int CYAN = 0xFF4FC3F7;
    static final int PANEL = 0xE0161D26, KEY = 0xFF22303C, KEY_HOVER = 0xFF2D4152, PRIMARY = 0xFF2F6F8F, ROW = 0xFF1E2A35;

    /** RGB colour of a company code (no alpha). */
    public static int companyColor(String company) {
        return switch (company == null ? "" : company) {
            case "AGRO" -> 0x6DBE45;
            case "MEDIC" -> 0xE05A5A;
            case "SALVAGE" -> 0xE0A040;
            case "SHELTER" -> 0x4A90D9;
            default -> CYAN & 0xFFFFFF;
        };
    }

    public static void rounded(GuiGraphics g, int x, int y, int w, int h, int radius, int color) { g.m_280509_(x, y, x + w, y + h, color); }

    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, TerminalTheme.BORDER);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
    }

    public static void shell(GuiGraphics g, int x, int y, int w, int h) { g.m_280509_(x, y, x + w, y + h, 0xFF101820); }

    public static void line(GuiGraphics g, int x, int y, int width) { g.m_280509_(x, y, x + width, y + 1, TerminalTheme.BORDER); }

    public static void text(GuiGraphics g, Font font, String text, int x, int y, int width, int color) {
        g.m_280056_(font, text == null ? "" : text, x, y, color, false);
    }

    /** Wrapped text, at most {@code maxLines} lines of {@code lineHeight}; returns the lines drawn. */
    static int wrap(GuiGraphics g, Font font, String text, int x, int y, int width, int maxLines, int lineHeight, int color) {
        List<FormattedCharSequence> lines = font.m_92923_(Component.m_237113_(text == null ? "" : text), Math.max(1, width));
        int n = Math.min(Math.max(0, maxLines), lines.size());
        for (int i = 0; i < n; i++) g.m_280648_(font, lines.get(i), x, y + i * lineHeight, color);
        return n;
    }

    public static void title(GuiGraphics g, Font font, String title, int x, int y, int width) { text(g, font, title, x, y, width, TerminalTheme.TEXT); }

    public static void footer(GuiGraphics g, Font font, int x, int y, int width, String message) {
        line(g, x, y - 6, width);
        if (message != null && !message.isBlank()) text(g, font, message, x, y, width, TerminalTheme.ACCENT);
    }

    public static void section(GuiGraphics g, Font font, int x, int y, int width, String title, String right) {
        text(g, font, title, x, y, width, TerminalTheme.ACCENT);
        if (right != null && !right.isEmpty()) text(g, font, right, x + width - font.m_92895_(right), y, width, TerminalTheme.MUTED);
        line(g, x, y + 12, width);
    }

    /** Scroll bar for {@code visible} of {@code total} rows starting at {@code offset}; nothing when all fit. */
    public static void scroll(GuiGraphics g, int x, int y, int height, int offset, int visible, int total) {
        if (total <= visible || total <= 0 || height <= 0) return;
        g.m_280509_(x, y, x + 3, y + height, TerminalTheme.BORDER);
        int thumb = Math.max(8, height * visible / total), top = y + (height - thumb) * Math.min(offset, total - visible) / Math.max(1, total - visible);
        g.m_280509_(x, top, x + 3, top + thumb, TerminalTheme.MUTED);
    }

    public static void empty(GuiGraphics g, Font font, int x, int y, int w, int h, String kind, String title, String body) {
        panel(g, x, y, w, h);
        text(g, font, title, x + 12, y + Math.max(8, h / 2 - 20), w - 24, TerminalTheme.TEXT);
        wrap(g, font, body, x + 12, y + Math.max(24, h / 2 - 4), w - 24, Math.max(1, (h - 30) / 13), 13, TerminalTheme.MUTED);
    }

    public static EditBox input(Font font, int x, int y, int w, int h, String hint) {
        EditBox box = new EditBox(font, x, y, w, h, Component.m_237113_(hint));
        box.m_257771_(Component.m_237113_(hint));
        return box;
    }

    public static void row(GuiGraphics g, int x, int y, int w, int h, boolean selected, boolean hovered) {
        if (selected || hovered) g.m_280509_(x, y, x + w, y + h, selected ? KEY_HOVER : ROW);
    }

    public static void tab(GuiGraphics g, Font font, int x, int y, int w, int h, String label, boolean active, boolean hovered,
                           boolean selected, int accent) {
        if (selected || hovered && active) g.m_280509_(x, y, x + w, y + h, selected ? KEY_HOVER : ROW);
        if (selected) g.m_280509_(x, y + 3, x + 2, y + h - 3, accent);
        text(g, font, label, x + 10, y + (h - 8) / 2, w - 20, active ? TerminalTheme.TEXT : TerminalTheme.MUTED);
    }

    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h, String label, boolean active, boolean hovered,
                              boolean primary) {
        g.m_280509_(x, y, x + w, y + h, !active ? ROW : primary ? PRIMARY : hovered ? KEY_HOVER : KEY);
        String s = label == null ? "" : label;
        text(g, font, s, x + Math.max(4, (w - font.m_92895_(s)) / 2), y + (h - 8) / 2, w - 8, active ? TerminalTheme.TEXT : TerminalTheme.MUTED);
    }

    public static void emblem(GuiGraphics g, String company, int x, int y, int size) {
        g.m_280509_(x, y, x + size, y + size, companyColor(company) | 0xFF000000);
    }

    public static void icon(GuiGraphics g, String company, int x, int y, int size, int color) {
        g.m_280509_(x, y, x + size, y + size, color == -1 ? companyColor(company) | 0xFF000000 : color);
    }

    public static void sidebar(GuiGraphics g, Font font, String terminal, int width, int height) {
        g.m_280509_(0, 0, width, height, 0xFF131E28);
        text(g, font, terminal, 14, 16, width - 28, TerminalTheme.MUTED);
    }
}
