/*
 * Tests material tasks, in which the company posts a request for items with a reward held in
 * reserve, a member claims it and hands items over from their inventory, and the bound user
 * accepts the delivery. The class-wide setup binds alice as user, builds AGRO's roster and funds
 * it, and every test then shares that one game, so balances are read before and after each step
 * rather than assumed. corporate sends ordinary company actions at the current ledger revision.
 * material calls the server side of MaterialPackets and adds the status to the reply JSON. publish
 * obtains a fresh permit before each publish. The first test drives the phone app and its item
 * picker from the console.
 */
package cn.evtaro.dwcorporate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Material tasks: the phone app and its item picker from the console, the rules through MaterialPackets. */
class MaterialTest {
    static Main game;

    /** alice is the bound user and AGRO's CEO; bob, carol and dave are AGRO staff; AGRO holds 10 000 CR. */
    @BeforeAll static void start(@TempDir Path dir) throws Exception {
        // The governance file must exist before the game starts, so that alice's account, a UUID
        // derived from "account:alice", is read as the bound user.
        Files.createDirectories(dir.resolve("world/serverconfig"));
        Files.writeString(dir.resolve("world/serverconfig/dwcorporate-governance.toml"), "userStableAccountId = \""
                + UUID.nameUUIDFromBytes("account:alice".getBytes(StandardCharsets.UTF_8)) + "\"\n");
        game = Main.start(dir);
        game.run("op boss");
        for (String name : new String[] {"alice", "bob", "carol", "dave", "boss"}) game.run("login " + name);
        // Both roles get a wage of 100 before anyone is hired into them.
        for (String role : new String[] {"CEO", "STAFF"}) corporate("boss", "role_wage", "", role, 100);
        corporate("boss", "hire", "alice", "CEO", 0);
        for (String name : new String[] {"bob", "carol", "dave"}) corporate("boss", "hire", name, "STAFF", 0);
        // Funds AGRO's account through a console command; the tests then track balances relative
        // to their starting values.
        game.run("pay B:AGRO 10000");
    }

    @AfterAll static void stop() { game.stop(); }

    static String corporate(String who, String action, String target, String role, long amount) {
        return corporate(who, action, target, role, amount, "");
    }

    static String corporate(String who, String action, String target, String role, long amount, String text) {
        var actor = CorporateMod.actor(game.server().m_6846_().byName(who));
        // Reads the current revision at the moment of the call, so guarded actions such as hire
        // pass unless another commit happens first.
        long revision = CorporateLedgerApi.snapshot().revision();
        return CorporateService.reply(actor, new CorporatePackets.Action("t", true, "AGRO", revision,
                new CorporateService.Request(action, target, role, amount, 0, 0, 0, 0, text, ""))).status();
    }

    /** One material operation of the player through the packet's server side; the reply JSON plus its status. */
    static JsonObject material(String who, String operation, String json) {
        CorporatePackets.View view = MaterialPackets.reply(game.server().m_6846_().byName(who),
                new MaterialPackets.Request("r", "t", true, "AGRO", operation, json));
        JsonObject reply = JsonParser.parseString(view.json()).getAsJsonObject();
        // The status travels outside the JSON, so it is copied into the object so that one value
        // carries both.
        reply.addProperty("status", view.status());
        return reply;
    }

    /** alice publishes through the packet with a fresh permit; returns the new task id. */
    static String publish(String requirements, long reward, String extra) {
        // A permit is fetched just before each publish, because a permit is not accepted for a
        // second new request, as aStalePermitOrRevisionIsRefusedWithoutCharging shows.
        String permit = material("alice", "view", "{}").getAsJsonObject("view").get("publishPermit").getAsString();
        // The body is lenient JSON with single quotes; the random requestId makes each call a new
        // request, not a replay.
        JsonObject reply = material("alice", "publish", "{description:'收货',reward:" + reward + ",minutes:1440,publicMinutes:0,"
                + "contribution:0,external:true,group:false,requirements:" + requirements + ",requestId:'" + UUID.randomUUID()
                + "',publishPermit:'" + permit + "'" + extra + "}");
        assertTrue(reply.get("okay").getAsBoolean(), reply.toString());
        // The new task id is taken from the first #<digits> found in the status text.
        Matcher m = Pattern.compile("#(\\d+)").matcher(reply.get("status").getAsString());
        assertTrue(m.find());
        return m.group(1);
    }

    static long balance(String account) { return CorporateLedgerApi.snapshot().balance(account); }

    static TaskService.Task task(String id) {
        return MaterialTaskService.find(CorporateService.read(CorporateLedgerApi.snapshot()), "AGRO", Long.parseLong(id));
    }

    /** alice, the bound user, accepts the task in the task centre's action on the view she was served. */
    static String approve(String id) {
        var actor = CorporateMod.actor(game.server().m_6846_().byName("alice"));
        // task_approve is guarded, so the revision comes from a view served just before it.
        long revision = JsonParser.parseString(CorporateService.reply(actor, new CorporatePackets.Action("t", true, "AGRO", -1,
                new CorporateService.Request("view", "", "", 0, 0, 0, 0))).json()).getAsJsonObject().get("revision").getAsLong();
        return CorporateService.reply(actor, new CorporatePackets.Action("t", true, "AGRO", revision,
                new CorporateService.Request("task_approve", "", "", 0, 0, 0, 0, Long.parseLong(id), "收讫", ""))).status();
    }

    void click(String label) {
        String screen = game.run("screen");
        // Only widgets printed as active can match, so disabled buttons are skipped.
        Matcher m = Pattern.compile("(?m)^#(\\d+) \\w+ \"[^\"]*" + Pattern.quote(label) + "[^\"]*\" active").matcher(screen);
        assertTrue(m.find(), "no " + label + " in\n" + screen);
        game.run("click " + m.group(1));
    }

    /** Clicks the n-th text box, clears it and types. */
    void type(int nth, String text) {
        Matcher m = Pattern.compile("(?m)^#(\\d+) EditBox \"([^\"]*)\"").matcher(game.run("screen"));
        for (int i = 0; i <= nth; i++) assertTrue(m.find(), "no text box " + nth);
        game.run("click " + m.group(1));
        // Deletes the box's current text one character at a time, using the printed length of its
        // label.
        for (int i = 0; i < m.group(2).length(); i++) game.run("key BACKSPACE");
        game.run("type " + text);
    }

    void pick(String item, String count) {
        // Adds one required item by searching for it, choosing it and then replacing the default
        // count of 1 with the count given.
        click("搜索添加物品");
        type(0, item);
        click("搜索");
        click("minecraft:" + item);
        click("item.minecraft." + item + " ×1");
        type(0, count);
        click("保存需求数量");
    }

    @Test void publishOnThePhoneClaimPreviewConfirmAndGetPaid() {
        long bank = balance("B:AGRO");
        game.run("login alice");
        game.run("phone");
        click("物资委托");
        click("发布物资委托");
        type(0, "收小麦和面包");
        type(1, "200");
        click("选择物资");
        pick("wheat", "16");
        pick("bread", "4");
        click("确认发布并预留报酬");
        String screen = game.run("screen");
        assertTrue(screen.contains("收小麦和面包") && screen.contains("奖励已预留 200 CR"), screen);
        // Publishing moves the 200 reward out of the company account at once.
        assertEquals(bank - 200, balance("B:AGRO"));

        game.run("give bob wheat 20");
        game.run("give bob bread 4");
        game.run("login bob");
        game.run("phone");
        click("物资委托");
        click("收小麦和面包");
        click("确认领取此委托");
        assertTrue(game.run("screen").contains("已承接原件任务"));
        click("提交物品 / 先预览");
        screen = game.run("screen");
        // The preview shows delivered/required plus what this hand-over would add: 0/16 +16 and
        // 0/4 +4.
        assertTrue(screen.contains("0/16 +16") && screen.contains("0/4 +4"), screen);
        click("确认本次物资扣取");
        screen = game.run("screen");
        assertTrue(screen.contains("16/16") && screen.contains("等待用户验收"), screen);
        // bob had 20 wheat, and 16 were taken, leaving 4 in slot 0.
        assertTrue(game.run("hand 0").contains("4 [item item.minecraft.wheat]"));
        assertTrue(game.run("hand 1").contains("hand 1 empty") || !game.run("hand 1").contains("bread"));

        // The task is found as the first one in alice's view.
        String id = material("alice", "view", "{}").getAsJsonObject("view").getAsJsonArray("tasks").get(0)
                .getAsJsonObject().get("id").getAsString();
        long before = balance("P:bob");
        approve(id);
        assertEquals("APPROVED", task(id).status);
        // Approval pays the reserved 200 to the deliverer.
        assertEquals(before + 200, balance("P:bob"));
    }

    @Test void aShortDeliveryStaysOpenAndAnEmptyInventoryGivesNothing() {
        String id = publish("[{item:'minecraft:wheat',count:16},{item:'minecraft:bread',count:4}]", 100, "");
        assertTrue(material("carol", "claim", "{task:'" + id + "',group:''}").get("okay").getAsBoolean());
        JsonObject preview = material("carol", "preview", "{task:'" + id + "'}");
        // With nothing in the inventory, every quantity in the preview is 0.
        assertEquals("[0,0]", preview.getAsJsonObject("preview").get("quantities").toString());
        assertTrue(preview.get("status").getAsString().contains("没有"));
        JsonObject refused = material("carol", "confirm", "{token:'" + preview.getAsJsonObject("preview").get("token").getAsString() + "'}");
        // A confirm on an all-zero preview is refused.
        assertFalse(refused.get("okay").getAsBoolean());

        game.run("give carol wheat 10");
        // The task id is passed unquoted here, showing that a number is accepted as well as a
        // string.
        preview = material("carol", "preview", "{task:" + id + "}");
        assertEquals("[10,0]", preview.getAsJsonObject("preview").get("quantities").toString());
        long paid = balance("P:carol");
        assertTrue(material("carol", "confirm", "{token:'" + preview.getAsJsonObject("preview").get("token").getAsString() + "'}")
                .get("okay").getAsBoolean());
        assertEquals("[10, 0]", task(id).materials.delivered.toString());
        assertEquals("TODO", task(id).status);
        assertEquals(paid, balance("P:carol"));
        preview = material("carol", "preview", "{task:" + id + "}");
        // The next preview takes nothing more, because carol has no wheat or bread left.
        assertEquals("[0,0]", preview.getAsJsonObject("preview").get("quantities").toString());
    }

    @Test void cancelRefundsTheFunderOrCompensatesTheClaimant() {
        long bank = balance("B:AGRO");
        String open = publish("[{item:'minecraft:coal',count:5}]", 300, "");
        assertEquals(bank - 300, balance("B:AGRO"));
        long revision = material("alice", "view", "{}").getAsJsonObject("view").get("revision").getAsLong();
        JsonObject reply = material("alice", "cancel", "{task:'" + open + "',reason:'不再需要',revision:" + revision + "}");
        assertTrue(reply.get("okay").getAsBoolean(), reply.toString());
        assertEquals("CANCELLED", task(open).status);
        // Cancelling an unclaimed task returns the full 300 to the company.
        assertEquals(bank, balance("B:AGRO"));

        String started = publish("[{item:'minecraft:stone',count:10}]", 400, "");
        material("dave", "claim", "{task:'" + started + "'}");
        game.run("give dave stone 3");
        String token = material("dave", "preview", "{task:'" + started + "'}").getAsJsonObject("preview").get("token").getAsString();
        // dave delivers only 3 of the 10 stone before the task is cancelled.
        material("dave", "confirm", "{token:'" + token + "'}");
        long dave = balance("P:dave");
        revision = material("alice", "view", "{}").getAsJsonObject("view").get("revision").getAsLong();
        assertTrue(material("alice", "cancel", "{task:'" + started + "',reason:'提前结束',revision:" + revision + "}").get("okay").getAsBoolean());
        // Once a delivery has been made, cancelling pays the claimant the whole 400, and the
        // company's reserve is not refunded.
        assertEquals(dave + 400, balance("P:dave"));
        assertTrue(task(started).materialCompensated);
        assertEquals(bank - 400, balance("B:AGRO"));
    }

    @Test void aStalePermitOrRevisionIsRefusedWithoutCharging() {
        String permit = material("alice", "view", "{}").getAsJsonObject("view").get("publishPermit").getAsString();
        String body = "{description:'木头',reward:50,minutes:60,publicMinutes:0,contribution:0,external:true,group:false,"
                + "requirements:[{item:'minecraft:oak_log',count:8}],publishPermit:'" + permit + "',requestId:'";
        assertTrue(material("alice", "publish", body + "a1'}").get("okay").getAsBoolean());
        // Repeating requestId a1 is answered as a replay that does not reserve the reward again.
        assertTrue(material("alice", "publish", body + "a1'}").get("status").getAsString().contains("未重复预留报酬"));
        long bank = balance("B:AGRO");
        // A new requestId with the permit already used is refused as expired, and the balance does
        // not change.
        JsonObject stale = material("alice", "publish", body + "a2'}");
        assertFalse(stale.get("okay").getAsBoolean());
        assertTrue(stale.get("status").getAsString().contains("发布确认已过期"));
        assertEquals(bank, balance("B:AGRO"));
        // A cancel with revision 1 is refused, whatever task 1 is.
        JsonObject cancel = material("alice", "cancel", "{task:'1',reason:'x',revision:1}");
        assertFalse(cancel.get("okay").getAsBoolean());
        for (String operation : new String[] {"keepalive", "view"}) {
            // The government desk accepts keepalive without returning a view, while view returns
            // one.
            JsonObject desk = JsonParser.parseString(MaterialPackets.reply(game.server().m_6846_().byName("alice"),
                    new MaterialPackets.Request("k", "t", false, "GOVERNMENT", operation, "{}")).json()).getAsJsonObject();
            assertTrue(desk.get("okay").getAsBoolean() && desk.has("view") == operation.equals("view"), desk.toString());
        }
    }

    @Test void aPartialDeliveryAtExpiryIsPaidProRataAfterReview() {
        String id = publish("[{item:'minecraft:paper',count:10},{item:'minecraft:string',count:10}]", 400, "");
        material("carol", "claim", "{task:'" + id + "'}");
        assertTrue(task(id).timing.acceptedAt > 0 && task(id).timing.deadline > 0);
        game.run("give carol paper 5");
        String token = material("carol", "preview", "{task:'" + id + "'}").getAsJsonObject("preview").get("token").getAsString();
        assertTrue(material("carol", "confirm", "{token:'" + token + "'}").get("okay").getAsBoolean());
        // The stored deadline is already past, as after a day offline.
        var snapshot = CorporateLedgerApi.snapshot();
        var state = CorporateService.read(snapshot);
        // Moves the stored deadline into the past and commits the state straight to the ledger, so
        // that the sweep treats the task as expired.
        MaterialTaskService.find(state, "AGRO", Long.parseLong(id)).timing.deadline = System.currentTimeMillis() - 1000;
        assertTrue(CorporateLedgerApi.commit(snapshot.revision(), CorporateService.GSON.toJsonTree(state).getAsJsonObject(),
                java.util.List.of(), "test", "").ok());
        // The sweep sends the partly delivered task to review instead of closing it.
        CorporateService.expireTasks();
        assertEquals("SUBMITTED", task(id).status);
        assertEquals("PARTIAL_EXPIRY", task(id).materialReviewMode);
        long carol = balance("P:carol");
        approve(id);
        // 5 of the 20 items required were delivered, so the pay is 400 × 5 / 20 = 100, and the
        // task reopens as OPEN.
        assertEquals(carol + 100, balance("P:carol"));
        assertEquals("OPEN", task(id).status);
        assertEquals("[5, 0]", task(id).materials.delivered.toString());
    }

    @Test void aGroupClaimLocksTheGroupsShares() {
        corporate("dave", "task_group_create", "", "", 0, "运输队");
        var group = CorporateService.read(CorporateLedgerApi.snapshot()).companies.get("AGRO").groups.stream()
                .filter(g -> g.leader.equals("dave")).findFirst().orElseThrow();
        // Gives dave 100 percent of the group's shares.
        corporate("dave", "task_group_set", group.id, "dave", 100, "搬运");
        // The confirmation passes the next version number, that is the version read before the set
        // plus one.
        corporate("dave", "task_group_confirm", group.id, "", group.version + 1, "");
        // The extra field overrides the group:false written earlier in the body, so the task can
        // be claimed by a group.
        String id = publish("[{item:'minecraft:leather',count:2}]", 80, ",group:true");
        JsonObject claim = material("dave", "claim", "{task:'" + id + "',group:'" + group.id + "'}");
        assertTrue(claim.get("okay").getAsBoolean(), claim.toString());
        assertEquals(group.id, task(id).groupId);
        // Claiming copies the group's shares onto the task, and the preview then carries those
        // shares.
        assertEquals(100, task(id).groupShares.get("dave").percent);
        game.run("give dave leather 2");
        JsonObject preview = material("dave", "preview", "{task:'" + id + "'}").getAsJsonObject("preview");
        assertEquals("[2]", preview.get("quantities").toString());
        assertTrue(preview.getAsJsonObject("shares").has("dave"));
    }
}
