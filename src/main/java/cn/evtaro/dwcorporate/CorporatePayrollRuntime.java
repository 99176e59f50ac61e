/*
 * The server's guarded payroll clock and the payroll run on the server tick. Each second the clock
 * is observed and every signed-in member's online session sampled (PayrollCalendar.Session). When a
 * member's pay falls due (nextDue, the next midnight of the payroll zone) the payroll day closes:
 * PayrollCalendar.accrue earns one daily base at the allowance percent when the member was online
 * for a whole hour that day. Earned pay is paid from B:<SYM> to P:<member> as far as the bank
 * covers it; the rest stays owed in lastEarned and is paid when funds arrive. The hourly protection
 * benefit (CorporateBenefits) runs in the same commit. A held clock stops all of it.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;
import cn.evtaro.dwcorporate.CorporateService.Member;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

final class CorporatePayrollRuntime {
    /** The clock's safe time and hold, kept for the server process. */
    static final PayrollCalendar.State CLOCK = new PayrollCalendar.State();
    private static PayrollCalendar.Clock clock;
    /** Open sessions, and the playable nanoseconds of the current payroll day, per player key. */
    private static final Map<String, PayrollCalendar.Session> SESSIONS = new HashMap<>();
    private static final Map<String, Long> TODAY = new HashMap<>();
    private static boolean reported;

    private CorporatePayrollRuntime() {}

    private static synchronized long observe(long wallNow) {
        long nano = System.nanoTime();
        if (clock == null) clock = new PayrollCalendar.Clock(CLOCK, wallNow, nano);
        return clock.observe(CLOCK, wallNow, nano);
    }

    /** Throws IllegalArgumentException while the payroll clock is held. */
    static void requireHealthy() {
        observe(System.currentTimeMillis());
        synchronized (CorporatePayrollRuntime.class) {
            CorporateService.require(!CLOCK.clockHeld, CLOCK.clockReason);
        }
    }

    /** The hold's message, "" while the clock is healthy. */
    static synchronized String held() {
        return CLOCK.clockHeld ? CLOCK.clockReason : "";
    }

    /** The safe payroll time for a wall reading: never below an earlier result. */
    static long time(long now) {
        return Math.max(0, observe(now));
    }

    static synchronized void clear() {
        CLOCK.safeClockMillis = CLOCK.observedClockMillis = 0;
        CLOCK.clockHeld = false;
        CLOCK.clockReason = "";
        clock = null;
        SESSIONS.clear();
        TODAY.clear();
        reported = false;
    }

    /** Adds what the sample credits to the player's payroll day. */
    private static synchronized void sample(String key, boolean eligible, long nano) {
        PayrollCalendar.Session session = SESSIONS.computeIfAbsent(key, k -> new PayrollCalendar.Session());
        long before = session.playableNanos();
        session.sample(eligible, nano);
        TODAY.merge(key, session.playableNanos() - before, Long::sum);
    }

    /** Server tick: once a second, sessions sampled, then each company's payroll settled in one commit. */
    static void tick(MinecraftServer server) {
        if (server.m_129921_() % 20 != 0) return;
        long nano = System.nanoTime(), now = time(System.currentTimeMillis());
        String hold = held();
        CorporateService.State state = CorporateService.read(CorporateLedgerApi.snapshot());
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            String key = CorporateLedgerApi.playerKey(player.m_36316_().getName());
            if (key != null && CorporateMod.authenticated(player))
                sample(key, hold.isEmpty() && CorporateService.employer(state, key).isPresent(), nano);
        }
        if (!hold.isEmpty()) {
            if (!reported) LoggerFactory.getLogger("dwcorporate").warn("薪酬结算暂停：{}", hold);
            reported = true;
            return;
        }
        for (String symbol : CorporateLedgerApi.COMPANIES) {
            try {
                run(symbol, now);
            } catch (RuntimeException e) {
                LoggerFactory.getLogger("dwcorporate").warn("薪酬结算未完成（{}）：{}", symbol, e.toString());
            }
        }
    }

    private static void run(String symbol, long now) {
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        CorporateService.Company company = state.companies.get(symbol);
        if (company.members.values().stream().noneMatch(m -> m.active || m.payroll != null && m.payroll.lastEarned > 0)) return;
        String before = CorporateService.GSON.toJson(state);
        CorporateService.Tx tx = new CorporateService.Tx(snapshot, state, symbol, "SYSTEM", now);
        for (Member m : company.members.values()) {
            if (m.active && now >= m.nextDue) {
                CorporateService.accrue(state, m, now);
                if (m.payroll.lastAllowance > 0) tx.log(m.name + " 本日工资 " + m.payroll.lastAllowance + " CR（在线满1小时，发放比例 " + m.payroll.lastPercent + "%）");
                pay(tx, m);
                if (m.payroll.lastEarned > 0) tx.log("公账不足，欠 " + m.name + " 工资 " + m.payroll.lastEarned + " CR，到账后补发");
            } else if (m.payroll != null && m.payroll.lastEarned > 0) pay(tx, m);
            if (m.active && symbol.equals(m.company)) {
                // A new benefit day opens the daily cap again.
                if (now >= m.benefitNextDue) {
                    m.dayEarned = 0;
                    m.benefitNextDue = PayrollCalendar.nextMidnight(now);
                }
                CorporateBenefits.accrue(tx, m);
            }
        }
        // An owed first-hire reward is paid once the bank, less the wages still owed, covers it.
        if (CorporateEmployment.due(company, tx.wallet("B:" + symbol).bank() - CorporateService.debt(company))) CorporateEmployment.pay(tx);
        if (tx.operations.isEmpty() && CorporateService.GSON.toJson(state).equals(before)) return;
        CorporateService.save(tx, "薪酬结算");
    }

    /** Pays what the member is owed as far as the company bank covers it. */
    private static void pay(CorporateService.Tx tx, Member m) {
        long amount = Math.min(m.payroll.lastEarned, tx.wallet("B:" + tx.symbol).bank());
        if (amount <= 0 || CorporateLedgerApi.player(m.name) == null) return;
        tx.move("B:" + tx.symbol, "P:" + m.name, "CR", amount);
        m.payroll.lastEarned -= amount;
        if (m.payroll.lastEarned == 0) m.payroll.lastPaidDay = PayrollCalendar.day(tx.now);
        tx.company.paidSalary = Math.addExact(tx.company.paidSalary, amount);
        tx.log("发放工资 " + m.name + " " + amount + " CR" + (m.payroll.lastEarned > 0 ? "，仍欠 " + m.payroll.lastEarned + " CR" : ""));
    }

    /**
     * Closes the member's payroll day once a calendar day: a whole hour online earns the daily base
     * at the allowance percent (PayrollCalendar.accrue counts whole hours; the day passes at most
     * one). The next due is the following midnight.
     */
    static synchronized void accrue(CorporateService.State state, Member m, long now) {
        PayrollCalendar.Account account = m.payroll;
        account.lastAllowance = 0;
        if (m.active && PayrollCalendar.day(now) > account.lastAccruedDay) {
            long played = TODAY.getOrDefault(m.name, 0L);
            TODAY.remove(m.name);
            PayrollCalendar.accrue(account, PayrollCalendar.profile(state.payroll, m.name, now), played > 0, now,
                    Math.min(played, PayrollCalendar.QUALIFY_NANOS), 0);
            account.lastAccruedDay = PayrollCalendar.day(now);
        }
        m.nextDue = Math.max(m.nextDue, PayrollCalendar.nextMidnight(now));
    }

    /** Logout closes the session; a session of a whole playable hour restarts the allowance decay. */
    static void logout(ServerPlayer player) {
        String key = CorporateLedgerApi.playerKey(player.m_36316_().getName());
        PayrollCalendar.Session session;
        long total;
        synchronized (CorporatePayrollRuntime.class) {
            session = key == null ? null : SESSIONS.remove(key);
            if (session == null) return;
            long before = session.playableNanos();
            total = session.finish(System.nanoTime());
            TODAY.merge(key, total - before, Long::sum);
            if (total < PayrollCalendar.QUALIFY_NANOS) return;
        }
        long now = time(System.currentTimeMillis());
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        if (CorporateService.employer(state, key).isEmpty()
                || !PayrollCalendar.logout(PayrollCalendar.profile(state.payroll, key, now), now, total)) return;
        CorporateLedgerApi.Result result = CorporateLedgerApi.commit(snapshot.revision(),
                CorporateService.GSON.toJsonTree(state).getAsJsonObject(), List.of(), "薪酬会话结束", key);
        if (!result.ok()) LoggerFactory.getLogger("dwcorporate").warn("薪酬会话未保存：{}", result.message());
    }
}
