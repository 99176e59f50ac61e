/*
 * Declares the data model for groups that take company tasks together. A Group has an id, name,
 * leader, version, creation time, a member map from string keys to Share, and invite and
 * confirmation sets. A Share pairs an int percent with duty text, and a Report holds text, a photo
 * and a submission time. MAX_MEMBERS and MAX_GROUPS set the limits at 8 and 32. TaskDeadlines uses
 * grouped to choose between a split payout and a single assignee, split to divide amounts over
 * task.groupShares, and finish before it clears a task's group fields.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonArray;

import java.util.Map;
import java.util.Set;

public final class TaskGroupService {
    public static final int MAX_MEMBERS = 8;
    public static final int MAX_GROUPS = 32;

    static boolean key(String id) {
        return false;
    }

    static boolean active(CorporateService.Company company, String id) {
        return false;
    }

    static boolean id(String id) {
        return false;
    }

    static boolean member(TaskService.Task task, String player) {
        return false;
    }

    /**
     * When true, finishExpired splits pay and contribution over task.groupShares; when false, the
     * whole amount goes to task.assignee.
     */
    public static boolean grouped(TaskService.Task task) {
        return false;
    }

    static TaskService.Task running(CorporateService.Company company, Group group) {
        return null;
    }

    static Group find(CorporateService.Company company, String id) {
        return null;
    }

    static void changed(Group group) {}

    static int total(Map<String, Share> shares) {
        return 0;
    }

    static boolean planReady(Group group) {
        return false;
    }

    static void editable(CorporateService.Company company, Group group) {}

    static void sharesValid(Map<String, Share> shares) {}

    static void validate(CorporateService.Company company) {}

    /**
     * finishExpired iterates the returned map's entries and uses each key as a player name for a
     * P:<key> transfer and mail. A grouped task therefore needs a non-null result here.
     */
    static Map<String, Long> split(long total, Map<String, Share> shares) {
        return null;
    }

    static String act(CorporateService.Tx tx, CorporateService.Actor actor,
            CorporateService.Request r) {
        return null;
    }

    private static String claim(CorporateService.Tx tx, CorporateService.Actor actor,
            CorporateService.Request r, Group group) {
        return null;
    }

    static String submit(CorporateService.Tx tx, CorporateService.Actor actor,
            CorporateService.Request r, TaskService.Task task) {
        return null;
    }

    static String pay(CorporateService.Tx tx, TaskService.Task task) {
        return null;
    }

    private static void cancelForDeparture(CorporateService.Tx tx, TaskService.Task task,
            String player, String reason) {}

    private static void remove(CorporateService.Company c, Group g, String player) {}

    static void depart(CorporateService.Tx tx, String player) {}

    /**
     * Called from finishExpired while the task still carries groupId, groupName and its shares;
     * those are cleared right after.
     */
    static void finish(CorporateService.Company c, TaskService.Task task) {}

    static JsonArray view(CorporateService.Company c, CorporateService.Actor a) {
        return null;
    }

    private static void reserveShare(TaskService.Task task, String player, Share share) {}

    private static IllegalArgumentException claimRejected() {
        return null;
    }

    private static boolean requestMatches(CorporateService.Request r, TaskService.Task task) {
        return false;
    }

    private static boolean isActive(CorporateService.Company c, String groupId) {
        return false;
    }

    private static long shareFor(long total, Map shares, String player) {
        return 0L;
    }

    private static boolean usesGroup(TaskService.Task task, Group group) {
        return false;
    }

    private static boolean invalidShare(Share s) {
        return false;
    }

    private static boolean hasDuty(Share s) {
        return false;
    }

    private static int percentOf(Share s) {
        return 0;
    }

    private static IllegalArgumentException notFound() {
        return null;
    }

    private static boolean hasId(String id, Group group) {
        return false;
    }

    private static boolean belongsTo(Group group, TaskService.Task task) {
        return false;
    }

    /**
     * Share is the value type of both Group.members and task.groupShares. The public no-arg
     * constructor leaves percent at 0 and duty null.
     */
    public static final class Share {
        public int percent;
        public String duty;

        public Share() {}

        Share(int p, String d) {}
    }
    /**
     * A Report carries a text, a photo string and a submitted time.
     */
    public static final class Report {
        public String text;
        public String photo;
        public long submitted;
    }
    /**
     * Group declares no field initializers, so members, invites and confirmed stay null until
     * assigned.
     */
    public static final class Group {
        public String id, name, leader;
        public long version;
        public long created;
        /**
         * Same Share value type that split receives through task.groupShares.
         */
        public Map<String, Share> members;
        public Set<String> invites;
        public Set<String> confirmed;
    }

    static boolean eligible(CorporateService.Company company, TaskService.Task task, CorporateService.Actor actor) {
        throw new UnsupportedOperationException("J15");
    }

    static boolean related(CorporateService.Company company, TaskService.Task task, CorporateService.Actor actor) {
        throw new UnsupportedOperationException("J15");
    }

    static void removeMember(CorporateService.Company company, TaskService.Task task, String player, String reason) {
        throw new UnsupportedOperationException("J15");
    }
}
