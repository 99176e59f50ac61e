/*
 * Settles timed company tasks whose time has run out, inside a CorporateService.Tx that supplies
 * the clock, currency symbol, transfers and log. expire is the entry point: it cancels untimed or
 * still OPEN tasks and refunds the remaining reward. A claimed task goes to TaskUserReview when
 * that queues it; otherwise the claim ends at once through finishExpired. settleReviewedExpiry
 * finishes a queued claim after a reviewer accepts it. finishExpired pays only what is new since
 * earlier settlements, then reopens or cancels the task.
 */
package cn.evtaro.dwcorporate;

import java.util.List;
import java.util.Map;

public final class TaskDeadlines {
    private TaskDeadlines() {}

    /** Minutes to milliseconds; open 0 = public without limit, completion 0 = no limit after the claim. */
    public static TaskTime create(int open, int completion, long now) {
        CorporateService.require(open >= 0 && open <= 43200, "公开期限须为 0～43200 现实分钟");
        CorporateService.require(completion >= 0 && completion <= 43200, "完成期限须为 0～43200 现实分钟");
        TaskTime time = new TaskTime();
        time.publicMillis = open * 60_000L;
        time.publicUntil = open > 0 ? Math.addExact(now, time.publicMillis) : 0;
        time.completionMillis = completion * 60_000L;
        if (TaskDeadlineConfig.SPEC.isLoaded()) time.partialPolicy = TaskDeadlineConfig.PARTIAL.get().name();
        return time;
    }

    public static void start(TaskTime time, long now) {
        start(time, now, null);
    }

    /** A claim starts the clock; a null time (untimed task) keeps none. */
    public static void start(TaskTime time, long now, TaskMaterials materials) {
        if (time == null) return;
        time.acceptedAt = now;
        time.deadline = time.completionMillis > 0 ? Math.addExact(now, time.completionMillis) : 0;
        time.assignment++;
        time.receivedUnitsAtStart = units(materials);
    }

    private static long units(TaskMaterials materials) {
        return materials == null || materials.delivered == null ? 0L : materials.delivered.stream().mapToLong(Integer::longValue).sum();
    }

    public static boolean currentGoods(TaskTime time, TaskMaterials materials) {
        return TaskTime.currentGoods(time, materials);
    }

    public static boolean open(TaskTime time, long now) {
        return time == null || time.publicUntil == 0 || now < time.publicUntil;
    }

    public static boolean elapsed(TaskTime time, long now) {
        return time != null && time.deadline > 0 && now >= time.deadline;
    }

    /** Reward still reserved in C:<symbol>: the reward less what expiries and group payouts paid. */
    public static long remaining(TaskService.Task task) {
        long paid = task.timing == null ? 0 : task.timing.paidReward;
        if (task.groupPayouts != null) for (long value : task.groupPayouts.values()) paid = Math.addExact(paid, value);
        return Math.max(0, task.reward - paid);
    }

    public static int remainingContribution(TaskService.Task task) {
        return Math.max(0, task.contribution - (task.timing == null ? 0 : task.timing.creditedContribution));
    }

    public static void validate(TaskTime time, long now) {
        if (time == null) return;
        CorporateService.require(time.publicMillis >= 0 && time.completionMillis >= 0 && time.publicUntil >= 0
                && time.acceptedAt >= 0 && time.acceptedAt <= now && time.deadline >= 0 && time.paidReward >= 0
                && time.creditedContribution >= 0 && time.assignment >= 0
                && (time.deadline == 0 || time.deadline == time.acceptedAt + time.completionMillis)
                && time.priorPayments != null && time.recent != null && time.recent.size() <= 64
                && ("PRO_RATA_UNITS".equals(time.partialPolicy) || "REQUIRE_ALL".equals(time.partialPolicy)),
                "任务期限记录无效");
    }

    /** floor(total × delivered units / required units); nothing without materials. */
    public static long partial(long total, TaskMaterials materials) {
        if (materials == null || materials.requirements == null || materials.delivered == null) return 0L;
        long required = 0, delivered = 0;
        for (int i = 0; i < materials.requirements.size(); i++) {
            int count = materials.requirements.get(i).count();
            required += count;
            delivered += Math.min(count, i < materials.delivered.size() ? materials.delivered.get(i) : 0);
        }
        return required <= 0 ? 0L : java.math.BigInteger.valueOf(total).multiply(java.math.BigInteger.valueOf(delivered))
                .divide(java.math.BigInteger.valueOf(required)).longValueExact();
    }

    /**
     * A live task whose time is over: untimed past its due time, timed and OPEN past its public
     * window, timed and claimed past its completion deadline. A submitted task waits for review.
     */
    public static boolean due(TaskService.Task task, long now) {
        if (!task.live() || task.status.equals("SUBMITTED")) return false;
        if (task.timing == null) return task.due > 0 && now >= task.due;
        return task.status.equals("OPEN") ? !open(task.timing, now) : elapsed(task.timing, now);
    }

    /** Before any action on an existing task: a task whose time is over waits for its settlement. */
    public static void active(TaskService.Task task, long now) {
        CorporateService.require(!due(task, now), "任务期限已到，正在按规则结算，请稍后刷新");
    }

    /** A delivery has one quantity per requirement; REQUIRE_ALL accepts only the whole remainder at once. */
    public static void quantities(TaskTime time, TaskMaterials materials, List<Integer> delivered) {
        CorporateService.require(materials != null && delivered != null && delivered.size() == materials.requirements.size()
                && delivered.stream().allMatch(value -> value != null && value >= 0), "交付数量无效");
        if (time == null || !"REQUIRE_ALL".equals(time.partialPolicy)) return;
        for (int i = 0; i < delivered.size(); i++)
            CorporateService.require(materials.delivered.get(i) + delivered.get(i) >= materials.requirements.get(i).count(),
                    "本单只接受一次收齐剩余物资，不接受部分交付");
    }

    static void expire(CorporateService.Tx tx, TaskService.Task task) {
        if (!due(task, tx.now)) return;
        // An untimed or still OPEN task skips claim settlement: it is cancelled, and any positive
        // remaining reward moves from C:<symbol> to TaskService.refundAccount.
        if (task.timing == null || task.status.equals("OPEN")) {
            task.status = "CANCELLED";
            task.review = "公开期限结束；剩余预留奖励原路退回，已交物资及已付报酬保留";
            task.reviewed = tx.now;
            if (remaining(task) > 0) tx.move("C:" + tx.symbol, TaskService.refundAccount(task, tx.symbol), "CR", remaining(task));
            tx.log("任务 #" + task.id + " 公开到期撤销");
            return;
        }
        // When TaskUserReview queues the expiry, the task is left unchanged here and
        // settleReviewedExpiry finishes it later with claimant true.
        if (TaskUserReview.queueExpired(tx, task)) return;
        finishExpired(tx, task, false);
    }

    static String settleReviewedExpiry(CorporateService.Tx tx, TaskService.Task task,
            CorporateService.Actor actor) {
        // All conditions below must hold together. A task that is not SUBMITTED, not in
        // PARTIAL_EXPIRY mode, untimed, not yet elapsed or without current goods is rejected by
        // require.
        String user = TaskUserReview.requireReviewer(tx.company, actor, task);
        CorporateService.require(task.status.equals("SUBMITTED")
                        && task.materialReviewMode.equals("PARTIAL_EXPIRY")
                        && task.timing != null && elapsed(task.timing, tx.now)
                        && currentGoods(task.timing, task.materials),
                "本任务没有待验收的到期部分交付");
        task.userReviewIdentity = user;
        // Clearing the mode before settling makes a repeated call fail the PARTIAL_EXPIRY check
        // above.
        task.materialReviewMode = "";
        finishExpired(tx, task, true);
        return "任务 #" + task.id + " 的到期交付已由用户验收；本次报酬已按原约定结算，物资及历史付款保留";
    }

    /**
     * claimant only selects the ended reason text; the amounts are computed the same way in both
     * cases.
     */
    private static void finishExpired(CorporateService.Tx tx, TaskService.Task task, boolean claimant) {
        TaskTime time = task.timing;
        // Only the increase is paid. If partial gives 400 and paidReward is already 100, pay is
        // 300 and paidReward becomes 400 further down. A negative difference is rejected, not
        // clawed back.
        long pay = partial(task.reward, task.materials) - time.paidReward;
        CorporateService.require(pay >= 0, "已交物资进度不能倒退");
        // toIntExact throws ArithmeticException when the value is outside int range. The same
        // delta rule applies against creditedContribution.
        int contribution = Math.toIntExact(partial(task.contribution, task.materials))
                - time.creditedContribution;
        CorporateService.require(contribution >= 0, "已记贡献不能倒退");
        // A grouped task divides both amounts with split over groupShares; otherwise the assignee
        // gets the whole amount. The keys serve as player names for P:<name> accounts and mail.
        Map<String, Long> payments = TaskGroupService.grouped(task) ? TaskGroupService.split(pay, task.groupShares)
                : Map.of(task.assignee, pay);
        Map<String, Long> credits = TaskGroupService.grouped(task) ? TaskGroupService.split(contribution, task.groupShares)
                : Map.of(task.assignee, (long) contribution);
        // The snapshot copies assignment, acceptedAt and deadline now, because acceptedAt and
        // deadline are zeroed later in this method.
        TaskTime.Ended ended = new TaskTime.Ended();
        ended.assignment = time.assignment;
        ended.acceptedAt = time.acceptedAt;
        ended.deadline = time.deadline;
        ended.ended = tx.now;
        ended.assignee = task.assignee;
        ended.group = task.groupName;
        ended.reason = claimant ? "接取期限已到，用户已验收实际交付" : "接取期限已到，未交新货";
        ended.paid = pay;
        ended.payments.putAll(payments);
        // addExact makes an overflowing running total throw instead of wrapping.
        time.paidReward = Math.addExact(time.paidReward, pay);
        time.creditedContribution = Math.addExact(time.creditedContribution, contribution);
        // Every payee is mailed, even for a zero amount. Transfers and priorPayments change only
        // for positive amounts.
        for (Map.Entry<String, Long> entry : payments.entrySet()) {
            if (entry.getValue() > 0) {
                tx.move("C:" + tx.symbol, "P:" + entry.getKey(), "CR", entry.getValue(), "OPERATING");
                time.priorPayments.merge(entry.getKey(), entry.getValue(), Math::addExact);
            }
            // Credits are looked up by payee, so a payee absent from credits gets 0. A false
            // result from awardTaskContribution aborts through require.
            long award = credits.getOrDefault(entry.getKey(), 0L);
            if (award > 0) CorporateService.require(CorporateService.awardTaskContribution(tx, task, entry.getKey(), award, false),
                    "Task contribution already settled");
            CorporateMailbox.post(tx, "任务", "任务 #" + task.id + " 本次承接已到期",
                    "已交物资保留入库；本次按已交数量结算 " + entry.getValue() + " CR。旧承接不能再提交；仍有效的剩余需求返回原任务池。",
                    4, entry.getKey());
        }
        // Keep only the 64 most recent ended assignments.
        time.recent.add(ended);
        if (time.recent.size() > 64) time.recent.remove(0);
        // finish runs before the group fields are cleared, so it still sees the task's group.
        TaskGroupService.finish(tx.company, task);
        task.groupId = "";
        task.groupName = "";
        task.groupReviewRank = 0;
        task.groupShares.clear(); task.groupReports.clear(); task.groupPayouts.clear();
        task.assignee = "";
        task.submission = "";
        task.photo = "";
        task.submitted = 0;
        task.reviewed = tx.now;
        time.acceptedAt = 0;
        time.deadline = 0;
        task.publicPool = true;
        task.review = "上次承接已到期；保留已交物资，剩余奖励 "
                + remaining(task) + " CR，接取后重新按约定时长计时";
        // Once the open window has passed, the task is cancelled instead and the remaining reward
        // refunded, as in expire.
        if (open(time, tx.now)) task.status = "OPEN";
        else {
            task.status = "CANCELLED";
            if (remaining(task) > 0) tx.move("C:" + tx.symbol,
                    TaskService.refundAccount(task, tx.symbol), "CR", remaining(task));
        }
        tx.log("任务 #" + task.id + " 分配 " + ended.assignment + " 到期，部分支付 "
                + pay + " CR；" + task.status);
    }

    /**
     * Closes a due task that needs no claim settlement (untimed, or timed and still OPEN) and says
     * so; the caller refunds the reserve once. A claimed timed task is left to expire.
     */
    static boolean expirePublic(TaskService.Task task, long now) {
        if (!due(task, now) || task.timing != null && !task.status.equals("OPEN")) return false;
        task.status = "CANCELLED";
        task.review = "期限已到；剩余预留奖励原路退回";
        task.reviewed = now;
        return true;
    }
}
