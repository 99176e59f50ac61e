// Stand-in for the economy mod's TerminalButtonBase: a Button drawn as a terminal key.
package cn.evtaro.deadworldeconomy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TerminalButtonBase extends Button {
    public TerminalButtonBase(int x, int y, int width, int height, Component message, Button.OnPress onPress, Button.CreateNarration narration) {
        super(x, y, width, height, message, onPress, narration);
    }

    static final Button.CreateNarration NARRATION = f_252438_;

    /** A plain key running {@code action} when pressed while active. */
    static TerminalButtonBase key(int x, int y, int width, int height, String label, Runnable action) {
        return new TerminalButtonBase(x, y, width, height, Component.m_237113_(label), b -> { if (b.f_93623_) action.run(); }, f_252438_);
    }

    @Override protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        TerminalUi.button(g, Minecraft.m_91087_().f_91062_, m_252754_(), m_252907_(), m_5711_(), m_93694_(), m_6035_().getString(),
                f_93623_, f_93622_ || m_93696_(), false);
    }
}
