/*
 * Server-side core of the corporate mod: the state kept in the ledger's corporate JSON (State,
 * Company, Member, Contribution, Grant), the actor and request shapes that come over the network,
 * and Tx, one transaction over one company that collects ledger movements and commits them with
 * the state at the snapshot's revision.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;

public final class CorporateService {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Company log entries kept per company; the oldest is dropped beyond this. */
    static final int LOG_LIMIT = 256;
    private static final AtomicLong LAST_TIME = new AtomicLong();

    private CorporateService() {}

    /** Every rule failure reaches the player as the message of an IllegalArgumentException. */
    static void require(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    /** Decodes the snapshot's corporate JSON into a fresh mutable State with every part present. */
    static State read(CorporateLedgerApi.Snapshot snapshot) {
        JsonObject json = snapshot.corporate();
        State state = json == null || json.isEmpty() ? new State() : GSON.fromJson(json, State.class);
        if (state.companies == null) state.companies = new LinkedHashMap<>();
        for (String code : CorporateLedgerApi.COMPANIES) state.companies.putIfAbsent(code, new Company());
        state.companies.values().forEach(Company::complete);
        if (state.employment == null) state.employment = new CorporateEmployment.State();
        if (state.contributionWorkflow == null) state.contributionWorkflow = new ContributionProgressionState.Workflow();
        if (state.payroll == null) state.payroll = new PayrollCalendar.State();
        if (state.noticeReads == null) state.noticeReads = new LinkedHashMap<>();
        return state;
    }

    /** Ordinal of the actor's role in the company, or -1 when the actor is no active member. */
    static int rank(Company company, Actor actor) {
        Member member = company == null ? null : company.members.get(actor.name());
        return member != null && member.active && member.role != null ? member.role.ordinal() : -1;
    }

    /**
     * The board (government admin terminal) appoints to any role, which is how a company gets its
     * first member; an active member from MANAGER up appoints only to roles below their own.
     */
    static boolean canAppoint(Company company, Actor actor, int roleOrdinal) {
        int rank = rank(company, actor);
        return actor.board() || rank >= Role.MANAGER.ordinal() && roleOrdinal >= 0 && roleOrdinal < rank;
    }

    /**
     * Credits a task's contribution points to the player's account in the company (and one
     * finished task when complete); false when there is nobody or nothing valid to credit.
     */
    static boolean awardTaskContribution(Tx tx, TaskService.Task task, String player, long amount, boolean complete) {
        if (player == null || player.isBlank() || amount < 0 || task == null) return false;
        Contribution account = tx.company.contributions.computeIfAbsent(player, key -> new Contribution());
        account.key = tx.symbol;
        if (account.progression == null) account.progression = ContributionProgressionState.fresh(tx.symbol, player);
        account.points = Math.addExact(account.points, amount);
        account.progression.taskMerit = Math.addExact(account.progression.taskMerit, amount);
        if (complete) account.completedTasks++;
        return true;
    }

    /** Commits the transaction's state and movements; a refused commit fails with its message. */
    static String save(Tx tx, String message) {
        CorporateLedgerApi.Result result = tx.commit(message);
        require(result.ok(), result.message());
        return message;
    }

    /** Wall-clock epoch milliseconds that never run backwards within this server process. */
    static long validatedRealTime() {
        long now = System.currentTimeMillis();
        require(now > 0, "现实时间无效");
        return LAST_TIME.accumulateAndGet(now, Math::max);
    }

    /** Pay earned and not yet paid, in CR. */
    static long debt(Company company) {
        long owed = 0;
        for (Member member : company.members.values())
            if (member.payroll != null) owed = Math.addExact(owed, member.payroll.lastEarned);
        return owed;
    }

    /** The player's contribution account in the company; a fresh one, not yet stored, when there is none. */
    static Contribution contributionAccount(Company company, String symbol, String player) {
        Contribution account = company.contributions.get(player);
        if (account == null) {
            account = new Contribution();
            account.key = symbol;
        }
        if (account.progression == null) account.progression = ContributionProgressionState.fresh(symbol, player);
        return account;
    }

    /** An approval of the AI reviewer, checked against the live capability it was granted for. */
    static void changeRoleByAi(Tx tx, GovernanceAiReviewService.Authorization authorization, Member candidate, Role desired) {
        GovernanceAiReviewService.requireAuthorization(tx, authorization, candidate, desired);
        promote(tx, candidate, desired, "AI审核");
    }

    /** An approved promotion: pay settled at the old role, then the new role and its configured wage. */
    static void promote(Tx tx, Member member, Role role, String by) {
        tx.log(member.name + " 经" + by + "由" + assign(tx, member, role) + "晋升为" + role.label);
    }

    /** Settles pay at the old role, then sets the new one; returns the old role's label. */
    private static String assign(Tx tx, Member member, Role role) {
        CorporatePayrollRuntime.requireHealthy();
        accrue(tx.state, member, tx.now);
        String from = member.role.label;
        member.role = role;
        // A configured wage of the new role becomes the member's contract; otherwise it is kept.
        if (CorporateRoleWages.configured(tx.company, role)) member.salary = tx.company.roleDailyWages.get(role.name());
        member.payroll.lastBase = member.salary;
        return from;
    }

    /** The company code where the player is an active member, if any. */
    static Optional<String> employer(State state, String player) {
        for (Map.Entry<String, Company> entry : state.companies.entrySet()) {
            Member member = entry.getValue().members.get(player);
            if (member != null && member.active) return Optional.of(entry.getKey());
        }
        return Optional.empty();
    }

    /**
     * Settles the member's pay up to now (CorporatePayrollRuntime.accrue): a payroll day not yet
     * closed is closed, its pay owed in lastEarned until the runtime pays it.
     */
    static void accrue(State state, Member member, long now) {
        if (member.payroll == null) CorporatePayroll.prepare(state, member, member.joined > 0 ? member.joined : now);
        CorporatePayrollRuntime.accrue(state, member, CorporatePayrollRuntime.time(now));
    }

    /** Server tick: closes the pool tasks whose time has passed, one commit per company that changed. */
    static void expireTasks() {
        for (String symbol : CorporateLedgerApi.COMPANIES) {
            CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
            State state = read(snapshot);
            if (state.companies.get(symbol).tasks.stream().noneMatch(TaskService.Task::live)) continue;
            String before = GSON.toJson(state);
            Tx tx = new Tx(snapshot, state, symbol, "SYSTEM", validatedRealTime());
            TaskService.expirePool(tx);
            // A claimed timed task past its deadline is settled (or queued for review) by expire.
            for (TaskService.Task task : tx.company.tasks) TaskDeadlines.expire(tx, task);
            if (!GSON.toJson(state).equals(before)) save(tx, "任务到期结算");
        }
    }

    /** Runs one corporate action from a player and replies with a View. */
    static void handle(ServerPlayer sender, CorporatePackets.Action action) {
        CorporatePackets.send(sender, reply(CorporateMod.actor(sender), action));
    }

    /** Personnel actions checked against the view revision the client acted on. */
    private static final Set<String> GUARDED = Set.of("hire", "role", "fire", "leave", "mail_resign");

    /** Runs the action (unless refused) and builds the reply View from the state after it. */
    static CorporatePackets.View reply(Actor actor, CorporatePackets.Action action) {
        String status;
        try {
            status = run(actor, action);
        } catch (IllegalArgumentException refused) {
            status = refused.getMessage();
        }
        String name = action.request() == null || action.request().action() == null ? "" : action.request().action();
        // The journal is read-only: its page (CorporateFinance.act) is the whole reply.
        if ("finance_journal".equals(name)) return new CorporatePackets.View(action.token(), action.mobile(), false, "", status);
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        State state = read(snapshot);
        boolean chat = name.startsWith("chat_");
        String symbol = symbol(state, actor, chat ? null : action.company());
        // Mail actions answer with the mailbox (its company is the employer's), notices with the notices.
        JsonObject json = name.startsWith("mail_") ? CorporateMailbox.view(actor, action.company())
                : name.startsWith("notice_") ? CorporateNotices.view(state, actor) : view(state, snapshot, symbol, actor);
        if (name.startsWith("mail_")) symbol = json.get("symbol").getAsString();
        if (actor.name() != null) PersonnelRevisionGuard.remember(actor, symbol, snapshot.revision(), state);
        if (actor.name() != null) TaskRevisionGuard.remember(actor, symbol, snapshot.revision(), state);
        if (!name.startsWith("mail_") && !name.startsWith("notice_"))
            taskView(json, state, symbol, actor, "task_refresh".equals(name) ? (int) Math.max(0, Math.min(1000, action.request().amount())) : 0);
        if (chat && actor.name() != null) {
            CorporateChat.view(snapshot, actor).entrySet().forEach(entry -> json.add(entry.getKey(), entry.getValue()));
            ChatRevisionGuard.remember(actor, symbol, snapshot.revision(), state);
        }
        return new CorporatePackets.View(action.token(), action.mobile(), "manage".equals(name) || "chat_open".equals(name), status, json.toString());
    }

    /** The company the action names, else the actor's employer, else the first company. */
    static String symbol(State state, Actor actor, String requested) {
        if (requested != null && state.companies.containsKey(requested)) return requested;
        return employer(state, actor.name()).orElse(CorporateLedgerApi.COMPANIES.getFirst());
    }

    private static String run(Actor actor, CorporatePackets.Action action) {
        Request request = action.request();
        require(actor.name() != null && request != null && request.action() != null && request.target() != null
                && request.role() != null && request.text() != null && request.photo() != null, "请求无效");
        String name = request.action();
        if (Set.of("view", "manage", "mail_open", "mail_refresh", "chat_open", "chat_sync").contains(name)) return "";
        if (name.equals("notice_read_batch")) return CorporateNotices.read(actor, request);
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        State state = read(snapshot);
        String symbol = symbol(state, actor, name.startsWith("chat_") ? null : action.company());
        if (GUARDED.contains(name)) {
            require(PersonnelRevisionGuard.permits(actor, symbol, action.revision(), request, state),
                    "人事视图已过期或人员已变动，请刷新后重试");
            PersonnelRevisionGuard.consumed(actor, symbol, action.revision());
        }
        if (name.equals("task_refresh")) return "";
        if (TaskRevisionGuard.GUARDED.contains(name)) {
            require(TaskRevisionGuard.permits(actor, symbol, action.revision(), request, state),
                    "任务视图已过期或任务已变动，已刷新，请核对后重试");
            TaskRevisionGuard.consumed(actor, symbol, action.revision());
        }
        if (name.startsWith("chat_")) {
            require(ChatRevisionGuard.permits(actor, symbol, action.revision(), request, state), "通讯视图已过期，请刷新后重试");
            ChatRevisionGuard.consumed(actor, symbol, action.revision());
        }
        if (name.equals("finance_journal"))
            return CorporateFinance.act(new Tx(snapshot.revision(), state, state.companies.get(symbol), actor), actor, request);
        State before = read(snapshot);
        Tx tx = new Tx(snapshot.revision(), state, state.companies.get(symbol), actor);
        String message = switch (name) {
            case "hire" -> hire(tx, actor, request);
            case "role" -> changeRole(tx, actor, request);
            case "fire" -> fire(tx, actor, request);
            case "leave", "mail_resign" -> leave(tx, actor, request);
            case "role_wage" -> CorporateRoleWages.configure(tx, actor, request);
            case "initialize_fresh" -> CorporateEmployment.initializeFresh(tx, actor, request);
            case "job_auto_hire" -> autoHire(tx, actor, request);
            case "chat_send", "chat_image" -> CorporateChat.send(tx, actor, request);
            case "job_apply", "job_cancel", "job_approve", "job_reject", "job_background" -> jobs(tx, actor, request);
            case "task_create", "task_publish", "task_claim", "task_release", "task_submit", "task_approve", "task_rework",
                 "task_cancel" -> TaskService.act(tx, actor, request);
            case "task_group_create", "task_group_invite", "task_group_accept", "task_group_decline", "task_group_remove",
                 "task_group_leave", "task_group_set", "task_group_confirm", "task_group_claim" -> TaskGroupService.act(tx, actor, request);
            case "progression_apply", "progression_withdraw", "progression_review", "progression_donate" ->
                    CorporateProgression.act(tx, actor, request);
            case "mail_read" -> CorporateMailbox.markRead(tx, actor, request);
            default -> throw new IllegalArgumentException("未知操作：" + name);
        };
        CorporateMailbox.record(tx, request, message);
        CorporateMailbox.validate(state);
        CorporateJobs.validate(state);
        CorporateEmployment.validate(state);
        state.companies.values().forEach(CorporateRoleWages::validate);
        state.companies.values().forEach(TaskGroupService::validate);
        CorporateChat.validate(state);
        save(tx, message);
        PersonnelRevisionGuard.committed(before, state);
        ChatRevisionGuard.committed(before, state);
        TaskRevisionGuard.committed(before, state);
        return message;
    }

    private static Role role(String name) {
        if (name.isBlank()) return Role.STAFF;
        for (Role role : Role.values()) if (role.name().equals(name)) return role;
        throw new IllegalArgumentException("岗位无效：" + name);
    }

    /** The target's active member record in the transaction's company. */
    private static Member member(Tx tx, String target) {
        String key = CorporateLedgerApi.playerKey(target);
        Member member = key == null ? null : tx.company.members.get(key);
        require(member != null && member.active, "该玩家不是本集团在职成员");
        return member;
    }

    private static String hire(Tx tx, Actor actor, Request request) {
        String target = CorporateLedgerApi.playerKey(request.target());
        require(target != null, "玩家名称无效");
        Role role = role(request.role());
        require(canAppoint(tx.company, actor, role.ordinal()), "无权录用该岗位：须由政府管理员或更高职级的主管任命");
        require(!target.equals(actor.name()), "不能录用或任命自己");
        require(CorporateLedgerApi.player(target) != null, "该玩家尚未进入服务器建立玩家账户");
        require(!employer(tx.state, target).equals(Optional.of(tx.symbol)), "该玩家已是本集团在职成员");
        require(employer(tx.state, target).isEmpty(), "该玩家已经入职其他公司，不能重复录用");
        long wage = CorporateRoleWages.requireConfigured(tx.company, role);
        CorporatePayrollRuntime.requireHealthy();
        String from = CorporateEmployment.beforeHire(tx, target);
        admit(tx, target, role, wage, from);
        for (Company company : tx.state.companies.values())
            for (CorporateJobs.Application item : company.jobApplications)
                if (item.player.equals(target) && item.status.equals("PENDING")) {
                    item.status = "CANCELLED";
                    item.reviewed = tx.now;
                    item.notice = "已被直接录用，此申请自动撤回";
                }
        tx.log("录用 " + target + " 为" + role.label + "，核定日薪 " + wage + " CR");
        return "已录用 " + target + " 为" + role.label + "，核定日薪 " + wage + " CR";
    }

    /**
     * Every hire (direct or an approved application) after beforeHire: the member record (a former
     * member's record reused), its payroll prepared, the hire recorded.
     */
    static Member admit(Tx tx, String player, Role role, long wage, String from) {
        Member member = tx.company.members.get(player);
        // A former member's record is reused even when the cap is reached; only a new
        // record needs fewer than 128 members.
        require(member != null || tx.company.members.size() < 128, "人事档案已满，请先归档已结清的离职成员");
        if (member == null) member = new Member();
        // An existing record goes through accrue at the current time before its fields
        // are overwritten.
        else accrue(tx.state, member, tx.now);
        member.name = member.player = player;
        member.company = tx.symbol;
        member.role = role;
        member.active = true;
        member.joined = tx.now;
        member.salary = wage;
        member.nextDue = 0;
        member.cycleMinutes = 24 * 60;
        member.finance = false;
        member.financeApplied = false;
        member.financeSalary = 0;
        member.financeNextDue = 0;
        member.benefitPoints = -1;
        // The first benefit date is 86,400,000 ms (24 × 3,600,000, one day) after hiring.
        member.benefitNextDue = tx.now + 86_400_000L;
        member.lastAccrued = tx.now;
        // Payroll is prepared from CorporatePayrollRuntime's time before the member is
        // stored and hired is called.
        long payrollNow = CorporatePayrollRuntime.time(tx.now);
        CorporatePayroll.prepare(tx.state, member, payrollNow);
        CorporatePayroll.next(member, payrollNow);
        tx.company.members.put(player, member);
        CorporateEmployment.hired(tx, player, role, wage, from);
        return member;
    }

    private static String changeRole(Tx tx, Actor actor, Request request) {
        Member member = member(tx, request.target());
        Role role = role(request.role());
        require(!member.name.equals(actor.name()), "不能调整自己的岗位");
        require(role != member.role, "岗位未变化");
        require(canAppoint(tx.company, actor, member.role.ordinal()) && canAppoint(tx.company, actor, role.ordinal()),
                "无权调整该成员岗位：只能任免低于自己职级的岗位");
        tx.log(member.name + " 岗位由" + assign(tx, member, role) + "调整为" + role.label);
        return "已将 " + member.name + " 调整为" + role.label;
    }

    private static String fire(Tx tx, Actor actor, Request request) {
        Member member = member(tx, request.target());
        require(!member.name.equals(actor.name()), "不能解聘自己，请办理离职");
        require(canAppoint(tx.company, actor, member.role.ordinal()), "无权解聘该成员：只能任免低于自己职级的岗位");
        depart(tx, member, "解聘");
        return "已解聘 " + member.name;
    }

    private static String leave(Tx tx, Actor actor, Request request) {
        Member member = tx.company.members.get(actor.name());
        require(member != null && member.active, "你不是本集团在职成员");
        require(request.text().length() <= 800, "辞职说明最多 800 字");
        depart(tx, member, request.text().isBlank() ? "离职" : "离职：" + request.text().strip());
        CorporateMailbox.post(tx, "人事", "辞职 · " + member.name, request.text().isBlank() ? "主动辞职" : request.text().strip(),
                Role.MANAGER.ordinal());
        return "已办理离职，72 个现实小时内不能加入其他集团";
    }

    /** Every departure: pay settled, cooldown recorded, tasks released, the day's benefit taken back. */
    private static void depart(Tx tx, Member member, String reason) {
        accrue(tx.state, member, tx.now);
        member.active = false;
        member.resigned = tx.now;
        CorporateEmployment.departed(tx, member.name);
        TaskService.depart(tx, member.name);
        TaskGroupService.depart(tx, member.name);
        CorporateBenefits.reclaim(tx, member);
        tx.log(member.name + " " + reason);
    }

    private static String autoHire(Tx tx, Actor actor, Request request) {
        require(RecruitmentBackground.mayReview(tx.company, actor), "仅本公司主管及以上可以设置自动入职");
        require(request.amount() == 0 || request.amount() == 1, "自动入职开关无效");
        tx.company.autoHire = request.amount() == 1;
        tx.company.autoHireBy = tx.company.autoHire ? actor.name() : "";
        tx.log(actor.name() + (tx.company.autoHire ? " 开启" : " 关闭") + "自动入职");
        return tx.company.autoHire ? "已开启本集团自动入职：新申请核验通过即录用为普通职员" : "已关闭本集团自动入职";
    }

    /** job_* through CorporateJobs; with auto-hire on, an application is approved at once for its enabler. */
    private static String jobs(Tx tx, Actor actor, Request request) {
        Company company = tx.company;
        boolean auto = request.action().equals("job_apply") && company.autoHire;
        if (auto && request.text().isBlank())
            request = new Request("job_apply", "", "", 0, 0, 0, 0, 0, "（自动入职，未填写说明）", "");
        String message = CorporateJobs.act(tx, actor, request);
        if (Set.of("job_approve", "job_reject").contains(request.action())) tx.log(actor.name() + "：" + message);
        Actor reviewer = new Actor(company.autoHireBy, false);
        if (!auto) return message;
        if (!RecruitmentBackground.mayReview(company, reviewer)) return message + "；自动入职开启人已无审核权限，转人工审核";
        long id = company.jobApplications.getLast().id;
        CorporateJobs.act(tx, reviewer, new Request("job_approve", "", "", 0, 0, 0, 0, id, "自动入职", ""));
        tx.log(actor.name() + " 自动入职为" + Role.STAFF.label);
        return "已自动入职为" + Role.STAFF.label + "，日薪 " + company.roleDailyWages.get(Role.STAFF.name()) + " CR";
    }

    /** The directory view every corporate reply carries: companies, roster, wages, own employment, jobs, logs. */
    static JsonObject view(State state, CorporateLedgerApi.Snapshot snapshot, String symbol, Actor actor) {
        Company company = state.companies.get(symbol);
        JsonObject out = new JsonObject();
        String employer = employer(state, actor.name()).orElse("");
        int rank = rank(company, actor);
        boolean access = rank >= 0 || actor.board();
        out.addProperty("revision", snapshot.revision());
        out.addProperty("symbol", symbol);
        out.addProperty("name", cn.evtaro.deadworldeconomy.CompanyIdentity.name(symbol));
        out.addProperty("actor", actor.name());
        out.addProperty("board", actor.board());
        out.addProperty("governmentAccess", actor.board());
        out.addProperty("rank", rank);
        out.addProperty("role", rank < 0 ? "" : Role.values()[rank].label);
        out.addProperty("accessCompany", employer);
        out.addProperty("accessLocked", !access);
        out.addProperty("taskLocked", !access);
        JsonArray companies = new JsonArray();
        state.companies.forEach((code, value) -> {
            JsonObject row = new JsonObject();
            row.addProperty("symbol", code);
            row.addProperty("name", cn.evtaro.deadworldeconomy.CompanyIdentity.name(code));
            row.addProperty("members", value.members.values().stream().filter(m -> m.active).count());
            row.addProperty("bank", snapshot.balance("B:" + code));
            row.addProperty("paidSalary", value.paidSalary);
            row.addProperty("debt", debt(value));
            companies.add(row);
        });
        out.add("companies", companies);
        JsonArray members = new JsonArray();
        company.members.values().stream().sorted((a, b) -> a.active != b.active ? (a.active ? -1 : 1)
                : b.role.ordinal() - a.role.ordinal()).forEach(m -> {
            JsonObject row = new JsonObject();
            row.addProperty("name", m.name);
            row.addProperty("role", m.role.name());
            row.addProperty("roleLabel", m.role.label);
            row.addProperty("active", m.active);
            row.addProperty("salary", m.salary);
            row.addProperty("owed", m.payroll == null ? 0 : m.payroll.lastEarned);
            members.add(row);
        });
        out.add("members", members);
        JsonArray roles = new JsonArray(), appointable = new JsonArray();
        for (Role role : Role.values()) {
            JsonObject row = new JsonObject();
            row.addProperty("role", role.name());
            row.addProperty("roleLabel", role.label);
            row.addProperty("configured", CorporateRoleWages.configured(company, role));
            row.addProperty("dailyWage", company.roleDailyWages.getOrDefault(role.name(), 0L));
            roles.add(row);
            if (canAppoint(company, actor, role.ordinal())) appointable.add(role.name());
        }
        out.add("roles", roles);
        out.add("appointable", appointable);
        JsonObject self = new JsonObject();
        Member mine = employer.isEmpty() ? null : state.companies.get(employer).members.get(actor.name());
        self.addProperty("company", employer);
        self.addProperty("roleLabel", mine == null ? "" : mine.role.label);
        self.addProperty("active", mine != null);
        self.addProperty("salary", mine == null ? 0 : mine.salary);
        Contribution contribution = mine == null ? null : state.companies.get(employer).contributions.get(actor.name());
        self.addProperty("contributionPoints", contribution == null ? 0 : contribution.points);
        self.addProperty("completedTasks", contribution == null ? 0 : contribution.completedTasks);
        Member own = company.members.get(actor.name());
        self.addProperty("owed", own == null || own.payroll == null ? 0 : own.payroll.lastEarned);
        self.addProperty("nextDue", mine == null ? 0 : mine.nextDue);
        self.addProperty("balance", snapshot.balance("P:" + actor.name()));
        self.addProperty("payrollHeld", CorporatePayrollRuntime.held());
        CorporateEmployment.addMemberView(self, state, company, actor.name());
        out.add("self", self);
        out.addProperty("canHire", !appointable.isEmpty());
        out.addProperty("canFire", !appointable.isEmpty());
        out.addProperty("canLeave", rank >= 0);
        out.addProperty("canResign", rank >= 0);
        out.addProperty("canConfigureWages", actor.board());
        CorporateEmployment.addView(out, company, actor);
        CorporateJobs.addView(out, state, symbol, actor);
        CorporateProgression.addView(out, state, symbol, actor);
        out.addProperty("autoHireEnabled", company.autoHire);
        out.addProperty("canManageAutoHire", RecruitmentBackground.mayReview(company, actor));
        out.addProperty("autoHireNotice", company.autoHire
                ? "本集团已开启自动入职：投递后核验通过即直接录用为普通职员。"
                : "本集团未开启自动入职：应聘信仅在游戏内流转，由主管及以上审核。");
        JsonArray logs = new JsonArray();
        for (int i = company.logs.size() - 1; i >= 0 && logs.size() < 30; i--) {
            Log log = company.logs.get(i);
            JsonObject row = new JsonObject();
            row.addProperty("actor", log.actor());
            row.addProperty("text", log.text());
            logs.add(row);
        }
        out.add("logs", logs);
        // The desktop workspace: the company a non-board session is bound to, the treasury (tasks: taskView).
        out.addProperty("lockedCompany", actor.board() ? "" : employer);
        CorporateFinance.view(out, company, actor);
        return out;
    }

    /**
     * The task centre's keys: taskCompany, tasks[] (task JSON with the actor's permissions),
     * canPublish, groups[], and the page of OPEN group-allowed tasks (eligible[], taskPage, taskPages).
     */
    static void taskView(JsonObject out, State state, String symbol, Actor actor, int page) {
        Company company = state.companies.get(symbol);
        long now = validatedRealTime();
        boolean user = actor.name() != null && GovernanceReviewAuthority.isUser(actor);
        out.addProperty("taskCompany", symbol);
        out.addProperty("taskUser", user);
        out.addProperty("canPublish", user && rank(company, actor) >= Role.MANAGER.ordinal());
        out.addProperty("canAward", rank(company, actor) >= Role.EXECUTIVE.ordinal());
        JsonArray tasks = new JsonArray(), eligible = new JsonArray();
        boolean leads = company.groups.stream().anyMatch(group -> group.leader.equals(actor.name())
                && TaskGroupService.planReady(group) && group.confirmed.equals(group.members.keySet())
                && TaskGroupService.running(company, group) == null);
        for (int i = company.tasks.size() - 1; i >= 0; i--) {
            TaskService.Task task = company.tasks.get(i);
            boolean claim = TaskService.mayClaim(company, actor, task, now);
            if (!claim && !TaskService.visible(company, actor, task)) continue;
            JsonObject row = GSON.toJsonTree(task).getAsJsonObject();
            row.remove("userAssignmentIdentity");
            row.remove("userReviewIdentity");
            boolean mine = task.assignee.equals(actor.name()) || TaskGroupService.member(task, actor.name());
            boolean review = TaskUserReview.mayReview(company, actor, task) && task.live();
            row.addProperty("canClaim", claim && task.materials == null);
            row.addProperty("canRelease", task.publicPool && !TaskGroupService.grouped(task) && task.assignee.equals(actor.name())
                    && (task.status.equals("TODO") || task.status.equals("REWORK")) && task.materials == null);
            row.addProperty("canSubmit", mine && task.materials == null && (task.status.equals("TODO") || task.status.equals("REWORK"))
                    && !TaskDeadlines.due(task, now) && !(TaskGroupService.grouped(task) && task.groupReports.containsKey(actor.name())));
            row.addProperty("canApprove", review && task.status.equals("SUBMITTED"));
            row.addProperty("canRework", review && task.status.equals("SUBMITTED") && task.materials == null);
            row.addProperty("canCancel", review);
            row.addProperty("payable", task.live() ? TaskDeadlines.remaining(task) : 0);
            row.addProperty("deadline", TaskTime.compact(task.timing, now));
            tasks.add(row);
            if (task.status.equals("OPEN") && task.groupAllowed && task.materials == null && claim) {
                JsonObject item = new JsonObject();
                item.addProperty("id", task.id);
                item.addProperty("reward", task.reward);
                item.addProperty("description", task.description);
                item.addProperty("canClaim", leads);
                eligible.add(item);
            }
        }
        out.add("tasks", tasks);
        out.add("groups", TaskGroupService.view(company, actor));
        int pages = Math.max(1, (eligible.size() + 6) / 7), shown = Math.min(page, pages - 1);
        JsonArray slice = new JsonArray();
        for (int i = shown * 7; i < Math.min(eligible.size(), shown * 7 + 7); i++) slice.add(eligible.get(i));
        out.add("eligible", slice);
        out.addProperty("taskPage", shown);
        out.addProperty("taskPages", pages);
    }

    public record Actor(String name, boolean board) {}

    public record Request(String action, String target, String role, long amount, int minutes,
                          int periods, int cliff, long taskId, String text, String photo) {
        public Request(String action, String target, String role, long amount, int minutes, int periods, int cliff) {
            this(action, target, role, amount, minutes, periods, cliff, 0L, "", "");
        }
    }

    public record Reply(boolean ok, String message) {}

    public enum Role {
        STAFF("普通职员"), SENIOR_STAFF("资深职员"), MANAGER("主管"), EXECUTIVE("副总"), CEO("总经理");

        public final String label;

        Role(String label) {
            this.label = label;
        }
    }

    public static final class State {
        public Map<String, Company> companies = new LinkedHashMap<>();
        public long nextTask = 1;
        public long nextJob = 1;
        public CorporateEmployment.State employment = new CorporateEmployment.State();
        public ContributionProgressionState.Workflow contributionWorkflow = new ContributionProgressionState.Workflow();
        /** Payroll profiles per player (allowance decay); the clock itself is CorporatePayrollRuntime's. */
        public PayrollCalendar.State payroll = new PayrollCalendar.State();
        /** Per player, the stamp up to which each non-mail notice key was read (CorporateNotices). */
        public Map<String, Map<String, Long>> noticeReads = new LinkedHashMap<>();
        /** Civic records (CivicRecords), absent until the first record. */
        public CivicRules.State civic;
        /** Rescue contracts (RescueService, ledger key rescueContractsV1), kept through every corporate commit. */
        public JsonObject rescueContractsV1;
    }

    public static final class Company {
        public Map<String, Member> members = new LinkedHashMap<>();
        public List<TaskService.Task> tasks = new ArrayList<>();
        public Map<String, Contribution> contributions = new LinkedHashMap<>();
        public List<Grant> grants = new ArrayList<>();
        public List<Log> logs = new ArrayList<>();
        public List<CorporateJobs.Application> jobApplications = new ArrayList<>();
        public Map<String, Long> roleDailyWages = new LinkedHashMap<>();
        public CorporateEmployment.History employmentHistory = new CorporateEmployment.History();
        public Map<String, TaskService.MaterialPublicationReceipt> materialPublications = new LinkedHashMap<>();
        /** Task groups (TaskGroupService). */
        public List<TaskGroupService.Group> groups = new ArrayList<>();
        /** Company chat, oldest first (CorporateChat). */
        public List<CorporateChat.Message> chat = new ArrayList<>();
        public long paidSalary;
        public long paidBonus;
        /** Job applications are approved at once on behalf of autoHireBy, a reviewer who enabled it. */
        public boolean autoHire;
        public String autoHireBy = "";
        /** The company mailbox, oldest first (CorporateMailbox). */
        public List<CorporateMailbox.Mail> mail = new ArrayList<>();

        /** Replaces parts a stored JSON left out or set to null. */
        private void complete() {
            if (members == null) members = new LinkedHashMap<>();
            if (tasks == null) tasks = new ArrayList<>();
            if (contributions == null) contributions = new LinkedHashMap<>();
            if (grants == null) grants = new ArrayList<>();
            if (logs == null) logs = new ArrayList<>();
            if (jobApplications == null) jobApplications = new ArrayList<>();
            if (roleDailyWages == null) roleDailyWages = new LinkedHashMap<>();
            if (employmentHistory == null) employmentHistory = new CorporateEmployment.History();
            if (materialPublications == null) materialPublications = new LinkedHashMap<>();
            if (groups == null) groups = new ArrayList<>();
            if (chat == null) chat = new ArrayList<>();
            if (autoHireBy == null) autoHireBy = "";
            if (mail == null) mail = new ArrayList<>();
        }
    }

    /** One line of a company's log. */
    public record Log(long time, String actor, String text) {}

    public static final class Member {
        public String name = "";
        public String player = "";
        public String company = "";
        public Role role = Role.STAFF;
        public boolean active;
        public long joined;
        public long salary;
        public long nextDue;
        public int cycleMinutes;
        public boolean finance;
        public boolean financeApplied;
        public long financeSalary;
        public long financeNextDue;
        public long benefitPoints;
        public long benefitNextDue;
        public int protectionRate;
        public Map<String, Long> perks = new LinkedHashMap<>();
        public long lastAccrued;
        public long dayEarned;
        public long resigned;
        /** The member's payroll account (CorporatePayroll.prepare). */
        public PayrollCalendar.Account payroll;
    }

    /**
     * A player's contribution account in one company. The same class doubles as the per-company
     * table that values() lists, one entry per company code in key.
     */
    public static final class Contribution {
        public String key = "";
        public long points;
        public long completedTasks;
        public ContributionProgressionState progression;

        public static Contribution[] values() {
            return CorporateLedgerApi.COMPANIES.stream().map(code -> {
                Contribution value = new Contribution();
                value.key = code;
                return value;
            }).toArray(Contribution[]::new);
        }
    }

    /** Vesting grant terms. */
    public static final class Grant {
        public String player = "";
        public long id;
        public long total;
        public long start;
        public int periods;
        public int minutes;
        public int cliff;
        public boolean cancelled;
        public String certificate = "";
    }

    public record Wallet(long bank) {}

    /** A mutable transaction over one company at one ledger snapshot. */
    public static final class Tx {
        public final CorporateLedgerApi.Snapshot snapshot;
        public final State state;
        public final Company company;
        public final String symbol;
        public final Actor actor;
        public final long now;
        public final List<CorporateLedgerApi.Movement> moves = new ArrayList<>();
        public final EconomyService economy = new EconomyService();
        public final ContributionProgressionState contribution;
        public final List<ContractTaskPolicy.Operation> operations = new ArrayList<>();

        /** Over the current snapshot, which must still be at the given revision. */
        public Tx(long revision, State state, Company company, Actor actor) {
            this(CorporateLedgerApi.snapshot(), state, symbolOf(state, company), actor, validatedRealTime());
            require(snapshot.revision() == revision, "账本已更新，请刷新后重试");
        }

        public Tx(CorporateLedgerApi.Snapshot snapshot, State state, String company, String actorName, long now) {
            this(snapshot, state, company, new Actor(actorName, false), now);
        }

        private Tx(CorporateLedgerApi.Snapshot snapshot, State state, String symbol, Actor actor, long now) {
            require(symbol != null && state.companies.containsKey(symbol), "集团不存在");
            this.snapshot = snapshot;
            this.state = state;
            this.symbol = symbol;
            this.company = state.companies.get(symbol);
            this.actor = actor;
            this.now = now;
            this.contribution = ContributionProgressionState.fresh(symbol, actor.name());
        }

        private static String symbolOf(State state, Company company) {
            for (Map.Entry<String, Company> entry : state.companies.entrySet())
                if (entry.getValue() == company) return entry.getKey();
            return null;
        }

        /** The account's balance at the snapshot plus this transaction's movements so far. */
        public Wallet wallet(String account) {
            long balance = snapshot.balance(account);
            for (CorporateLedgerApi.Movement move : moves) {
                if (move.to().equals(account)) balance = Math.addExact(balance, move.amount());
                if (move.from().equals(account)) balance = Math.subtractExact(balance, move.amount());
            }
            return new Wallet(balance);
        }

        public void move(String from, String to, String currency, long amount) {
            move(from, to, currency, amount, "");
        }

        /** The ledger's movements carry no category, so category is not recorded. */
        public void move(String from, String to, String currency, long amount, String category) {
            require(amount > 0, "转账金额无效");
            moves.add(new CorporateLedgerApi.Movement(from, to, currency, amount));
        }

        public void log(String text) {
            company.logs.add(new Log(now, actor.name(), text));
            while (company.logs.size() > LOG_LIMIT) company.logs.remove(0);
        }

        /** Atomic commit of the state JSON and the movements at the snapshot's revision. */
        public CorporateLedgerApi.Result commit(String label) {
            Map<String, Long> points = new LinkedHashMap<>();
            for (ContractTaskPolicy.Operation op : operations) points.merge(op.player(), op.amount(), Long::sum);
            return CorporateLedgerApi.commit(snapshot.revision(), GSON.toJsonTree(state).getAsJsonObject(),
                    moves, points, label, actor.name());
        }
    }
}
