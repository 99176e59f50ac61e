/*
 * Tests civic records against a running game. Setup writes a governance config naming an id
 * derived from alice's account, logs players in, has boss hire alice as CEO and bob as staff of
 * AGRO, and credits AGRO's account. act reads a fresh revision before each request. approved runs
 * one publish, claim, submit and approve cycle. The tests then drive the phone and computer
 * screens with click, call CivicRecords.handle directly, and check CivicRules on a standalone
 * State.
 */
package cn.evtaro.dwcorporate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The civic record: records from approved tasks, the phone and computer pages, and the rules. */
class CivicTest {
    Main game;

    @BeforeEach void start(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("world/serverconfig/dwcorporate-governance.toml");
        Files.createDirectories(config.getParent());
        // UUID.nameUUIDFromBytes gives the same name-based id for "account:alice" on every run.
        Files.writeString(config, "userStableAccountId = \"" + UUID.nameUUIDFromBytes("account:alice".getBytes(StandardCharsets.UTF_8)) + "\"\n");
        game = Main.start(dir);
        for (String name : new String[] {"alice", "carol", "bob", "boss"}) game.run("login " + name);
        game.run("op boss");
        game.run("tick 20");
        for (String[] hire : new String[][] {{"alice", "CEO"}, {"bob", "STAFF"}}) {
            // A wage is set for the role before each hire, with amount 100.
            act("boss", "role_wage", "", hire[1], 100, 0, "");
            assertTrue(act("boss", "hire", hire[0], hire[1], 0, 0, "").startsWith("已录用"));
        }
        // Gives AGRO funds for the 50 CR reward that approved publishes.
        CorporateLedgerApi.credit("B:AGRO", 1_000);
    }

    @AfterEach void stop() { game.stop(); }

    String act(String who, String action, String target, String role, long amount, long id, String text) { return act(who, action, target, role, amount, 0, id, text); }

    String act(String who, String action, String target, String role, long amount, int minutes, long id, String text) {
        var actor = CorporateMod.actor(game.server().m_6846_().byName(who));
        // A "view" request with revision −1 reads the current revision, so the request that
        // follows is never stale.
        var view = new CorporateService.Request("view", "", "", 0, 0, 0, 0);
        long revision = JsonParser.parseString(CorporateService.reply(actor, new CorporatePackets.Action("t", true, "AGRO", -1, view)).json())
                .getAsJsonObject().get("revision").getAsLong();
        // minutes fills the fifth slot, which approved uses as the task deadline.
        var request = new CorporateService.Request(action, target, role, amount, minutes, 0, 0, id, text, "");
        return CorporateService.reply(actor, new CorporatePackets.Action("t", true, "AGRO", revision, request)).status();
    }

    /** alice publishes a task, the player claims and reports it, alice approves. */
    void approved(String player) {
        act("alice", "task_publish", "", "", 50, 60, 0, "修补北侧围栏");
        // The newly published task is the last one in AGRO's list in the ledger.
        long id = CorporateService.read(CorporateLedgerApi.snapshot()).companies.get("AGRO").tasks.getLast().id;
        act(player, "task_claim", "", "", 0, id, "");
        act(player, "task_submit", "", "", 0, id, "围栏已修好");
        // The approval status must name the 50 CR reward paid.
        assertTrue(act("alice", "task_approve", "", "", 0, id, "验收通过").contains("50 CR"));
    }

    void click(String label) {
        String screen = game.run("screen");
        // Matches "#<n> <word> \"…label" and clicks the first hit, so a label must be unique
        // within the screen text.
        Matcher m = Pattern.compile("(?m)^#(\\d+) \\w+ \"[^\"]*" + Pattern.quote(label)).matcher(screen);
        assertTrue(m.find(), "no " + label + " in\n" + screen);
        game.run("click " + m.group(1));
    }

    JsonObject civic(String who, String action, JsonObject data) {
        return CivicRecords.handle(game.server().m_6846_().byName(who), action, data);
    }

    @Test void anApprovedTaskIsListedPublishedAndShownInTheChronicle() {
        approved("bob");
        game.run("login bob");
        game.run("phone");
        click("个人履历");
        assertTrue(game.run("screen").contains("项目 1 / 交付 0 / 委托 0 / 协作 0"), game.run("screen"));
        click("查看真实结案");
        click("集团项目履历");
        // The summary button is clicked twice before the withdraw option appears.
        click("自愿刊登此条摘要");
        click("自愿刊登此条摘要");
        assertTrue(game.run("screen").contains("撤下此条纪事"), game.run("screen"));
        click("返回记录列表");
        click("档案");
        click("私人卡片");
        click("私人卡片");
        assertTrue(game.run("screen").contains("公开卡片 · 点击隐藏"), game.run("screen"));
        game.run("login carol");
        game.run("computer");
        click("世界纪事");
        assertTrue(game.run("screen").contains("bob · 集团项目履历"), game.run("screen"));
        JsonObject view = civic("bob", "view", new JsonObject());
        JsonObject withdraw = new JsonObject();
        // Withdraws the first listed event by its id, with visible 0, at the current revision.
        withdraw.addProperty("id", view.getAsJsonArray("events").get(0).getAsJsonObject().get("id").getAsString());
        withdraw.addProperty("visible", 0);
        withdraw.addProperty("revision", view.get("revision").getAsLong());
        assertTrue(civic("bob", "publish", withdraw).get("okay").getAsBoolean());
        click("刷新真实记录");
        // After the refresh, the withdrawn entry is gone from carol's chronicle view.
        assertFalse(game.run("screen").contains("bob · 集团项目履历"), game.run("screen"));
    }

    @Test void changesNeedAnUnlockAPublicEventAndTheCurrentRevision() {
        approved("bob");
        long revision = civic("bob", "view", new JsonObject()).get("revision").getAsLong();
        JsonObject equip = new JsonObject();
        equip.addProperty("title", "STEWARD");
        equip.addProperty("style", "FIELD");
        equip.addProperty("revision", revision);
        // STEWARD is still locked after one approved project, so the equip is refused.
        JsonObject refused = civic("bob", "equip", equip);
        assertFalse(refused.get("okay").getAsBoolean());
        assertEquals("该称号尚未解锁", refused.get("message").getAsString());
        equip.addProperty("title", "FIRST");
        assertTrue(civic("bob", "equip", equip).get("okay").getAsBoolean());
        // Repeating the same equip with the now outdated revision gets the record-updated message.
        assertEquals("履历已更新，请刷新后核对", civic("bob", "equip", equip).get("message").getAsString());
        CivicRules.State state = new CivicRules.State();
        // An event recorded with these flags cannot be published: publish throws.
        CivicRules.record(state, "bob", "rescue:carol:3", "RESCUE", "私人协作", 1000, true, false);
        assertThrows(IllegalArgumentException.class, () -> CivicRules.publish(state, "bob", "rescue:carol:3", true));
    }

    @Test void theSamePartnerCountsOncePerWindowAndAnEventOnce() {
        CivicRules.State state = new CivicRules.State();
        long day = 86_400_000L;
        assertTrue(CivicRules.record(state, "bob", "task:AGRO:1", "PROJECT", "", day, true, true));
        // Recording the same event id twice returns false the second time.
        assertFalse(CivicRules.record(state, "bob", "task:AGRO:1", "PROJECT", "", day, true, true));
        CivicRules.record(state, "bob", "task:AGRO:2", "PROJECT", "", 2 * day, true, true);
        CivicRules.record(state, "bob", "task:AGRO:3", "PROJECT", "", 3 * day, true, true);
        // Three projects on days 1 to 3 unlock exactly FIRST and AMBER.
        assertEquals(Set.of("FIRST", "AMBER"), CivicRules.profile(state, "bob").unlocks);
        CivicRules.record(state, "bob", "task:AGRO:4", "PROJECT", "", 4 * day, true, true);
        // A fourth AGRO project and a MEDIC project on day 4 add PARTNER.
        CivicRules.record(state, "bob", "task:MEDIC:1", "PROJECT", "", 4 * day, true, true);
        assertTrue(CivicRules.profile(state, "bob").unlocks.contains("PARTNER"));
    }
}
