// Job applications: apply, withdraw, background check, approve or reject, auto-hire switch (J7).
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CompanyIdentity;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class CorporateJobsScreen extends PanelScreen {
    final boolean mobile;
    final String token;
    String symbol;
    JsonObject data;
    /** selected is the chosen application id; refreshed and submitted are times in ms. */
    long selected, refreshed, submitted;
    boolean busy;
    /** The request armed by a first click (null = none) and the view revision seen then. */
    CorporateService.Request confirmed;
    long confirmRevision;

    CorporateJobsScreen(Screen parent, boolean mobile, String token, String symbol, JsonObject data) {
        super("招聘收件箱", 640, 450, parent, true, true);
        this.mobile = mobile; this.token = token; this.symbol = symbol; this.data = data;
    }

    static String str(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }
    static long num(JsonObject object, String key) {
        try { return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsLong() : 0L; }
        catch (RuntimeException e) { return 0L; }
    }
    boolean flag(String key) { return "true".equals(str(this.data, key)); }
    String companyName(String company) { return CompanyIdentity.name(company); }

    void send(CorporateService.Request request, long revision, String company) {
        CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action(this.token, this.mobile, company, revision, request));
    }

    void refresh() { throw new UnsupportedOperationException("J7"); }
    void update(CorporatePackets.View view) { throw new UnsupportedOperationException("J7"); }
    @Override void build() { throw new UnsupportedOperationException("J7"); }
    @Override void draw(GuiGraphics g) { throw new UnsupportedOperationException("J7"); }
}
