/*
 * Decides whether the company cash journal may be opened and routes server replies to it.
 * available reads two boolean flags from the company JSON. The Runnable built by action opens the
 * journal screen and starts its first request. receive claims any view whose JSON carries the
 * companyCashJournal flag and forwards it to the journal only when that screen is current.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

/** Client half of the user-invoked company ledger journal client. */
public final class CorporateCashJournalClient {
    private CorporateCashJournalClient() {}
    /**
     * True only when the key exists, holds a primitive and that primitive reads as true, so a
     * missing key or an object value counts as false.
     */
    static boolean flag(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsBoolean();
    }
    public static boolean available(JsonObject object) {
        return !flag(object, "accessLocked") && flag(object, "treasuryVisible");
    }
    /**
     * The checks run when the Runnable runs, not when it is built, so a mobile screen or locked
     * data at click time opens nothing.
     */
    public static Runnable action(CorporateScreen screen, String company, JsonObject object) {
        return () -> {
            if (!screen.mobile && available(object)) {
                CorporateCashJournalScreen journal = new CorporateCashJournalScreen(screen, screen.token, company);
                Minecraft.m_91087_().m_91152_(journal);
                journal.refresh();
            }
        };
    }
    /**
     * Returning false leaves the view to other handlers, as with unparsable JSON or a missing
     * flag. Once flagged, the view is always claimed, even when no journal screen is open and the
     * reply is dropped.
     */
    public static boolean receive(CorporatePackets.View view) {
        JsonObject root;
        try {
            root = JsonParser.parseString(view.json()).getAsJsonObject();
        } catch (RuntimeException invalid) {
            return false;
        }
        if (!flag(root, "companyCashJournal")) return false;
        if (Minecraft.m_91087_().f_91080_ instanceof CorporateCashJournalScreen screen) {
            screen.receive(view, root);
        }
        return true;
    }
}
