// Stand-in for the economy mod's PhoneBackground: the scrim behind non-phone screens.
package cn.evtaro.deadworldeconomy;

import net.minecraft.client.gui.GuiGraphics;

public final class PhoneBackground {
    public static void fillNonPhone(GuiGraphics g, int x, int y, int w, int h, int color, boolean phone) {
        if (!phone) g.m_280509_(x, y, x + w, y + h, color);
    }
}
