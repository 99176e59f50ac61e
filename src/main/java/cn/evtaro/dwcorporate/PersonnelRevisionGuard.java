/*
 * Remembers what a personnel view showed at a given ledger revision, so that a hire, role, fire,
 * leave or resign request naming that revision can be checked against current state. remember
 * stores every player's assignments, the actor's departure facts and the company's wage
 * fingerprint. permits compares those with current state, committed marks the players a commit
 * changed, and consumed drops a view once it is used. Views expire after five minutes, and at most
 * 256 are kept, with the oldest dropped first.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class PersonnelRevisionGuard {
    private static final int MAX_VIEWS = 256;
    private static final long LIFETIME_NANOS = 5 * 60_000_000_000L;
    /**
     * An insertion-ordered map with no locking of its own; its first key is always the oldest view
     * still stored.
     */
    private static final Map<Key, View> VIEWS = new LinkedHashMap<>();

    static void clear() {
        VIEWS.clear();
    }

    static void remember(CorporateService.Actor actor, String company, long revision,
                         CorporateService.State state) {
        prune();
        Key key = new Key(actor, company, revision);
        // computeIfAbsent keeps the first view for a key, so querying again at the same revision
        // refreshes neither its age nor its content.
        VIEWS.computeIfAbsent(key, ignored -> new View(System.nanoTime(),
                people(state), departure(state, company, actor.name()),
                CorporateRoleWages.fingerprint(state.companies.get(company)),
                new HashSet<>()));
        // Evicts from the head of the insertion order, which holds the earliest views stored.
        while (VIEWS.size() > MAX_VIEWS) {
            VIEWS.remove(VIEWS.keySet().iterator().next());
        }
    }

    /**
     * leave and mail_resign act on the actor; hire, role and fire act on request.target; any other
     * action returns false. The request is refused if the view is missing or expired, or if a
     * later commit marked either the actor or the subject as changed.
     */
    static boolean permits(CorporateService.Actor actor, String company, long revision,
                           CorporateService.Request request, CorporateService.State state) {
        boolean self = Set.of("leave", "mail_resign").contains(request.action());
        if (!self && !Set.of("hire", "role", "fire").contains(request.action())) {
            return false;
        }
        prune();
        View view = VIEWS.get(new Key(actor, company, revision));
        // A null from playerKey for the target refuses the request.
        String subject = self ? actor.name() : CorporateLedgerApi.playerKey(request.target());
        if (view == null || subject == null || view.changed.contains(actor.name())
                || view.changed.contains(subject)) {
            return false;
        }
        // 招聘依赖查询时的薪资套餐；套餐变化后旧查询不再有效。
        if (request.action().equals("hire")
                && !view.wages.equals(CorporateRoleWages.fingerprint(
                        state.companies.get(company)))) {
            return false;
        }
        Map<String, Map<String, Assignment>> current = people(state);
        // Self actions also need the actor's departure facts unchanged. Every action needs the
        // assignment maps of both the actor and the subject to be equal across all companies.
        return (!self || view.departure.equals(departure(state, company, actor.name())))
                && Objects.equals(view.people.get(actor.name()),
                current.get(actor.name()))
                && Objects.equals(view.people.get(subject), current.get(subject));
    }

    static void consumed(CorporateService.Actor actor, String company, long revision) {
        VIEWS.remove(new Key(actor, company, revision));
    }

    /**
     * 提交后作废受影响的查询：任职或离职事实有变化的玩家被标记为已变化。
     */
    static void committed(CorporateService.State before, CorporateService.State after) {
        // With no views stored there is nothing to invalidate, and the people maps are not even
        // built.
        if (VIEWS.isEmpty()) {
            return;
        }
        prune();
        Map<String, Map<String, Assignment>> old = people(before);
        Map<String, Map<String, Assignment>> updated = people(after);
        // 薪资套餐变化的集团，其全部旧查询直接作废。
        for (var iterator = VIEWS.entrySet().iterator(); iterator.hasNext(); ) {
            Key key = iterator.next().getKey();
            String beforePackages = CorporateRoleWages.fingerprint(
                    before.companies.get(key.company));
            String afterPackages = CorporateRoleWages.fingerprint(
                    after.companies.get(key.company));
            if (!beforePackages.equals(afterPackages)) {
                iterator.remove();
            }
        }
        // A player counts as changed when their per-company assignments differ, including when
        // they appear or disappear. The change is added to every remaining view, whatever company
        // the view belongs to.
        Set<String> changed = new HashSet<>(old.keySet());
        changed.addAll(updated.keySet());
        changed.removeIf(name -> Objects.equals(old.get(name), updated.get(name)));
        if (!changed.isEmpty()) {
            for (View view : VIEWS.values()) {
                view.changed.addAll(changed);
            }
        }
        // Departure changes mark only the view's own actor, compared within the view's company.
        for (var entry : VIEWS.entrySet()) {
            Key key = entry.getKey();
            String beforeTasks = departure(before, key.company, key.actor.name());
            String afterTasks = departure(after, key.company, key.actor.name());
            if (!beforeTasks.equals(afterTasks)) {
                entry.getValue().changed.add(key.actor.name());
            }
        }
    }

    /**
     * Serializes the actor's live tasks in full and their grants field by field into one JSON
     * list. An unknown company gives an empty string. Any difference between these strings counts
     * as a change.
     */
    private static String departure(CorporateService.State state, String company, String actor) {
        CorporateService.Company target = state.companies.get(company);
        if (target == null) {
            return "";
        }
        // 记录该员工承接的活跃任务及其授予记录。
        List<String> values = new ArrayList<>();
        for (TaskService.Task task : target.tasks) {
            if (task.assignee.equals(actor) && task.live()) {
                values.add("task:" + CorporateService.GSON.toJson(task));
            }
        }
        for (CorporateService.Grant grant : target.grants) {
            if (grant.player.equals(actor)) {
                values.add("grant:" + grant.id + ':' + grant.total + ':' + grant.start
                        + ':' + grant.periods + ':' + grant.minutes + ':' + grant.cliff
                        + ':' + grant.cancelled + ':' + grant.certificate);
            }
        }
        return CorporateService.GSON.toJson(values);
    }

    /**
     * Maps each player key to company code to Assignment. Records compare by value, so
     * Objects.equals detects a change in any field.
     */
    private static Map<String, Map<String, Assignment>> people(CorporateService.State state) {
        Map<String, Map<String, Assignment>> values = new HashMap<>();
        state.companies.forEach((code, company) -> company.members.forEach((uuid, member) ->
                values.computeIfAbsent(uuid, ignored -> new HashMap<>()).put(code,
                        new Assignment(member.role, member.active, member.joined,
                                member.salary, member.cycleMinutes,
                                member.finance, member.financeApplied,
                                member.financeSalary, member.benefitPoints))));
        return values;
    }

    private static void prune() {
        long now = System.nanoTime();
        VIEWS.values().removeIf(view -> now - view.issued > LIFETIME_NANOS);
    }

    /**
     * Record equality includes the Actor value, so a view only matches a request from an equal
     * actor.
     */
    private record Key(CorporateService.Actor actor, String company, long revision) {
    }

    private record Assignment(CorporateService.Role role, boolean active, long joined,
                              long salary, int cycleMinutes, boolean finance,
                              boolean financeApplied, long financeSalary,
                              long benefitPoints) {
    }

    private record View(long issued, Map<String, Map<String, Assignment>> people,
                        String departure, String wages, Set<String> changed) {
    }
}
