/*
 * Task groups on the phone and the terminal: create, invite, split and confirm shares, claim
 * together (J15).
 */
package cn.evtaro.dwcorporate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class TaskGroupScreen extends PanelScreen {
    final boolean mobile;
    final String token;

    TaskGroupScreen(Screen parent, boolean mobile, String token) {
        super("任务小组", 640, 450, parent, true, true);
        this.mobile = mobile; this.token = token;
    }

    void update(CorporatePackets.View view) { throw new UnsupportedOperationException("J15"); }
    @Override void build() { throw new UnsupportedOperationException("J15"); }
    @Override void draw(GuiGraphics g) { throw new UnsupportedOperationException("J15"); }
}
