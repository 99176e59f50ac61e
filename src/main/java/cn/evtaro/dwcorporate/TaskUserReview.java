package cn.evtaro.dwcorporate;

import java.util.Set;

/** User-only assignment/final review boundary. */
final class TaskUserReview {
    private TaskUserReview() {
    }

    /**
     * An empty identity means the actor is not a verified user, and the call then fails through
     * CorporateService.require.
     */
    static String requireUser(CorporateService.Actor actor) {
        String identity = GovernanceReviewAuthority.verifiedUser(actor);
        CorporateService.require(!identity.isEmpty(),
                "公司任务委派与验收仅由已绑定的用户办理；身份未就绪时保持待审。");
        return identity;
    }

    /**
     * A non-throwing check that needs the user test and the TaskService permission to both pass.
     */
    static boolean mayReview(CorporateService.Company company, CorporateService.Actor actor, TaskService.Task task) {
        return GovernanceReviewAuthority.isUser(actor) && TaskService.mayReview(company, actor, task);
    }

    static String requireReviewer(CorporateService.Company company, CorporateService.Actor actor,
                                  TaskService.Task task) {
        // The user check runs first, so an unbound actor gets the identity message even if it also
        // lacks permission.
        String identity = requireUser(actor);
        CorporateService.require(TaskService.mayReview(company, actor, task),
                "仍须满足原有集团、职级与禁止自审的权限要求");
        return identity;
    }

    static void delivered(CorporateService.Tx transaction, TaskService.Task task) {
        CorporateService.require(task.status.equals("TODO") && task.materials != null && task.materials.complete(),
                "须先实际收齐本任务物资");
        task.status = "SUBMITTED";
        task.materialReviewMode = "COMPLETE";
        task.submitted = transaction.now;
        // Clearing reviewed and userReviewIdentity removes any earlier review, so validate accepts
        // the task as pending.
        task.reviewed = 0;
        task.review = "物资已实际入库，等待用户验收；奖励仍预留。";
        task.userReviewIdentity = "";
    }

    static boolean queueExpired(CorporateService.Tx transaction, TaskService.Task task) {
        // Without goods from the current acceptance, the task is left untouched and false is
        // returned, so callers can fall back to other expiry handling.
        if (!TaskDeadlines.currentGoods(task.timing, task.materials)) return false;
        CorporateService.require(task.timing != null && TaskDeadlines.elapsed(task.timing, transaction.now),
                "本次承接须已到期");
        task.status = "SUBMITTED";
        // A complete delivery is reviewed as COMPLETE even after expiry, and only a short delivery
        // is marked PARTIAL_EXPIRY.
        task.materialReviewMode = task.materials.complete() ? "COMPLETE" : "PARTIAL_EXPIRY";
        task.submitted = transaction.now;
        task.reviewed = 0;
        task.userReviewIdentity = "";
        task.review = "本次承接到期且已收到物资，等待用户验收，尚未付款。";
        transaction.log("Task #" + task.id + " 等待用户验收已交物资，奖励仍预留");
        return true;
    }

    static void validate(TaskService.Task task) {
        // Review mode and both identities must be non-null, and the mode must be one of the three
        // known values, before any later check reads them.
        CorporateService.require(task.materialReviewMode != null
                        && Set.of("", "COMPLETE", "PARTIAL_EXPIRY").contains(task.materialReviewMode)
                        && task.userAssignmentIdentity != null && task.userReviewIdentity != null,
                "Invalid task review record");
        CorporateService.require(task.userAssignmentIdentity.isEmpty()
                        || GovernanceReviewPolicy.canonicalIdentity(task.userAssignmentIdentity),
                "Invalid task assigning user identity");
        CorporateService.require(task.userReviewIdentity.isEmpty()
                        || GovernanceReviewPolicy.canonicalIdentity(task.userReviewIdentity),
                "Invalid task reviewing user identity");
        // A task without materials may carry no review mode.
        if (task.materials == null) {
            CorporateService.require(task.materialReviewMode.isEmpty(),
                    "Non-material task cannot contain material review");
            return;
        }
        task.materials.validate();
        // A material task never sits in REWORK, and it may be APPROVED only with all goods
        // received.
        CorporateService.require(!task.status.equals("REWORK")
                        && (!task.status.equals("APPROVED") || task.materials.complete()),
                "Material task state inconsistent with goods");
        if (task.status.equals("SUBMITTED")) {
            // A pending task has not been accepted yet, so it may carry no reviewing identity.
            CorporateService.require(task.userReviewIdentity.isEmpty(),
                    "Pending task cannot contain a paid acceptance identity");
            // A pending material task is valid only if it is complete with mode COMPLETE, or short
            // with mode PARTIAL_EXPIRY, submitted at or after a set deadline, and holding goods
            // from this acceptance.
            CorporateService.require((task.materials.complete() && task.materialReviewMode.equals("COMPLETE"))
                            || (task.materialReviewMode.equals("PARTIAL_EXPIRY")
                            && !task.materials.complete() && task.timing != null
                            && task.timing.deadline > 0
                            && task.submitted >= task.timing.deadline
                            && TaskDeadlines.currentGoods(task.timing, task.materials)),
                    "Pending material task needs complete or expired real goods");
        } else {
            CorporateService.require(task.materialReviewMode.isEmpty(),
                    "Review mode only belongs to a submitted task");
        }
    }

    /**
     * For PARTIAL_EXPIRY, the pro-rata amount from TaskDeadlines.partial is reduced by what this
     * timing already paid: 60 minus a paidReward of 20 gives 40. subtractExact throws on overflow
     * instead of wrapping. Every other mode uses TaskDeadlines.remaining.
     */
    static long reviewPayable(TaskService.Task task) {
        return task.materialReviewMode.equals("PARTIAL_EXPIRY")
                ? Math.subtractExact(TaskDeadlines.partial(task.reward, task.materials), task.timing.paidReward)
                : TaskDeadlines.remaining(task);
    }
}
