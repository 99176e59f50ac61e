// Stand-in for Minecraft 1.20.1's Font: fixed advance per character (6 px, 9 px for CJK/full-width), width-based cutting and line splitting.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * In this stub, every character advances a fixed 6 px, or 9 px in CJK and full-width ranges,
     * and line breaks advance 0. Minecraft's Font instead takes each glyph's own advance from its
     * font providers.
     */
    private static int advance(int codePoint) {
        if (codePoint == '\n' || codePoint == '\r') return 0;
        return codePoint >= 0x2E80 && codePoint < 0xA4D0 || codePoint >= 0xAC00 && codePoint < 0xD7A4
                || codePoint >= 0xF900 && codePoint < 0xFB00 || codePoint >= 0xFE30 && codePoint < 0xFE50
                || codePoint >= 0xFF00 && codePoint < 0xFF61 || codePoint >= 0xFFE0 && codePoint < 0xFFE7
                || codePoint >= 0x20000 && codePoint < 0x3FFFE ? 9 : 6;
    }

    public int m_92895_(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); ) { int cp = text.codePointAt(i); width += advance(cp); i += Character.charCount(cp); }
        return width;
    }

    /** Longest prefix whose width is at most maxWidth. */
    public String m_92834_(String text, int maxWidth) {
        int width = 0, i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            if (width + advance(cp) > maxWidth) break;
            width += advance(cp); i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /** Splits at line breaks, then wraps each line at maxWidth, preferring to break after a space. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Wrapping here uses only the plain getString() text and drops styles, unlike Minecraft,
        // whose split keeps each line's formatting.
        for (String line : text.getString().split("\r\n|\n|\r", -1)) {
            if (line.isEmpty()) { lines.add(FormattedCharSequence.of("")); continue; }
            while (!line.isEmpty()) {
                String part = m_92834_(line, maxWidth);
                if (part.isEmpty()) part = line.substring(0, Character.charCount(line.codePointAt(0)));
                else if (part.length() < line.length() && line.charAt(part.length()) != ' ') {
                    int space = part.lastIndexOf(' ');
                    if (space > 0) part = part.substring(0, space + 1);
                }
                line = line.substring(part.length());
                if (line.startsWith(" ") && part.length() > 0) line = line.substring(1);
                lines.add(FormattedCharSequence.of(part.endsWith(" ") ? part.stripTrailing() : part));
            }
        }
        return lines;
    }
}
