/*
 * Tests company tasks and task groups through CorporateService.reply in one game shared by the
 * class. start writes a governance config naming alice's stable account id, then boss, as
 * operator, sets wages, hires staff and credits AGRO's bank. Each act first serves a view and
 * sends its revision with the action, because guarded actions are refused at a stale revision.
 * Results are read back from a ledger snapshot through CorporateService.read, and edit commits
 * changed state to move deadlines into the past.
 */
package cn.evtaro.dwcorporate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Company tasks and task groups through the dispatcher, with alice as the bound user (AGRO's CEO). */
class TaskTest {
    static Main game;

    @BeforeAll static void start(@TempDir Path dir) throws Exception {
        // The config is written under the game directory before Main.start, so it already exists
        // when the world loads.
        Path config = dir.resolve("world/serverconfig/dwcorporate-governance.toml");
        Files.createDirectories(config.getParent());
        // alice's stable account id is a name-based UUID of "account:alice". The bound-user test
        // depends on this naming alice and not another player.
        String alice = UUID.nameUUIDFromBytes("account:alice".getBytes(StandardCharsets.UTF_8)).toString();
        Files.writeString(config, "userStableAccountId = \"" + alice + "\"\n");
        game = Main.start(dir);
        for (String name : new String[] {"alice", "bob", "carol", "dave", "boss"}) game.run("login " + name);
        game.run("op boss");
        game.run("tick 20");
        // Each role gets a wage of 100 before anyone is hired into it.
        for (String role : new String[] {"CEO", "EXECUTIVE", "STAFF"}) act("boss", "role_wage", "", role, 100, 0, 0, 0, "");
        for (String[] hire : new String[][] {{"alice", "CEO"}, {"bob", "STAFF"}, {"carol", "STAFF"}, {"dave", "EXECUTIVE"}})
            assertTrue(act("boss", "hire", hire[0], hire[1], 0, 0, 0, 0, "").startsWith("已录用"));
        // Task rewards are reserved from B:AGRO, so the bank needs funds before anything is
        // published.
        CorporateLedgerApi.credit("B:AGRO", 10_000);
    }

    @AfterAll static void stop() { game.stop(); }

    static JsonObject view(String who) {
        var actor = CorporateMod.actor(game.server().m_6846_().byName(who));
        // Seven-argument form; the view is asked at revision -1 and returns the revision that
        // later actions must send.
        var request = new CorporateService.Request("view", "", "", 0, 0, 0, 0);
        return JsonParser.parseString(CorporateService.reply(actor, new CorporatePackets.Action("t", true, "AGRO", -1, request)).json()).getAsJsonObject();
    }

    /** Acts on a freshly served view (the guarded actions need one) and returns the status. */
    static String act(String who, String action, String target, String role, long amount, int minutes,
                      int cliff, long id, String text) {
        // Reads the revision just before acting, so the action is checked against current state.
        // This does not hold in aStaleViewIsRefused, which builds its own request.
        long revision = view(who).get("revision").getAsLong();
        var actor = CorporateMod.actor(game.server().m_6846_().byName(who));
        // The arguments fill action, target, role, amount, minutes, a fixed 0, cliff, id and text,
        // with the last field empty.
        var request = new CorporateService.Request(action, target, role, amount, minutes, 0, cliff, id, text, "");
        return CorporateService.reply(actor, new CorporatePackets.Action("t", true, "AGRO", revision, request)).status();
    }

    /**
     * Shorthand for actions that need only a task id and text.
     */
    static String act(String who, String action, long id, String text) { return act(who, action, "", "", 0, 0, 0, id, text); }

    static long publish(long reward, String timing, int minutes, int cliff) {
        // The timing string travels in the role slot and the reward in the amount slot.
        assertTrue(act("alice", "task_publish", "", timing, reward, minutes, cliff, 0, "清点仓库").startsWith("发布公司公开任务"));
        // The task just published is the last one in AGRO's list.
        return task(-1).id;
    }

    static CorporateService.State state() { return CorporateService.read(CorporateLedgerApi.snapshot()); }
    static TaskService.Task task(long id) {
        List<TaskService.Task> tasks = state().companies.get("AGRO").tasks;
        // A negative id selects the newest task instead of searching by id.
        return id < 0 ? tasks.getLast() : tasks.stream().filter(t -> t.id == id).findFirst().orElseThrow();
    }
    static long balance(String account) { return CorporateLedgerApi.snapshot().balance(account); }

    /** Stores a changed task, the way a deadline already in the past would stand. */
    static void edit(long id, Consumer<TaskService.Task> change) {
        var snapshot = CorporateLedgerApi.snapshot();
        var state = CorporateService.read(snapshot);
        change.accept(state.companies.get("AGRO").tasks.stream().filter(t -> t.id == id).findFirst().orElseThrow());
        // Commits against the revision of the snapshot that was read, and requires success, so a
        // concurrent change fails the test instead of being overwritten.
        assertTrue(CorporateLedgerApi.commit(snapshot.revision(), CorporateService.GSON.toJsonTree(state).getAsJsonObject(), List.of(), "test", "test").ok());
    }

    @Test void publishedTaskClaimedSubmittedAndApprovedPaysItsReward() {
        // Worked numbers: publishing 100 lowers B:AGRO by 100. Approval pays bob 100, and C:AGRO
        // ends where it started.
        long bank = balance("B:AGRO"), bob = balance("P:bob"), escrow = balance("C:AGRO");
        long id = publish(100, "", 60, 0);
        assertEquals(bank - 100, balance("B:AGRO"));
        assertEquals("bob 接取任务池 #" + id, act("bob", "task_claim", id, ""));
        assertTrue(act("bob", "task_submit", id, "已清点完毕").startsWith("bob 提交任务"));
        assertTrue(act("alice", "task_approve", id, "合格").startsWith("验收任务 #" + id));
        assertEquals(bob + 100, balance("P:bob"));
        assertEquals(escrow, balance("C:AGRO"));
        assertEquals("APPROVED", task(id).status);
        // bob's view still lists the task after approval.
        assertTrue(view("bob").getAsJsonArray("tasks").asList().stream().anyMatch(t -> t.getAsJsonObject().get("id").getAsLong() == id));
    }

    @Test void aTaskAssignedToAMemberIsSubmittedAndApproved() {
        long carol = balance("P:carol"), escrow = balance("C:AGRO");
        // task_create assigns the task straight to carol, so there is no claim step.
        assertTrue(act("alice", "task_create", "carol", "", 40, 60, 0, 0, "修补北侧围栏").startsWith("派发任务 #"));
        long id = task(-1).id;
        assertTrue(view("carol").getAsJsonArray("tasks").asList().stream().anyMatch(t -> t.getAsJsonObject().get("id").getAsLong() == id));
        assertTrue(act("carol", "task_submit", id, "围栏已修好").startsWith("carol 提交任务"));
        assertTrue(act("alice", "task_approve", id, "合格").startsWith("验收任务 #" + id));
        assertEquals(carol + 40, balance("P:carol"));
        assertEquals(escrow, balance("C:AGRO"));
    }

    /** Clicks the widget whose label contains the text, on the screen shown. */
    static void click(String label) {
        var m = java.util.regex.Pattern.compile("(?m)^#(\\d+) \\w+ \"[^\"]*" + java.util.regex.Pattern.quote(label)).matcher(game.run("screen"));
        assertTrue(m.find(), label + " not on " + game.run("screen"));
        game.run("click " + m.group(1));
    }

    /** Clicks the n-th text box and types into it. */
    static void type(int nth, String text) {
        var m = java.util.regex.Pattern.compile("(?m)^#(\\d+) EditBox").matcher(game.run("screen"));
        for (int i = 0; i <= nth; i++) assertTrue(m.find());
        game.run("click " + m.group(1));
        game.run("type " + text);
    }

    @Test void thePhoneTaskCentrePublishesAndClaims() {
        game.run("login alice");
        game.run("phone");
        click("任务中心");
        click("发布");
        type(0, "看守粮仓一夜");
        // The second text box takes the reward amount.
        type(1, "25");
        click("发布任务");
        click("确认发布任务");
        String screen = game.run("screen");
        assertTrue(screen.contains("发布公司公开任务 #"), screen);
        long id = task(-1).id;
        game.run("login bob");
        game.run("phone");
        click("任务中心");
        click("#" + id + " 可领取");
        click("接取任务");
        click("确认接取任务");
        screen = game.run("screen");
        assertTrue(screen.contains("bob 接取任务池 #" + id) && screen.contains("提交报告"), screen);
        // Cancels the demo task so its 25 goes back to the bank and the task does not stay
        // claimable.
        act("alice", "task_cancel", id, "演示结束");
    }

    @Test void groupTaskPaysItsSplit() {
        long bob = balance("P:bob"), carol = balance("P:carol");
        assertTrue(act("bob", "task_group_create", 0, "搬运队").startsWith("已创建"));
        // The group just created is the last one in AGRO's list.
        String group = state().companies.get("AGRO").groups.getLast().id;
        act("bob", "task_group_invite", group, "carol", 0, 0, 0, 0, "");
        act("carol", "task_group_accept", group, "", 0, 0, 0, 0, "");
        act("bob", "task_group_set", group, "bob", 60, 0, 0, 0, "搬运");
        act("bob", "task_group_set", group, "carol", 40, 0, 0, 0, "记录");
        // The version is read after both shares are set, so both confirmations cover the final
        // 60/40 split.
        long version = state().companies.get("AGRO").groups.getLast().version;
        for (String who : new String[] {"bob", "carol"}) act(who, "task_group_confirm", group, "", version, 0, 0, 0, "");
        long id = publish(100, "", 60, 1);
        assertTrue(act("bob", "task_group_claim", group, "", 0, 0, 0, id, "").contains("接取协作任务 #" + id));
        act("bob", "task_submit", id, "搬完了");
        // Approval waits for every member to submit; carol's report completes the delivery.
        assertTrue(act("carol", "task_submit", id, "记好了").contains("全员交付"));
        assertTrue(act("alice", "task_approve", id, "").startsWith("协作任务 #" + id));
        // The reward of 100 is split as set: bob gets 60 and carol gets 40.
        assertEquals(bob + 60, balance("P:bob"));
        assertEquals(carol + 40, balance("P:carol"));
    }

    @Test void aClaimedTaskCannotBeClaimedAgainAndAnEmptyReportIsRefused() {
        long id = publish(10, "", 60, 0);
        act("bob", "task_claim", id, "");
        // A second claim on a claimed task gets the generic refusal, and the task stays with bob.
        assertEquals("任务已被领取、已到期或不符合本公司任职权限", act("carol", "task_claim", id, ""));
        // A report of only spaces counts as empty when no photo is attached.
        assertEquals("请填写文字说明或附上一张照片", act("bob", "task_submit", id, "  "));
        assertEquals("bob", task(id).assignee);
    }

    @Test void reworkAndCancelRefundTheReserve() {
        long bank = balance("B:AGRO");
        long id = publish(50, "", 60, 0);
        act("bob", "task_claim", id, "");
        act("bob", "task_submit", id, "初稿");
        assertTrue(act("alice", "task_rework", id, "补充数量").contains("退回修改"));
        assertEquals("REWORK", task(id).status);
        assertTrue(act("alice", "task_cancel", id, "不再需要").startsWith("撤销任务"));
        // Rework keeps the reserve; cancelling afterwards returns the full 50, so the bank is back
        // where it started.
        assertEquals(bank, balance("B:AGRO"));
    }

    @Test void publicExpiryRefundsOnceAndAnOverdueClaimReturnsToThePool() {
        long bank = balance("B:AGRO");
        long open = publish(30, "D1:1", 0, 0);
        // publicUntil is set just before now, so the next expiry pass treats the public window as
        // over.
        edit(open, t -> t.timing.publicUntil = System.currentTimeMillis() - 1);
        CorporateService.expireTasks();
        // Run twice to show that the refund is paid only once: the bank still equals its starting
        // value.
        CorporateService.expireTasks();
        assertEquals("CANCELLED", task(open).status);
        assertEquals(bank, balance("B:AGRO"));
        long timed = publish(40, "D1:0", 5, 0);
        act("bob", "task_claim", timed, "");
        // A claimed task past its deadline is expected to return to the pool, with its assignee
        // cleared and its 40 still reserved.
        edit(timed, t -> t.timing.deadline = System.currentTimeMillis() - 1);
        CorporateService.expireTasks();
        assertEquals("OPEN", task(timed).status);
        assertEquals("", task(timed).assignee);
        assertEquals(40, TaskDeadlines.remaining(task(timed)));
        // Cancelling returns the 40 still reserved for the timed task.
        act("alice", "task_cancel", timed, "收回");
    }

    @Test void onlyTheBoundUserPublishesAndApproves() {
        // dave is an EXECUTIVE but not the bound user, so publishing is refused; approving is
        // refused in the same way below.
        assertTrue(act("dave", "task_publish", "", "", 10, 60, 0, 0, "巡逻").startsWith("公司任务委派与验收仅由已绑定的用户办理"));
        long id = publish(10, "", 60, 0);
        act("carol", "task_claim", id, "");
        act("carol", "task_submit", id, "巡逻完毕");
        assertTrue(act("dave", "task_approve", id, "").startsWith("公司任务委派与验收仅由已绑定的用户办理"));
        assertTrue(act("alice", "task_approve", id, "").startsWith("验收任务"));
    }

    @Test void aStaleViewIsRefused() {
        long id = publish(10, "", 60, 0);
        // The revision is taken before bob's claim, so the cancel below carries a revision that
        // bob's change has made stale.
        long revision = view("alice").get("revision").getAsLong();
        act("bob", "task_claim", id, "");
        var actor = CorporateMod.actor(game.server().m_6846_().byName("alice"));
        var request = new CorporateService.Request("task_cancel", "", "", 0, 0, 0, 0, id, "撤销", "");
        assertEquals("任务视图已过期或任务已变动，已刷新，请核对后重试",
                CorporateService.reply(actor, new CorporatePackets.Action("t", true, "AGRO", revision, request)).status());
        // Through act a fresh view is served first, so the same cancel now succeeds.
        assertTrue(act("alice", "task_cancel", id, "撤销").startsWith("撤销任务"));
    }
}
