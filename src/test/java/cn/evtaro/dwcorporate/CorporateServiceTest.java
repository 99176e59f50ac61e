/*
 * Drives the corporate service on one running game shared by all the tests. Players log in once in
 * start, and the ledger and company data carry from one test to the next, which is why
 * staffCompany checks the roster before hiring. Actions reach the server in two ways. send pushes
 * a CorporatePackets.Action over the mod channel from the logged-in client and then ticks. reply
 * calls CorporateService.reply directly and returns the View. Guarded personnel actions carry a
 * ledger revision read from a freshly served view, and -1 is passed where the test supplies no
 * revision.
 */
package cn.evtaro.dwcorporate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The directory, personnel, wages and job applications through the mod's packets and dispatcher. */
class CorporateServiceTest {
    static Main game;

    @BeforeAll static void start(@TempDir Path dir) {
        // The game is static and started once, so companies, members, wages and balances built by
        // one test remain visible to every later test in this class.
        game = Main.start(dir);
        for (String name : new String[] {"alice", "bob", "carol", "dave", "erin", "frank", "gina", "hank", "boss"})
            game.run("login " + name);
        // Only boss is made operator; the tests use boss as the board acting over all companies.
        game.run("op boss");
        game.run("tick 20");
    }

    @AfterAll static void stop() { game.stop(); }

    /**
     * Fills the remaining numeric slots of Request with zero and the last text slot with an empty
     * string, so each test names just the fields its action reads.
     */
    static CorporateService.Request request(String action, String target, String role, long amount, long id, String text) {
        return new CorporateService.Request(action, target, role, amount, 0, 0, 0, id, text, "");
    }

    /** Sends the Action as the client of that player over the channel and lets the server answer. */
    static void send(String who, String company, long revision, CorporateService.Request request) {
        // Logging the player in makes them the client whose connection CHANNEL.sendToServer uses.
        game.run("login " + who);
        CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action("t", true, company, revision, request));
        // The packet is handled on the server only as the game ticks, so assertions made right
        // after send see the result of this tick.
        game.run("tick");
    }

    /** The reply the dispatcher gives the player for the action at the given revision. */
    static CorporatePackets.View reply(String who, String company, long revision, CorporateService.Request request) {
        // Builds the actor from the server's player object by name, so the player must have logged
        // in during start.
        var actor = CorporateMod.actor(game.server().m_6846_().byName(who));
        return CorporateService.reply(actor, new CorporatePackets.Action("t", true, company, revision, request));
    }

    static JsonObject view(String who, String company) {
        // A view is requested with revision -1, and its JSON text is parsed so that tests can read
        // fields such as revision, members and self.
        return JsonParser.parseString(reply(who, company, -1, request("view", "", "", 0, 0, "")).json()).getAsJsonObject();
    }

    /** A guarded personnel action acting on a freshly served view. */
    static CorporatePackets.View personnel(String who, String company, CorporateService.Request request) {
        // Reads the revision of a view served just now and passes it with the action, so the
        // staleness check on personnel actions passes unless the ledger changes in between.
        return reply(who, company, view(who, company).get("revision").getAsLong(), request);
    }

    /**
     * Decodes the company state from the current ledger snapshot, so each call reflects every
     * commit made so far.
     */
    static CorporateService.State state() { return CorporateService.read(CorporateLedgerApi.snapshot()); }

    static void staffCompany(String company, String ceo, long staffWage) {
        // Wages are set by boss before any hire. The CEO wage is fixed at 300, and only the staff
        // wage varies per test.
        reply("boss", company, -1, request("role_wage", "", "CEO", 300, 0, ""));
        reply("boss", company, -1, request("role_wage", "", "STAFF", staffWage, 0, ""));
        var member = state().companies.get(company).members.get(ceo);
        // Hires the CEO only when they are absent or inactive, so that tests sharing a company can
        // each call this in any order.
        if (member == null || !member.active)
            assertTrue(personnel("boss", company, request("hire", ceo, "CEO", 0, 0, "")).status().startsWith("已录用"));
    }

    @Test void directoryShowsCompaniesRosterAndOwnEmployment() {
        staffCompany("SHELTER", "gina", 100);
        JsonObject view = view("gina", "SHELTER");
        // The directory lists 4 companies whatever company the viewer belongs to.
        assertEquals(4, view.getAsJsonArray("companies").size());
        JsonObject ceo = view.getAsJsonArray("members").get(0).getAsJsonObject();
        assertEquals("gina", ceo.get("name").getAsString());
        assertEquals("总经理", ceo.get("roleLabel").getAsString());
        assertEquals("SHELTER", view.getAsJsonObject("self").get("company").getAsString());
        assertTrue(view.get("canReviewJobs").getAsBoolean());
        assertTrue(view.has("firstHireHistory") && view.getAsJsonObject("self").has("firstHireRewardStatus"));
    }

    @Test void boardHiresTheFirstMemberAndSetsWagesThroughPackets() {
        long revision = CorporateLedgerApi.snapshot().revision();
        // Sends role_wage with the revision taken before any of these actions, then a view, and
        // then the hire with the revision re-read at that point.
        send("boss", "MEDIC", revision, request("role_wage", "", "CEO", 400, 0, ""));
        send("boss", "MEDIC", revision, request("view", "", "", 0, 0, ""));
        send("boss", "MEDIC", CorporateLedgerApi.snapshot().revision(), request("hire", "carol", "CEO", 0, 0, ""));
        var company = state().companies.get("MEDIC");
        assertEquals(400L, company.roleDailyWages.get("CEO"));
        assertEquals(CorporateService.Role.CEO, company.members.get("carol").role);
        assertTrue(company.members.get("carol").active);
    }

    @Test void applicationApprovedByTheCeoHiresStaffWithTheFirstThreeReward() {
        // initialize_fresh has to carry the FRESH_CONFIRM text, and its reply begins with the
        // recorded prefix.
        assertTrue(reply("boss", "AGRO", -1, request("initialize_fresh", "", "", 0, 0, CorporateEmployment.FRESH_CONFIRM)).status().startsWith("已记录"));
        staffCompany("AGRO", "alice", 200);
        // Funds the company account so that the approval can pay the first-hire reward from it.
        CorporateLedgerApi.credit("B:AGRO", 10_000);
        send("bob", "AGRO", -1, request("job_apply", "", "", 0, 0, "我会种地"));
        // The first queued application is bob's, since AGRO has no earlier applications in this
        // class.
        long id = state().companies.get("AGRO").jobApplications.getFirst().id;
        send("alice", "AGRO", -1, request("job_approve", "", "", 0, id, ""));
        assertEquals("普通职员", view("alice", "AGRO").getAsJsonArray("members").asList().stream()
                .map(m -> m.getAsJsonObject()).filter(m -> m.get("name").getAsString().equals("bob"))
                .findFirst().orElseThrow().get("roleLabel").getAsString());
        assertEquals(600, CorporateLedgerApi.snapshot().balance("P:bob"));
        assertEquals(900, CorporateLedgerApi.snapshot().balance("P:alice"));
        // Leaving is guarded, so bob acts on a view fetched on this line.
        send("bob", "AGRO", view("bob", "AGRO").get("revision").getAsLong(), request("leave", "", "", 0, 0, ""));
        assertFalse(state().companies.get("AGRO").members.get("bob").active);
        // A letter made only of a space is refused with the 1–800 length message.
        assertEquals("应聘说明须为 1—800 字", reply("bob", "AGRO", -1, request("job_apply", "", "", 0, 0, " ")).status());
        // After leaving AGRO, bob can still send a staff application to SALVAGE.
        assertTrue(reply("bob", "SALVAGE", -1, request("job_apply", "", "", 0, 0, "hi")).status().startsWith("职员应聘邮件已发送"));
    }

    @Test void backgroundReportAndAutoHire() {
        staffCompany("SHELTER", "gina", 100);
        CorporateLedgerApi.credit("P:gina", 100);
        send("frank", "SHELTER", -1, request("job_apply", "", "", 0, 0, "想加入"));
        // getLast picks frank's application, since SHELTER may hold applications left by other
        // tests.
        long id = state().companies.get("SHELTER").jobApplications.getLast().id;
        assertTrue(reply("gina", "SHELTER", -1, request("job_background", "", "", 0, id, "")).status().startsWith("已购买"));
        assertEquals(50, CorporateLedgerApi.snapshot().balance("P:gina"));
        // An amount of 1 turns auto-hire on.
        send("gina", "SHELTER", -1, request("job_auto_hire", "", "", 1, 0, ""));
        assertTrue(view("hank", "SHELTER").get("autoHireEnabled").getAsBoolean());
        // With auto-hire on, an application with empty text is answered with immediate hiring
        // instead of the length refusal seen for bob.
        assertTrue(reply("hank", "SHELTER", -1, request("job_apply", "", "", 0, 0, "")).status().startsWith("已自动入职"));
        assertTrue(state().companies.get("SHELTER").members.get("hank").active);
    }

    @Test void rulesRefuseWithTheirMessages() {
        staffCompany("SALVAGE", "dave", 50);
        staffCompany("SHELTER", "gina", 100);
        assertEquals("岗位统一日薪仅可由管理员在政府管理终端核定",
                reply("dave", "SALVAGE", -1, request("role_wage", "", "STAFF", 1, 0, "")).status());
        // Keeps the revision of a view taken now; the credit below moves the ledger on, which
        // makes this revision stale.
        long seen = view("dave", "SALVAGE").get("revision").getAsLong();
        CorporateLedgerApi.credit("B:SALVAGE", 1);
        assertTrue(personnel("dave", "SALVAGE", request("hire", "erin", "STAFF", 0, 0, "")).status().startsWith("已录用"));
        // fire is sent with the old revision and must be refused, while the refused reply still
        // carries a view at the current ledger revision.
        CorporatePackets.View refused = reply("dave", "SALVAGE", seen, request("fire", "erin", "", 0, 0, ""));
        assertEquals("人事视图已过期或人员已变动，请刷新后重试", refused.status());
        assertEquals(CorporateLedgerApi.snapshot().revision(),
                JsonParser.parseString(refused.json()).getAsJsonObject().get("revision").getAsLong());
        // erin, now STAFF, cannot appoint another STAFF member.
        assertEquals("无权录用该岗位：须由政府管理员或更高职级的主管任命",
                personnel("erin", "SALVAGE", request("hire", "frank", "STAFF", 0, 0, "")).status());
        assertTrue(personnel("erin", "SALVAGE", request("leave", "", "", 0, 0, "")).status().startsWith("已办理离职"));
        // After leaving SALVAGE, erin is refused by a different company within the 72-hour window.
        assertEquals("离职后72个现实小时内不能加入其他集团；回原集团仍须正常录用",
                personnel("gina", "SHELTER", request("hire", "erin", "STAFF", 0, 0, "")).status());
        // The original company can still hire erin back through a normal hire.
        assertTrue(personnel("dave", "SALVAGE", request("hire", "erin", "STAFF", 0, 0, "")).status().startsWith("已录用"));
    }

    @Test void aCommitOverAChangedLedgerIsRefused() {
        var snapshot = CorporateLedgerApi.snapshot();
        var state = CorporateService.read(snapshot);
        // Builds a transaction against the snapshot's revision, as the board acting on AGRO.
        var tx = new CorporateService.Tx(snapshot.revision(), state, state.companies.get("AGRO"),
                new CorporateService.Actor("boss", true));
        // Any ledger commit after the snapshot makes the transaction's revision out of date.
        CorporateLedgerApi.credit("B:AGRO", 5);
        // save rejects the write by throwing IllegalArgumentException and does not overwrite the
        // newer ledger.
        var refused = assertThrows(IllegalArgumentException.class, () -> CorporateService.save(tx, "x"));
        assertTrue(refused.getMessage().startsWith("账本已变化"), refused.getMessage());
    }
}
