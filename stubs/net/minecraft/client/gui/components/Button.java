// Stand-in for Minecraft 1.20.1's Button (with Forge's Builder constructor): runs its OnPress on a left click or Enter/Space.
package net.minecraft.client.gui.components;

import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    protected static final CreateNarration f_252438_ = Supplier::get;
    protected final OnPress onPress;
    protected final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }
    protected Button(Builder builder) {
        this(builder.x, builder.y, builder.width, builder.height, builder.message, builder.onPress, builder.createNarration);
    }

    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }

    @Override void onClick(double mouseX, double mouseY) { onPress.m_93750_(this); }

    @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_ || key != 257 && key != 32 && key != 335) return false;
        m_7435_(SOUNDS);
        onPress.m_93750_(this);
        return true;
    }

    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fills a flat grey rectangle where the game draws its textured button sprite. The label
        // colours are the same as the game's: white when active and 0xA0A0A0 when not.
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), f_93623_ ? 0xFF6F6F6F : 0xFF2F2F2F);
        m_280372_(graphics, Minecraft.m_91087_().f_91062_, 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    public interface OnPress { void m_93750_(Button button); }
    public interface CreateNarration { Component m_253229_(Supplier<Component> defaultNarration); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private CreateNarration createNarration = f_252438_;
        private int x, y, width = 150, height = 20;

        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder m_252987_(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
        public Button build(Function<Builder, Button> factory) { return factory.apply(this); }
    }
}
