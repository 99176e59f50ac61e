/*
 * Holds the civic honour model: a State maps string keys to Profiles, and each Profile carries
 * Events, unlocked ids, the equipped title and style, a visibility flag and a revision count.
 * PARTNER_WINDOW works out to 259,200,000 ms. The static operations take a State and a player id;
 * a refused change throws IllegalArgumentException with the player-facing reason.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Honours from real completed contributions, never from play time. */
public final class CivicRules {
    /** Same kind and partner count toward decoration progress at most once within this window. */
    public static final long PARTNER_WINDOW = 72L * 60L * 60L * 1000L;
    /** The record kinds, in the order the profile counts show them. */
    public static Set<String> KINDS = new LinkedHashSet<>(java.util.List.of("PROJECT", "LOGISTICS", "COMMISSION", "RESCUE"));
    private CivicRules() {}

    public static boolean player(String playerId) {
        return playerId != null && playerId.equals(CorporateLedgerApi.playerKey(playerId));
    }

    private static void need(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    public static Profile profile(State state, String playerId) {
        need(player(playerId), "玩家身份无效");
        if (state.profiles == null) state.profiles = new LinkedHashMap<>();
        return state.profiles.computeIfAbsent(playerId, CivicRules::createProfile);
    }

    /**
     * Adds the event once per id. The partner is the event id up to its last ':' (for example
     * "task:AGRO" of "task:AGRO:17"): the same kind and partner advances decoration at most once
     * per PARTNER_WINDOW. Credited events unlock FIRST/AMBER at one, PARTNER/JADE at three and
     * STEWARD/ICE at eight with at least five outside RESCUE. Returns whether the event was new.
     */
    public static boolean record(State state, String playerId, String eventId, String kind, String reason, long completed, boolean credited, boolean publicAllowed) {
        need(KINDS.contains(kind) && eventId != null && !eventId.isBlank(), "履历记录无效");
        Profile profile = profile(state, playerId);
        if (profile.events.containsKey(eventId)) return false;
        String partner = kind + "|" + eventId.substring(0, Math.max(0, eventId.lastIndexOf(':')));
        Long last = profile.lastPartner.get(partner);
        Event event = new Event();
        event.id = eventId;
        event.kind = kind;
        event.reason = reason == null ? "" : reason;
        event.completed = completed;
        event.credited = credited && (last == null || completed - last >= PARTNER_WINDOW);
        event.publicAllowed = publicAllowed;
        if (event.credited) profile.lastPartner.put(partner, completed);
        profile.events.put(eventId, event);
        long count = profile.events.values().stream().filter(CivicRules::isCredited).count();
        long open = profile.events.values().stream().filter(e -> isCredited(e) && !e.kind.equals("RESCUE")).count();
        if (count >= 1) profile.unlocks.addAll(java.util.List.of("FIRST", "AMBER"));
        if (count >= 3) profile.unlocks.addAll(java.util.List.of("PARTNER", "JADE"));
        if (count >= 8 && open >= 5) profile.unlocks.addAll(java.util.List.of("STEWARD", "ICE"));
        profile.revision++;
        return true;
    }

    /** An empty title and the style FIELD are always allowed; any other needs its unlock. */
    public static void equip(State state, String playerId, String title, String style) {
        Profile profile = profile(state, playerId);
        need(title != null && (title.isEmpty() || profile.unlocks.contains(title)), "该称号尚未解锁");
        need(style != null && (style.equals("FIELD") || profile.unlocks.contains(style)), "该配色尚未解锁");
        profile.title = title;
        profile.style = style;
        profile.revision++;
    }

    public static void privacy(State state, String playerId, boolean visible) {
        Profile profile = profile(state, playerId);
        profile.visible = visible;
        profile.revision++;
    }

    public static void publish(State state, String playerId, String eventId, boolean publicShare) {
        Profile profile = profile(state, playerId);
        Event event = profile.events.get(eventId);
        need(event != null, "履历记录不存在");
        need(event.publicAllowed, "私人记录不开放世界纪事刊登");
        event.published = publicShare;
        profile.revision++;
    }

    /** Shown in the chronicle: published by its owner and the owner's card is public. */
    static boolean shown(Profile profile, Event event) {
        return profile.visible && isPublished(event);
    }

    private static boolean isPublished(Event event) {
        return event.publicAllowed && event.published;
    }

    private static boolean isCredited(Event event) {
        return event.credited;
    }

    private static Profile createProfile(String playerId) {
        Profile profile = new Profile();
        profile.events = new LinkedHashMap<>();
        profile.lastPartner = new LinkedHashMap<>();
        profile.unlocks = new LinkedHashSet<>();
        profile.title = "";
        profile.style = "FIELD";
        return profile;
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
