/*
 * Drives payroll, the protection benefit and identity binding by writing member records straight
 * into the ledger's stored state and letting server ticks act on them. One game serves every test,
 * so each test hires into its own company and uses its own player to keep the tests independent of
 * run order. Helpers build a service Request, send it as a named player's Action and parse the
 * JSON view, while store commits an edited state against the snapshot's revision.
 */
package cn.evtaro.dwcorporate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Payroll, the protection benefit and identity binding, run by the server tick over stored state already due. */
class PayrollTest {
    static Main game;

    /**
     * Logs in every player the tests use and makes boss an operator before any test runs; boss is
     * the one who sets wages and hires.
     */
    @BeforeAll static void start(@TempDir Path dir) {
        game = Main.start(dir);
        for (String name : new String[] {"bob", "carol", "dave", "erin", "boss"}) game.run("login " + name);
        game.run("op boss");
        game.run("tick 20");
    }

    @AfterAll static void stop() { game.stop(); }

    /**
     * Only action, target, role and amount vary; the remaining numeric fields are zero and both
     * text fields are empty.
     */
    static CorporateService.Request request(String action, String target, String role, long amount) {
        return new CorporateService.Request(action, target, role, amount, 0, 0, 0, 0, "", "");
    }

    /**
     * A revision of -1 is passed for view and wage requests, while hire passes the revision read
     * from a fresh view.
     */
    static CorporatePackets.View reply(String who, String company, long revision, CorporateService.Request request) {
        var actor = CorporateMod.actor(game.server().m_6846_().byName(who));
        return CorporateService.reply(actor, new CorporatePackets.Action("t", true, company, revision, request));
    }

    static JsonObject view(String who, String company) {
        return JsonParser.parseString(reply(who, company, -1, request("view", "", "", 0)).json()).getAsJsonObject();
    }

    static CorporateService.Member member(String company, String name) {
        return CorporateService.read(CorporateLedgerApi.snapshot()).companies.get(company).members.get(name);
    }

    static long balance(String account) { return CorporateLedgerApi.snapshot().balance(account); }

    /** The board sets the STAFF wage and hires the player; the bank gets its funds. */
    static void hire(String company, String player, long bank) {
        reply("boss", company, -1, request("role_wage", "", "STAFF", 240));
        // The hire must carry the revision the board last saw, so it is read from a view taken
        // right after the wage change.
        long revision = view("boss", company).get("revision").getAsLong();
        assertTrue(reply("boss", company, revision, request("hire", player, "STAFF", 0)).status().startsWith("已录用"));
        // A bank of 0 skips the credit, which leaves the SHELTER bank empty for the protection
        // test.
        if (bank > 0) CorporateLedgerApi.credit("B:" + company, bank);
    }

    /** Stores a change of the member's record, as a state the payroll reaches later. */
    static void store(String company, String name, Consumer<CorporateService.Member> change) {
        // The edit is committed against the snapshot's revision, and the commit must report ok, so
        // a change made between read and commit fails the test.
        var snapshot = CorporateLedgerApi.snapshot();
        var state = CorporateService.read(snapshot);
        change.accept(state.companies.get(company).members.get(name));
        assertTrue(CorporateLedgerApi.commit(snapshot.revision(), CorporateService.GSON.toJsonTree(state).getAsJsonObject(),
                List.of(), "test", "").ok());
    }

    @Test void duePayIsPaidFromTheBankAndJournaled() {
        hire("AGRO", "bob", 1000);
        var bob = member("AGRO", "bob");
        assertEquals(List.of("bob", "AGRO", true), List.of(bob.player, bob.company, bob.payroll != null));
        assertTrue(CorporateEmployment.uuid(CorporateService.read(CorporateLedgerApi.snapshot()).employment.identities.get("bob")));
        long before = balance("P:bob");
        // nextDue of 1 puts the pay date long past, so the next ticks settle the 120 at once.
        store("AGRO", "bob", m -> { m.payroll.lastEarned = 120; m.nextDue = 1; });
        game.run("tick 20");
        assertEquals(before + 120, balance("P:bob"));
        // The bank started at 1000, so paying 120 leaves 880.
        assertEquals(880, balance("B:AGRO"));
        var last = CorporateLedgerApi.journal("B:AGRO").getLast();
        assertEquals(new CorporateLedgerApi.Movement("B:AGRO", "P:bob", "CR", 120), last.movement());
        assertEquals("薪酬结算", last.title());
        JsonObject agro = view("bob", "AGRO").getAsJsonArray("companies").get(0).getAsJsonObject();
        // The member's own view shows the same bank, the 120 as paid salary and no debt.
        assertEquals(List.of(880L, 120L, 0L), List.of(agro.get("bank").getAsLong(), agro.get("paidSalary").getAsLong(), agro.get("debt").getAsLong()));
        // After paying, the next due time is moved past the present.
        assertTrue(member("AGRO", "bob").nextDue > System.currentTimeMillis());
    }

    @Test void payAndTheFirstHireRewardTheBankCannotCoverStayOwedUntilFundsArrive() {
        // FRESH_CONFIRM is passed as the request's first text field.
        reply("boss", "MEDIC", -1, new CorporateService.Request("initialize_fresh", "", "", 0, 0, 0, 0, 0, CorporateEmployment.FRESH_CONFIRM, ""));
        hire("MEDIC", "carol", 300);
        store("MEDIC", "carol", m -> m.payroll.lastEarned = 500);
        game.run("tick 20");
        assertEquals(0, balance("B:MEDIC"));
        // 500 is owed but the bank holds only 300, so it pays what it has, drops to 0 and records
        // the remaining 200 as debt.
        assertEquals(200, CorporateService.debt(CorporateService.read(CorporateLedgerApi.snapshot()).companies.get("MEDIC")));
        assertEquals(200, view("carol", "MEDIC").getAsJsonObject("self").get("owed").getAsLong());
        long paid = balance("P:carol");
        game.run("tick 20");
        // With the bank still empty, a further tick pays carol nothing.
        assertEquals(paid, balance("P:carol"));
        CorporateLedgerApi.credit("B:MEDIC", 1000);
        game.run("tick 20");
        // Once 1000 arrives the tick pays the owed 200 plus a further 720, leaving 1000 - 200 -
        // 720 = 80 in the bank, and lastEarned drops to 0.
        assertEquals(paid + 200 + 720, balance("P:carol"));
        assertEquals(80, balance("B:MEDIC"));
        assertEquals(0, member("MEDIC", "carol").payroll.lastEarned);
        assertEquals("已发放", view("carol", "MEDIC").getAsJsonObject("self").get("firstHireRewardStatus").getAsString());
    }

    @Test void aHeldClockPaysNothingAndAWallClockJumpingForwardHoldsIt() throws InterruptedException {
        hire("SALVAGE", "dave", 1000);
        store("SALVAGE", "dave", m -> m.payroll.lastEarned = 50);
        // Setting the safe clock nine hours ahead of the wall clock makes the wall clock look as
        // if it had jumped backward, which holds payroll.
        synchronized (CorporatePayrollRuntime.class) { CorporatePayrollRuntime.CLOCK.safeClockMillis = System.currentTimeMillis() + 9 * 3_600_000L; }
        long before = balance("P:dave");
        game.run("tick 40");
        assertEquals(before, balance("P:dave"));
        String reason = view("dave", "SALVAGE").getAsJsonObject("self").get("payrollHeld").getAsString();
        assertTrue(reason.startsWith("检测到现实时钟向后跳变"));
        // While payroll is held, a hire is refused with the same reason text, so erin stays free
        // for the SHELTER test.
        assertEquals(reason, reply("boss", "SALVAGE", view("boss", "SALVAGE").get("revision").getAsLong(),
                request("hire", "erin", "STAFF", 0)).status());
        // Clearing the hold lets the next ticks pay the 50 that was waiting.
        CorporatePayrollRuntime.clear();
        game.run("tick 20");
        assertEquals(before + 50, balance("P:dave"));
        long now = System.currentTimeMillis(); // the wall clock jumps three hours while milliseconds pass
        CorporatePayrollRuntime.time(now);
        Thread.sleep(5);
        // Only about 5 ms pass between the two readings but the wall clock moves three hours,
        // which is recorded as a forward jump.
        CorporatePayrollRuntime.time(now + 3 * 3_600_000L);
        assertTrue(CorporatePayrollRuntime.held().startsWith("检测到现实时钟向前跳变"), CorporatePayrollRuntime.held());
        // Cleared again so the hold cannot leak into tests that run later on the shared game.
        CorporatePayrollRuntime.clear();
    }

    @Test void aPayrollDayWhoseClocksFallBackEndsAtTheNextMidnight() {
        ZoneId zone = PayrollCalendar.ZONE;
        // ZONE is a shared static, so the finally block puts the previous zone back even if the
        // assertion fails.
        PayrollCalendar.ZONE = ZoneId.of("America/New_York");
        try {
            // On the day the zone falls back from UTC-4 to UTC-5, 16:00 UTC is 11:00 local, and
            // the next local midnight is 05:00 UTC rather than 04:00, so that payroll day lasts 25
            // hours.
            assertEquals(Instant.parse("2026-11-02T05:00:00Z").toEpochMilli(),
                    PayrollCalendar.nextMidnight(Instant.parse("2026-11-01T16:00:00Z").toEpochMilli()));
        } finally { PayrollCalendar.ZONE = zone; }
    }

    @Test void protectionBenefitStopsAtTheDailyCapAndIsTakenBackOnLeaving() {
        hire("SHELTER", "erin", 0);
        long now = System.currentTimeMillis();
        // A rate of 100 with five hours accrued would exceed the daily cap, so the payout is cut
        // off at the cap.
        store("SHELTER", "erin", m -> { m.protectionRate = 100; m.lastAccrued = now - 5 * 3_600_000L; });
        game.run("tick 20");
        assertEquals(ContributionProgressionState.DAILY_REWARD_CAP, CorporateLedgerApi.contribution("erin"));
        assertEquals(100, member("SHELTER", "erin").dayEarned);
        // The asserted value equals the cap checked above, so further ticks that day add nothing.
        game.run("tick 40");
        assertEquals(100, CorporateLedgerApi.contribution("erin"));
        // Leaving takes back all of the day's benefit, so erin's contribution returns to 0.
        reply("erin", "SHELTER", view("erin", "SHELTER").get("revision").getAsLong(), request("leave", "", "", 0));
        assertEquals(0, CorporateLedgerApi.contribution("erin"));
    }
}
