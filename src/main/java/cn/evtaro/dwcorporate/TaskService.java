package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TaskService {
    /**
     * Dispatches on request.action(). task_create and task_publish share the first branch and
     * return early, and every other action goes through the switch on an existing task. Each
     * branch returns a message describing what changed.
     */
    static String act(CorporateService.Tx tx, CorporateService.Actor actor, CorporateService.Request request) {
        var company = tx.company;
        // Applies to every action, so a null text rejects even claims and releases before anything
        // else runs.
        check(request.text() != null && request.text().length() <= 1000, "文字内容不能超过 1000 字");
        if (request.action().equals("task_create") || request.action().equals("task_publish")) {
            var user = TaskUserReview.requireUser(actor);
            var publish = request.action().equals("task_publish");
            // The normalized key is used only for direct assignments. A published task ignores the
            // target.
            var target = CorporateLedgerApi.playerKey(request.target());
            var member = company.members.get(target);
            var created = new Task();
            created.userAssignmentIdentity = user;
            created.publicPool = publish;
            created.issuerRank = CorporateService.rank(company, actor);
            // cliff may only be 0, or 1 on a publish. For example, task_create with cliff 1 fails
            // here.
            check(request.cliff() == 0 || (publish && request.cliff() == 1), "协作选项只适用于公开任务");
            created.groupAllowed = publish && request.cliff() == 1;
            if (publish) {
                // A published task has no assignee and stays OPEN until task_claim fills it.
                check(created.issuerRank >= CorporateService.Role.MANAGER.ordinal(), "仅主管及以上可以发布公司任务池任务");
                created.assignee = "";
                created.status = "OPEN";
            } else {
                check(member != null && member.active, "请选择在职下属");
                created.assignee = target;
                created.status = "TODO";
                // This runs after the assignee is set, so mayReview applies its active-assignee
                // rule. The issuer's rank must be at least MANAGER and at least the assignee's
                // role ordinal plus one.
                check(mayReview(company, actor, created), "仅主管及以上可以给下级派任务；不能给自己派任务领奖金");
            }
            // This limit is tighter than the 1000-character limit checked for all actions.
            check(!request.text().isBlank() && request.text().length() <= 800, "任务说明须为 1～800 字");
            // A role of the form "D1:<number>" requests deadline-based timing
            var timed = request.role() != null && request.role().startsWith("D1:");
            if (timed) {
                // Allowing at most five digits keeps parseInt within int range, with a maximum of
                // 99999. Timed tasks skip the minutes range check below.
                check(request.role().matches("D1:[0-9]{1,5}"), "公开期限格式无效");
                created.timing = TaskDeadlines.create(Integer.parseInt(request.role().substring(3)), request.minutes(), tx.now);
            } else {
                // The upper bound is 30 days of minutes. It puts due at most 2,592,000,000 ms
                // after now.
                check(request.minutes() >= 1 && request.minutes() <= 43200, "完成期限须为 1～43200 现实分钟");
            }
            check(request.amount() >= 0 && request.amount() <= 1_000_000_000_000L, "任务奖励金额无效");
            // Contribution points need at least EXECUTIVE rank, whatever the issuer's rank was for
            // publishing.
            check(request.periods() == 0 || CorporateService.rank(company, actor) >= CorporateService.Role.EXECUTIVE.ordinal(),
                    "只有高管和首席执行官可以设置任务贡献点奖励");
            check(request.periods() >= 0 && request.periods() <= 10000, "单项任务贡献奖励须为 0—10000 点");
            created.contribution = request.periods();
            if (request.amount() > 0) {
                // This only compares the balance. The money leaves the account at the move further
                // down, after the remaining checks pass.
                check(tx.wallet("B:" + tx.symbol).bank() >= request.amount(),
                        "公司账户不足以预留任务奖励");
            }
            // At the cap, finished tasks are dropped from the list first. For example, 256 tasks
            // of which 10 are closed shrink to 246 and creation proceeds. 256 live tasks still
            // fail the next check.
            if (company.tasks.size() >= 256) {
                company.tasks.removeIf(item -> !item.live());
            }
            check(company.tasks.size() < 256, "公司未完成任务已达 256 条");
            created.id = tx.state.nextTask;
            // addExact throws rather than wrapping, so ids from this counter are never reused
            // through overflow.
            tx.state.nextTask = Math.addExact(tx.state.nextTask, 1L);
            created.issuer = actor.name();
            created.description = request.text().trim();
            created.created = tx.now;
            // Multiplying by a long literal keeps the product in long arithmetic. addExact throws
            // if the sum overflows.
            created.due = Math.addExact(tx.now, request.minutes() * 60_000L);
            created.reward = request.amount();
            created.funder = "B:" + tx.symbol;
            // A timed direct assignment starts its clock now. A published timed task starts at
            // task_claim instead.
            if (timed && !publish) {
                TaskDeadlines.start(created.timing, tx.now);
            }
            // The reserved reward sits in the "C:" account until approval pays it out or a refund
            // returns it.
            if (created.reward > 0) {
                tx.move("B:" + tx.symbol, "C:" + tx.symbol, "CR", created.reward);
            }
            company.tasks.add(created);
            return (publish ? "发布公司公开任务 #" + created.id : "派发任务 #" + created.id + " 给 " + target)
                    + "；奖励已预留 " + created.reward + " CR，验收后贡献 +" + created.contribution;
        }
        // Tasks purged by the cap cleanup no longer exist in the list, so their ids fail here.
        var task = company.tasks.stream().filter(current -> current.id == request.taskId()).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("任务不存在或已归档"));
        check(task.live(), "任务已结案，不能重复提交或领取奖励");
        // This runs before any action on an existing task, so whatever it enforces applies to
        // every branch below.
        TaskDeadlines.active(task, tx.now);
        return switch (request.action()) {
            case "task_submit" -> {
                check(task.materials == null, "物资任务请使用提交物品，文字报告不能替代真实交付");
                // Grouped tasks are handed off before the single-assignee checks, which would
                // otherwise reject group members.
                if (TaskGroupService.grouped(task)) {
                    yield TaskGroupService.submit(tx, actor, request, task);
                }
                check(task.assignee.equals(actor.name())
                        && CorporateService.rank(company, new CorporateService.Actor(actor.name(), false)) >= 0, "只能提交自己在职公司的任务");
                check(task.status.equals("TODO") || task.status.equals("REWORK"), "任务正在审核，请等待结果");
                // Either text or a photo is enough. photo() must be non-null because isBlank is
                // called on it.
                check(request.text().length() <= 1000 && (!request.text().isBlank() || !request.photo().isBlank()),
                        "请填写文字说明或附上一张照片");
                if (!request.photo().isBlank()) {
                    check(PhotoStore.owns(actor.name(), request.photo()), "照片未上传成功或不是你拍摄的照片");
                }
                task.submission = request.text().trim();
                task.photo = request.photo();
                task.submitted = tx.now;
                task.status = "SUBMITTED";
                yield actor.name() + " 提交任务 #" + task.id + (task.photo.isEmpty() ? "（文字报告）" : "（含照片）");
            }
            case "task_approve" -> {
                // The returned reviewer identity is stored on approval only. The PARTIAL_EXPIRY
                // path below returns before that happens.
                var reviewer = TaskUserReview.requireReviewer(company, actor, task);
                if (task.materials != null) {
                    check(task.materials.complete() || task.materialReviewMode.equals("PARTIAL_EXPIRY"),
                            "真实物资尚未交齐，不能验收付款");
                    // This path settles through settleReviewedExpiry and returns early. It skips
                    // the mayReview and SUBMITTED checks and the payment below, and records only
                    // the review text.
                    if (task.materialReviewMode.equals("PARTIAL_EXPIRY")) {
                        var result = TaskDeadlines.settleReviewedExpiry(tx, task, actor);
                        task.review = request.text().trim();
                        yield result;
                    }
                }
                check(mayReview(company, actor, task), "没有此任务的验收权限");
                check(task.status.equals("SUBMITTED"), "仅可验收已经提交的任务");
                task.status = "APPROVED";
                task.materialReviewMode = "";
                task.userReviewIdentity = reviewer;
                task.review = request.text().trim();
                task.reviewed = tx.now;
                CivicRecords.company(tx, task);
                if (TaskGroupService.grouped(task)) {
                    // The remaining amount is read before pay and finish run. The returned message
                    // reports that figure.
                    long paid = TaskDeadlines.remaining(task);
                    TaskGroupService.pay(tx, task);
                    TaskGroupService.finish(company, task);
                    yield "协作任务 #" + task.id + " 已由用户验收，本次合计支付 " + paid
                            + " CR / " + task.groupShares.size() + " 人；历史付款不重复发放";
                }
                // The contribution map holds at most 4096 names. A name already in it always
                // passes, and only a new name can hit the cap.
                check(company.contributions.containsKey(task.assignee) || company.contributions.size() < 4_096,
                        "公司贡献档案已满，请联系管理员");
                if (!task.externalMaterial) {
                    // Tasks marked externalMaterial skip contribution entirely. A false return
                    // from awardTaskContribution aborts the approval.
                    check(CorporateService.awardTaskContribution(tx, task, task.assignee,
                            TaskDeadlines.remainingContribution(task), true), "Task contribution already settled");
                }
                if (TaskDeadlines.remaining(task) > 0) {
                    // The payout is labelled OPERATING when the task was funded from the "B:"
                    // account, and TRANSFER otherwise.
                    tx.move("C:" + tx.symbol, "P:" + task.assignee,
                            "CR", TaskDeadlines.remaining(task),
                            ("B:" + tx.symbol).equals(task.funder)
                                    ? "OPERATING" : "TRANSFER");
                }
                yield "验收任务 #" + task.id + "，向 " + task.assignee + " 发放奖励 "
                        + TaskDeadlines.remaining(task) + " CR，贡献 +"
                        + TaskDeadlines.remainingContribution(task);
            }
            case "task_rework" -> {
                TaskUserReview.requireReviewer(company, actor, task);
                check(task.materials == null, "物资需求和奖励已经锁定，不能改为文字返工");
                check(mayReview(company, actor, task), "没有此任务的验收权限");
                check(task.status.equals("SUBMITTED"), "仅可退回已经提交的任务");
                // Rework of a grouped task clears every member's report, so all members must still
                // be active to resubmit.
                if (TaskGroupService.grouped(task)) {
                    check(task.groupShares.keySet().stream().allMatch(person -> TaskGroupService.active(company, person)),
                            "有交付成员已离职，请按已交付成果验收或说明原因撤销，不能要求离职者重新提交");
                    task.groupReports.clear();
                    task.submission = "";
                    task.submitted = 0;
                }
                check(!request.text().isBlank(), "请填写退回原因");
                task.status = "REWORK";
                task.review = request.text().trim();
                task.reviewed = tx.now;
                yield "任务 #" + task.id + " 退回修改，奖励继续预留";
            }
            case "task_release" -> {
                // Release applies only to a public, non-grouped task the caller claimed
                // themselves, before any goods were delivered.
                check(task.materials == null || !task.materials.started(),
                        "已有物资交付，不能放回或更换接取人；请完成剩余需求，或由发布方确认补偿后撤销");
                check(!TaskGroupService.grouped(task), "协作任务的分配快照已锁定；由管理层撤销或成员退出后统一退款，不按单人放回");
                check(task.publicPool && task.assignee.equals(actor.name())
                        && CorporateService.rank(company, actor) >= 0, "只能放回自己领取的本公司公开任务");
                check(task.status.equals("TODO") || task.status.equals("REWORK"), "已提交或已结案任务不能放回");
                check(task.timing == null ? task.due > tx.now : TaskDeadlines.open(task.timing, tx.now),
                        "公开期限已结束，请联系管理层撤销");
                // The acceptance and deadline are zeroed so the next claim starts the timing
                // afresh.
                if (task.timing != null) {
                    task.timing.acceptedAt = 0;
                    task.timing.deadline = 0;
                }
                task.assignee = "";
                task.status = "OPEN";
                task.submission = "";
                task.photo = "";
                task.review = "";
                task.submitted = 0;
                task.reviewed = 0;
                // The reward stays reserved in the "C:" account, so a later claimant is paid from
                // the same reservation.
                yield "任务 #" + task.id + " 已放回公司任务池，预留奖励不重复扣款";
            }
            case "task_claim" -> {
                // mayClaim covers the live status, the deadline and eligibility. The claimer
                // becomes the assignee even for a group-allowed task.
                check(mayClaim(company, actor, task, tx.now),
                        "任务已被领取、已到期或不符合本公司任职权限");
                task.assignee = actor.name();
                task.status = "TODO";
                TaskDeadlines.start(task.timing, tx.now, task.materials);
                yield actor.name() + " 接取任务池 #" + task.id;
            }
            case "task_cancel" -> {
                // The reviewer identity and the cleared material mode are written before the
                // permission checks that follow.
                task.userReviewIdentity = TaskUserReview.requireReviewer(company, actor, task);
                task.materialReviewMode = "";
                check(mayReview(company, actor, task), "没有撤销此任务的权限");
                check(!request.text().isBlank(), "请填写撤销原因");
                // A goods-delivery task with an assignee is settled through compensate, which
                // returns directly. It skips the status change and refund below.
                if (TaskDeadlines.currentGoods(task.timing, task.materials) && !task.assignee.isEmpty()) {
                    yield MaterialTaskService.compensate(tx, task, request.text());
                }
                task.status = "CANCELLED";
                task.review = request.text().trim();
                task.reviewed = tx.now;
                if (TaskDeadlines.remaining(task) > 0) {
                    // The refund goes to whichever account refundAccount picks, not always back to
                    // the "B:" account.
                    tx.move("C:" + tx.symbol, refundAccount(task, tx.symbol),
                            "CR", TaskDeadlines.remaining(task));
                }
                TaskGroupService.finish(company, task);
                yield "撤销任务 #" + task.id + "，预留奖励退回原出资账户";
            }
            default -> throw new IllegalArgumentException("未知任务操作");
        };
    }

    /**
     * Walks every live task and refunds the remaining reward of those that expirePublic reports as
     * expired, then closes their group state.
     */
    static void expirePool(CorporateService.Tx tx) {
        var company = tx.company;
        for (var task : company.tasks) {
            if (task.live() && TaskDeadlines.expirePublic(task, tx.now)) {
                if (TaskDeadlines.remaining(task) > 0) {
                    tx.move("C:" + tx.symbol,
                            refundAccount(task, tx.symbol), "CR",
                            TaskDeadlines.remaining(task));
                }
                TaskGroupService.finish(company, task);
            }
        }
    }

    /**
     * A live public task open to groups is visible exactly when the actor is eligible to join. Any
     * other task is visible when the actor is related to it, may review it, or the task is
     * SUBMITTED, which shows it to every actor.
     */
    public static boolean visible(CorporateService.Company company, CorporateService.Actor actor, Task task) {
        if (task.live() && task.publicPool && task.groupAllowed) {
            return TaskGroupService.eligible(company, task, actor);
        }
        return TaskGroupService.related(company, task, actor)
                || task.status.equals("SUBMITTED")
                || mayReview(company, actor, task);
    }

    /**
     * An untimed task can be claimed until its due time and a timed one while TaskDeadlines.open
     * says so. Non-group tasks only require a rank of at least 0.
     */
    public static boolean mayClaim(CorporateService.Company company,
            CorporateService.Actor actor, Task task, long now) {
        return task.status.equals("OPEN") && task.live() && task.publicPool
                && (task.timing == null ? task.due > now
                        : TaskDeadlines.open(task.timing, now))
                && (!task.groupAllowed
                        ? CorporateService.rank(company, actor) >= 0
                        : TaskGroupService.eligible(company, task, actor));
    }

    /**
     * Review rights depend on the task. A public task needs EXECUTIVE. A task whose assignee is
     * active needs a rank of at least max(MANAGER, assignee role ordinal + 1), so an assignee at
     * ordinal 3 needs 4. Otherwise, if the issuer is active, only the issuer, matched
     * case-insensitively, may review.
     */
    public static boolean mayReview(CorporateService.Company company, CorporateService.Actor actor, Task task) {
        if (task == null) {
            return false;
        }
        if (task.publicPool) {
            return CorporateService.rank(company, actor) >= CorporateService.Role.EXECUTIVE.ordinal();
        }
        var member = company.members.get(task.assignee);
        if (member != null && member.active) {
            return CorporateService.rank(company, actor) >= Math.max(CorporateService.Role.MANAGER.ordinal(), member.role.ordinal() + 1);
        }
        var issuer = company.members.get(task.issuer);
        boolean issuerActive = issuer != null && issuer.active;
        if (!issuerActive) {
            // && binds tighter than ||. The issuer personally qualifies if still able to appoint
            // the recorded issuerRank, and anyone able to appoint EXECUTIVE qualifies as well.
            return CorporateService.canAppoint(company, actor, task.issuerRank) && actor.name().equalsIgnoreCase(task.issuer)
                    || CorporateService.canAppoint(company, actor, CorporateService.Role.EXECUTIVE.ordinal());
        }
        return !task.issuer.isBlank() && actor.name().equalsIgnoreCase(task.issuer);
    }

    /**
     * A live task held by the leaver goes back to OPEN if public, keeping its timing and
     * submission fields unlike task_release. A direct task is cancelled with a refund. The leaver
     * is then removed from the group data of every task still live, including the reopened ones.
     */
    public static void depart(CorporateService.Tx tx, String target) {
        var company = tx.company;
        String departing = CorporateLedgerApi.playerKey(target);
        for (var task : company.tasks) {
            if (task.live() && task.assignee.equals(departing)) {
                if (task.publicPool) {
                    task.status = "OPEN";
                    task.assignee = "";
                } else {
                    task.status = "CANCELLED";
                    task.review = "领取人离开公司，悬赏自动关闭";
                    task.reviewed = tx.now;
                    if (TaskDeadlines.remaining(task) > 0) {
                        tx.move("C:" + tx.symbol,
                                refundAccount(task, tx.symbol), "CR",
                                TaskDeadlines.remaining(task));
                    }
                }
            }
            if (task.live()) {
                TaskGroupService.removeMember(company, task, departing,
                        "成员已离开公司，须由管理层复核交付");
            }
        }
    }

    /**
     * The refund target is chosen in order: a "B:" funder returns to "B:", a material task uses
     * its fund account, and a "P:" funder returns to itself. Any other funder falls back to "B:".
     */
    static String refundAccount(Task task, String symbol) {
        if (("B:" + symbol).equals(task.funder)) {
            return "B:" + symbol;
        }
        if (task.materials != null) {
            return task.materials.fundAccount();
        }
        return task.funder.startsWith("P:")
                ? task.funder
                : "B:" + symbol;
    }

    /**
     * This is the total that live tasks still report as remaining to be paid or refunded.
     */
    public static long reserved(CorporateService.Company company) {
        return company.tasks.stream().filter(Task::live).mapToLong(TaskDeadlines::remaining).sum();
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Mutable task record shared by this class and its helpers. It holds the status string, the
     * reward and funder, the submission and review fields, group maps, material state and optional
     * deadline timing.
     */
    public static final class Task {
        public long id;
        public String description;
        public String issuer;
        public String assignee;
        public String status;
        public long created;
        public long due;
        public long reward;
        public String funder;
        public long submitted;
        public String submission;
        public String photo;
        public String review;
        public long reviewed;
        public boolean publicPool;
        public boolean groupAllowed;
        public String groupId;
        public String groupName;
        public int groupReviewRank;
        public Map<String, TaskGroupService.Share> groupShares = new LinkedHashMap<>();
        public Map<String, TaskGroupService.Report> groupReports = new LinkedHashMap<>();
        public Map<String, Long> groupPayouts = new LinkedHashMap<>();
        public int issuerRank;
        public int contribution;
        public TaskMaterials materials;
        public TaskTime timing;
        public boolean externalMaterial;
        public boolean materialCompensated;
        public String materialPublishRequest;
        public String materialPublishFingerprint;
        public String materialPublisherUuid;
        public String materialReviewMode = "";
        public String userAssignmentIdentity = "";
        public String userReviewIdentity = "";

        /**
         * Any other status, including APPROVED and CANCELLED, makes a task non-live. Non-live
         * tasks can be purged at the cap and cannot be acted on.
         */
        public boolean live() {
            return status.equals("OPEN") || status.equals("TODO") || status.equals("SUBMITTED")
                    || status.equals("REWORK") || status.equals("MATERIAL");
        }
    }

    /**
     * Ties a material publish request, its fingerprint and the publisher to the id of the task it
     * produced.
     */
    public static final class MaterialPublicationReceipt {
        public String request;
        public String fingerprint;
        public String publisher;
        public long task;
    }
}
