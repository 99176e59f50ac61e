/*
 * Runs each company's job-application mailbox. Players apply with a short text; managers approve,
 * reject or buy a background report; applicants may withdraw. act works on the transaction's
 * company after expire has turned overdue pending items into EXPIRED. Approval creates or revives
 * a STAFF member, starts their payroll and cancels the applicant's other pending applications
 * everywhere. validate checks stored applications against the same limits act enforces, and
 * addView builds the JSON list each viewer is allowed to see.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CorporateJobs {
    /**
     * The minimum gap between applications from one player to one company is 10 × 60,000 = 600,000
     * ms.
     */
    private static final long APPLY_MS = 10 * 60_000L;
    /**
     * A pending application expires 7 × 24 × 60 × 60,000 = 604,800,000 ms after it is created.
     */
    private static final long EXPIRE_MS = 7 * 24 * 60 * 60_000L;

    /**
     * Rejects the whole state on the first bad record. Ids from every company go into one set, so
     * the same id appearing in two companies also fails.
     */
    static void validate(CorporateService.State state) {
        if (state.nextJob <= 0) throw new IllegalArgumentException("应聘邮件序号异常");
        Set<Long> ids = new HashSet<>();
        for (var entry : state.companies.entrySet()) {
            CorporateService.Company company = entry.getValue();
            check(company.jobApplications != null && company.jobApplications.size() <= 256,
                "公司应聘邮箱异常");
            // Each id must lie between 1 and nextJob − 1, which keeps nextJob the next free id.
            // The player must already be stored in normalized key form.
            for (Application item : company.jobApplications) {
                check(item != null && item.id > 0 && item.id < state.nextJob && ids.add(item.id)
                        && item.company.equals(entry.getKey())
                        && item.player.equals(CorporateLedgerApi.playerKey(item.player))
                        && item.text != null && item.text.length() <= 800 && !item.text.isBlank()
                        && item.notice != null && item.notice.length() <= 1024
                        && item.reviewer != null && Set.of("PENDING", "ACCEPTED", "REJECTED",
                        "CANCELLED", "EXPIRED").contains(item.status)
                        && item.created >= 0 && item.reviewed >= 0 && item.expires > item.created,
                    "应聘邮件档案异常");
            }
            // A company's backgrounds are validated only after all of its records pass the field
            // checks.
            for (Application item : company.jobApplications)
                RecruitmentBackground.validate(item.background);
        }
    }

    /**
     * Changes the stored items directly, and reviewed records the moment of expiry. Each call
     * sweeps only one company.
     */
    static void expire(CorporateService.Company company, long now) {
        for (Application item : company.jobApplications)
            if (item.status.equals("PENDING") && now >= item.expires) {
                item.status = "EXPIRED";
                item.reviewed = now;
                item.notice = "申请已超过 7 个现实日未处理，请重新投递";
            }
    }

    static String act(CorporateService.Tx tx, CorporateService.Actor actor,
                      CorporateService.Request request) {
        // Runs first so the pending and expiry checks below see up-to-date statuses.
        expire(tx.company, tx.now);
        if (request.action().equals("job_apply")) {
            check(CorporateService.employer(tx.state, actor.name()).isEmpty(),
                "已有公司任职，请先办理离职；不能同时加入第二家公司");
            check(CorporateLedgerApi.player(actor.name()) != null, "请先进入服务器建立玩家账户");
            // The length limit is checked on the unstripped text, but the stored text is stripped.
            check(request.text() != null && !request.text().isBlank() && request.text().length() <= 800,
                "应聘说明须为 1—800 字");
            check(tx.company.jobApplications.stream().noneMatch(item ->
                    item.player.equals(actor.name()) && item.status.equals("PENDING")),
                "已经投递过本公司的待审核申请，请勿重复发送");
            // Counts every earlier application by this player to this company, whatever its
            // status: one created at time t blocks another until t + 600,000.
            check(tx.company.jobApplications.stream().noneMatch(item ->
                    item.player.equals(actor.name()) && tx.now - item.created < APPLY_MS),
                "向同一公司投递邮件的间隔为 10 分钟");
            // At 256 entries, removes all non-pending history in this company, from any player, to
            // make room. If all 256 entries are pending, the next check rejects the application.
            if (tx.company.jobApplications.size() >= 256)
                tx.company.jobApplications.removeIf(item -> !item.status.equals("PENDING"));
            check(tx.company.jobApplications.size() < 256, "公司应聘邮箱已满，请稍后重试");
            Application application = new Application();
            // Ids come from the state-wide counter; addExact throws ArithmeticException instead of
            // wrapping past Long.MAX_VALUE.
            application.id = tx.state.nextJob;
            tx.state.nextJob = Math.addExact(tx.state.nextJob, 1);
            application.player = actor.name();
            application.company = tx.symbol;
            application.text = request.text().strip();
            application.created = tx.now;
            application.expires = Math.addExact(tx.now, EXPIRE_MS);
            application.notice = "已投递职员应聘申请，等待公司人事审核";
            tx.company.jobApplications.add(application);
            return "职员应聘邮件已发送至公司人事邮箱";
        }
        // The id is looked up only in this company's list, so an id belonging to another company
        // is reported as not found.
        Application item = tx.company.jobApplications.stream()
            .filter(value -> value.id == request.taskId()).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("应聘邮件不存在"));
        check(item.status.equals("PENDING") && tx.now < item.expires, "应聘邮件已处理或过期");
        // Returns immediately, so a background purchase leaves reviewed and reviewer untouched.
        if (request.action().equals("job_background"))
            return RecruitmentBackground.purchase(tx, actor, request, item);
        if (request.action().equals("job_cancel")) {
            check(item.player.equals(actor.name()), "只能撤回自己的应聘邮件");
            item.status = "CANCELLED";
            item.notice = "申请人已撤回应聘邮件";
        } else {
            // Any action other than apply, background or cancel is treated as a review and must
            // pass these checks before the action name itself is checked.
            check(RecruitmentBackground.mayReview(tx.company, actor),
                "仅本公司主管及以上可以处理普通职员应聘邮件");
            check(!item.player.equals(actor.name()), "不能录用或审核自己");
            // A null text is rejected here; a blank text is allowed and replaced by a default
            // notice.
            check(request.text() != null && request.text().length() <= 800,
                "审核回信最多 800 字");
            if (request.action().equals("job_approve")) {
                // Checked again at approval because the applicant may have joined another company
                // after applying.
                check(CorporateService.employer(tx.state, item.player).isEmpty(),
                    "该玩家已经入职其他公司，不能重复录用");
                long wage = CorporateRoleWages.requireConfigured(tx.company,
                    CorporateService.Role.STAFF);
                CorporatePayrollRuntime.requireHealthy();
                // The value returned by beforeHire is passed back to hired below.
                String identity = CorporateEmployment.beforeHire(tx, item.player);
                // The member record, its payroll and the hire record: CorporateService.admit.
                CorporateService.admit(tx, item.player, CorporateService.Role.STAFF, wage, identity);
                item.status = "ACCEPTED";
                item.notice = "应聘已通过，已录用为职员；核定入职日薪 " + wage + " CR"
                    + (request.text().isBlank() ? "" : "：" + request.text().strip());
                // Scans every company, this one included, and cancels the applicant's other
                // pending applications; approving any of them would now fail the employer check.
                for (CorporateService.Company other : tx.state.companies.values())
                    for (Application sibling : other.jobApplications)
                        if (sibling != item && sibling.player.equals(item.player)
                                && sibling.status.equals("PENDING")) {
                            sibling.status = "CANCELLED";
                            sibling.reviewed = tx.now;
                            sibling.notice = "已被其他公司录用，此申请自动撤回";
                        }
            } else {
                // Unknown actions end here with an exception, after the permission checks have
                // already passed.
                check(request.action().equals("job_reject"), "未知应聘操作");
                item.status = "REJECTED";
                item.notice = request.text().isBlank()
                    ? "公司暂未录用，欢迎后续再次申请" : request.text().strip();
            }
            // Only approvals and rejections record a reviewer; a cancelled application keeps the
            // empty default.
            item.reviewer = actor.name();
        }
        item.reviewed = tx.now;
        return "应聘邮件 #" + item.id + " 已处理，详情请查看游戏内回信";
    }

    public static void addView(JsonObject out, CorporateService.State state, String symbol,
                               CorporateService.Actor actor) {
        CorporateService.Company company = state.companies.get(symbol);
        boolean manager = RecruitmentBackground.mayReview(company, actor);
        // Uses the wall clock rather than a transaction time, and never changes the stored items.
        long now = System.currentTimeMillis();
        out.addProperty("backgroundCheckPrice", RecruitmentBackground.price());
        out.addProperty("canReviewJobs", manager);
        out.addProperty("canApplyJob",
            CorporateService.employer(state, actor.name()).isEmpty());
        boolean wageConfigured = CorporateRoleWages.configured(company,
            CorporateService.Role.STAFF);
        out.addProperty("staffWageConfigured", wageConfigured);
        if (wageConfigured)
            out.addProperty("staffDailyWage", company.roleDailyWages.get("STAFF"));
        JsonArray jobs = new JsonArray();
        // Managers see every application, other viewers only their own, sorted newest first.
        company.jobApplications.stream()
            .filter(item -> manager || item.player.equals(actor.name()))
            .sorted(Comparator.comparingLong((Application item) -> item.created).reversed())
            .forEach(item -> {
                JsonObject row = CorporateService.GSON.toJsonTree(item).getAsJsonObject();
                boolean pending = item.status.equals("PENDING") && now < item.expires;
                // An overdue item still stored as PENDING is shown as EXPIRED in the row only; the
                // stored record changes when expire runs.
                if (item.status.equals("PENDING") && !pending) {
                    row.addProperty("status", "EXPIRED");
                    row.addProperty("notice", "应聘邮件已过期");
                }
                // Each flag repeats part of the conditions act checks. A background report can be
                // bought only while none exists for the application.
                row.addProperty("canBackground",
                    pending && manager && !item.player.equals(actor.name())
                        && item.background == null);
                row.addProperty("canApprove",
                    pending && manager && wageConfigured && !item.player.equals(actor.name())
                        && CorporateService.employer(state, item.player).isEmpty());
                row.addProperty("approvalBlock", wageConfigured ? ""
                    : "管理员须先核定本集团职员岗位日薪");
                row.addProperty("canReject",
                    pending && manager && !item.player.equals(actor.name()));
                row.addProperty("canCancel", pending && item.player.equals(actor.name()));
                jobs.add(row);
            });
        out.add("jobApplications", jobs);
    }

    /**
     * Every rule failure surfaces as an IllegalArgumentException carrying a user-facing message.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    /**
     * Serialized directly to JSON for views. Its times come from tx.now and are compared with
     * System.currentTimeMillis in addView.
     */
    public static final class Application {
        public long id;
        public String player = "";
        public String company = "";
        public String text = "";
        public String status = "PENDING";
        public String notice = "";
        public String reviewer = "";
        public RecruitmentBackground.Report background;
        public long created;
        public long reviewed;
        public long expires;
    }
}
