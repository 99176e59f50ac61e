// Stand-in for Minecraft 1.20.1's AbstractWidget: bounds, message, tooltip, active/visible/hover/alpha state, focus, render via renderWidget and a left click inside the bounds.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    static final SoundManager SOUNDS = new SoundManager();
    private int x, y, width, height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected boolean f_93622_;
    protected float f_93625_ = 1.0F;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public void m_252865_(int x) { this.x = x; }
    public void m_253211_(int y) { this.y = y; }
    public int m_5711_() { return width; }
    public int m_93694_() { return height; }
    public Component m_6035_() { return message; }
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }
    @Override public boolean m_93696_() { return focused; }
    @Override public void m_93692_(boolean focused) { this.focused = focused; }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = inside(mouseX, mouseY);
        graphics.place(this, x, y, width, height);
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
    /** renderScrollingString: records the message centred in the bounds, at least margin from the left edge. */
    protected void m_280372_(GuiGraphics graphics, Font font, int margin, int color) {
        String text = message == null ? "" : message.getString();
        graphics.m_280056_(font, text, Math.max(x + margin, x + (width - font.m_92895_(text)) / 2), y + (height - 8) / 2, color, true);
    }
    protected void m_168797_(NarrationElementOutput output) {}
    public void m_7435_(SoundManager sounds) {}

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || !f_93624_ || button != 0 || !inside(mouseX, mouseY)) return false;
        m_7435_(SOUNDS);
        onClick(mouseX, mouseY);
        return true;
    }
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) { return button == 0; }

    /** What a left click inside the bounds does; nothing by default (package-private so subclasses elsewhere cannot clash). */
    void onClick(double mouseX, double mouseY) {}
    /** The half-open bounds test used for hover and clicks. */
    boolean inside(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }
}
