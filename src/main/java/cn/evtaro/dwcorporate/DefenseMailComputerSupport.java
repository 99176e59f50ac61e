/*
 * Adds the defense/other category switch to the computer mail page and keeps stale rows from a
 * different category out of view. Local mail.tab is reduced to "defense" or the empty string, and
 * discardWrongTab compares that against the "tab" field in the data. On a mismatch it clears rows,
 * detail and selection before build or header use them.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;

/** 电脑端集团邮箱的分类切换、标题与表头。 */
public final class DefenseMailComputerSupport {
    private DefenseMailComputerSupport() {
    }

    public static String title(CorporateComputerPages.Mail mail) {
        return "集团邮箱 · " + ("defense".equals(mail.tab) ? "领地防御" : "其他通知");
    }

    private static void select(CorporateComputerPages.Mail mail, String category) {
        // Switching is ignored while mail is locked. Otherwise paging and selection reset, rows
        // and detail clear, and the page rebuilds before "mail_open" is sent.
        if (ComputerScreen.flag(mail.c.data, "mailLocked")) {
            return;
        }
        mail.tab = category;
        mail.page = 0;
        mail.offset = 0;
        mail.selected = 0L;
        mail.c.data.add("rows", new JsonArray());
        mail.c.data.remove("detail");
        mail.c.rebuild();
        mail.send("mail_open");
    }

    public static void discardWrongTab(CorporateComputerPages.Mail mail) {
        if (mail.resign) {
            return;
        }
        // Any tab value other than "defense" counts as the empty category.
        String current = "defense".equals(mail.tab) ? "defense" : "";
        if (current.equals(ComputerScreen.s(mail.c.data, "tab"))) {
            return;
        }
        mail.c.data.add("rows", new JsonArray());
        mail.c.data.remove("detail");
        mail.selected = 0L;
        mail.offset = 0;
    }

    public static void build(CorporateComputerPages.Mail mail) {
        discardWrongTab(mail);
        if (mail.resign || ComputerScreen.flag(mail.c.data, "mailLocked")) {
            return;
        }
        // The "●" prefix marks the active category on its own button.
        mail.key(126, 68, 100, "defense".equals(mail.tab) ? "其他通知" : "● 其他通知",
                () -> select(mail, ""));
        mail.key(234, 68, 100, "defense".equals(mail.tab) ? "● 领地防御" : "领地防御",
                () -> select(mail, "defense"));
    }

    public static void header(CorporateComputerPages.Mail mail, GuiGraphics g) {
        discardWrongTab(mail);
        JsonObject data = mail.c.data;
        mail.c.text(g, ComputerScreen.s(data, "name"), 342, 73, 154, ComputerScreen.ACCENT);
    }
}
