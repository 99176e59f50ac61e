/*
 * Draws a compact button with rounded corners whose palette depends on two flags, selected and
 * caution, and on hover, focus and the f_93623_ state. from builds a plain instance through the
 * builder, while forFlight constructs one directly and sets the flags. Both flags default to
 * false, so buttons made by from always use the base palette.
 */
package cn.evtaro.dwcorporate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;

/** Compact flight-deck button. */
final class TerminalButton extends Button {
    private boolean selected;
    private boolean caution;

    private TerminalButton(Builder builder) {
        super(builder);
    }

    static Button from(Builder builder) {
        return builder.build(TerminalButton::new);
    }

    static Button forFlight(Builder builder, boolean selected, boolean caution) {
        TerminalButton button = new TerminalButton(builder);
        button.selected = selected;
        button.caution = caution;
        return button;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The button's bounds, computed once and shared by every rectangle below.
        int left = m_252754_(), top = m_252907_(), right = left + m_5711_(), bottom = top + m_93694_();
        boolean focused = m_93696_() && f_93623_;
        boolean hovered = f_93622_ && f_93623_;
        // The base palette is chosen first and then overridden in order: selected, caution, hover,
        // and finally a false f_93623_.
        int border = 0x516D77, fill = 0x243A45, text = 0xE2EFEE;
        if (selected) { border = 0x95DCCA; fill = 0x9CDACA; text = 0x122E32; }
        else if (caution) { border = 0x947653; fill = 0x3B332C; text = 0xF3D9AB; }
        if (hovered) {
            border = caution ? 0xF3C17E : 0x9EE9D9;
            // When hovered, a selected button changes only its fill, so the selected border is
            // replaced by the hover border color.
            fill = selected ? 0xB3E9D8 : caution ? 0x554536 : 0x345459;
        }
        // This check runs last, so its muted palette wins over the selected, caution and hover
        // choices.
        if (!f_93623_) { border = 0x3D5059; fill = 0x233139; text = 0x8799A1; }
        // The scaled f_93625_ fills the top byte, and each color below is ORed with it. A rounded
        // value of zero skips all drawing.
        int alpha = Math.round(255 * f_93625_) << 24;
        if (alpha == 0) return;
        // The two border-colored rectangles are each inset by one on a different axis, which
        // leaves the four corner pixels unpainted. The fill-colored one is then inset by one on
        // both axes inside them.
        graphics.m_280509_(left + 1, top, right - 1, bottom, alpha | border);
        graphics.m_280509_(left, top + 1, right, bottom - 1, alpha | border);
        graphics.m_280509_(left + 1, top + 1, right - 1, bottom - 1, alpha | fill);
        if (focused) {
            // The focus marks are two narrow bars just inside the left and right edges, drawn in a
            // darker color on a selected button so they stay visible on its light fill.
            int tick = alpha | (selected ? 0x214842 : 0xBCF3DC);
            graphics.m_280509_(left + 2, top + 3, left + 4, bottom - 3, tick);
            graphics.m_280509_(right - 4, top + 3, right - 2, bottom - 3, tick);
        }
        // The label is drawn with a margin of 4 and the same alpha as the frame.
        m_280372_(graphics, Minecraft.m_91087_().f_91062_, 4, alpha | text);
    }
}
