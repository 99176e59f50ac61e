/*
 * Draws corporate terminal framing: a company backdrop with a tinted header band and divider, an
 * inset body area, and a faint centred company-icon watermark.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.TerminalUi;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;

final class CompanyCanvas {
    private CompanyCanvas() {
    }

    static void surface(GuiGraphics g, String company, int x, int y, int w, int h,
                               int bodyTop) {
        CorporateWorkspaceVisual.backdrop(g, company, x, y, w, h);
        // Header band and divider keep a 2-pixel inset from the left, right and top edges; the
        // divider is one pixel high and starts exactly at bodyTop.
        g.m_280509_(x + 2, y + 2, x + w - 2, y + bodyTop, 0x54233140);
        g.m_280509_(x + 2, y + bodyTop, x + w - 2, y + bodyTop + 1, 0xFF354353);
    }

    public static void rootShell(GuiGraphics g, String company, int x, int y, int w, int h) {
        surface(g, company, x, y, w, h, 68);
    }

    public static void panelShell(GuiGraphics g, int x, int y, int w, int h, PanelScreen panel) {
        CorporateScreen workspace = CorporateWorkspaceNavigation.workspace(panel);
        // Without a resolved workspace the generic terminal shell is drawn instead; otherwise the
        // header is 58 pixels, ten less than rootShell's.
        if (workspace == null) { TerminalUi.shell(g, x, y, w, h); return; }
        surface(g, workspace.terminalCompany(), x, y, w, h, 58);
    }

    public static void childBody(GuiGraphics g, String company, int x, int y, int w, int h) {
        CorporateWorkspaceVisual.body(g, company, x + 10, y + 60, w - 20, h - 92);
    }

    /** Draws a faint, centred company icon as a watermark. */
    public static void mark(GuiGraphics g, String company, int x, int y, int w, int h) {
        if (w < 60 || h < 60) return;
        // Example: w=100, h=80 gives size min(88, 76)=76, drawn at offsets 12 and 2; the finally
        // block restores full alpha and turns blending off even if drawing throws.
        int size = Math.min(w - 12, h - 4);
        g.m_280262_(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
        try { g.m_280246_(1F, 1F, 1F, .105F);
            TerminalUi.icon(g, company, x + (w - size)/2, y + (h - size)/2, size, -1);
        g.m_280262_(); }
        finally { g.m_280246_(1F, 1F, 1F, 1F); RenderSystem.disableBlend(); }
    }
}
