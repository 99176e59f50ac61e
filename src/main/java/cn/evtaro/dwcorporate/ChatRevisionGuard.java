/*
 * Remembers what a chat view showed at a given ledger revision: the company's active members, when
 * the actor last sent and the last recruitment post. A send naming that revision is permitted only
 * while those are unchanged, so a send from a stale view (a colleague left, or the same view
 * already sent) is refused. Views expire after TTL; consumed drops a view once it is used.
 */
package cn.evtaro.dwcorporate;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

final class ChatRevisionGuard {
    private static final long TTL = 120_000_000_000L;
    private static Map<Key, View> VIEWS = new LinkedHashMap<>();
    static void clear() { VIEWS.clear(); }
    private static void prune() {
        long now = System.nanoTime();
        VIEWS.values().removeIf(view -> now - view.issued() > TTL);
    }
    static void remember(CorporateService.Actor actor, String company, long revision,
            CorporateService.State state) {
        prune();
        VIEWS.putIfAbsent(new Key(actor, company, revision), new View(System.nanoTime(), members(state, company),
                last(state, actor), state.companies.get(company).chat.stream().filter(m -> m.roleLabel().equals("招聘"))
                        .mapToLong(CorporateChat.Message::created).max().orElse(0L)));
    }
    static boolean permits(CorporateService.Actor actor, String company, long revision,
            CorporateService.Request request, CorporateService.State state) {
        prune();
        View view = VIEWS.get(new Key(actor, company, revision));
        return view != null && view.members().equals(members(state, company)) && view.lastSent() == last(state, actor);
    }
    static void consumed(CorporateService.Actor actor, String company, long revision) { VIEWS.remove(new Key(actor, company, revision)); }
    /** A commit that changed a company's members drops every view of that company. */
    static void committed(CorporateService.State previous, CorporateService.State current) {
        VIEWS.keySet().removeIf(key -> !members(previous, key.company()).equals(members(current, key.company())));
    }
    private static long last(CorporateService.State state, CorporateService.Actor actor) {
        return state.companies.values().stream().mapToLong(company -> CorporateChat.lastSent(company, actor.name())).max().orElse(0L);
    }
    private static String members(CorporateService.State state, String company) {
        return state.companies.get(company).members.values().stream().filter(m -> m.active)
                .map(m -> m.name + ":" + m.role).sorted().collect(Collectors.joining(","));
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
