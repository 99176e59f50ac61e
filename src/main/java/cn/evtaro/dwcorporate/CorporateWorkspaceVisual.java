/*
 * Draws the corporate terminal's surfaces as rounded fills through TerminalUi, with packed ARGB
 * colours that mix can blend channel by channel. The backdrop lays the phone wallpaper texture
 * over a dark fill, clipped to rounded corners. The watermark sets a blend state and shader colour
 * and resets both before returning, so later draws are not left faded.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.TerminalUi;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** 企业终端的背景、卡片、按钮与侧栏绘制。 */
public final class CorporateWorkspaceVisual {

    private static final ResourceLocation PHONE_DARK =
            new ResourceLocation("deadworldeconomy", "textures/gui/phone_wallpaper_exact_v1_dark.png");

private CorporateWorkspaceVisual() {
    }

/**
 * Linear blend of two ARGB colours with t clamped to 0..1, each 8-bit channel interpolated and
 * truncated; mix(0xFF000000, 0xFFFFFFFF, 0.5F) gives 127.5 per colour channel, truncated to
 * 0xFF7F7F7F, with alpha staying 255.
 */
public static int mix(int a, int b, float t) {
        float clamped = Math.max(0.0F, Math.min(1.0F, t));
        int result = 0;
        for (int shift : new int[]{0, 8, 16, 24}) {
            int av = a >>> shift & 255;
            int bv = b >>> shift & 255;
            result |= (int) (av * (1.0F - clamped) + bv * clamped) << shift;
        }
        return result;
    }

    private static void wallpaper(GuiGraphics graphics, int x, int y, int width, int height, int radius) {
        if (width < 1 || height < 1) {
            return;
        }
        // The radius is capped at half the smaller side so the top and bottom arcs never overlap;
        // the straight middle band is drawn in one piece from the matching vertical share of the
        // 228 by 397 texture.
        int radiusX = Math.min(radius, Math.min(width / 2, height / 2));
        graphics.m_280262_();
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        if (height > radiusX * 2) {
            graphics.m_280411_(PHONE_DARK, x, y + radiusX, width, height - radiusX * 2,
                    0.0F, 397.0F * radiusX / height,
                    228,
                    Math.max(1, Math.round(397.0F * (height - radiusX * 2) / height)),
                    228, 397);
        }
        // 圆角区域逐行绘制，每行按圆弧内缩
        for (int row = 0; row < radiusX * 2; row++) {
            // The first radiusX rows are the top arc and the rest map to the last radiusX rows of
            // the area; corner is the row's distance from the arc centre, so with radius 8 the top
            // row has corner 7 and inset 8 - floor(sqrt(64 - 49)) = 5.
            int draw = row < radiusX ? row : height - radiusX * 2 + row;
            int corner = draw < radiusX ? radiusX - draw - 1 : draw - (height - radiusX);
            int inset = corner <= 0 ? 0
                    : radiusX - (int) Math.sqrt(Math.max(0, radiusX * radiusX - corner * corner));
            int span = width - inset * 2;
            if (span <= 0) {
                continue;
            }
            graphics.m_280411_(PHONE_DARK, x + inset, y + draw, span, 1,
                    228.0F * inset / width,
                    397.0F * draw / height,
                    Math.max(1, Math.round(228.0F * span / width)),
                    Math.max(1, Math.round(397.0F / height)),
                    228, 397);
        }
    }

    public static void backdrop(GuiGraphics g, String company, int x, int y, int w, int h) {
        TerminalUi.rounded(g, x, y, w, h, 8, 0xFF181C23);
        wallpaper(g, x, y, w, h, 8);
    }

    public static void body(GuiGraphics g, String company, int x, int y, int w, int h) {
        TerminalUi.rounded(g, x, y, w, h, 6, 0x2512161D);
        CompanyCanvas.mark(g, company, x, y, w, h);
    }

    public static void watermark(GuiGraphics g, String company, int x, int y, int w, int h) {
        // The icon side is the smaller of h - 22 and w - 34, kept within 24..246; with w 300 and h
        // 200 it is 178, placed 17 pixels from the right edge and centred vertically.
        int size = Math.max(24, Math.min(Math.min(h - 22, w - 34), 246));
        if (w < 60 || h < 60) {
            return;
        }
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280246_(1.0F, 1.0F, 1.0F, 0.1F);
        try {
            TerminalUi.icon(g, company, x + w - size - 17, y + (h - size) / 2, size, -1);
            g.m_280262_();
        } finally {
            g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
        }
    }

    public static void card(GuiGraphics g, String company, int x, int y, int w, int h) {
        cardAccent(g, TerminalUi.companyColor(company) | 0xFF000000, x, y, w, h);
    }

    public static void cardAccent(GuiGraphics g, int accent, int x, int y, int w, int h) {
        TerminalUi.rounded(g, x, y, w, h, 5, 0xC7222831);
    }

    public static void button(GuiGraphics g, int x, int y, int w, int h, int radius, int fill) {
        // Any fill whose RGB differs from 0x1B2935 counts as selected, whatever its alpha; buttons
        // taller than 40 get translucent card tones and shorter ones opaque tones.
        boolean selected = (fill & 0x00FFFFFF) != 0x1B2935;
        TerminalUi.rounded(g, x, y, w, h, radius,
                h > 40 ? selected ? 0xDF29313B : 0xC7222831 : selected ? 0xFF2A303A : 0xFF222831);
    }

    public static void sidebar(GuiGraphics g, String company, int x, int y, int w, int h) {
        TerminalUi.rounded(g, x, y, w, h, 0, 0xB010141B);
    }
}
