// Stand-in for Minecraft 1.20.1's MultiLineEditBox: multi-line text with the cursor kept at the end (typing appends, Enter adds a line, Backspace deletes), a character limit and a value listener.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int limit = Integer.MAX_VALUE;
    private Consumer<String> listener = text -> {};

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public String m_239249_() { return value; }
    public void m_240159_(String text) { set(text.length() > limit ? text.substring(0, limit) : text); }
    public void m_239313_(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        this.limit = limit;
        if (value.length() > limit) set(value.substring(0, limit));
    }
    public void m_239273_(Consumer<String> listener) { this.listener = listener; }
    public void m_239213_() {}

    @Override public boolean m_5534_(char character, int modifiers) {
        if (!editable() || character < ' ' || character == 127 || character == '\u00a7') return false;
        append(String.valueOf(character));
        return true;
    }

    @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!editable()) return false;
        if (key == 257 || key == 335) { append("\n"); return true; }
        if (key != 259) return false;
        if (!value.isEmpty()) set(value.substring(0, value.length() - (Character.isLowSurrogate(value.charAt(value.length() - 1)) && value.length() > 1 ? 2 : 1)));
        return true;
    }

    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        graphics.m_280509_(x, y, x + m_5711_(), y + m_93694_(), m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        if (m_239249_().isEmpty() && !m_93696_()) { graphics.m_280056_(font, placeholder.getString(), x + 4, y + 4, 0x707070, false); return; }
        var lines = font.m_92923_(Component.m_237113_(m_239249_()), Math.max(1, m_5711_() - 8));
        // Lines past the box's height are not drawn and cannot be reached, since nothing scrolls
        // here; the game's box scrolls to them. Each line is 9 pixels tall, starting 4 below the
        // top.
        for (int i = 0; i < lines.size() && 4 + i * 9 + 9 <= m_93694_(); i++) graphics.m_280648_(font, lines.get(i), x + 4, y + 4 + i * 9, 0xE0E0E0);
    }

    private void append(String text) { if (value.length() + text.length() <= limit) set(value + text); }
    /**
     * Calls the listener only when the text changes; the game's field calls it on every set, even
     * with unchanged text.
     */
    private void set(String text) { if (!text.equals(value)) { value = text; listener.accept(value); } }
    private boolean editable() { return f_93624_ && m_93696_() && f_93623_; }
}
