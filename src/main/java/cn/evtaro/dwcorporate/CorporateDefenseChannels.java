/*
 * Static helpers that separate territory-defense system broadcasts from ordinary chat, mail and
 * computer rows, and that decide notification badges for defense and communication titles.
 * defense() is the single test shared by messages() and computerRows(). badgeOverride() and
 * hasDefenseMail() read the current notice rows in CorporateNoticeClient.rows.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.ComputerScreen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class CorporateDefenseChannels {
    private CorporateDefenseChannels() {
    }

    /**
     * Never returns null: a null object, a missing key, a JSON null, or a value that getAsString
     * rejects all give "".
     */
    private static String str(JsonObject object, String key) {
        try {
            return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static boolean defense(JsonObject message) {
        // A defense broadcast has sender "system", no recipient, and the exact role label.
        return "system".equals(CorporateDefenseChannels.str(message, "sender")) && CorporateDefenseChannels.str(message, "recipient").isEmpty() && "领地防御".equals(CorporateDefenseChannels.str(message, "roleLabel"));
    }

    // Defense broadcasts go only to the defense channel; other messages are filtered by public or private conversation
    public static List<JsonObject> messages(JsonObject snapshot, boolean system, String partner, boolean channel) {
        ArrayList<JsonObject> out = new ArrayList<>();
        // Asking for the system view returns an empty list, as does missing or non-array message
        // data.
        if (system || snapshot == null || !snapshot.has("chatMessages") || !snapshot.get("chatMessages").isJsonArray()) {
            return out;
        }
        String self = CorporateDefenseChannels.str(snapshot, "actor");
        for (JsonElement element : snapshot.getAsJsonArray("chatMessages")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject message = element.getAsJsonObject();
            boolean defense = CorporateDefenseChannels.defense(message);
            if (channel) {
                // The defense channel has no private partner, so a non-empty partner yields an
                // empty list.
                if (!defense || !partner.isEmpty()) {
                    continue;
                }
                out.add(message);
                continue;
            }
            if (defense) {
                continue;
            }
            String sender = CorporateDefenseChannels.str(message, "sender");
            String recipient = CorporateDefenseChannels.str(message, "recipient");
            // The conditional operator binds more loosely than ||, so with a partner the whole ||
            // expression applies: messages in either direction between self and partner, compared
            // case-insensitively. Without a partner only messages with no recipient are kept.
            boolean keep = partner.isEmpty() ? recipient.isEmpty() : sender.equalsIgnoreCase(self) && recipient.equalsIgnoreCase(partner) || sender.equalsIgnoreCase(partner) && recipient.equalsIgnoreCase(self);
            if (!keep) {
                continue;
            }
            out.add(message);
        }
        // Oldest first, with ties broken by id; a missing or unreadable value counts as 0 and
        // sorts first.
        out.sort(Comparator.comparingLong((JsonObject item) -> CorporateDefenseChannels.number(item, "created")).thenComparingLong(item -> CorporateDefenseChannels.number(item, "id")));
        return out;
    }

    private static long number(JsonObject object, String key) {
        try {
            return object.has(key) ? object.get(key).getAsLong() : 0L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    public static boolean hasDefenseMail(String signature) {
        // The trailing colon in the prefix makes signature "ab" match "mail:ab:7" but not
        // "mail:abc:7".
        return CorporateNoticeClient.rows.values().stream().anyMatch(entry -> entry.kind().equals("mail:defense") && entry.key().startsWith("mail:" + signature + ":"));
    }

    private static String clean(String title) {
        // Removes the marker characters and a leading "·" with its whitespace so decorated titles
        // compare equal to the plain names below.
        return title == null ? "" : title.replace("●", "").replace("▶", "").replace("[", "").replace("]", "").replaceFirst("^·\\s*", "").strip();
    }

    // Returns null when the badge for this title is left to the default logic
    public static Boolean badgeOverride(String title) {
        // Quick substring filter before the exact comparison on the cleaned title.
        if (title == null || !title.contains("防御") && !title.contains("通讯")) {
            return null;
        }
        String clean = CorporateDefenseChannels.clean(title);
        if (!clean.equals("领地防御") && !clean.equals("管理防御通知") && !clean.equals("集团通讯") && !clean.equals("通讯频道")) {
            return null;
        }
        Screen screen = Minecraft.m_91087_().f_91080_;
        // No override while the mailbox screen is open.
        if (screen instanceof CorporateMailboxScreen) {
            return null;
        }
        boolean chat = false;
        boolean mail = false;
        for (CorporateNotices.Entry entry : CorporateNoticeClient.rows.values()) {
            chat |= entry.kind().equals("chat:defense");
            mail |= entry.kind().equals("mail:defense");
        }
        if (clean.equals("领地防御")) {
            // Inside the company_mail app only defense mail lights this badge; on any other screen
            // defense chat counts too.
            return screen instanceof ComputerScreen computer && computer.app().equals("company_mail") ? mail : chat || mail;
        }
        if (clean.equals("管理防御通知")) {
            return mail;
        }
        // The communication titles are forced on only when defense mail exists; otherwise the
        // default logic decides.
        if (!mail || !clean.equals("集团通讯") && !clean.equals("通讯频道")) {
            return null;
        }
        return true;
    }

    public static boolean ordinaryMail(String kind) {
        return kind.startsWith("mail:") && !kind.equals("mail:defense");
    }

    public static JsonArray computerRows(JsonObject data, boolean channel) {
        JsonArray out = new JsonArray();
        // The tab must be "defense" for the channel view and "" for the normal view; any other tab
        // yields nothing. A null data object passes as "" here and is rejected by the next check.
        if (!CorporateDefenseChannels.str(data, "tab").equals(channel ? "defense" : "")) {
            return out;
        }
        if (data == null || !data.has("rows") || !data.get("rows").isJsonArray()) {
            return out;
        }
        for (JsonElement element : data.getAsJsonArray("rows")) {
            // Keeps only rows whose defense status matches the requested view.
            if (!element.isJsonObject() || CorporateDefenseChannels.defense(element.getAsJsonObject()) != channel) {
                continue;
            }
            out.add(element);
        }
        return out;
    }
}
