/*
 * Unread badges of the corporate workspace keys and the mailbox snapshot reconciliation.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.PhoneUi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

final class BadgeClient {
    private BadgeClient() {}

    /** Unread dot at the top-right of a workspace key or tile, from the registered badge sources. */
    static void workspaceButton(GuiGraphics g, CorporateScreen screen, AbstractWidget button) {
        PhoneUi.mark(g, button.m_6035_().getString(), button.m_252754_() + button.m_5711_() - 6, button.m_252907_() + 6);
    }

    /** Mail the snapshot already shows as read needs no notice: mark `mail:<symbol>:<id>` read. */
    static void mailSnapshot(CorporateMailboxScreen screen) {
        String symbol = CorporateMailboxScreen.str(screen.data, "symbol");
        if (symbol.isBlank() || !screen.data.has("mail") || !screen.data.get("mail").isJsonArray()) return;
        for (JsonElement item : screen.data.getAsJsonArray("mail")) {
            if (!item.isJsonObject()) continue;
            JsonObject mail = item.getAsJsonObject();
            long id = mailNumber(mail, "id");
            if (id > 0 && mail.has("read") && mail.get("read").isJsonPrimitive() && mail.get("read").getAsBoolean())
                if (CorporateNoticeClient.hasUnread("mail:" + symbol + ":" + id)) CorporateNoticeClient.read("mail:" + symbol + ":" + id);
        }
    }

    /** 0 when the key is missing or not a number. */
    static long mailNumber(JsonObject object, String key) {
        try {
            return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsLong() : 0L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }
}
