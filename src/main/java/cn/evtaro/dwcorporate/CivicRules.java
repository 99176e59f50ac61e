/*
 * Holds the civic honour model: a State maps string keys to Profiles, and each Profile carries
 * Events, unlocked ids, the equipped title and style, a visibility flag and a revision count.
 * PARTNER_WINDOW works out to 259,200,000 ms. The static operations take a State and a player id,
 * and each returns false or null and leaves the State unchanged.
 */
package cn.evtaro.dwcorporate;

import java.util.Map;
import java.util.Set;

/** Honours from real completed contributions, never from play time. */
public final class CivicRules {
    /** Same kind and partner count toward decoration progress at most once within this window. */
    public static final long PARTNER_WINDOW = 72L * 60L * 60L * 1000L;
    /**
     * This set is public and non-final, and nothing in this class assigns it.
     */
    public static Set<String> KINDS;
    private CivicRules() {}

    public static boolean player(String playerId) {
        return false;
    }

    private static void need(boolean condition, String message) {}

    public static Profile profile(State state, String playerId) {
        return null;
    }

    public static boolean record(State state, String playerId, String eventId, String kind, String reason, long completed, boolean credited, boolean publicAllowed) {
        return false;
    }

    public static void equip(State state, String playerId, String title, String style) {}

    public static void privacy(State state, String playerId, boolean visible) {}

    public static void publish(State state, String playerId, String eventId, boolean publicShare) {}

    private static boolean isPublished(Event event) {
        return false;
    }

    private static boolean isCredited(Event event) {
        return false;
    }

    private static Profile createProfile(String playerId) {
        return null;
    }
    public static final class State { public int version; public Map<String, Profile> profiles; public Map<String, Long> rescuePairs; }
    /**
     * unlocks, title and style share the names of the profile JSON keys that CivicPresentation
     * reads.
     */
    public static final class Profile { public Map<String, Event> events; public Map<String, Long> lastPartner; public Set<String> unlocks; public String title; public String style; public boolean visible; public long revision; }
    /**
     * completed, publicAllowed and published share the names of the event JSON keys that
     * CivicPresentation reads, where completed is treated as epoch milliseconds.
     */
    public static final class Event { public String id; public String kind; public String reason; public long completed; public boolean credited; public boolean publicAllowed; public boolean published; }
}
