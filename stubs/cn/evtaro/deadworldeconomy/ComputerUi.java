// Stand-in for the economy mod's ComputerUi: computer control kinds and the heading helper.
package cn.evtaro.deadworldeconomy;

import net.minecraft.client.gui.GuiGraphics;

public final class ComputerUi {
    /** How a control is drawn. */
    public enum Kind { ROW }

    /** A heading line in {@code color} with a rule under it. */
    public static void heading(ComputerScreen screen, GuiGraphics g, String text, int x, int y, int w, int color) {
        screen.text(g, text, x, y, w, color);
        g.m_280509_(x, y + 12, x + w, y + 13, TerminalTheme.BORDER);
    }
}
