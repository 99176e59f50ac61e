// Stand-in for the economy mod's phone home screen: the registered apps as keys in their order, each with its unread mark.
package cn.evtaro.deadworldeconomy;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class PhoneScreen extends net.minecraft.client.gui.screens.Screen {
    private int ox, oy;

    public PhoneScreen() { super(Component.m_237113_("手机")); }

    @Override protected void m_7856_() {
        ox = Math.round(PhoneMotion.left(this, 1f));
        oy = Math.round(PhoneMotion.top(this, 1f));
        List<PhoneAppExtensions.App> apps = PhoneAppExtensions.apps();
        int step = apps.isEmpty() ? 34 : Math.min(34, 318 / apps.size());
        for (int i = 0; i < apps.size(); i++) {
            PhoneAppExtensions.App app = apps.get(i);
            m_142416_(new TerminalButtonBase(ox + 18, oy + 60 + i * step, 204, step - 4, Component.m_237113_(app.title()),
                    b -> { if (b.f_93623_) app.open().accept(this); }, TerminalButtonBase.NARRATION) {
                @Override protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                    int x = m_252754_(), y = m_252907_();
                    g.m_280509_(x, y, x + m_5711_(), y + m_93694_(), f_93622_ || m_93696_() ? PhoneUi.selection() : PhoneUi.KEY);
                    g.m_280509_(x, y, x + 3, y + m_93694_(), app.colour());
                    PhoneUi.text(g, f_96547_, app.title(), x + 10, y + 4, 150, PhoneUi.TEXT);
                    if (m_93694_() >= 26) PhoneUi.text(g, f_96547_, app.subtitle(), x + 10, y + 16, 180, PhoneUi.MUTED);
                    PhoneUi.mark(g, app.title(), x + m_5711_() - 8, y + 8);
                }
            });
        }
        m_142416_(PhoneUi.key(f_96547_, ox + 162, oy + 384, 60, 20, "关闭", PhoneMotion::closeCurrent));
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_85837_(ox, oy, 0);
        PhoneUi.frame(g, f_96547_, "手机", PhoneAppExtensions.apps().isEmpty() ? "尚未安装应用" : "应用");
        pose.m_85849_();
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
