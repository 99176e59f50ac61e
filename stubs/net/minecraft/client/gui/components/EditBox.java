// Stand-in for Minecraft 1.20.1's EditBox: a one-line text field with the cursor kept at the end (typing appends, Backspace deletes), a length cap, a filter, a responder and a hint.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() { return value; }
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) { value = value.substring(0, length); changed(); }
    }
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    public void m_94153_(Predicate<String> filter) { this.filter = filter; }
    public void m_257771_(Component hint) { this.hint = hint; }

    @Override public boolean m_5534_(char character, int modifiers) {
        if (!editable() || character < ' ' || character == 127 || character == '\u00a7') return false;
        if (value.length() < maxLength) {
            String next = value + character;
            if (filter.test(next)) { value = next; changed(); }
        }
        return true;
    }

    @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!editable()) return false;
        // Only Backspace is handled. The game's field also takes Delete, the arrow keys, Home, End
        // and Ctrl shortcuts, which return false here.
        if (key != 259) return false;
        if (!value.isEmpty()) {
            int cut = value.length() - (Character.isLowSurrogate(value.charAt(value.length() - 1)) && value.length() > 1 ? 2 : 1);
            String next = value.substring(0, cut);
            if (filter.test(next)) { value = next; changed(); }
        }
        return true;
    }

    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        // Draws only this one fill, so the field is all white when focused. The game's field
        // paints a black box inside the border and draws a cursor.
        graphics.m_280509_(x, y, x + m_5711_(), y + m_93694_(), m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        if (!value.isEmpty()) graphics.m_280056_(font, value, x + 4, y + (m_93694_() - 8) / 2, 0xE0E0E0, true);
        else if (hint != null && !m_93696_()) graphics.m_280056_(font, hint.getString(), x + 4, y + (m_93694_() - 8) / 2, 0x707070, false);
    }

    private boolean editable() { return f_93624_ && m_93696_() && f_93623_; }
    private void changed() { if (responder != null) responder.accept(value); }
}
