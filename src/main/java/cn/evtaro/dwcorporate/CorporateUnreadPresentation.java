/*
 * Unread marks that depend on the open mailbox: phone mail rows and panel entry rows.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.PhoneUi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

final class CorporateUnreadPresentation {
    private CorporateUnreadPresentation() {}

    /** -1 = no decision, 0 = no badge, 1 = badge; decides only while a mailbox is the current screen. */
    static int scopedBadge(String rawLabel) {
        return Minecraft.m_91087_().f_91080_ instanceof CorporateMailboxScreen mail
                ? DefenseMailPresentation.phoneBadge(mail.data, rawLabel) : -1;
    }

    /** Unread dot at the top-right of an entry row. */
    static void entryMark(PanelScreen screen, GuiGraphics g, String title, String detail, int x, int y) {
        PhoneUi.mark(g, title, x, y);
    }
}
