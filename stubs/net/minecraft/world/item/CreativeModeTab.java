// Stand-in for Minecraft 1.20.1's CreativeModeTab: a title and an icon, built with its builder.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

/**
 * Keeps its title and icon without exposing them, unlike the game's class, which returns them
 * through getDisplayName and getIconItem.
 */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;

    private CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
    }

    /** builder */
    public static Builder m_257815_() { return new Builder(); }

    public static class Builder {
        private Component displayName = Component.m_237113_("");
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;

        /** title */
        public Builder m_257941_(Component title) {
            displayName = title;
            return this;
        }

        /** icon */
        public Builder m_257737_(Supplier<ItemStack> icon) {
            iconGenerator = icon;
            return this;
        }

        /** build */
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }
}
