/*
 * The server side of the workspace's progression tabs. 贡献与晋升 applies for the next role and
 * withdraws, 晋升审核 lets the bound user decide USER-routed applications (AI-routed ones wait for
 * GovernanceAiReviewService), 捐款兑换 turns CR into contribution points. Each action runs
 * ContributionProgressionPolicy on the member's contribution account and the shared workflow and
 * leaves the result in the transaction, which the dispatcher commits with its movements. addView
 * writes the `progression` block those tabs read.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * Handles the progression requests of one transaction. act routes by action name to apply,
 * withdraw, review or donate. Each of these checks membership and input with
 * CorporateService.require, calls a ContributionProgressionPolicy step with the member's
 * contribution account and the shared workflow, and writes the returned account state and workflow
 * back through store. Point changes outside the account go into tx.operations or tx.move for the
 * caller's commit. addView reads the same state without changing it and builds the progression
 * block, using the same spendable, employment and terms helpers as the actions, so the shown bars
 * match what the actions check.
 */
final class CorporateProgression {
    /**
     * Chinese display labels for the five workflow statuses, used in log lines, replies and view
     * rows.
     */
    private static final Map<String, String> STATUS = Map.of("PENDING", "待审", "APPROVED", "已批准",
            "REJECTED", "已驳回", "WITHDRAWN", "已撤回", "EXPIRED", "已失效");

    private CorporateProgression() {}

    static String act(CorporateService.Tx tx, CorporateService.Actor actor, CorporateService.Request request) {
        return switch (request.action()) {
            case "progression_apply" -> apply(tx, actor, request);
            case "progression_withdraw" -> withdraw(tx, actor, request);
            case "progression_review" -> review(tx, actor, request);
            // Any action name other than the first three falls through to donate, so an
            // unrecognised name is handled as a donation.
            default -> donate(tx, actor, request);
        };
    }

    private static String apply(CorporateService.Tx tx, CorporateService.Actor actor, CorporateService.Request request) {
        CorporateService.Member member = tx.company.members.get(actor.name());
        CorporateService.require(member != null && member.active, "你不是本集团在职成员");
        CorporateService.require(member.role != CorporateService.Role.CEO, "当前职级已是最高档");
        // Promotion always targets the role right after the current one in Role's declaration
        // order. The CEO check above rules out asking beyond the top grade.
        CorporateService.Role target = CorporateService.Role.values()[member.role.ordinal() + 1];
        String reason = text(request, "申请晋升为" + target.label);
        // Walks a copy because reconcile can replace tx.state.contributionWorkflow through store.
        // An expired or employment-changed pending application of this player is closed and
        // refunded before applyPromotion sees the workflow.
        for (var pending : new ArrayList<>(tx.state.contributionWorkflow.applications.values()))
            if (pending.player.equals(member.name) && pending.status.equals("PENDING")) reconcile(tx, pending);
        CorporateService.Contribution account = CorporateService.contributionAccount(tx.company, tx.symbol, member.name);
        // spendable passes the account points plus the CONTRIBUTION balance, so either source can
        // cover the fee.
        var change = ContributionProgressionPolicy.applyPromotion(tx.state.contributionWorkflow, account.progression,
                spendable(account, member.name), account.completedTasks, employment(tx.symbol, member), member.name, id(request),
                target.name(), tx.now, terms(target));
        // applyPromotion leaves the reason blank; the AI evidence needs the applicant's own words.
        change.workflow().applications.get(change.application().id).reason = reason;
        ContributionProgressionPolicy.validateWorkflow(change.workflow());
        // The fee comes out of the account's own points first, then out of the economy's CONTRIBUTION.
        long own = Math.min(account.points, change.cashDebit());
        if (change.cashDebit() > own) tx.operations.add(ContractTaskPolicy.internalCreditOnly(member.name,
                own - change.cashDebit(), change.contribution().state()));
        store(tx, tx.company, member.name, account, account.points - own, change);
        String route = GovernanceReviewPolicy.label(target.name());
        tx.log(member.name + " 申请晋升为" + target.label + "（" + route + "），申请费 " + change.cashDebit() + " 贡献积");
        return "已提交晋升申请 #" + change.application().id + "：" + target.label + "，" + route + "；已扣申请费 "
                + change.cashDebit() + " 贡献积";
    }

    private static String withdraw(CorporateService.Tx tx, CorporateService.Actor actor, CorporateService.Request request) {
        var found = tx.state.contributionWorkflow.applications.get(request.taskId());
        // Only the actor's own, still pending application in this company can be withdrawn; the
        // request's taskId field carries the application id.
        CorporateService.require(found != null && found.company.equals(tx.symbol) && found.player.equals(actor.name())
                && found.status.equals("PENDING"), "没有可撤回的待审晋升申请");
        CorporateService.Member member = tx.company.members.get(actor.name());
        CorporateService.Contribution account = CorporateService.contributionAccount(tx.company, tx.symbol, actor.name());
        // The policy may find the application already past its window and close it as EXPIRED
        // instead. In that case refunded returns the fee; a plain withdrawal keeps the fee and
        // starts the cooldown.
        var change = ContributionProgressionPolicy.withdraw(tx.state.contributionWorkflow, account.progression,
                account.points, account.completedTasks, found.id, employment(tx.symbol, member), id(request),
                text(request, "本人撤回"), tx.now);
        store(tx, tx.company, actor.name(), account, refunded(account, change), change);
        tx.log(actor.name() + " 撤回晋升申请 #" + found.id + "：" + STATUS.get(change.application().status));
        return change.application().status.equals("EXPIRED") ? "申请 #" + found.id + " 已超过审核窗口，按失效结案并退回申请费"
                : "已撤回晋升申请 #" + found.id + "；冷却 " + found.cooldownHours + " 小时后可再次申请";
    }

    private static String review(CorporateService.Tx tx, CorporateService.Actor actor, CorporateService.Request request) {
        // Any pending application of this company reaches this point. The result of
        // requirePromotionReviewer for its target role is recorded below as the reviewer's stable
        // identity.
        var found = tx.state.contributionWorkflow.applications.get(request.taskId());
        CorporateService.require(found != null && found.company.equals(tx.symbol) && found.status.equals("PENDING"),
                "没有该待审晋升申请");
        String user = GovernanceReviewAuthority.requirePromotionReviewer(actor, found.targetRole);
        CorporateService.Member reviewer = tx.company.members.get(actor.name());
        CorporateService.require(reviewer != null && reviewer.active
                && reviewer.role.ordinal() >= CorporateService.Role.MANAGER.ordinal(), "审核人须为本集团主管及以上在职成员");
        CorporateService.require(!found.player.equals(actor.name()), "不能审核自己的晋升申请");
        CorporateService.Member candidate = tx.company.members.get(found.player);
        // Only amount 1 approves and any other amount rejects. A rejection is still allowed after
        // the applicant has left the company.
        boolean approve = request.amount() == 1;
        CorporateService.require(!approve || candidate != null && candidate.active, "申请人已不在本集团任职，不能批准，可驳回");
        CorporateService.Contribution account = CorporateService.contributionAccount(tx.company, tx.symbol, found.player);
        // The pending application still holds its fee (refunded if it expires), so the bar counts it.
        var change = ContributionProgressionPolicy.review(tx.state.contributionWorkflow, account.progression,
                Math.addExact(spendable(account, found.player), found.fee), account.completedTasks, found.id, employment(tx.symbol, candidate),
                new ContributionProgressionPolicy.Reviewer(actor.name(), tx.symbol, reviewer.role.name(), true), approve,
                id(request), text(request, approve ? "用户审核通过" : "用户审核驳回"), tx.now);
        var decided = change.workflow().applications.get(found.id);
        // An application the policy closed as EXPIRED keeps the policy's own fields and skips
        // validation. Only a real decision is stamped USER with the reviewer identity and then
        // checked again.
        if (!decided.status.equals("EXPIRED")) {
            decided.decisionAuthority = "USER";
            decided.reviewerStableIdentity = user;
            ContributionProgressionPolicy.validateWorkflow(change.workflow());
        }
        store(tx, tx.company, found.player, account, refunded(account, change), change);
        CorporateService.Role target = CorporateService.Role.valueOf(found.targetRole);
        // CorporateService.promote runs only when the change asks for it. The workflow and any
        // refund are stored first in either case.
        if (change.promote()) CorporateService.promote(tx, candidate, target, "用户审核");
        tx.log(actor.name() + " 审核 " + found.player + " 晋升" + target.label + "申请 #" + found.id + "："
                + STATUS.get(decided.status));
        return decided.status.equals("EXPIRED") ? "申请 #" + found.id + " 已失效（" + decided.reviewReason + "），申请费已退回"
                : "已" + (approve ? "批准 " : "驳回 ") + found.player + " 晋升为" + target.label;
    }

    private static String donate(CorporateService.Tx tx, CorporateService.Actor actor, CorporateService.Request request) {
        CorporateService.Member member = tx.company.members.get(actor.name());
        CorporateService.require(member != null && member.active, "仅本集团在职成员可以捐款兑换贡献积");
        ContributionProgressionConfig.Donation terms = ContributionProgressionConfig.donation();
        CorporateService.require(terms.enabled() && terms.dailyPointsLimit() > 0, "捐款兑换尚未开放");
        // Integer division drops any remainder. With 100 CR per point, 250 CR gives 2 points,
        // while 99 CR gives 0 and is refused.
        long cr = request.amount(), points = cr / terms.crPerPoint();
        CorporateService.require(cr > 0 && points > 0, "每 " + terms.crPerPoint() + " CR 兑换 1 点贡献积，捐款金额不足");
        long day = ContributionProgressionPolicy.donationDay(tx.now, ContributionProgressionConfig.ZONE);
        long used = used(tx.state.contributionWorkflow, member.name, day);
        // Example: with a limit of 10 and 8 points already converted today, 2 more points are
        // accepted and 3 are refused.
        CorporateService.require(used + points <= terms.dailyPointsLimit(), "今日捐款兑换已达上限：每日最多 "
                + terms.dailyPointsLimit() + " 点，今日已兑换 " + used + " 点");
        // The balance is checked against the full amount asked; the move below uses the policy's
        // cashDebit.
        CorporateService.require(tx.wallet("P:" + member.name).bank() >= cr, "个人账户余额不足");
        CorporateService.Contribution account = CorporateService.contributionAccount(tx.company, tx.symbol, member.name);
        var change = ContributionProgressionPolicy.donate(tx.state.contributionWorkflow, account.progression,
                account.points, account.completedTasks, member.name, id(request), cr, day,
                new ContributionProgressionPolicy.DailyTerms(terms.enabled(), terms.crPerPoint(), terms.dailyPointsLimit()));
        // A repeated request id finds the donation already recorded, so nothing moves and there is
        // no second debit.
        if (!change.applied()) return "该笔捐款已入账，未重复扣款";
        tx.move("P:" + member.name, "B:" + tx.symbol, "CR", change.cashDebit(), "TRANSFER");
        // The new point total comes from the policy's contribution result, not from adding points
        // here.
        store(tx, tx.company, member.name, account, change.contribution().points(), change);
        tx.log(member.name + " 捐款 " + cr + " CR，兑换贡献积 " + points + " 点");
        return "已捐款 " + cr + " CR，贡献积 +" + points + "，现有 " + spendable(account, member.name) + " 点";
    }

    /** Closes the player's stale pending application (expired or employment changed), refunding its fee. */
    private static void reconcile(CorporateService.Tx tx, ContributionProgressionState.Application pending) {
        // Looks up by the application's own company, which need not be tx.symbol; employment
        // throws if the member record is gone.
        CorporateService.Company company = tx.state.companies.get(pending.company);
        CorporateService.Member member = company.members.get(pending.player);
        CorporateService.Contribution account = CorporateService.contributionAccount(company, pending.company, pending.player);
        var change = ContributionProgressionPolicy.invalidate(tx.state.contributionWorkflow, account.progression,
                account.points, account.completedTasks, pending.id, employment(pending.company, member), tx.now, "");
        // Only an EXPIRED result is stored, with its refund. Any other outcome of invalidate is
        // discarded and leaves the workflow as it was.
        if (change.application().status.equals("EXPIRED")) store(tx, company, pending.player, account, refunded(account, change), change);
    }

    /** The balance after a close: a system expiry gives the application fee back. */
    private static long refunded(CorporateService.Contribution account, ContributionProgressionPolicy.WorkflowChange change) {
        // Example: 10 points and a closed application with a fee of 50 give 60; any other status
        // leaves 10.
        return change.application().status.equals("EXPIRED") ? Math.addExact(account.points, change.application().fee)
                : account.points;
    }

    /**
     * Spendable contribution: the company account's points (tasks, donations, less fees) and the
     * economy's CONTRIBUTION currency (the protection benefit); neither counts as task merit.
     */
    private static long spendable(CorporateService.Contribution account, String player) {
        // A missing CONTRIBUTION balance counts as 0, and addExact throws instead of overflowing.
        return Math.addExact(account.points, new EconomyService().creditableBalance(player, EconomyService.Currency.CONTRIBUTION).orElse(0L));
    }

    private static void store(CorporateService.Tx tx, CorporateService.Company company, String player,
                              CorporateService.Contribution account, long points,
                              ContributionProgressionPolicy.WorkflowChange change) {
        // Writes the account back into the company map and swaps in the policy's workflow, so
        // later steps in the same transaction see both changes.
        account.points = points;
        account.progression = change.contribution().state();
        company.contributions.put(player, account);
        tx.state.contributionWorkflow = change.workflow();
    }

    private static ContributionProgressionPolicy.Employment employment(String symbol, CorporateService.Member member) {
        // Every path that needs a member's employment fails here with a message when the member
        // record is missing.
        CorporateService.require(member != null, "该成员的人事档案不存在");
        return new ContributionProgressionPolicy.Employment(symbol, member.name, member.role.name(), member.active,
                member.joined);
    }

    private static ContributionProgressionPolicy.PromotionTerms terms(CorporateService.Role target) {
        // Copies the configured promotion terms for the target role, field by field, into the
        // policy's record. addView uses the same conversion, so the fee and bars it shows match
        // what apply charges.
        ContributionProgressionConfig.Promotion p = ContributionProgressionConfig.promotion(target.name());
        return new ContributionProgressionPolicy.PromotionTerms(p.enabled(), p.fee(), p.minimumMerit(),
                p.minimumCompletedTasks(), p.minimumTenureDays(), p.pendingDays(), p.cooldownHours());
    }

    /** The client's request id (photo slot) makes a retry idempotent; a server id otherwise. */
    private static String id(CorporateService.Request request) {
        // The photo field is reused as the request id and capped at 64. A blank one gets a fresh
        // UUID, so such a request is never recognised as a retry.
        CorporateService.require(request.photo().length() <= 64, "请求编号无效");
        return request.photo().isBlank() ? UUID.randomUUID().toString() : request.photo();
    }

    private static String text(CorporateService.Request request, String fallback) {
        String text = request.text().strip();
        // Checked after strip, so surrounding whitespace does not count. Newlines and other ISO
        // control characters are refused, and the length counts UTF-16 chars.
        CorporateService.require(text.length() <= 400 && text.codePoints().noneMatch(Character::isISOControl),
                "说明最多 400 字，且不能换行");
        return text.isEmpty() ? fallback : text;
    }

    private static long used(ContributionProgressionState.Workflow workflow, String player, long day) {
        var today = workflow.donationDays.get(player);
        // A stored day other than today means nothing has been converted today, so the daily count
        // resets without any cleanup.
        return today != null && today.day() == day ? today.points() : 0L;
    }

    /** The `progression` block: own account and next step, own applications, the review queue, donation terms. */
    static void addView(JsonObject out, CorporateService.State state, String symbol, CorporateService.Actor actor) {
        CorporateService.Company company = state.companies.get(symbol);
        var workflow = state.contributionWorkflow;
        CorporateService.Member member = company.members.get(actor.name());
        CorporateService.Contribution account = CorporateService.contributionAccount(company, symbol, actor.name());
        long now = CorporateService.validatedRealTime();
        JsonObject view = new JsonObject();
        view.addProperty("points", spendable(account, actor.name()));
        // The CONTRIBUTION currency part alone: spendable minus the account's own points.
        view.addProperty("benefitPoints", spendable(account, actor.name()) - account.points);
        view.addProperty("completedTasks", account.completedTasks);
        view.addProperty("taskMerit", account.progression.taskMerit);
        view.addProperty("cooldownUntil", workflow.cooldownUntil.getOrDefault(actor.name(), 0L));
        boolean active = member != null && member.active;
        // The next-step block is added only for active members who are not CEO; clients get no
        // target fields otherwise.
        if (active && member.role != CorporateService.Role.CEO) {
            CorporateService.Role target = CorporateService.Role.values()[member.role.ordinal() + 1];
            var terms = terms(target);
            var eligibility = ContributionProgressionPolicy.eligibility(workflow, account.progression, spendable(account, actor.name()),
                    account.completedTasks, employment(symbol, member), actor.name(), now, terms);
            view.addProperty("target", target.name());
            view.addProperty("targetLabel", target.label);
            view.addProperty("route", GovernanceReviewPolicy.label(target.name()));
            view.addProperty("eligible", eligibility.eligible());
            view.addProperty("eligibility", eligibility.reason());
            view.addProperty("fee", terms.fee());
            view.addProperty("requiredMerit", terms.minimumMerit());
            view.addProperty("requiredTasks", terms.minimumCompletedTasks());
            view.addProperty("requiredTenureDays", terms.minimumTenureDays());
            view.addProperty("tenureDays", eligibility.tenureDays());
        }
        boolean manager = active && member.role.ordinal() >= CorporateService.Role.MANAGER.ordinal();
        boolean user = manager && GovernanceReviewAuthority.isUser(actor);
        JsonArray mine = new JsonArray(), queue = new JsonArray();
        for (var a : workflow.applications.values()) {
            if (!a.company.equals(symbol)) continue;
            JsonObject row = new JsonObject();
            row.addProperty("id", a.id);
            row.addProperty("player", a.player);
            row.addProperty("fromLabel", CorporateService.Role.valueOf(a.fromRole).label);
            row.addProperty("targetLabel", CorporateService.Role.valueOf(a.targetRole).label);
            row.addProperty("route", GovernanceReviewPolicy.label(a.targetRole));
            row.addProperty("status", a.status);
            // A pending application past its expiry still has status PENDING but gets the lapsed
            // label until some action closes it.
            row.addProperty("statusLabel", a.status.equals("PENDING") && now >= a.expires ? "已过审核窗口" : STATUS.get(a.status));
            row.addProperty("reason", a.reason);
            row.addProperty("reviewReason", a.reviewReason);
            row.addProperty("knownMerit", a.knownMerit);
            row.addProperty("fee", a.fee);
            row.addProperty("created", a.created);
            row.addProperty("expires", a.expires);
            // The same row object goes into both arrays when it is the actor's own pending
            // application in the queue, so that row carries both canWithdraw and canReview.
            if (a.player.equals(actor.name())) {
                row.addProperty("canWithdraw", a.status.equals("PENDING"));
                mine.add(row);
            }
            // Board actors see the queue even without a manager role. canReview stays false unless
            // the actor is also a manager bound as user and the route is USER.
            if (a.status.equals("PENDING") && (manager || actor.board())) {
                row.addProperty("canReview", user && !a.player.equals(actor.name())
                        && GovernanceReviewPolicy.route(a.targetRole) == GovernanceReviewPolicy.Route.USER);
                queue.add(row);
            }
        }
        view.add("applications", mine);
        view.add("reviews", queue);
        ContributionProgressionConfig.Donation donation = ContributionProgressionConfig.donation();
        // Donation shows as enabled only with a positive daily limit, the same condition donate
        // enforces.
        view.addProperty("donationEnabled", donation.enabled() && donation.dailyPointsLimit() > 0);
        view.addProperty("crPerPoint", donation.crPerPoint());
        view.addProperty("dailyPointsLimit", donation.dailyPointsLimit());
        view.addProperty("donatedToday", used(workflow, actor.name(),
                ContributionProgressionPolicy.donationDay(now, ContributionProgressionConfig.ZONE)));
        out.add("progression", view);
    }
}
