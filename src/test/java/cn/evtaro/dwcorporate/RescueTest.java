/*
 * Tests rescue contracts end to end in one game started once for the whole class. One test clicks
 * through the phone by reading the text dump that the console's "screen" command returns. The
 * other tests call RescueService.handle directly with JSON built as strings. act sends a single
 * request, on adds the id and the current version and requires success, and running chains
 * publish, propose and accept into an active contract. The state is shared, so the tests read
 * balances first and then check how much they changed, not the absolute amounts.
 */
package cn.evtaro.dwcorporate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rescue contracts: the phone screen from the console, then the rules through RescueService.handle. */
class RescueTest {
    static Main game;

    @BeforeAll static void start(@TempDir Path dir) {
        // The game is rooted in a temporary directory that JUnit creates, so the world starts
        // empty on each run.
        game = Main.start(dir);
        for (String name : new String[] {"alice", "bob", "carol"}) game.run("login " + name);
        // Funds alice, who publishes every contract; publishing takes the reward from her balance
        // at once (see the revoke test).
        game.run("pay P:alice 5000");
    }

    @AfterAll static void stop() { game.stop(); }

    static ServerPlayer player(String name) { return game.server().m_6846_().byName(name); }

    /**
     * Reads a fresh ledger snapshot on each call, so a balance taken before an action can be
     * compared with one taken after it.
     */
    static long balance(String account) { return CorporateLedgerApi.snapshot().balance(account); }

    static JsonObject act(String who, String action, String json) {
        return RescueService.handle(player(who), action, JsonParser.parseString(json).getAsJsonObject());
    }

    /** The contract as the player sees it after the action on it. */
    static JsonObject on(String who, String action, JsonObject contract, String extra) {
        // The version comes from a new view rather than from the contract passed in, so a stale
        // contract object still works, because only its id is used. extra must start with a comma:
        // with ",\"amount\":\"120\"" and version 3 the body is
        // {"id":"…","version":3,"amount":"120"}.
        JsonObject reply = act(who, action, "{\"id\":\"" + contract.get("id").getAsString() + "\",\"version\":"
                + RescueService.view(player(who), contract.get("id").getAsString()).getAsJsonObject("selected").get("version") + extra + "}");
        // A refusal fails the test and shows the service's message as the reason.
        assertTrue(reply.get("okay").getAsBoolean(), reply.get("message").getAsString());
        return reply.getAsJsonObject("selected");
    }

    /** alice publishes for bob, bob proposes and alice accepts: the running contract. */
    static JsonObject running(String type, long reward, String more) {
        // A new UUID gives each publish its own requestId. more, like BREAD or ESCORT, must start
        // with a comma because it is appended after the audience field.
        JsonObject reply = act("alice", "publish", "{\"acknowledgedRules\":1,\"requestId\":\"" + UUID.randomUUID() + "\",\"title\":\"救援\",\"reward\":\""
                + reward + "\",\"publicMinutes\":\"5\",\"completionMinutes\":\"30\",\"type\":\"" + type + "\",\"scope\":\"INVITED\",\"audience\":\"bob\"" + more + "}");
        assertTrue(reply.get("okay").getAsBoolean(), reply.get("message").getAsString());
        // The reply's selected contract is passed again after its version has changed; this works
        // because on re-reads the version.
        on("bob", "propose", reply.getAsJsonObject("selected"), ",\"group\":\"\"");
        // Returns the contract as alice sees it after she accepts; its status is ACTIVE.
        return on("alice", "accept", reply.getAsJsonObject("selected"), "");
    }

    /** Clicks the first widget whose label contains the text (twice for a confirmation). */
    static String click(String label, int times) {
        String screen = game.run("screen");
        // The pattern matches a dump line such as #12 Button "…label…" and captures the widget
        // number. The first match in screen order wins, so a label must not also appear earlier
        // inside another label.
        Matcher m = Pattern.compile("(?m)^#(\\d+) \\w+ \"[^\"]*" + Pattern.quote(label)).matcher(screen);
        assertTrue(m.find(), "no " + label + " in\n" + screen);
        // Each click uses the number found before the first click, so a confirmation needs the
        // widget to keep its number on the redrawn screen.
        for (int i = 0; i < times; i++) game.run("click " + m.group(1));
        return game.run("screen");
    }

    /** Types into the n-th text box after erasing what it holds. */
    static void type(int nth, String text) {
        // Group 2 holds the box's current text. A text containing a double quote would stop the
        // match.
        Matcher m = Pattern.compile("(?m)^#(\\d+) EditBox \"([^\"]*)\"").matcher(game.run("screen"));
        // Advances nth + 1 times, so the matcher ends on the nth box counting from zero; type(2,
        // …) uses the third box.
        for (int i = 0; i <= nth; i++) assertTrue(m.find(), "no text box " + nth);
        game.run("click " + m.group(1));
        // One backspace per character already shown clears the box before typing.
        for (int i = 0; i < m.group(2).length(); i++) game.run("key backspace");
        game.run("type " + text);
    }

    /** Phone → 任务中心 → 救援 as the player. */
    static void open(String who) {
        // Each open starts again from login and the phone, so the screen's state from earlier
        // steps does not matter.
        game.run("login " + who);
        game.run("phone");
        click("任务中心", 1);
        click("救援", 1);
    }

    @Test void supplyFromPublishToConfirmedHandoverOnThePhone() {
        long bob = balance("P:bob");
        open("alice");
        click("发布个人求援", 1);
        type(0, "急需面包");
        // The third box takes the reward; this 150 is the amount checked later as "150 CR".
        type(2, "150");
        click("下一步", 1);
        type(0, "bob");
        click("配置准确原物资", 1);
        click("添加准确物品", 1);
        click("minecraft:bread", 1);
        click("bread ×1", 1);
        type(0, "8");
        click("确认数量", 1);
        click("返回范围", 1);
        // Two clicks on the same widget: the first asks for confirmation and the second publishes.
        assertTrue(click("核对并发布", 2).contains("150 CR · 招募中"));
        open("bob");
        click("急需面包", 1);
        assertTrue(click("申请承接", 2).contains("已申请承接"));
        open("alice");
        click("急需面包", 1);
        assertTrue(click("确认全部参与者", 2).contains("150 CR · 执行中"));
        // bob must hold the 8 bread the contract requires before the handover preview can take
        // them.
        game.run("give bob minecraft:bread 8");
        open("bob");
        click("进行中", 1);
        click("急需面包", 1);
        assertTrue(click("预览交接", 1).contains("接收方 alice"));
        assertTrue(click("确认扣取并交接", 2).contains("150 CR · 已完成结算"));
        // The reward moves in full to bob only when the handover is confirmed.
        assertEquals(bob + 150, balance("P:bob"));
        assertTrue(CivicRecords.handle(player("bob"), "view", new JsonObject()).toString().contains("急需面包"));
        // Sums the stack counts of every inventory item that MaterialItemCatalog identifies as
        // bread; alice must hold exactly the 8 that bob handed over.
        assertEquals(8, player("alice").m_150109_().f_35974_.stream().filter(s -> MaterialItemCatalog.id(s).equals("minecraft:bread")).mapToInt(s -> s.m_41613_()).sum());
    }

    /**
     * Both are JSON fragments starting with a comma, to be appended to a publish body: BREAD gives
     * a SUPPLY contract its item requirement and ESCORT gives coordinates as strings.
     */
    static final String BREAD = ",\"requirements\":[{\"item\":\"minecraft:bread\",\"count\":8}]", ESCORT = ",\"x\":\"100\",\"y\":\"64\",\"z\":\"0\"";

    @Test void escortAgreedAndSettled() {
        // Worked numbers: 200 is escrowed from alice at publish. bob agrees to the offer of 120,
        // so bob gains 120, the other 80 goes back, and alice ends 120 lower.
        long alice = balance("P:alice"), bob = balance("P:bob");
        JsonObject contract = running("ESCORT", 200, ESCORT);
        assertEquals("ACTIVE", contract.get("status").getAsString());
        // The x coordinate was sent as the string "100" and comes back as a number in destination.
        assertEquals(100, contract.getAsJsonObject("destination").get("x").getAsInt());
        on("alice", "offer", contract, ",\"amount\":\"120\"");
        contract = on("bob", "agree", contract, "");
        assertEquals("SETTLED", contract.get("status").getAsString());
        assertEquals(bob + 120, balance("P:bob"));
        assertEquals(alice - 120, balance("P:alice"));
    }

    @Test void disputeClearsTheOfferAndKeepsTheDeadline() {
        JsonObject contract = running("ESCORT", 100, ESCORT);
        on("alice", "offer", contract, ",\"amount\":\"10\"");
        // A version that does not match is refused before anything changes.
        assertFalse(act("bob", "dispute", "{\"id\":\"" + contract.get("id").getAsString() + "\",\"version\":99,\"reason\":\"x\"}").get("okay").getAsBoolean());
        // Offering moved the contract one version on, so this version passes the check and the
        // empty reason is what gets refused.
        JsonObject empty = act("bob", "dispute", "{\"id\":\"" + contract.get("id").getAsString() + "\",\"version\":" + (contract.get("version").getAsLong() + 1) + ",\"reason\":\"\"}");
        assertEquals("请填写协商原因（最多200字）", empty.get("message").getAsString());
        JsonObject disputed = on("bob", "dispute", contract, ",\"reason\":\"路上遇到尸潮\"");
        assertEquals("DISPUTED", disputed.get("status").getAsString());
        // Opening a dispute clears the pending offer but leaves the deadline unchanged.
        assertEquals("", disputed.get("offerBy").getAsString());
        assertEquals(contract.get("deadline").getAsLong(), disputed.get("deadline").getAsLong());
        assertTrue(RescuePresentation.details(disputed, new JsonObject()).contains("路上遇到尸潮"));
    }

    @Test void revokeRefundsAnOpenContractAndOnlyClosesAccessOnARunningOne() {
        long alice = balance("P:alice");
        JsonObject reply = act("alice", "publish", "{\"acknowledgedRules\":1,\"requestId\":\"r1\",\"title\":\"撤回\",\"reward\":\"300\",\"publicMinutes\":\"5\",\"completionMinutes\":\"5\",\"type\":\"SUPPLY\",\"scope\":\"INVITED\",\"audience\":\"bob\"" + BREAD + "}");
        // Publishing reserves the reward at once, even before anyone has proposed.
        assertEquals(alice - 300, balance("P:alice"));
        assertEquals("REVOKED", on("alice", "revoke", reply.getAsJsonObject("selected"), "").get("status").getAsString());
        assertEquals(alice, balance("P:alice"));
        JsonObject contract = running("SUPPLY", 50, BREAD);
        JsonObject revoked = on("alice", "revoke", contract, "");
        // On a contract that is already running, revoke keeps the status ACTIVE and only sets the
        // revoked flag. bob's view then loses the meeting field.
        assertEquals("ACTIVE", revoked.get("status").getAsString());
        assertTrue(revoked.get("revoked").getAsBoolean());
        assertFalse(RescueService.view(player("bob"), contract.get("id").getAsString()).getAsJsonObject("selected").has("meeting"));
    }

    @Test void sweepExpiresUnansweredAndUndeliveredContractsWithRefunds() {
        // Addressed to carol, who never proposes, so this contract stays open until it expires.
        JsonObject open = act("alice", "publish", "{\"acknowledgedRules\":1,\"requestId\":\"s1\",\"title\":\"过期\",\"reward\":\"70\",\"publicMinutes\":\"1\",\"completionMinutes\":\"1\",\"type\":\"SUPPLY\",\"scope\":\"INVITED\",\"audience\":\"carol\"" + BREAD + "}").getAsJsonObject("selected");
        JsonObject supply = running("SUPPLY", 30, BREAD);
        // 31 minutes ahead is past the 1-minute public window of the open contract and the
        // 30-minute completion window that running sets.
        RescueService.sweep(System.currentTimeMillis() + 31 * 60_000L);
        for (JsonObject contract : new JsonObject[] {open, supply}) {
            JsonObject closed = RescueService.view(player("alice"), contract.get("id").getAsString()).getAsJsonObject("selected");
            assertEquals("EXPIRED", closed.get("status").getAsString());
            // Each expired contract records its full reward as paid back to alice.
            assertEquals(contract.get("reward").getAsLong(), closed.getAsJsonObject("payments").get("alice").getAsLong());
        }
    }

    @Test void aPreviewTokenPastItsDeadlineIsRefused() {
        JsonObject contract = running("SUPPLY", 40, BREAD);
        game.run("give bob minecraft:bread 8");
        // Ahead of the clock, so the one-a-second preview limit never meets another test's preview.
        JsonObject preview = RescueService.preview(player("bob"), contract.get("id").getAsString(), contract.get("version").getAsLong(), System.currentTimeMillis() + 5_000);
        // validPreview checks the preview against the contract it was made for.
        assertTrue(RescuePresentation.validPreview(contract, preview));
        IllegalArgumentException late = org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class,
                () -> RescueService.confirm(player("bob"), preview.get("token").getAsString(), preview.get("until").getAsLong() + 1));
        assertEquals("交接预览已过期，请重新预览", late.getMessage());
        // A token refused as late is gone afterwards, so confirming through handle reports that
        // the preview no longer exists.
        assertEquals("交接预览不存在，请重新预览", act("bob", "confirm", "{\"token\":\"" + preview.get("token").getAsString() + "\"}").get("message").getAsString());
    }

    @Test void anEmptyTitleIsRefusedWithItsMessage() {
        // A title made only of a space is refused as if it were empty.
        JsonObject reply = act("alice", "publish", "{\"acknowledgedRules\":1,\"requestId\":\"t\",\"title\":\" \",\"reward\":\"10\",\"publicMinutes\":\"5\",\"completionMinutes\":\"5\",\"type\":\"ESCORT\",\"scope\":\"INVITED\",\"audience\":\"bob\"" + ESCORT + "}");
        assertFalse(reply.get("okay").getAsBoolean());
        assertEquals("请填写公开标题", reply.get("message").getAsString());
    }
}
