/*
 * Declares public company chat limits (up to 200 messages, 300 characters of text and a send
 * interval of 2000) and a Message record. The record holds a numeric id, sender, recipient, text,
 * creation time and role label. Its other static methods take service state, transactions, actors
 * and requests, or a ledger snapshot, and return strings, JSON or booleans.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

public final class CorporateChat {
    public static final int MAX_MESSAGES = 200;
    public static final int MAX_TEXT = 300;
    public static final long SEND_INTERVAL = 2_000L;
    private static Set<String> ROLE_LABELS;
    private CorporateChat() {}

    public record Message(long id, String sender, String recipient, String text,
                          long created, String roleLabel) {
        /**
         * The explicit canonical constructor assigns each component exactly as given, with no
         * checks or copies.
         */
        public Message(long id, String sender, String recipient, String text, long created, String roleLabel) {
            this.id = id;
            this.sender = sender;
            this.recipient = recipient;
            this.text = text;
            this.created = created;
            this.roleLabel = roleLabel;
        }
    }

    static void validate(CorporateService.State state) {}
    static String send(CorporateService.Tx tx, CorporateService.Actor actor,
                       CorporateService.Request request) { return null; }
    public static void appendDefenseReport(CorporateService.State state, String attacker,
            String building, String blockName, long coordinates) {}

    static String recruit(CorporateService.Tx tx, CorporateService.Actor actor,
                          CorporateService.Request request) { return null; }

    public static JsonObject view(CorporateLedgerApi.Snapshot ledger,
                                  CorporateService.Actor actor) { return null; }

    private static boolean validPlayer(String name) { return false; }

    private static boolean validText(String text) { return false; }

    private static void check(boolean ok, String error) {}

    private static boolean isAllowedCodePoint(int cp) { return false; }

    private static void addMember(JsonArray members, CorporateService.Member member) {}

    private static boolean isVisibleMember(CorporateService.Member member) { return false; }

    private static boolean matchesEntry(CorporateService.Tx tx,
                                        Map.Entry entry) { return false; }
}
