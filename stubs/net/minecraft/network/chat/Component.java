// Stand-in for Minecraft 1.20.1's Component: a literal or translatable text without styles.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

public interface Component extends FormattedText {
    /** literal */
    static Component m_237113_(String text) { return new Text(text, false); }

    /** translatable: getString resolves the key through Language */
    static Component m_237115_(String key) { return new Text(key, true); }

    record Text(String value, boolean translatable) implements Component {
        @Override public String getString() { return translatable ? Language.get(value) : value; }

        @Override public String toString() { return getString(); }
    }
}
