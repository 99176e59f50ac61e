/*
 * Tests the desktop workspace, opened from the computer's 集团管理 entry, and the company cash
 * journal. Each test gets a new game in which boss sets wages and hires alice as CEO, alice hires
 * bob and carol, and AGRO's bank is paid 10000. Screens are driven through the console's text
 * dump: click finds widgets and clickText hits text that is drawn but is not a widget. Views and
 * journal requests also go straight through CorporateService.reply, and act reads a view's
 * revision first.
 */
package cn.evtaro.dwcorporate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The desktop workspace and the company cash journal, played from the console. */
class WorkspaceTest {
    Main game;

    /** AGRO: alice CEO, bob and carol staff, hired by the dispatcher; boss is the board. */
    @BeforeEach void start(@TempDir Path dir) {
        game = Main.start(dir);
        for (String name : new String[] {"alice", "bob", "carol", "boss"}) game.run("login " + name);
        game.run("op boss");
        game.run("tick 20");
        act("boss", "role_wage", "", "STAFF", 100);
        act("boss", "role_wage", "", "CEO", 500);
        act("boss", "hire", "alice", "CEO", 0);
        act("alice", "hire", "bob", "STAFF", 0);
        act("alice", "hire", "carol", "STAFF", 0);
        game.run("pay B:AGRO 10000");
    }

    @AfterEach void stop() { game.stop(); }

    CorporatePackets.View reply(String who, long revision, CorporateService.Request request) {
        var actor = CorporateMod.actor(game.server().m_6846_().byName(who));
        return CorporateService.reply(actor, new CorporatePackets.Action("t", false, "AGRO", revision, request));
    }

    JsonObject json(CorporatePackets.View view) { return JsonParser.parseString(view.json()).getAsJsonObject(); }

    /** The action at the revision of a view served just before it. */
    String act(String who, String action, String target, String role, long amount) {
        // A view at revision -1 supplies the current revision, so the action is not refused as
        // stale.
        long revision = json(reply(who, -1, new CorporateService.Request("view", "", "", 0, 0, 0, 0))).get("revision").getAsLong();
        return reply(who, revision, new CorporateService.Request(action, target, role, amount, 0, 0, 0)).status();
    }

    /** The player opens the computer and its 集团管理 entry. */
    String open(String who) {
        game.run("login " + who);
        game.run("computer");
        click("集团管理");
        return game.run("screen");
    }

    void click(String label) {
        String screen = game.run("screen");
        Matcher m = Pattern.compile("(?m)^#(\\d+) \\w+ \"[^\"]*" + Pattern.quote(label)).matcher(screen);
        assertTrue(m.find(), "no " + label + " in\n" + screen);
        game.run("click " + m.group(1));
    }

    /** Clicks where the text is drawn (the modal's keys are drawn, not widgets). */
    void clickText(String text) {
        String screen = game.run("screen");
        // Matches dump lines of the form x,y text, where the line holds exactly this text.
        Matcher m = Pattern.compile("(?m)^(\\d+),(\\d+) " + Pattern.quote(text) + "$").matcher(screen);
        assertTrue(m.find(), "no " + text + " in\n" + screen);
        // Clicks 2 right of and 3 below the text's drawn position, inside its key.
        game.run("click " + (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 3));
    }

    CorporateService.Role role(String who) {
        return CorporateService.read(CorporateLedgerApi.snapshot()).companies.get("AGRO").members.get(who).role;
    }

    @Test void workspaceOpensFromManageAndSwitchesTabs() {
        String screen = open("alice");
        assertTrue(screen.contains("CorporateScreen \"集团工作区\"") && screen.contains("农业集团  /  总览"), screen);
        // 3 人 counts alice, bob and carol; 10,000 CR is the bank payment made in start.
        assertTrue(screen.contains("3 人") && screen.contains("10,000 CR") && screen.contains("人员与审批"), screen);
        for (String tab : new String[] {"总览", "我的", "任务", "集团邮箱", "人事", "薪酬", "财务", "记录"})
            assertTrue(screen.contains("Button \"" + tab + "\" active 18,"), tab + "\n" + screen);
        click("人事");
        click("bob ·");
        click("改任");
        click("调整同级 / 降职");
        // The dialog text states the change before anything is done; the role changes only after
        // 确认执行.
        assertTrue(game.run("screen").contains("将 bob 的岗位由普通职员调整为资深职员"));
        clickText("确认执行");
        assertTrue(game.run("screen").contains("已将 bob 调整为资深职员"));
        assertEquals(CorporateService.Role.SENIOR_STAFF, role("bob"));
        click("记录");
        screen = game.run("screen");
        assertTrue(screen.contains("组织与财务  /  记录") && screen.contains("录用 carol 为普通职员") && screen.contains("录用 alice 为总经理"), screen);
    }

    @Test void journalPagesOverMoreRowsThanAPage() {
        // Worked numbers: PAGE + 4 payments plus the opening 10000 make PAGE + 5 rows. Page 1
        // shows 20 rows, newest first, so 24 is listed before 23. Page 2 holds the other 5, the
        // oldest being the 10000 payment, with balance 0 → 10000.
        for (int i = 1; i <= CorporateFinance.PAGE + 4; i++) game.run("pay B:AGRO " + i);
        open("alice");
        click("财务");
        click("公账流水");
        String screen = game.run("screen");
        assertTrue(screen.contains("CorporateCashJournalScreen") && screen.contains("第 1 页 · 本页 20 条"), screen);
        assertTrue(screen.indexOf("收入 24 CR") < screen.indexOf("收入 23 CR"), screen);
        click("更早页");
        screen = game.run("screen");
        assertTrue(screen.contains("第 2 页 · 本页 5 条") && screen.contains("余额 0 → 10000 CR"), screen);
        click("详情");
        screen = game.run("screen");
        // Opening 详情 shows the entry as a TextReportScreen.
        assertTrue(screen.contains("TextReportScreen") && screen.contains("68,54 农业") && screen.contains("类型：收入"), screen);
    }

    @Test void memberBelowManagerSeesNoTreasury() {
        JsonObject view = json(reply("bob", -1, new CorporateService.Request("view", "", "", 0, 0, 0, 0)));
        assertFalse(view.get("treasuryVisible").getAsBoolean());
        assertFalse(view.has("bank"));
        // The eleven-argument Request carries the requestId r1, which the refusal returns.
        JsonObject journal = json(reply("bob", -1, new CorporateService.Request("finance_journal", "all", "", 0, 0, 0, 0, 0, "", "r1")));
        assertFalse(journal.get("ok").getAsBoolean());
        assertEquals("r1", journal.get("requestId").getAsString());
        open("bob");
        click("财务");
        String screen = game.run("screen");
        // On the screen, the journal button is drawn but inactive for bob.
        assertTrue(screen.contains("公账未公开") && screen.contains("Button \"公账流水 · 收入与支出\" inactive"), screen);
    }

    @Test void boardActorSwitchesCompany() {
        // boss, as board, sees a 监管 button naming the company shown; clicking it moves to another
        // company.
        assertTrue(open("boss").contains("监管：农业集团"));
        click("监管");
        String screen = game.run("screen");
        assertTrue(screen.contains("医疗集团  /  总览") && screen.contains("监管：医疗集团"), screen);
        // alice, a member but not the board, gets no 监管 button.
        assertFalse(open("alice").contains("监管："));
    }

    @Test void modalCancelDoesNothing() {
        open("alice");
        click("人事");
        click("carol ·");
        click("办理选中成员离职");
        clickText("取消");
        String screen = game.run("screen");
        assertTrue(screen.contains("已取消，未执行任何操作。") && !screen.contains("确认执行"), screen);
        // Cancelling the leave dialog must leave carol an active member.
        assertTrue(CorporateService.read(CorporateLedgerApi.snapshot()).companies.get("AGRO").members.get("carol").active);
    }
}
