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

    public static TaskTime create(int open, int completion, long now) {
        return null;
    }

    public static void start(TaskTime time, long now) {}

    public static void start(TaskTime time, long now, TaskMaterials materials) {}

    private static long units(TaskMaterials m) { return 0L; }

    public static boolean currentGoods(TaskTime time, TaskMaterials materials) {
        return false;
    }

    public static boolean open(TaskTime time, long now) {
        return false;
    }

    public static boolean elapsed(TaskTime time, long now) {
        return false;
    }

    public static long remaining(TaskService.Task task) {
        return 0L;
    }

    public static int remainingContribution(TaskService.Task task) {
        return 0;
    }

    public static void validate(TaskTime time, long now) {}

    public static long partial(long total, TaskMaterials materials) {
        return 0L;
    }

    public static boolean due(TaskService.Task task, long now) {
        return false;
    }

    public static void active(TaskService.Task task, long now) {}

    public static void quantities(TaskTime time, TaskMaterials materials, List<Integer> delivered) {}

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

    static boolean expirePublic(TaskService.Task task, long now) {
        throw new UnsupportedOperationException("J14");
    }
}
