/*
 * Declares the data model for groups that take company tasks together. A Group has an id, name,
 * leader, version, creation time, a member map from string keys to Share, and invite and
 * confirmation sets. A Share pairs an int percent with duty text, and a Report holds text, a photo
 * and a submission time. MAX_MEMBERS and MAX_GROUPS set the limits at 8 and 32. TaskDeadlines uses
 * grouped to choose between a split payout and a single assignee, split to divide amounts over
 * task.groupShares, and finish before it clears a task's group fields.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class TaskGroupService {
    public static final int MAX_MEMBERS = 8;
    public static final int MAX_GROUPS = 32;

    /** A canonical player key. */
    static boolean key(String id) {
        return id != null && id.equals(CorporateLedgerApi.playerKey(id));
    }

    /** The player is an active member of the company. */
    static boolean active(CorporateService.Company company, String id) {
        CorporateService.Member member = id == null ? null : company.members.get(id);
        return member != null && member.active;
    }

    /** A group id: 1 to 16 lower-case letters and digits. */
    static boolean id(String id) {
        return id != null && id.matches("[0-9a-z]{1,16}");
    }

    static boolean member(TaskService.Task task, String player) {
        return grouped(task) && task.groupShares.containsKey(player);
    }

    /**
     * When true, finishExpired splits pay and contribution over task.groupShares; when false, the
     * whole amount goes to task.assignee.
     */
    public static boolean grouped(TaskService.Task task) {
        return task.groupId != null && !task.groupId.isEmpty() && task.groupShares != null && !task.groupShares.isEmpty();
    }

    /** The group's live task, if any. */
    static TaskService.Task running(CorporateService.Company company, Group group) {
        return company.tasks.stream().filter(task -> usesGroup(task, group)).findFirst().orElse(null);
    }

    static Group find(CorporateService.Company company, String id) {
        return company.groups.stream().filter(group -> hasId(id, group)).findFirst().orElse(null);
    }

    /** Any change of the plan or the roster asks every member to confirm again. */
    static void changed(Group group) {
        group.version++;
        group.confirmed.clear();
    }

    static int total(Map<String, Share> shares) {
        return shares.values().stream().mapToInt(TaskGroupService::percentOf).sum();
    }

    /** Shares add up to 100 % and every member has a duty. */
    static boolean planReady(Group group) {
        return total(group.members) == 100 && group.members.values().stream().allMatch(TaskGroupService::hasDuty);
    }

    /** Roster and plan stay locked while the group runs a task. */
    static void editable(CorporateService.Company company, Group group) {
        CorporateService.require(running(company, group) == null, "小组正在执行任务，名单和比例已锁定");
    }

    static void sharesValid(Map<String, Share> shares) {
        CorporateService.require(shares.size() <= MAX_MEMBERS && shares.keySet().stream().allMatch(TaskGroupService::key)
                && shares.values().stream().noneMatch(TaskGroupService::invalidShare) && total(shares) <= 100,
                "分配比例须为 0—100 的整数且合计不超过 100%，分工最多 80 字");
    }

    static void validate(CorporateService.Company company) {
        CorporateService.require(company.groups.size() <= MAX_GROUPS, "任务小组已达上限");
        for (Group group : company.groups) {
            CorporateService.require(id(group.id) && group.members.containsKey(group.leader)
                    && group.members.size() + group.invites.size() <= MAX_MEMBERS
                    && group.members.keySet().containsAll(group.confirmed), "任务小组记录无效");
            sharesValid(group.members);
        }
    }

    /**
     * finishExpired iterates the returned map's entries and uses each key as a player name for a
     * P:<key> transfer and mail. A grouped task therefore needs a non-null result here.
     */
    static Map<String, Long> split(long total, Map<String, Share> shares) {
        Map<String, Long> out = new LinkedHashMap<>();
        int sum = total(shares);
        long rest = total;
        String largest = null;
        for (var entry : shares.entrySet()) {
            long part = sum <= 0 ? 0 : java.math.BigInteger.valueOf(total).multiply(java.math.BigInteger.valueOf(percentOf(entry.getValue())))
                    .divide(java.math.BigInteger.valueOf(sum)).longValueExact();
            out.put(entry.getKey(), part);
            rest -= part;
            if (largest == null || percentOf(entry.getValue()) > percentOf(shares.get(largest))) largest = entry.getKey();
        }
        // The rounding remainder goes to the largest share, so the parts add up to the total.
        if (largest != null && rest > 0) out.merge(largest, rest, Long::sum);
        return out;
    }

    /** task_group_<type>: target = group id, role = player, amount = percent or plan version, text = name or duty. */
    static String act(CorporateService.Tx tx, CorporateService.Actor actor,
            CorporateService.Request request) {
        var company = tx.company;
        String type = request.action().substring("task_group_".length());
        CorporateService.require(active(company, actor.name()), "仅本集团在职成员可以组建任务小组");
        if (type.equals("create")) {
            String name = request.text().strip();
            CorporateService.require(!name.isEmpty() && name.length() <= 32, "小组名称须为 1～32 字");
            CorporateService.require(company.groups.size() < MAX_GROUPS, "本集团任务小组已达 " + MAX_GROUPS + " 个");
            Group group = new Group();
            String id = Long.toString(tx.now, 36);
            while (find(company, id) != null) id = Long.toString(Long.parseLong(id, 36) + 1, 36);
            group.id = id;
            group.name = name;
            group.leader = actor.name();
            group.created = tx.now;
            group.version = 1;
            group.members = new LinkedHashMap<>();
            group.members.put(actor.name(), new Share(100, ""));
            group.invites = new LinkedHashSet<>();
            group.confirmed = new LinkedHashSet<>();
            company.groups.add(group);
            tx.log(actor.name() + " 创建任务小组 " + name);
            return "已创建任务小组 " + name + "；请邀请同事并确定分工与比例";
        }
        Group group = find(company, request.target());
        if (group == null || !group.members.containsKey(actor.name()) && !group.invites.contains(actor.name())) throw notFound();
        boolean leader = group.leader.equals(actor.name());
        String player = CorporateLedgerApi.playerKey(request.role());
        switch (type) {
            case "invite" -> {
                CorporateService.require(leader, "只有组长可以邀请成员");
                editable(company, group);
                CorporateService.require(player != null && active(company, player), "只能邀请本集团在职同事");
                CorporateService.require(!group.members.containsKey(player) && !group.invites.contains(player), "该同事已在小组或已被邀请");
                CorporateService.require(group.members.size() + group.invites.size() < MAX_MEMBERS, "小组最多 " + MAX_MEMBERS + " 人");
                group.invites.add(player);
                return "已邀请 " + player + " 加入 " + group.name;
            }
            case "accept" -> {
                CorporateService.require(group.invites.remove(actor.name()), "没有待处理的小组邀请");
                editable(company, group);
                group.members.put(actor.name(), new Share(0, ""));
                changed(group);
                return actor.name() + " 已加入 " + group.name + "；请确定分工与比例";
            }
            case "decline" -> {
                CorporateService.require(group.invites.remove(actor.name()), "没有待处理的小组邀请");
                return "已拒绝 " + group.name + " 的邀请";
            }
            case "remove" -> {
                CorporateService.require(leader, "只有组长可以移除成员或撤回邀请");
                if (player != null && group.invites.remove(player)) return "已撤回对 " + player + " 的邀请";
                CorporateService.require(player != null && group.members.containsKey(player) && !player.equals(group.leader),
                        "请选择要移除的成员（组长请使用退出小组）");
                editable(company, group);
                remove(company, group, player);
                return "已将 " + player + " 移出 " + group.name;
            }
            case "leave" -> {
                CorporateService.require(group.members.containsKey(actor.name()), "你不在该小组");
                TaskService.Task task = running(company, group);
                if (task != null) {
                    CorporateService.require(!task.status.equals("SUBMITTED"), "任务已提交验收，暂不能退出小组");
                    cancelForDeparture(tx, task, actor.name(), actor.name() + " 退出小组，执行中的协作任务撤销退款");
                }
                remove(company, group, actor.name());
                return "已退出 " + group.name + (task != null ? "；协作任务 #" + task.id + " 已撤销，预留奖励退回" : "");
            }
            case "set" -> {
                CorporateService.require(leader, "只有组长可以修改分配方案");
                editable(company, group);
                CorporateService.require(player != null && group.members.containsKey(player), "请选择小组成员");
                Share share = new Share((int) Math.max(-1, Math.min(101, request.amount())), request.text().strip());
                CorporateService.require(!invalidShare(share), "比例须为 0—100 的整数，分工最多 80 字");
                Map<String, Share> plan = new LinkedHashMap<>(group.members);
                plan.put(player, share);
                sharesValid(plan);
                group.members.put(player, share);
                changed(group);
                return "已保存 " + player + " 的分配：" + share.percent + "%，合计 " + total(group.members) + "%；需全员重新确认";
            }
            case "confirm" -> {
                CorporateService.require(group.members.containsKey(actor.name()), "你不在该小组");
                CorporateService.require(request.amount() == group.version, "分配方案已变化，请刷新后重新确认");
                CorporateService.require(planReady(group), "比例合计须为 100% 且每人都有分工");
                editable(company, group);
                group.confirmed.add(actor.name());
                return actor.name() + " 已确认 " + group.name + " 的分工和比例（" + group.confirmed.size() + " / " + group.members.size() + "）";
            }
            case "claim" -> {
                return claim(tx, actor, request, group);
            }
            default -> throw new IllegalArgumentException("未知小组操作");
        }
    }

    /** The leader claims an OPEN group-allowed task for the whole group; names and shares are locked. */
    private static String claim(CorporateService.Tx tx, CorporateService.Actor actor,
            CorporateService.Request request, Group group) {
        var company = tx.company;
        CorporateService.require(group.leader.equals(actor.name()), "只有组长可以为小组接取任务");
        TaskService.Task task = company.tasks.stream().filter(item -> requestMatches(request, item)).findFirst().orElseThrow(TaskGroupService::claimRejected);
        TaskDeadlines.active(task, tx.now);
        if (!task.groupAllowed || !TaskService.mayClaim(company, actor, task, tx.now) || running(company, group) != null
                || !planReady(group) || !group.confirmed.equals(group.members.keySet())
                || !group.members.keySet().stream().allMatch(name -> active(company, name))) throw claimRejected();
        task.groupId = group.id;
        task.groupName = group.name;
        task.groupShares.clear();
        task.groupReports.clear();
        task.groupPayouts.clear();
        group.members.forEach((name, share) -> reserveShare(task, name, share));
        task.groupReviewRank = group.members.keySet().stream().mapToInt(name -> CorporateService.rank(company, new CorporateService.Actor(name, false))).max().orElse(0);
        task.assignee = actor.name();
        task.status = "TODO";
        TaskDeadlines.start(task.timing, tx.now, task.materials);
        return group.name + " 接取协作任务 #" + task.id + "，" + group.members.size() + " 人按锁定比例结算";
    }

    /** A member's own report; the task goes to review once every locked member has reported. */
    static String submit(CorporateService.Tx tx, CorporateService.Actor actor,
            CorporateService.Request request, TaskService.Task task) {
        CorporateService.require(member(task, actor.name()) && active(tx.company, actor.name()), "只能提交自己所在小组的任务报告");
        CorporateService.require(task.status.equals("TODO") || task.status.equals("REWORK"), "任务正在审核，请等待结果");
        CorporateService.require(!request.text().isBlank() || !request.photo().isBlank(), "请填写文字说明或附上一张照片");
        if (!request.photo().isBlank()) CorporateService.require(PhotoStore.owns(actor.name(), request.photo()), "照片未上传成功或不是你拍摄的照片");
        Report report = new Report();
        report.text = request.text().strip();
        report.photo = request.photo();
        report.submitted = tx.now;
        task.groupReports.put(actor.name(), report);
        if (!task.groupReports.keySet().containsAll(task.groupShares.keySet()))
            return actor.name() + " 已提交协作任务 #" + task.id + " 的个人报告（" + task.groupReports.size() + " / " + task.groupShares.size() + "）";
        complete(task, tx.now);
        return actor.name() + " 已提交个人报告；协作任务 #" + task.id + " 全员交付，等待验收";
    }

    /** Every share has a report: the task waits for review with the reports joined. */
    private static void complete(TaskService.Task task, long now) {
        StringBuilder text = new StringBuilder();
        task.groupReports.forEach((name, report) -> text.append(text.isEmpty() ? "" : "\n").append(name).append("：").append(report.text));
        task.submission = text.length() > 1000 ? text.substring(0, 1000) : text.toString();
        task.photo = task.groupReports.values().stream().map(report -> report.photo).filter(photo -> photo != null && !photo.isEmpty()).findFirst().orElse("");
        task.submitted = now;
        task.status = "SUBMITTED";
    }

    /** Pays what is still reserved by the locked shares, with the contribution split the same way. */
    static String pay(CorporateService.Tx tx, TaskService.Task task) {
        long total = TaskDeadlines.remaining(task);
        Map<String, Long> payments = split(total, task.groupShares);
        Map<String, Long> credits = split(task.externalMaterial ? 0 : TaskDeadlines.remainingContribution(task), task.groupShares);
        for (var entry : payments.entrySet()) {
            if (entry.getValue() > 0) {
                tx.move("C:" + tx.symbol, "P:" + entry.getKey(), "CR", entry.getValue(), ("B:" + tx.symbol).equals(task.funder) ? "OPERATING" : "TRANSFER");
                task.groupPayouts.merge(entry.getKey(), entry.getValue(), Math::addExact);
            }
            if (!task.externalMaterial) CorporateService.require(CorporateService.awardTaskContribution(tx, task, entry.getKey(),
                    credits.getOrDefault(entry.getKey(), 0L), true), "Task contribution already settled");
        }
        if (task.timing != null) task.timing.creditedContribution = task.contribution;
        return "协作任务 #" + task.id + " 按比例支付 " + total + " CR";
    }

    /** Leaving a running, unsubmitted group task cancels it and returns the reserve. */
    private static void cancelForDeparture(CorporateService.Tx tx, TaskService.Task task,
            String player, String reason) {
        task.status = "CANCELLED";
        task.review = reason;
        task.reviewed = tx.now;
        if (TaskDeadlines.remaining(task) > 0)
            tx.move("C:" + tx.symbol, TaskService.refundAccount(task, tx.symbol), "CR", TaskDeadlines.remaining(task));
        finish(tx.company, task);
        tx.log("协作任务 #" + task.id + " 因 " + player + " 退出小组撤销，预留奖励退回");
    }

    /** Drops the player from the group; the next member leads, and an empty group is dissolved. */
    private static void remove(CorporateService.Company company, Group group, String player) {
        group.invites.remove(player);
        if (group.members.remove(player) == null) return;
        changed(group);
        if (group.members.isEmpty()) company.groups.remove(group);
        else if (group.leader.equals(player)) group.leader = group.members.keySet().iterator().next();
    }

    /** A player leaving the company leaves every group and invitation there. */
    static void depart(CorporateService.Tx tx, String player) {
        for (Group group : new ArrayList<>(tx.company.groups)) remove(tx.company, group, player);
    }

    /**
     * Called from finishExpired while the task still carries groupId, groupName and its shares;
     * those are cleared right after.
     */
    static void finish(CorporateService.Company company, TaskService.Task task) {
        Group group = grouped(task) ? find(company, task.groupId) : null;
        if (group != null && belongsTo(group, task)) changed(group);
    }

    /** The groups the actor belongs to or is invited to, with the keys the group pages read. */
    static JsonArray view(CorporateService.Company company, CorporateService.Actor actor) {
        JsonArray out = new JsonArray();
        for (Group group : company.groups) {
            boolean invited = group.invites.contains(actor.name());
            if (!invited && !group.members.containsKey(actor.name())) continue;
            TaskService.Task task = running(company, group);
            JsonObject row = new JsonObject();
            row.addProperty("id", group.id);
            row.addProperty("name", group.name);
            row.addProperty("leader", group.leader);
            row.addProperty("invited", invited);
            row.add("members", CorporateService.GSON.toJsonTree(group.members));
            row.add("invites", CorporateService.GSON.toJsonTree(group.invites));
            row.add("confirmed", CorporateService.GSON.toJsonTree(group.confirmed));
            row.addProperty("editable", !invited && group.leader.equals(actor.name()) && task == null);
            row.addProperty("planReady", planReady(group));
            row.addProperty("total", total(group.members));
            row.addProperty("version", group.version);
            row.addProperty("activeTask", task == null ? 0 : task.id);
            row.addProperty("activeTaskStatus", task == null ? "" : task.status);
            out.add(row);
        }
        return out;
    }

    private static void reserveShare(TaskService.Task task, String player, Share share) {
        task.groupShares.put(player, new Share(share.percent, share.duty));
    }

    private static IllegalArgumentException claimRejected() {
        return new IllegalArgumentException("任务已被领取或已到期，或小组尚未全员确认分工和比例");
    }

    private static boolean requestMatches(CorporateService.Request request, TaskService.Task task) {
        return request.taskId() == task.id;
    }

    private static boolean isActive(CorporateService.Company company, String groupId) {
        return false;
    }

    private static long shareFor(long total, Map<String, Share> shares, String player) {
        return 0L;
    }

    private static boolean usesGroup(TaskService.Task task, Group group) {
        return task.live() && belongsTo(group, task);
    }

    private static boolean invalidShare(Share s) {
        return s == null || s.percent < 0 || s.percent > 100 || s.duty == null || s.duty.length() > 80;
    }

    private static boolean hasDuty(Share s) {
        return s.duty != null && !s.duty.isBlank();
    }

    private static int percentOf(Share s) {
        return s == null ? 0 : s.percent;
    }

    private static IllegalArgumentException notFound() {
        return new IllegalArgumentException("小组不存在或你不在该小组");
    }

    private static boolean hasId(String id, Group group) {
        return group.id.equals(id);
    }

    private static boolean belongsTo(Group group, TaskService.Task task) {
        return group.id.equals(task.groupId);
    }

    /**
     * Share is the value type of both Group.members and task.groupShares. The public no-arg
     * constructor leaves percent at 0 and duty null.
     */
    public static final class Share {
        public int percent;
        public String duty;

        public Share() {}

        Share(int percent, String duty) { this.percent = percent; this.duty = duty; }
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

    /** An OPEN group-allowed task is open to every active member; once claimed, to those related to it and its reviewers. */
    static boolean eligible(CorporateService.Company company, TaskService.Task task, CorporateService.Actor actor) {
        if (task.status.equals("OPEN")) return active(company, actor.name());
        return related(company, task, actor) || TaskService.mayReview(company, actor, task);
    }

    static boolean related(CorporateService.Company company, TaskService.Task task, CorporateService.Actor actor) {
        return actor.name() != null && (actor.name().equals(task.issuer) || actor.name().equals(task.assignee) || member(task, actor.name()));
    }

    /**
     * A departed player stays in the locked shares (management reviews the delivery); a missing
     * report is filed with the reason. A task reopened to the pool drops its group.
     */
    static void removeMember(CorporateService.Company company, TaskService.Task task, String player, String reason) {
        if (!member(task, player)) return;
        if (task.status.equals("OPEN")) {
            finish(company, task);
            task.groupId = "";
            task.groupName = "";
            task.groupReviewRank = 0;
            task.groupShares.clear(); task.groupReports.clear();
            return;
        }
        task.review = reason;
        if (!task.groupReports.containsKey(player)) {
            Report report = new Report();
            report.text = reason;
            report.photo = "";
            report.submitted = 0;
            task.groupReports.put(player, report);
        }
        if ((task.status.equals("TODO") || task.status.equals("REWORK")) && task.groupReports.keySet().containsAll(task.groupShares.keySet()))
            complete(task, CorporateService.validatedRealTime());
    }
}
