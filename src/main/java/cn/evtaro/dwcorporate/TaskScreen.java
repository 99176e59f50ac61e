/*
 * Company task centre on the phone and the terminal: list, create, claim, submit and review tasks
 * (J14).
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class TaskScreen extends PanelScreen {
    final boolean mobile;
    final String token;
    String symbol;
    JsonObject data;
    /** selected is the chosen task id; refreshed the time of the last refresh in ms. */
    long selected, refreshed;

    TaskScreen(Screen parent, boolean mobile, String token, String symbol, JsonObject data) {
        super("任务中心", 640, 450, parent, true, true);
        this.mobile = mobile; this.token = token; this.symbol = symbol; this.data = data;
    }

    void refresh() { throw new UnsupportedOperationException("J14"); }
    void update(CorporatePackets.View view) { throw new UnsupportedOperationException("J14"); }
    @Override void build() { throw new UnsupportedOperationException("J14"); }
    @Override void draw(GuiGraphics g) { throw new UnsupportedOperationException("J14"); }
}
