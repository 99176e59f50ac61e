/*
 * Keeps the contribution-point ledger and the promotion-application workflow as pure transitions.
 * Each operation checks the incoming Workflow or ContributionProgressionState, changes a copy,
 * checks the copy again and returns a WorkflowChange or Change that carries the new state, the
 * point balance, any cash debit and whether anything was applied. The inputs are never edited.
 * validateWorkflow rebuilds the derived data (per-donor daily counters, cooldown deadlines, the id
 * sequence) from the durable receipts and applications and rejects any mismatch, so every writer
 * must keep those maps in step. Eligibility gates applyPromotion, and review, withdraw, invalidate
 * and reviewAi are the only ways a PENDING application is closed. Credits, spends, refunds and
 * task awards all pass through apply, which deduplicates by receipt key.
 */
package cn.evtaro.dwcorporate;

import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContributionProgressionPolicy {
    /**
     * Ceiling on ledger receipts, enforced both by validate and by apply before a new receipt is
     * added.
     */
    public static final int MAX_RECEIPTS = 8192;
    /**
     * Upper bound for the lifetime argument of task.
     */
    public static final int MAX_TASK_POINTS = 10000;
    /**
     * Bounds the donation receipt map size checked in validateWorkflow.
     */
    public static final int MAX_DONATIONS = 4096;
    public static final int MAX_APPLICATIONS = 1024;
    /**
     * Checked in validateWorkflow and also by eligibility, so a company with this many PENDING
     * applications cannot file another.
     */
    public static final int MAX_PENDING_PER_COMPANY = 64;

    /**
     * Checks only nulls and non-negative counts; it does not cross-check points or completedTasks
     * against the state's own balances.
     */
    public static void validateWorkflowAccount(ContributionProgressionState.Workflow workflow,
            ContributionProgressionState state, long points, long completedTasks) {
        require(workflow != null && state != null && points >= 0 && completedTasks >= 0, "Invalid contribution account");
    }

    /**
     * Called before reading a workflow and again on every mutated copy. It throws
     * IllegalArgumentException on the first rule that fails, so a rejected change never escapes.
     */
    public static void validateWorkflow(ContributionProgressionState.Workflow workflow) {
        require(workflow != null && workflow.version == 1 && workflow.nextApplication > 0 && workflow.donationDays != null
                && workflow.donations != null && workflow.applications != null && workflow.cooldownUntil != null
                && workflow.donations.size() <= MAX_DONATIONS && workflow.applications.size() <= MAX_APPLICATIONS, "Invalid contribution workflow");
        // days is rebuilt per donor from the receipts and must equal workflow.donationDays at the
        // end. committed and quotas are keyed by "donorId:day".
        HashMap<String, ContributionProgressionState.DonationDay> days = new HashMap<>();
        HashMap<String, Long> committed = new HashMap<>(), quotas = new HashMap<>();
        for (var entry : workflow.donations.entrySet()) {
            var value = entry.getValue();
            // Each receipt's points must be exactly floor(cr / crPerPoint): for example, cr 250 at
            // crPerPoint 100 must store 2 points. The map key must also be the receipt's own
            // donorId:request key.
            require(value != null && value.company() != null && COMPANIES.contains(value.company())
                    && value.cr() > 0 && value.points() > 0 && value.day() >= 0 && value.crPerPoint() > 0
                    && value.dailyLimit() >= value.points() && value.points() == value.cr() / value.crPerPoint()
                    && entry.getKey().equals(donorRequestKey(value.donorId(), value.request())), "Invalid donation receipt");
            // Called only so that blank player or request values throw; the key it returns is
            // discarded.
            requestKey(value.player(), value.request());
            var quotaKey = value.donorId() + ':' + value.day();
            // addExact throws ArithmeticException on overflow instead of wrapping, so a corrupt
            // total fails loudly.
            committed.merge(quotaKey, value.points(), Math::addExact);
            // The quota for a donor-day is the largest dailyLimit on any of its receipts. Receipts
            // worth 3 and 4 points with limits 5 and 8 commit 7 against 8 and pass.
            quotas.merge(quotaKey, value.dailyLimit(), Math::max);
            var current = days.get(value.donorId());
            // Only the donor's latest day survives. Receipts for day 5 (3 points), day 5 (2
            // points) and day 6 (1 point) rebuild as DonationDay(6, 1), and the day-5 total is
            // dropped.
            if (current == null || value.day() > current.day()) days.put(value.donorId(),
                    new ContributionProgressionState.DonationDay(value.day(), value.points()));
            else if (value.day() == current.day()) days.put(value.donorId(), new ContributionProgressionState.DonationDay(
                    value.day(), Math.addExact(current.points(), value.points())));
        }
        for (var entry : committed.entrySet())
            require(entry.getValue() <= quotas.get(entry.getKey()), "Restored donation day exceeds every recorded quota");
        if (!days.equals(workflow.donationDays)) throw new IllegalArgumentException("Donation daily counters do not match durable receipts");
        // open holds players with a pending application, keys holds player:request identities, and
        // aiNonces holds AI review nonces; all three must stay duplicate-free.
        HashSet<String> open = new HashSet<>(), keys = new HashSet<>(), aiNonces = new HashSet<>();
        HashMap<String, Integer> queued = new HashMap<>();
        HashMap<String, Long> cooldown = new HashMap<>();
        // max ends as the highest id. The final check requires it to equal the map size, so ids
        // must run 1..n with no gaps.
        long max = 0;
        for (var entry : workflow.applications.entrySet()) {
            var value = entry.getValue();
            // The target role must sit exactly one step above fromRole in ROLE_ORDER. Tenure is
            // measured in floored whole days between joined and created, so 2.9 elapsed days
            // counts as 2 and must still reach tenureDays.
            require(value != null && entry.getKey() != null && entry.getKey() == value.id && value.id > 0
                    && value.id < workflow.nextApplication && value.company != null && COMPANIES.contains(value.company)
                    && value.fromRole != null && value.targetRole != null && ROLE_ORDER.indexOf(value.fromRole) >= 0
                    && ROLE_ORDER.indexOf(value.targetRole) == ROLE_ORDER.indexOf(value.fromRole) + 1
                    && value.created >= 0 && value.expires > value.created && value.joined >= 0 && value.joined <= value.created
                    && value.fee >= 0 && value.requiredMerit >= 0 && value.requiredTasks >= 0 && value.knownMerit >= value.requiredMerit
                    && value.knownTasks >= value.requiredTasks && value.tenureDays >= 0
                    && (value.created - value.joined) / 86_400_000L >= value.tenureDays
                    && value.cooldownHours >= 0 && value.status != null && STATUSES.contains(value.status), "Invalid promotion application");
            text(value.reason, 400);
            require(value.decisionAuthority != null && value.reviewerStableIdentity != null,
                    "Missing review identity fields");
            // Further identity checks on the review fields are delegated to
            // GovernanceAiReviewService.validateIdentity.
            GovernanceAiReviewService.validateIdentity(value);
            // A nonce may appear on only one AI-decided application across the whole workflow.
            if (value.decisionAuthority.equals("AI")) require(aiNonces.add(value.aiReviewNonce),
                    "Duplicate durable AI nonce");
            // player:request identities are unique across every status, so a player can never
            // reuse a request id, even after a terminal decision.
            require(keys.add(requestKey(value.player, value.request)), "Duplicate promotion request");
            max = Math.max(max, value.id);
            if (value.status.equals("PENDING")) {
                // A pending application must hold exactly 2048 spaces. applyPromotion writes this
                // value and every closing path resets it to the empty string.
                require(" ".repeat(2048).equals(value.terminalReserve),
                        "Missing materialized application refund space");
                require(value.reviewed == 0 && value.reviewer.isEmpty() && value.decisionRequest.isEmpty() && value.reviewReason.isEmpty(), "Pending application has decision");
                // At most one pending application per player, and at most MAX_PENDING_PER_COMPANY
                // per company.
                require(open.add(value.player), "More than one pending application for player");
                require(queued.merge(value.company, 1, Integer::sum) <= MAX_PENDING_PER_COMPANY, "Promotion queue limit exceeded");
                continue;
            }
            require("".equals(value.terminalReserve),
                    "Terminal application retained pending space");
            // Every terminal state needs a decision time no earlier than creation and non-blank
            // reviewer and decisionRequest values.
            require(value.reviewed >= value.created && value.reviewer != null && !value.reviewer.isBlank()
                    && value.decisionRequest != null && !value.decisionRequest.isBlank(), "Missing promotion decision");
            text(value.reviewReason, 400);
            // A board decision must form a valid reviewer:decisionRequest key and fall before
            // expiry. A manual reviewer may not be the applicant, while AI decisions are exempt
            // from that rule.
            if (value.status.equals("APPROVED") || value.status.equals("REJECTED")) {
                requestKey(value.reviewer, value.decisionRequest);
                require(value.decisionAuthority.equals("AI")
                        || !value.reviewer.equals(value.player), "Restored self review");
                require(value.reviewed < value.expires, "Decision after expiry");
            } else if (value.status.equals("WITHDRAWN")) {
                requestKey(value.reviewer, value.decisionRequest);
                require(value.reviewer.equals(value.player) && value.reviewed < value.expires, "Invalid restored withdrawal");
            } else {
                // The only remaining status is EXPIRED, which must be recorded under the "system"
                // identity.
                require(value.reviewer.equals("system"), "Invalid system decision identity");
                require(value.decisionRequest.equals("expiry") ? value.reviewed >= value.expires
                        : (value.decisionRequest.equals("employment") || value.decisionRequest.equals("business"))
                        && value.reviewed < value.expires, "Invalid system decision time/reason");
            }
            // The cooldown deadline is reviewed + cooldownHours × 3,600,000 and keeps the latest
            // value per player. A decision at 1,000 ms with 24 hours gives 86,401,000. EXPIRED
            // applications add no deadline.
            if (value.status.equals("APPROVED") || value.status.equals("REJECTED") || value.status.equals("WITHDRAWN"))
                cooldown.merge(value.player, Math.addExact(value.reviewed,
                        Math.multiplyExact(value.cooldownHours, 3_600_000L)), Math::max);
        }
        // With applications 1, 2 and 3 present, nextApplication must be 4, and cooldownUntil must
        // match the rebuilt map exactly, with no extra or missing players.
        require(max == workflow.applications.size() && workflow.nextApplication == Math.incrementExact(max)
                && cooldown.equals(workflow.cooldownUntil), "Promotion sequence/cooldown mismatch");
    }

    /**
     * Applies an already validated AI decision to a pending application. If the application has
     * expired or the applicant's employment no longer matches, it throws and the application stays
     * pending for invalidate or review to close. The result has zero cash debit, applied set to
     * true, and promote equal to the approval.
     */
    static WorkflowChange reviewAi(ContributionProgressionState.Workflow w, ContributionProgressionState p,
                                   long points, long completedTasks, long applicationId, Employment employment,
                                   GovernanceAiReviewPolicy.Request request,
                                   GovernanceAiReviewPolicy.Decision decision, long reviewed) {
        validateWorkflow(w);
        validateWorkflowAccount(w, p, points, completedTasks);
        var application = application(w, p, applicationId);
        // The decision must be valid for this request at the given review time, as judged by
        // GovernanceAiReviewPolicy.
        GovernanceAiReviewPolicy.validateDecision(request, decision, reviewed);
        // The request must still name the same company, player, application id and target role as
        // the stored application.
        require(application.status.equals("PENDING") && application.company.equals(request.company())
                && application.player.equals(request.player()) && application.id == request.application()
                && application.targetRole.equals(request.targetRole()), "AI application binding changed");
        require(reviewed >= application.created && reviewed < application.expires
                        && employmentMatches(application, employment),
                "AI application expired or employment changed; keep pending for normal reconciliation");
        // Only the copy is edited, so a failure in the later validateWorkflow leaves w untouched.
        var updated = w.copy();
        var a = updated.applications.get(application.id);
        a.status = decision.approve() ? "APPROVED" : "REJECTED";
        // "ai_review" is a reserved identity that review refuses to accept from a manual reviewer.
        a.reviewer = "ai_review";
        a.decisionRequest = decision.nonce();
        a.reviewReason = decision.reason();
        a.reviewed = reviewed;
        a.terminalReserve = "";
        // Uses the same cooldown formula as close and validateWorkflow, so the rebuilt cooldown
        // map still matches.
        updated.cooldownUntil.merge(application.player,
                Math.addExact(reviewed, Math.multiplyExact(application.cooldownHours, 3_600_000L)), Math::max);
        // The AI identity fields are stamped before revalidation, because validateWorkflow checks
        // them through validateIdentity.
        GovernanceAiReviewService.stamp(a, request);
        validateWorkflow(updated);
        return new WorkflowChange(updated, new Change(points, completedTasks, p.copy(), true), 0L, a.copy(), true,
                decision.approve());
    }

    /**
     * The only companies accepted for applications, donations, employment and reviewers.
     */
    private static final Set<String> COMPANIES = Set.copyOf(cn.evtaro.deadworldeconomy.CorporateLedgerApi.COMPANIES);
    /**
     * The promotion ladder. An application's target is always the role at the next index, and the
     * last role cannot be promoted.
     */
    private static final List<String> ROLE_ORDER = List.of("STAFF", "SENIOR_STAFF", "MANAGER", "EXECUTIVE", "CEO");
    /**
     * Unordered membership view of ROLE_ORDER, used by the Employment and Reviewer record checks.
     */
    private static final Set<String> ROLES = Set.copyOf(ROLE_ORDER);
    private static final Set<String> STATUSES = Set.of("PENDING", "APPROVED", "REJECTED", "WITHDRAWN", "EXPIRED");

    private ContributionProgressionPolicy() {}

    /**
     * Converts epoch milliseconds to a calendar day in the given zone, counted as days since
     * 1970-01-01; 0 ms in UTC gives day 0.
     */
    public static long donationDay(long timeMillis, ZoneId zone) {
        require(zone != null && timeMillis >= 0, "Invalid donation time");
        return Instant.ofEpochMilli(timeMillis).atZone(zone).toLocalDate().toEpochDay();
    }

    /**
     * Joins player and request with ':' after rejecting null or blank parts. The workflow uses
     * this key to detect repeated promotion requests.
     */
    public static String requestKey(String player, String request) {
        require(player != null && !player.isBlank() && request != null && !request.isBlank(), "Missing request identity");
        return player + ':' + request;
    }

    public static String donorRequestKey(String donorId, String request) {
        require(donorId != null && !donorId.isBlank() && request != null && !request.isBlank(), "Missing donor request identity");
        return donorId + ':' + request;
    }

    /**
     * Donations are idempotent on donor:request. A replay with the same CR and day returns the
     * original workflow with applied set to false and no cash debit, while a replay with different
     * values throws.
     */
    public static WorkflowChange donate(ContributionProgressionState.Workflow w,
                                        ContributionProgressionState p,
                                        long points,
                                        long completedTasks,
                                        String player,
                                        String request,
                                        long donatedCR,
                                        long day,
                                        DailyTerms terms) {
        validateWorkflow(w);
        validateWorkflowAccount(w, p, points, completedTasks);
        require(terms.enabled() && terms.crPerPoint() > 0 && terms.dailyPointsLimit() > 0 && day >= 0,
                "Donation is not available");
        String key = donorRequestKey(player, request);
        var previous = w.donations.get(key);
        if (previous != null) {
            require(previous.cr() == donatedCR && previous.day() == day, key + " request identity changed");
            return new WorkflowChange(w, new Change(points, completedTasks, p.copy(), false), 0L, null, false, false);
        }
        // Capping by the daily limit and then requiring equality with the floor rejects oversized
        // donations instead of clipping them. At crPerPoint 100 and limit 10, 1,500 CR floors to
        // 15, is capped to 10 and is refused; 50 CR gives 0 and is also refused.
        long awarded = donationPoints(donatedCR, terms.crPerPoint(), terms.dailyPointsLimit());
        require(awarded > 0 && awarded == donatedCR / terms.crPerPoint(), "Donation is too small or exceeds the daily limit");
        var today = w.donationDays.get(player);
        // A donor's day may never move backwards, because validateWorkflow keeps only the latest
        // day's counter.
        require(today == null || today.day() <= day, "Donation day is in the past");
        // On a new day the used count restarts at zero. On the same day, earlier points count
        // against the limit.
        long used = today != null && today.day() == day ? today.points() : 0L;
        require(Math.addExact(used, awarded) <= terms.dailyPointsLimit(), "Daily donation limit reached");
        var updated = w.copy();
        // The receipt stores the state key, the donor as both player and donor id, and the terms
        // in force, so validateWorkflow can recheck it later without knowing the terms.
        updated.donations.put(key, new ContributionProgressionState.DonationReceipt(p.key, player, player, request,
                donatedCR, awarded, day, terms.crPerPoint(), terms.dailyPointsLimit()));
        updated.donationDays.put(player, new ContributionProgressionState.DonationDay(day, Math.addExact(used, awarded)));
        validateWorkflow(updated);
        // Points rise by the award and the whole donated CR is reported as cashDebit for the
        // caller to charge.
        return new WorkflowChange(updated, new Change(Math.addExact(points, awarded), completedTasks, p.copy(), true),
                donatedCR, null, true, false);
    }

    /**
     * A preview that ignores daily usage, so it can promise more than donate will accept today. A
     * disabled configuration returns a zero quote rather than throwing.
     */
    public static DonationQuote quoteDonation(long donatedCR, DonationTerms terms) {
        require(donatedCR > 0, "Donation must be positive");
        if (!terms.enabled()) return new DonationQuote(false, donatedCR, 0, 0, 0);
        require(terms.crPerPoint() > 0 && terms.maxAward() >= 0, "Invalid donation rate");
        return new DonationQuote(true, donatedCR, Math.min(terms.maxAward(), donatedCR / terms.crPerPoint()), terms.crPerPoint(), terms.maxAward());
    }

    /**
     * Returns the first failing reason in a fixed order. Early refusals report zero for fee, merit
     * and tasks, and only the later checks fill in the actual requirements. The workflow itself is
     * not validated here.
     */
    public static Eligibility eligibility(ContributionProgressionState.Workflow w,
                                          ContributionProgressionState p,
                                          long points,
                                          long completedTasks,
                                          Employment employment,
                                          String player,
                                          long now,
                                          PromotionTerms terms) {
        validateWorkflowAccount(w, p, points, completedTasks);
        require(player != null && !player.isBlank() && now >= 0, "Invalid eligibility query");
        String from = employment.role();
        int i = ROLE_ORDER.indexOf(from);
        // Tenure is in floored whole days and never negative; a joined time later than now gives
        // 0.
        long tenure = Math.max(0, (now - employment.joined()) / 86_400_000L);
        if (!employment.active()) return new Eligibility(false, "已离职或停用，不能申请晋升", 0, 0, 0, tenure, 0, 0,
                terms.minimumTenureDays(), p.legacyHistoryIncomplete);
        if (i < 0 || i + 1 >= ROLE_ORDER.size()) return new Eligibility(false, "当前职级已是最高档", 0, 0, 0, tenure, 0, 0,
                terms.minimumTenureDays(), p.legacyHistoryIncomplete);
        // SECURITY and GOVERNMENT staff cannot target an index above 2 plus their company's
        // offset. With an offset of 0, a target index of 3 would be refused.
        if (i + 1 > 2 + ContributionProgressionState.SECURITY_PROMOTION_OFFSET && ContributionProgressionState.SECURITY.equals(employment.company())
                || i + 1 > 2 + ContributionProgressionState.GOVERNMENT_PROMOTION_OFFSET && ContributionProgressionState.GOVERNMENT.equals(employment.company()))
            return new Eligibility(false, "后勤现场/政务岗位不存在超过资深队长的长期守护职级", 0, 0, 0, tenure, 0, 0,
                    terms.minimumTenureDays(), p.legacyHistoryIncomplete);
        if (!terms.enabled()) return new Eligibility(false, "贡献晋升尚未开放", 0, 0, 0, tenure, 0, 0,
                terms.minimumTenureDays(), p.legacyHistoryIncomplete);
        if (w.applications.values().stream().anyMatch(a -> a.status.equals("PENDING") && a.player.equals(player)))
            return new Eligibility(false, "已有待审晋升申请", 0, 0, 0, tenure, 0, 0,
                    terms.minimumTenureDays(), p.legacyHistoryIncomplete);
        if (w.applications.values().stream().filter(a -> a.status.equals("PENDING") && a.company.equals(employment.company()))
                .count() >= MAX_PENDING_PER_COMPANY) return new Eligibility(false, "企业晋升队列已满", 0, 0, 0, tenure, 0, 0,
                terms.minimumTenureDays(), p.legacyHistoryIncomplete);
        // A player with no cooldown entry defaults to 0 and is never cooling.
        long cooling = w.cooldownUntil.getOrDefault(player, 0L);
        if (cooling > now) return new Eligibility(false, "晋升冷却中", 0, 0, 0, tenure,
                terms.minimumMerit(), terms.minimumCompletedTasks(), terms.minimumTenureDays(),
                p.legacyHistoryIncomplete);
        long fee = terms.fee();
        // Points must cover the fee, which applyPromotion later reports as cashDebit.
        if (points < fee) return new Eligibility(false, "贡献积不足", fee, points, 0, tenure,
                terms.minimumMerit(), terms.minimumCompletedTasks(), terms.minimumTenureDays(),
                p.legacyHistoryIncomplete);
        if (points < terms.minimumMerit() || completedTasks < terms.minimumCompletedTasks()) return new Eligibility(
                false, "贡献积或完成任务达不到准入线", fee, points, completedTasks, tenure,
                terms.minimumMerit(), terms.minimumCompletedTasks(), terms.minimumTenureDays(),
                p.legacyHistoryIncomplete);
        if (tenure < terms.minimumTenureDays()) return new Eligibility(false, "任职时间不足", fee, points, completedTasks, tenure,
                terms.minimumMerit(), terms.minimumCompletedTasks(), terms.minimumTenureDays(),
                p.legacyHistoryIncomplete);
        return new Eligibility(true, "符合", fee, points, completedTasks, tenure,
                terms.minimumMerit(), terms.minimumCompletedTasks(), terms.minimumTenureDays(),
                p.legacyHistoryIncomplete);
    }

    /**
     * Re-runs eligibility with the same inputs, then requires the target to be the next role. The
     * eligibility reason becomes the exception message when the check fails.
     */
    public static WorkflowChange applyPromotion(ContributionProgressionState.Workflow w,
                                                ContributionProgressionState p,
                                                long points,
                                                long completedTasks,
                                                Employment employment,
                                                String player,
                                                String request,
                                                String targetRole,
                                                long now,
                                                PromotionTerms terms) {
        validateWorkflowAccount(w, p, points, completedTasks);
        var eligible = eligibility(w, p, points, completedTasks, employment, player, now, terms);
        require(eligible.eligible(), eligible.reason());
        require(targetRole != null && ROLE_ORDER.indexOf(targetRole) == ROLE_ORDER.indexOf(employment.role()) + 1,
                "Promotion target no longer matches employment");
        var updated = w.copy();
        var next = new ContributionProgressionState.Application();
        // Ids come from nextApplication, which is then incremented, keeping the 1..n sequence that
        // validateWorkflow requires.
        next.id = updated.nextApplication;
        next.player = player;
        next.company = employment.company();
        next.fromRole = employment.role();
        next.targetRole = targetRole;
        // The request is not checked here; validateWorkflow's requestKey call rejects blank or
        // reused values.
        next.request = request;
        next.joined = employment.joined();
        next.created = now;
        // For example, now 0 with 7 pending days expires at 604,800,000.
        next.expires = Math.addExact(now, Math.multiplyExact(terms.pendingDays(), 86_400_000L));
        next.fee = terms.fee();
        // A snapshot taken at filing. validateWorkflow requires the known values to stay at or
        // above the required ones.
        next.knownMerit = points;
        next.knownTasks = completedTasks;
        next.requiredMerit = terms.minimumMerit();
        next.requiredTasks = terms.minimumCompletedTasks();
        next.tenureDays = terms.minimumTenureDays();
        next.cooldownHours = terms.cooldownHours();
        next.status = "PENDING";
        // Pending applications keep reserved space for their terminal decision.
        next.terminalReserve = " ".repeat(2048);
        updated.nextApplication = Math.incrementExact(updated.nextApplication);
        updated.applications.put(next.id, next);
        validateWorkflow(updated);
        // The balance in Change is unchanged; the fee is carried only as cashDebit.
        return new WorkflowChange(updated, new Change(points, completedTasks, p.copy(), true),
                next.fee, next.copy(), true, false);
    }

    /**
     * Compares only role and join time. Company and active flag are not part of the match.
     */
    public static boolean employmentMatches(ContributionProgressionState.Application application, Employment employment) {
        return application.fromRole.equals(employment.role()) && application.joined == employment.joined();
    }

    /**
     * The reviewer must be a board member of the applicant's company holding one of the four
     * listed roles, and must not be the applicant. An approval is first tested for expiry, then
     * employment change, then current points and tasks, and any failure closes the application as
     * EXPIRED under "system". A rejection at or after expiry fails validateWorkflow inside close
     * and throws.
     */
    public static WorkflowChange review(ContributionProgressionState.Workflow w,
                                        ContributionProgressionState p,
                                        long points,
                                        long completedTasks,
                                        long applicationId,
                                        Employment employment,
                                        Reviewer reviewer,
                                        boolean approve,
                                        String decisionRequest,
                                        String reason,
                                        long reviewed) {
        validateWorkflowAccount(w, p, points, completedTasks);
        var application = application(w, p, applicationId);
        require(application.status.equals("PENDING"), "Application is not pending");
        require(application.company.equals(reviewer.company()) && reviewer.board() && !reviewer.player().equals(application.player)
                && ROLE_ORDER.indexOf(reviewer.role()) >= ROLE_ORDER.indexOf("MANAGER"), "Reviewer lacks board authority");
        require(!reviewer.player().equals("ai_review"),
                "Reserved AI reviewer identity cannot manually review");
        if (approve) {
            if (reviewed >= application.expires) return close(w, p, points, completedTasks, application,
                    "system", "expiry", "超过审核窗口", "EXPIRED", reviewed, false, false);
            if (!employmentMatches(application, employment)) return close(w, p, points, completedTasks, application,
                    "system", "employment", "申请页职级已变化", "EXPIRED", reviewed, false, false);
            // These use the live balances passed in, not the snapshot stored at filing.
            if (points < application.fee || points < application.requiredMerit
                    || completedTasks < application.requiredTasks) return close(w, p, points, completedTasks, application,
                    "system", "business", "贡献积或完成任务达不到准入线", "EXPIRED", reviewed, false, false);
            return close(w, p, points, completedTasks, application, reviewer.player(),
                    decisionRequest, reason, "APPROVED", reviewed, true, true);
        }
        return close(w, p, points, completedTasks, application, reviewer.player(),
                decisionRequest, reason, "REJECTED", reviewed, false, false);
    }

    /**
     * Only the applicant's own employment may withdraw. Once past expiry, the call records a
     * system EXPIRED close instead of a withdrawal.
     */
    public static WorkflowChange withdraw(ContributionProgressionState.Workflow w, ContributionProgressionState p,
                                          long points, long completedTasks, long applicationId, Employment employment,
                                          String request, String reason, long now) {
        validateWorkflowAccount(w, p, points, completedTasks);
        var application = application(w, p, applicationId);
        require(application.status.equals("PENDING") && application.player.equals(employment.player()),
                "Only own pending application may be withdrawn");
        if (now >= application.expires) return close(w, p, points, completedTasks, application, "system",
                "expiry", "超过审核窗口", "EXPIRED", now, false, false);
        return close(w, p, points, completedTasks, application, employment.player(), request, reason, "WITHDRAWN",
                now, false, false);
    }

    /**
     * A reconciliation step. It closes the application as EXPIRED on expiry or an employment
     * change, and otherwise returns the workflow unchanged with applied set to false.
     */
    public static WorkflowChange invalidate(ContributionProgressionState.Workflow w, ContributionProgressionState p,
                                            long points, long completedTasks, long applicationId, Employment current,
                                            long now, String reason) {
        validateWorkflowAccount(w, p, points, completedTasks);
        var application = application(w, p, applicationId);
        require(application.status.equals("PENDING"), "Application is not pending");
        if (now >= application.expires) return close(w, p, points, completedTasks, application, "system",
                "expiry", "超过审核窗口", "EXPIRED", now, false, false);
        if (!employmentMatches(application, current)) return close(w, p, points, completedTasks, application,
                "system", "employment", "申请页职级已变化", "EXPIRED", now, false, false);
        return unchanged(w, p, points, completedTasks, application);
    }

    /**
     * Throws if the id is absent; the state argument is not consulted.
     */
    private static ContributionProgressionState.Application application(ContributionProgressionState.Workflow w,
                                                                        ContributionProgressionState p,
                                                                        long id) {
        require(w.applications.containsKey(id), "Promotion application not found");
        return w.applications.get(id);
    }

    /**
     * The shared terminal transition. It fills in the decision on a copy, clears the reserve,
     * extends the cooldown except for EXPIRED and revalidates. The cash debit is always 0 and the
     * Change is marked not applied, because balances do not move.
     */
    private static WorkflowChange close(ContributionProgressionState.Workflow w, ContributionProgressionState p,
                                        long points, long completedTasks,
                                        ContributionProgressionState.Application found, String reviewer, String request,
                                        String reason, String status, long now, boolean approved, boolean promote) {
        var updated = w.copy();
        var a = updated.applications.get(found.id);
        a.status = status;
        a.reviewer = reviewer;
        a.decisionRequest = request;
        a.reviewReason = reason;
        a.reviewed = now;
        a.terminalReserve = "";
        // System expiries start no cooldown.
        if (!status.equals("EXPIRED"))
            updated.cooldownUntil.merge(a.player, Math.addExact(now, Math.multiplyExact(a.cooldownHours, 3_600_000L)), Math::max);
        validateWorkflow(updated);
        return new WorkflowChange(updated, new Change(points, completedTasks, p.copy(), false), 0,
                a.copy(), approved, promote);
    }

    /**
     * Returns the original workflow object, not a copy.
     */
    private static WorkflowChange unchanged(ContributionProgressionState.Workflow w, ContributionProgressionState p,
                                            long points, long completedTasks,
                                            ContributionProgressionState.Application application) {
        return new WorkflowChange(w, new Change(points, completedTasks, p.copy(), false), 0, application.copy(), false, false);
    }

    /**
     * Allows at most max characters and rejects any CR or LF.
     */
    private static void text(String value, int max) {
        require(value != null && value.length() <= max && value.indexOf('\r') < 0 && value.indexOf('\n') < 0, "Invalid application text");
    }

    public record Eligibility(boolean eligible, String reason, long fee, long merit,
                              long completedTasks, long tenureDays, long requiredMerit,
                              long requiredTasks, int requiredTenureDays,
                              boolean legacyHistoryIncomplete) {}

    /**
     * unconfigured yields a disabled quote source; quoteDonation returns a zero quote for it.
     */
    public record DonationTerms(boolean enabled, long crPerPoint, long maxAward) {
        public static DonationTerms unconfigured() { return new DonationTerms(false, 0, 0); }
    }

    public record DonationQuote(boolean enabled, long donatedCR, long points, long crPerPoint, long maxAward) {}

    public record DailyTerms(boolean enabled, long crPerPoint, long dailyPointsLimit) {}

    public record PromotionTerms(boolean enabled, long fee, long minimumMerit,
                                 long minimumCompletedTasks, int minimumTenureDays,
                                 int pendingDays, int cooldownHours) {}

    /**
     * The compact constructor rejects unknown companies or roles, blank players and negative join
     * times, so every Employment reaching the policy is well formed.
     */
    public record Employment(String company, String player, String role, boolean active, long joined) {
        public Employment {
            require(company != null && COMPANIES.contains(company) && player != null && !player.isBlank()
                    && role != null && ROLES.contains(role) && joined >= 0, "Invalid employment");
        }
    }

    public record Reviewer(String player, String company, String role, boolean board) {
        /**
         * The server actor skips the company and role checks; all other reviewers must name a
         * known company and role.
         */
        public Reviewer { require(EconomyService.SERVER_ACTOR.equals(player) || (player != null && !player.isBlank()
                && company != null && COMPANIES.contains(company) && role != null && ROLES.contains(role)), "Invalid reviewer"); }
    }

    /**
     * cashDebit is the currency the caller must charge; promote is true only for an approval that
     * should change the employee's role.
     */
    public record WorkflowChange(ContributionProgressionState.Workflow workflow, Change contribution, long cashDebit,
                                 ContributionProgressionState.Application application, boolean applied,
                                 boolean promote) {}

    public record PromotionReference(boolean configured, long requiredMerit, long knownMerit, long remaining,
                                     boolean meetsKnownRequirement, boolean legacyHistoryIncomplete) {}

    /**
     * Reads the standard for the role after the second entry of ROLE_ORDER. A missing standard
     * gives required 0, so configured is false and meetsKnownRequirement is true. With required
     * 500 and known 320, remaining is 180.
     */
    public static PromotionReference promotionReference(ContributionProgressionState state, String player, Map<String, Long> standards) {
        long required = standards.getOrDefault(ROLE_ORDER.get(ROLE_ORDER.indexOf("正式员工") + 1), 0L);
        long known = state.points.getOrDefault(player, 0L);
        return new PromotionReference(required > 0, Math.max(0L, required), known,
                Math.max(0L, required - known), known >= required, state.legacyHistoryIncomplete);
    }

    // Each reference is written as "role=points".
    public static Map<String, Long> parsePromotionReferences(List<? extends String> references) {
        // An empty list means no references are configured. Otherwise every role except the first
        // must appear exactly once.
        if (references.isEmpty()) return Map.of();
        HashMap<String, Long> parsed = new HashMap<>();
        List<String> required = ROLE_ORDER.subList(1, ROLE_ORDER.size());
        for (var reference : references) {
            // Splitting at the last '=' lets a role name contain '='. split > 0 rejects null and
            // an empty role before the '='.
            int split = reference == null ? -1 : reference.lastIndexOf('=');
            require(split > 0, "Invalid promotion reference");
            var role = reference.substring(0, split).trim();
            long points;
            try {
                points = Long.parseLong(reference.substring(split + 1).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid promotion reference");
            }
            // A non-null return from put means the role was already given. The first role, index
            // 0, is not accepted.
            require(parsed.put(role, points) == null
                    && ROLE_ORDER.indexOf(role) > 0 && points >= 0, "Invalid promotion reference");
        }
        require(parsed.keySet().equals(Set.copyOf(required)), "Incomplete promotion reference");
        // Values must rise strictly along the ladder; 100 followed by 100 fails.
        for (int i = 2; i < ROLE_ORDER.size(); i++)
            require(parsed.get(ROLE_ORDER.get(i)) > parsed.get(ROLE_ORDER.get(i - 1)), "Promotion reference is not monotonic");
        // Returns an unmodifiable copy.
        return Map.copyOf(parsed);
    }

    /**
     * Builds an epoch from the budget map and validates it against an empty prior id.
     */
    public static ContributionProgressionState.Epoch epoch(String id, long activates, Map<Long, Long> budgets) {
        var epoch = new ContributionProgressionState.Epoch();
        epoch.id = id;
        epoch.activates = activates;
        epoch.taskClaims.putAll(budgets);
        validateEpoch(epoch, "");
        return epoch;
    }

    public static void validateEpoch(ContributionProgressionState.Epoch epoch, String priorId) {
        // The id must be "v" followed by 1 to 7 digits with no leading zero, and must differ from
        // the prior id. Budget keys must equal the ROLE_BONUS_LADDERS keys, every value must be
        // positive, and values above 256 are allowed only for keys at or above the first
        // GOVERNMENT ladder entry.
        require(epoch != null && epoch.id != null && epoch.id.matches("v[1-9][0-9]{0,6}") && epoch.activates >= 0
                && !epoch.id.equals(priorId) && epoch.taskClaims.keySet().equals(ContributionProgressionState.ROLE_BONUS_LADDERS.keySet())
                && epoch.taskClaims.entrySet().stream().noneMatch(entry -> entry.getValue() <= 0
                || entry.getValue() > 256 && entry.getKey() < ContributionProgressionState.ROLE_BONUS_LADDERS.get(ContributionProgressionState.GOVERNMENT).get(0)),
                "Invalid contribution progression epoch");
    }

    /**
     * Seeds a fresh state for one player from legacy totals. validate rejects
     * legacyHistoryIncomplete and checks the checksum as if complete were true, so only complete
     * migrations return.
     */
    public static ContributionProgressionState migrate(String company, String player, long points, long completed, boolean complete) {
        require(completed >= 0, "Invalid legacy contribution count");
        var state = ContributionProgressionState.fresh(company, player);
        // A zero or negative balance leaves the map empty, and validate then requires that no
        // receipts or task claims exist.
        state.points = points > 0 ? new HashMap<>(Map.of(player, points)) : new HashMap<>();
        state.legacyHistoryIncomplete = !complete;
        state.migrationChecksum = ContributionProgressionState.checksum(points, completed, complete);
        validate(state, company, player, points, completed);
        return state;
    }

    /**
     * Beyond the size limits, a non-empty balance map must include the player, with a stored
     * balance no greater than the points passed in.
     */
    public static void validate(ContributionProgressionState state, String company, String player, long points, long completed) {
        require(state != null && (state.version == 1 || state.version == 2 || state.version == ContributionProgressionState.VERSION)
                && company != null && ContributionProgressionState.SOURCES.keySet().contains(company)
                && player != null && !player.isBlank()
                && state.points != null && state.receipts != null && state.taskClaims != null && state.reversals != null
                && state.points.values().stream().allMatch(v -> v >= 0) && state.points.size() <= ContributionProgressionState.MAX_ACCOUNTS
                && state.receipts.size() <= MAX_RECEIPTS
                && state.taskClaims.size() <= ContributionProgressionState.MAX_TASK_CLAIMS
                && state.reversals.size() <= ContributionProgressionState.MAX_REVERSALS
                && state.activeEpoch == ContributionProgressionState.EPOCH
                && !state.legacyHistoryIncomplete && state.cleanStartEpochSequence == 2
                && state.migrationChecksum == ContributionProgressionState.checksum(points, completed, true)
                && state.cleanStartEpochs.size() == 1
                && ContributionProgressionState.isEpochId(state.cleanStartEpochs.getFirst().id)
                && (state.points.isEmpty() ? state.receipts.isEmpty() && state.taskClaims.isEmpty()
                : state.points.containsKey(player) && state.points.get(player) <= points),
                "Invalid clean-start contribution state");
        var epoch = state.cleanStartEpochs.getFirst();
        // The single clean-start epoch must be "v2" activating at 0, and validateEpoch requires it
        // to differ from LEGACY_EPOCH.
        require(epoch.id.equals("v2") && epoch.activates == 0L,
                "Invalid complete-history epoch");
        validateEpoch(epoch, ContributionProgressionState.LEGACY_EPOCH);
        // For each receipt, sums all credits, all reversals, and the DAILY-period credits and
        // reversals for the same account and epoch. Each stored aggregate is checked only when it
        // is non-null.
        for (var receipt : state.receipts.values()) {
            long totalCredits = 0L, totalReversals = 0L, dailyCredits = 0L, dailyReversals = 0L;
            for (var prior : state.receipts.values())
                if (prior.account() == receipt.account() && prior.epoch().equals(receipt.epoch())) {
                if (prior.delta() > 0) totalCredits = Math.addExact(totalCredits, prior.delta());
                else if (prior.delta() < 0) totalReversals = Math.addExact(totalReversals, -prior.delta());
                if ("DAILY".equals(prior.claimPeriod())) {
                    if (prior.delta() > 0) dailyCredits = Math.addExact(dailyCredits, prior.delta());
                    else if (prior.delta() < 0) dailyReversals = Math.addExact(dailyReversals, -prior.delta());
                }
                }
            require((receipt.total() == null || receipt.total() == totalCredits)
                    && (receipt.requestCredited() == null || receipt.requestCredited() == dailyCredits)
                    && (receipt.requestReversed() == null || receipt.requestReversed() == dailyReversals),
                    "Invalid durable contribution receipt aggregate");
            // Every reversal pointing at this receipt must repeat its epoch and source and must
            // not predate it.
            for (var reversal : state.reversals.values())
                if (reversal.accountId() == receipt.account() && receipt.key().equals(reversal.receiptKey()))
                    require(reversal.receiptEpoch().equals(receipt.epoch()) && reversal.receiptSource() == receipt.source()
                            && reversal.reversedAt() >= receipt.createdAt(), "Invalid contribution reversal time");
        }
        // Each reversal must target a positive receipt with the same account and key, and must
        // copy that receipt's delta, sequence and creation time exactly.
        for (var reversal : state.reversals.values()) {
            var reversed = state.receipts.values().stream().filter(receipt -> receipt.account() == reversal.accountId()
                    && receipt.delta() > 0 && receipt.key().equals(reversal.receiptKey())).findFirst();
            require(reversed.isPresent() && reversed.get().epoch().equals(reversal.receiptEpoch())
                            && reversed.get().source() == reversal.receiptSource()
                            && reversal.reversedAt() >= reversed.get().createdAt()
                            && reversal.receiptDelta() == reversed.get().delta()
                            && reversal.receiptSequence() == reversed.get().sequence()
                            && reversal.receiptCreatedAt() == reversed.get().createdAt(),
                    "Invalid contribution reversal target");
        }
    }

    /**
     * Awards task points under the single active epoch. The receipt key comes from account,
     * definition and contract flag, so apply ignores repeated claims.
     */
    public static Change task(ContributionProgressionState state, long account, long now,
                              ContributionProgressionState.Epoch epoch, long definition,
                              long amount, long daily, long lifetime, boolean contract) {
        require(amount > 0 && amount <= 256 && daily > 0 && lifetime > 0 && lifetime <= MAX_TASK_POINTS
                && ContributionProgressionState.SOURCES.keySet().contains(state.key)
                && definition > 0, "Invalid task contribution terms");
        long day = now / 86_400_000L;
        var maximum = ContributionProgressionState.ROLE_BONUS_LADDERS.get(state.key).get(0);
        // Active only when exactly one clean-start epoch exists, its id is the active epoch, and
        // the epoch argument is that same object (reference identity, not equals).
        var active = state.cleanStartEpochs.size() == 1
                && state.cleanStartEpochs.getFirst().id.equals(state.activeEpoch)
                && epoch == state.cleanStartEpochs.getFirst();
        require(active, "Task contribution epoch is not active");
        String key = taskKey(account, definition, contract);
        var assigned = amount;
        long dailyRemaining = Math.max(0, daily - epoch.roleClaimed(state.key));
        // When amount exceeds the company's remaining daily room, the award is cut to that room
        // (none left refuses the claim: apply takes no zero delta).
        if (amount > dailyRemaining) assigned = dailyRemaining;
        // The same cut applies when the definition's lifetime room is shorter.
        if (amount > lifetime - epoch.definitionClaimed(definition) && amount <= maximum)
            assigned = Math.min(assigned, Math.max(0, lifetime - epoch.definitionClaimed(definition)));
        return apply(state, account, now, key, ContributionProgressionState.receipt(epoch.id, key, now, "TASK_EPOCH",
                ContributionProgressionState.Source.TASK, state.account, day, assigned, 0, "", 0));
    }
    /**
     * A general credit for sources allowed for this company, excluding task, spend, donation,
     * check-in and business-contract sources, which have their own paths. Keys take the form
     * SOURCE:<source>:<id>.
     */
    public static Change credit(ContributionProgressionState state, long account, long now, ContributionProgressionState.Source source, String id, long amount) {
        require(id != null && !id.isBlank() && amount > 0 && ContributionProgressionState.SOURCES.get(state.key).contains(source)
                && source != ContributionProgressionState.Source.CONTRIBUTION_SPEND__TASK && source != ContributionProgressionState.Source.DONATED_CR
                && source != ContributionProgressionState.Source.TASK_CHECKIN && source != ContributionProgressionState.Source.BUSINESS_CONTRACT
                && source != ContributionProgressionState.Source.BUSINESS_VERIFIED_COMPLETE, "Invalid contribution credit");
        return apply(state, account, now, key(source, id), ContributionProgressionState.receipt(ContributionProgressionState.EPOCH, key(source, id),
                now, source.name(), source, state.account, 0, amount, 0, "", 0));
    }
    /**
     * A negative-delta receipt; apply throws "Insufficient contribution balance" if the result
     * would fall below zero.
     */
    public static Change spend(ContributionProgressionState state, long account, long now, String id, long amount) {
        require(id != null && !id.isBlank() && amount > 0, "Invalid contribution spend");
        return apply(state, account, now, key(ContributionProgressionState.Source.CONTRIBUTION_SPEND__TASK, id),
                ContributionProgressionState.receipt(ContributionProgressionState.EPOCH, key(ContributionProgressionState.Source.CONTRIBUTION_SPEND__TASK, id),
                        now, ContributionProgressionState.Source.CONTRIBUTION_SPEND__TASK.name(),
                        ContributionProgressionState.Source.CONTRIBUTION_SPEND__TASK, "", 0, -amount, 0, "", 0));
    }
    /**
     * An ADMIN_COMPENSATION credit keyed by the reversal id. apply requires a non-empty transfer
     * for exactly this source.
     */
    public static Change refund(ContributionProgressionState state, long account, long now,
                                String transfer, String reversal, long amount) {
        token(transfer); token(reversal); require(amount > 0, "Invalid contribution refund");
        return apply(state, account, now, key(ContributionProgressionState.Source.ADMIN_COMPENSATION, reversal),
                ContributionProgressionState.receipt(ContributionProgressionState.EPOCH, key(ContributionProgressionState.Source.ADMIN_COMPENSATION,
                        reversal), now, ContributionProgressionState.Source.ADMIN_COMPENSATION.name(),
                        ContributionProgressionState.Source.ADMIN_COMPENSATION, "", 0, amount, 0, transfer, amount));
    }

    // Points awarded for a donation: min(maxAward, floor(donatedCR / crPerPoint)).
    public static long donationPoints(long donatedCR, long crPerPoint, long maxAward) {
        // For example, 950 CR at 100 per point with maxAward 5 gives min(5, 9) = 5.
        require(donatedCR > 0 && crPerPoint > 0 && maxAward >= 0, "Invalid donation conversion");
        return Math.min(maxAward, donatedCR / crPerPoint);
    }

    /**
     * The shared ledger step for every balance change. It deduplicates by key, checks the receipt
     * against the state and the current time, and moves the balance on a copy.
     */
    private static Change apply(ContributionProgressionState state, long account, long now, String key, ContributionProgressionState.Receipt receipt) {
        var previous = state.receipts.get(key);
        // A replay returns the current balance of the original receipt's account and the same
        // state object, with applied set to false; a different request under the same key throws.
        if (previous != null) {
            require(previous.sameRequest(receipt), key + " request identity changed");
            return new Change(state.points.getOrDefault(previous.account(), 0L), state.taskClaims.size(), state, false);
        }
        require(state.receipts.size() < MAX_RECEIPTS, "Contribution ledger is full");
        var sources = ContributionProgressionState.SOURCES.get(state.key);
        // A non-empty reversal transfer is required for ADMIN_COMPENSATION and forbidden for every
        // other source.
        require(sources != null && sources.contains(receipt.source()) && (receipt.reversalTransfer().isEmpty() == (receipt.source() != ContributionProgressionState.Source.ADMIN_COMPENSATION)), "Invalid contribution ledger entry");
        // A DAILY receipt's claimCycle must be the current day number (now / 86,400,000); all
        // others must be 0. Creation time and account must match the call.
        require(key.equals(receipt.key()) && receipt.delta() != 0 && receipt.epoch().equals(ContributionProgressionState.EPOCH)
                && receipt.claimCycle() == ("DAILY".equals(receipt.claimPeriod()) ? now / 86_400_000L : 0)
                && receipt.createdAt() == now && receipt.account() == account, "Invalid contribution receipt");
        long current = state.points.getOrDefault(account, 0L);
        long updated = Math.addExact(current, receipt.delta());
        // Balances stay within 0..MAX_BALANCE, and Math.addExact throws on overflow first.
        require(updated >= 0 && updated <= ContributionProgressionState.MAX_BALANCE, "Insufficient contribution balance");
        var nextState = state.copy();
        // Zero balances are removed, so the map holds only positive balances, which validate
        // relies on when checking emptiness.
        if (updated == 0) nextState.points.remove(account); else nextState.points.put(account, updated);
        // The sequence is the 1-based position in the ledger, so the fifth receipt gets 5.
        nextState.receipts.put(key, receipt.withSequence(nextState.receipts.size() + 1));
        // The completedTasks slot carries the number of task claims, not a task count passed in.
        return new Change(updated, nextState.taskClaims.size(), nextState, true);
    }

    private static String taskKey(long account, long definition, boolean contract) {
        require(account > 0 && definition > 0, "Invalid task contribution identity");
        // For example, account 7, definition 3 with contract set gives "TASK:7:CONTRACT:3".
        return "TASK:" + account + ':' + (contract ? "CONTRACT" : "LIFETIME") + ':' + definition;
    }

    /**
     * For example, ADMIN_COMPENSATION with id "r1" gives "SOURCE:ADMIN_COMPENSATION:r1".
     */
    private static String key(ContributionProgressionState.Source source, String id) { token(id); return "SOURCE:" + source + ':' + id; }
    private static void token(String v) { require(v != null && !v.isBlank(), "External identifier is required"); }
    /**
     * Every rule failure in this class surfaces as IllegalArgumentException with the given
     * message.
     */
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }

    public record Change(long points, long completedTasks, ContributionProgressionState state, boolean applied) {}
}
