/*
 * Drives promotion applications, their AI or bound-user review, withdrawal and donations, using
 * server config files written before the one shared game starts. The config sets 100 CR per
 * contribution point with at most 10 points a day, a fee of 2 points for each promotion with no
 * other requirement, and a 24-hour cooldown after an application. It also binds the user reviewer
 * to alice's derived account id and names delegates for AGRO and MEDIC. Each test works with a
 * different player, so the shared state built in start does not collide between tests.
 */
package cn.evtaro.dwcorporate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Promotion applications, the AI and the bound user's reviews, and donations, through the mod's packets. */
class ProgressionTest {
    static Main game;

    @BeforeAll static void start(@TempDir Path dir) throws Exception {
        Path config = Files.createDirectories(dir.resolve("world/serverconfig"));
        // The config must exist under world/serverconfig before Main.start, because it is written
        // only once, ahead of the game's start.
        Files.writeString(config.resolve("dwcorporate-progression.toml"), """
                [donation]
                enabled = true
                crPerPoint = 100
                dailyPointsLimit = 10
                [promotion]
                pendingDays = 7
                applicationCooldownHours = 24
                [promotion.SENIOR_STAFF]
                enabled = true
                fee = 2
                minimumMerit = 0
                minimumCompletedTasks = 0
                minimumTenureDays = 0
                [promotion.MANAGER]
                enabled = true
                fee = 2
                minimumMerit = 0
                minimumCompletedTasks = 0
                minimumTenureDays = 0
                """);
        // The bound user's account id is a name-based UUID built from account:alice, so the bound
        // user's reviews are made as alice.
        String alice = UUID.nameUUIDFromBytes("account:alice".getBytes(StandardCharsets.UTF_8)).toString();
        Files.writeString(config.resolve("dwcorporate-governance.toml"), "userStableAccountId = \"" + alice + "\"\n");
        Files.writeString(config.resolve("ai-review.toml"), "[delegates]\nAGRO = \"alice\"\nMEDIC = \"gina\"\n");
        game = Main.start(dir);
        for (String name : new String[] {"alice", "bob", "carol", "dave", "erin", "gina", "hank", "boss"}) game.run("login " + name);
        game.run("op boss");
        for (String role : new String[] {"CEO", "MANAGER", "SENIOR_STAFF", "STAFF"}) {
            // Every role in both companies gets a wage of 100 before anyone is hired.
            reply("boss", "AGRO", request("role_wage", "", role, 100, 0, ""));
            reply("boss", "MEDIC", request("role_wage", "", role, 100, 0, ""));
        }
        hire("AGRO", "alice", "CEO");
        hire("AGRO", "bob", "STAFF");
        hire("AGRO", "carol", "STAFF");
        hire("AGRO", "dave", "SENIOR_STAFF");
        hire("AGRO", "erin", "STAFF");
        hire("MEDIC", "gina", "CEO");
        hire("MEDIC", "hank", "STAFF");
        // The AGRO bank and each applicant get funds, so donations and promotion costs can be
        // paid; MEDIC's bank is not credited here.
        CorporateLedgerApi.credit("B:AGRO", 10_000);
        for (String name : new String[] {"bob", "carol", "dave", "erin", "hank"}) CorporateLedgerApi.credit("P:" + name, 2_000);
    }

    @AfterAll static void stop() { game.stop(); }

    static CorporateService.Request request(String action, String target, String role, long amount, long id, String text) {
        return new CorporateService.Request(action, target, role, amount, 0, 0, 0, id, text, "");
    }

    static String reply(String who, String company, CorporateService.Request request) {
        var actor = CorporateMod.actor(game.server().m_6846_().byName(who));
        // Each Action carries the current snapshot revision, so these direct calls are never
        // refused for being out of date.
        long revision = CorporateLedgerApi.snapshot().revision();
        return CorporateService.reply(actor, new CorporatePackets.Action("t", false, company, revision, request)).status();
    }

    static void hire(String company, String who, String role) {
        // A view is requested first, then the hire, and the hire's status must start with the
        // hired text.
        reply("boss", company, request("view", "", "", 0, 0, ""));
        String status = reply("boss", company, request("hire", who, role, 0, 0, ""));
        assertTrue(status.startsWith("已录用"), status);
    }

    /** Sends the Action as that player's client over the channel, then lets the server run a second or two. */
    static void send(String who, String company, CorporateService.Request request) {
        game.run("login " + who);
        // Unlike reply, the request goes over the network channel as the logged-in player's client
        // with revision -1, and tick 40 lets the server process it.
        CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action("t", false, company, -1, request));
        game.run("tick 40");
    }

    static CorporateService.State state() { return CorporateService.read(CorporateLedgerApi.snapshot()); }

    static ContributionProgressionState.Application last(String player) {
        // Keeps the player's last application in the order values() returns them, and throws if
        // the player has none.
        return state().contributionWorkflow.applications.values().stream().filter(a -> a.player.equals(player))
                .reduce((a, b) -> b).orElseThrow();
    }

    static long points(String company, String player) {
        var account = state().companies.get(company).contributions.get(player);
        // A player who has never had a contribution account counts as 0 points.
        return account == null ? 0 : account.points;
    }

    @Test void anAiRoutedPromotionApprovedByTheStandInChangesTheRole() {
        // 200 CR at 100 per point gives bob the 2 points the promotion fee needs.
        send("bob", "AGRO", request("progression_donate", "", "", 200, 0, ""));
        send("bob", "AGRO", request("progression_apply", "", "", 0, 0, "种植区产量翻了一番"));
        var application = last("bob");
        assertEquals("APPROVED", application.status, application.reviewReason);
        assertEquals("AI", application.decisionAuthority);
        assertEquals(CorporateService.Role.SENIOR_STAFF, state().companies.get("AGRO").members.get("bob").role);
        // The 2 points are spent on the fee, leaving bob with 0.
        assertEquals(0, points("AGRO", "bob"));
    }

    @Test void aUserRoutedPromotionIsApprovedByTheBoundUser() {
        reply("dave", "AGRO", request("progression_donate", "", "", 200, 0, ""));
        // Dave, a SENIOR_STAFF member, pays 2 points and applies; the application stays PENDING
        // because it is routed to the bound user.
        assertTrue(reply("dave", "AGRO", request("progression_apply", "", "", 0, 0, "")).startsWith("已提交晋升申请"));
        game.run("tick 40");
        long id = last("dave").id;
        assertEquals("PENDING", last("dave").status);
        // Gina is not the bound user, so her approval is refused and the application stays
        // pending.
        assertEquals("本申请须由已绑定的用户账户审核；当前身份不符或尚未就绪，申请保持待审",
                reply("gina", "AGRO", request("progression_review", "", "", 1, id, "")));
        // Alice, the bound account, approves over the channel, which raises dave to MANAGER with
        // USER as the authority.
        send("alice", "AGRO", request("progression_review", "", "", 1, id, "带班稳定"));
        assertEquals("APPROVED", last("dave").status);
        assertEquals("USER", last("dave").decisionAuthority);
        assertEquals(CorporateService.Role.MANAGER, state().companies.get("AGRO").members.get("dave").role);
        assertEquals(0, points("AGRO", "dave"));
    }

    @Test void aDonationCreditsPointsAndPaysTheCompanyBank() {
        long bank = CorporateLedgerApi.snapshot().balance("B:AGRO");
        send("carol", "AGRO", request("progression_donate", "", "", 500, 0, ""));
        // 500 CR at 100 per point is 5 points, taken from carol's 2000 and paid into the AGRO
        // bank.
        assertEquals(5, points("AGRO", "carol"));
        assertEquals(1_500, CorporateLedgerApi.snapshot().balance("P:carol"));
        assertEquals(bank + 500, CorporateLedgerApi.snapshot().balance("B:AGRO"));
        // Another 600 CR would bring carol to 11 points, above the daily limit of 10, so it is
        // refused in full.
        assertEquals("今日捐款兑换已达上限：每日最多 10 点，今日已兑换 5 点",
                reply("carol", "AGRO", request("progression_donate", "", "", 600, 0, "")));
        // 99 CR is below the 100 CR needed for one point.
        assertEquals("每 100 CR 兑换 1 点贡献积，捐款金额不足", reply("carol", "AGRO", request("progression_donate", "", "", 99, 0, "")));
    }

    @Test void withdrawalStartsTheCooldownAndAFeeBeyondThePointsIsRefused() {
        assertEquals("贡献积不足", reply("erin", "AGRO", request("progression_apply", "", "", 0, 0, "")));
        var snapshot = CorporateLedgerApi.snapshot(); // three points of protection benefit, kept by the economy
        // Commits the current state unchanged except for a contribution grant of 3 to erin.
        CorporateLedgerApi.commit(snapshot.revision(), snapshot.corporate(), java.util.List.of(), java.util.Map.of("erin", 3L), "津贴", "SYSTEM");
        assertTrue(reply("erin", "AGRO", request("progression_apply", "", "", 0, 0, "")).startsWith("已提交晋升申请"));
        // The fee of 2 is taken when erin applies, so 3 leaves 1.
        assertEquals(1, CorporateLedgerApi.contribution("erin"));
        long id = last("erin").id;
        // Carol cannot withdraw erin's application; only its applicant can.
        assertEquals("没有可撤回的待审晋升申请", reply("carol", "AGRO", request("progression_withdraw", "", "", 0, id, "")));
        assertTrue(reply("erin", "AGRO", request("progression_withdraw", "", "", 0, id, "")).startsWith("已撤回晋升申请"));
        assertEquals("WITHDRAWN", last("erin").status);
        // The withdrawal still starts the 24-hour cooldown, so erin cannot apply again at once.
        assertEquals("晋升冷却中", reply("erin", "AGRO", request("progression_apply", "", "", 0, 0, "")));
        assertEquals(CorporateService.Role.STAFF, state().companies.get("AGRO").members.get("erin").role);
    }

    @Test void theAiRejectsWhenTheCompanyCannotAffordThePromotion() {
        send("hank", "MEDIC", request("progression_donate", "", "", 200, 0, ""));
        // Crediting minus the current balance empties the MEDIC bank before hank applies.
        CorporateLedgerApi.credit("B:MEDIC", -CorporateLedgerApi.snapshot().balance("B:MEDIC"));
        send("hank", "MEDIC", request("progression_apply", "", "", 0, 0, ""));
        var application = last("hank");
        assertEquals("REJECTED", application.status);
        assertTrue(application.reviewReason.startsWith("驳回：公账"), application.reviewReason);
        assertEquals(CorporateService.Role.STAFF, state().companies.get("MEDIC").members.get("hank").role);
    }
}
