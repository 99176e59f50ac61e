/*
 * Keeps one static map shared by all callers. It maps a Key of actor, company and revision to a
 * View of issue time and a terms string. TTL is the lifetime constant declared for those views.
 */
package cn.evtaro.dwcorporate;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class TaskRevisionGuard {
    private static Map<Key, View> VIEWS = new LinkedHashMap<>();
    private static final long TTL = 120_000_000_000L;
    /** Actions on an existing task that must name the revision of a view the actor was shown. */
    static final Set<String> GUARDED = Set.of("task_claim", "task_release", "task_submit", "task_approve", "task_rework", "task_cancel");

    static void clear() {
        VIEWS.clear();
    }

    static void prune() {
        long now = System.nanoTime();
        VIEWS.values().removeIf(view -> isExpired(now, view));
        // At most 256 views, the oldest dropped first.
        while (VIEWS.size() > 256) VIEWS.remove(VIEWS.keySet().iterator().next());
    }

    /** Keeps the first view of a key, so a view at the same revision keeps its age and terms. */
    static void remember(CorporateService.Actor actor, String company, long revision,
            CorporateService.State state) {
        prune();
        VIEWS.computeIfAbsent(new Key(actor, company, revision), ignored -> new View(System.nanoTime(), terms(state, company)));
        prune();
    }

    /**
     * A guarded action passes only on an unexpired view of this actor, company and revision
     * whose task terms (tasks and members) still equal the current ones.
     */
    static boolean permits(CorporateService.Actor actor, String company, long revision,
            CorporateService.Request request, CorporateService.State current) {
        if (request == null || !GUARDED.contains(request.action())) return false;
        prune();
        View view = VIEWS.get(new Key(actor, company, revision));
        return view != null && view.terms().equals(terms(current, company));
    }

    static void consumed(CorporateService.Actor actor, String company, long revision) {
        VIEWS.remove(new Key(actor, company, revision));
    }

    /** A commit that changed a company's task terms retires every view of that company. */
    static void committed(CorporateService.State before, CorporateService.State after) {
        if (VIEWS.isEmpty()) return;
        Set<Key> stale = new HashSet<>();
        for (Key key : VIEWS.keySet())
            if (!terms(before, key.company()).equals(terms(after, key.company()))) stale.add(key);
        VIEWS.keySet().removeIf(key -> isStale(stale, key));
    }

    /** Each task's state and reward, and each member's role, in one ordered string. */
    private static String terms(CorporateService.State state, String company) {
        CorporateService.Company target = state.companies.get(company);
        if (target == null) return "";
        TreeMap<String, String> values = new TreeMap<>();
        for (TaskService.Task task : target.tasks)
            values.put("task:" + task.id, task.status + ':' + task.assignee + ':' + task.reward + ':' + TaskDeadlines.remaining(task)
                    + ':' + task.groupId + ':' + task.groupReports.keySet() + ':' + task.submitted + ':' + task.reviewed);
        target.members.forEach((name, member) -> putTerm(values, "member:" + name, member));
        return values.toString();
    }

    private static void putTerm(TreeMap<String, String> values, String key,
            CorporateService.Member member) {
        values.put(key, member.role + ":" + member.active);
    }

    private static boolean isStale(Set<Key> keys, Key key) {
        return keys.contains(key);
    }

    private static boolean isExpired(long now, View view) {
        return now - view.issued() > TTL;
    }

    /**
     * Record equality compares actor, company and revision together, so each revision of the same
     * actor and company is a separate entry.
     */
    private record Key(CorporateService.Actor actor, String company, long revision) {}
    private record View(long issued, String terms) {}
}
