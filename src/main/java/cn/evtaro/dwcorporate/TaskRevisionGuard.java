/*
 * Keeps one static map shared by all callers. It maps a Key of actor, company and revision to a
 * View of issue time and a terms string. TTL is the lifetime constant declared for those views.
 */
package cn.evtaro.dwcorporate;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class TaskRevisionGuard {
    private static Map<Key, View> VIEWS;
    private static final long TTL = 120_000_000_000L;

    static void clear() {}

    static void prune() {}

    static void remember(CorporateService.Actor actor, String company, long revision,
            CorporateService.State state) {}

    static boolean permits(CorporateService.Actor actor, String company, long revision,
            CorporateService.Request request, CorporateService.State current) {
        return false;
    }

    static void consumed(CorporateService.Actor actor, String company, long revision) {}

    static void committed(CorporateService.State before, CorporateService.State after) {}

    private static String terms(CorporateService.State state, String company) {
        return null;
    }

    private static void putTerm(TreeMap<String, String> values, String key,
            CorporateService.Member member) {}

    private static boolean isStale(Set<Key> keys, Key key) {
        return false;
    }

    private static boolean isExpired(long now, View view) {
        return false;
    }

    /**
     * Record equality compares actor, company and revision together, so each revision of the same
     * actor and company is a separate entry.
     */
    private record Key(CorporateService.Actor actor, String company, long revision) {}
    private record View(long issued, String terms) {}
}
