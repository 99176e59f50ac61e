/*
 * Holds a static map of views keyed by actor, company and revision, with a fixed TTL constant. As
 * shown, every method leaves state untouched and permits always returns false.
 */
package cn.evtaro.dwcorporate;

import java.util.Map;

final class ChatRevisionGuard {
    private static final long TTL = 120_000_000_000L;
    private static Map<Key, View> VIEWS;
    static void clear() {}
    private static void prune() {}
    static void remember(CorporateService.Actor actor, String nonce, long issued,
            CorporateService.State state) {}
    static boolean permits(CorporateService.Actor actor, String nonce, long issued,
            CorporateService.Request request, CorporateService.State state) {
        return false;
    }
    static void consumed(CorporateService.Actor actor, String nonce, long issued) {}
    static void committed(CorporateService.State previous, CorporateService.State current) {}
    private static long last(CorporateService.State state, CorporateService.Actor actor) {
        return 0L;
    }
    private static String members(CorporateService.State state, String nonce) {
        return null;
    }
    /**
     * One entry per actor, company and revision, so the same actor viewing another revision gets a
     * separate view.
     */
    private record Key(CorporateService.Actor actor, String company, long revision) {
    }
    /**
     * Per-view record of issue time, member text, last-sent value and recruitment value.
     */
    private record View(long issued, String members, long lastSent, long recruitment) {
    }
}
