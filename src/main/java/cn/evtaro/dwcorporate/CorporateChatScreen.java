/*
 * Corporate chat on the phone: company channel, private messages, defense channel, stickers and
 * images (J19).
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class CorporateChatScreen extends PanelScreen {
    final String token;
    /** The company the chat_open request was sent for. */
    String company = CorporateClient.lastCompany;
    JsonObject data;
    /** "" = the company channel, else the private partner. */
    String recipient = "";
    long refreshed;

    CorporateChatScreen(Screen parent, String token, JsonObject json) {
        super("集团通讯", 240, 420, parent);
        this.token = token; this.data = json;
    }

    static String str(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }
    /** A view without chatLocked counts as locked. */
    boolean locked() { return !this.data.has("chatLocked") || "true".equals(str(this.data, "chatLocked")); }

    void refresh() { throw new UnsupportedOperationException("J19"); }
    void update(CorporatePackets.View view) { throw new UnsupportedOperationException("J19"); }
    @Override void build() { throw new UnsupportedOperationException("J19"); }
    @Override void draw(GuiGraphics g) { throw new UnsupportedOperationException("J19"); }
}
