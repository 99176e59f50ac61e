// Stand-in for Minecraft 1.20.1's Screen: a title, widgets laid out by init at the window's GUI size, rendering of its widgets, and input routed to the widgets (click to the one under the mouse, keys and characters to the focused one, Escape closes).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener {
    private final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging, screenFocused;
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;

    protected Screen(Component title) { this.title = title; }

    public Component m_96636_() { return title; }

    /** init(Minecraft, width, height): binds the screen to the client and lays it out. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        clearWidgets();
        m_7522_(null);
        m_7856_();
    }
    protected void m_7856_() {}
    protected void m_232761_() { clearWidgets(); m_7522_(null); m_7856_(); }

    protected <T extends AbstractWidget> T m_142416_(T widget) { renderables.add(widget); children.add(widget); return widget; }
    protected void m_169411_(GuiEventListener widget) { children.remove(widget); renderables.remove(widget); if (focused == widget) m_7522_(null); }
    private void clearWidgets() { children.clear(); renderables.clear(); }
    public List<? extends GuiEventListener> m_6702_() { return children; }

    public GuiEventListener m_7222_() { return focused; }
    public void m_7522_(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }
    public void m_7897_(boolean dragging) { this.dragging = dragging; }
    @Override public boolean m_93696_() { return screenFocused; }
    @Override public void m_93692_(boolean focused) { screenFocused = focused; }
    /**
     * Always false here; the game's version reports whether a Shift key is held.
     */
    public static boolean m_96638_() { return false; }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(renderables)) widget.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    public void m_86600_() {}
    public void m_7379_() { f_96541_.m_91152_(null); }
    public void m_7861_() {}
    public boolean m_7043_() { return true; }
    public boolean m_6913_() { return true; }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) m_7897_(true);
                return true;
            }
        }
        return false;
    }
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        m_7897_(false);
        // Sends the release to the focused widget; the game sends it to the child under the mouse.
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }
    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Offers the scroll to every child in turn; the game offers it only to the child under the
        // mouse.
        for (GuiEventListener child : List.copyOf(children)) if (child.m_6050_(mouseX, mouseY, delta)) return true;
        return false;
    }
    /**
     * Apart from Escape, every key goes to the focused widget, and Tab and the arrow keys do not
     * move focus as they do in the game.
     */
    @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256 && m_6913_()) { m_7379_(); return true; }
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }
    @Override public boolean m_5534_(char character, int modifiers) {
        return focused != null && focused.m_5534_(character, modifiers);
    }
}
