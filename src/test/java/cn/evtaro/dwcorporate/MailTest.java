/*
 * Tests the company mailbox together with the unread badges on the client, from the phone and
 * computer screens and through direct service calls. One game is shared by all tests, so mail and
 * hires carry between them. reply calls CorporateService.reply as a named player, and mail opens
 * that player's mailbox and parses it. hire sets a role wage and then hires on a freshly served
 * view. The third test posts mail straight through CorporateMailbox on a transaction and saves it,
 * to check visibility by rank, the size limit and reads made on an older revision.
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The company mailbox and the notices and badges, from the console and through the packets. */
class MailTest {
    static Main game;

    @BeforeAll static void start(@TempDir Path dir) {
        game = Main.start(dir);
        for (String name : new String[] {"alice", "bob", "carol", "dave", "erin", "boss"}) game.run("login " + name);
        game.run("op boss");
        game.run("tick 20");
    }

    @AfterAll static void stop() { game.stop(); }

    static CorporatePackets.View reply(String who, String company, long revision, String action, String role, String target, long id, String text) {
        var actor = CorporateMod.actor(game.server().m_6846_().byName(who));
        // Request here uses the long constructor with zero for the middle numbers and an empty
        // trailing string.
        return CorporateService.reply(actor, new CorporatePackets.Action("t", true, company, revision,
                new CorporateService.Request(action, target, role, 0, 0, 0, 0, id, text, "")));
    }

    static JsonObject mail(String who, String company) {
        return JsonParser.parseString(reply(who, company, -1, "mail_open", "", "", 0, "").json()).getAsJsonObject();
    }

    /** The board sets the role's wage and hires the player into it on a freshly served view. */
    static void hire(String company, String who, String role) {
        CorporateService.reply(CorporateMod.actor(game.server().m_6846_().byName("boss")), new CorporatePackets.Action("t", true, company, -1,
                new CorporateService.Request("role_wage", "", role, 300, 0, 0, 0)));
        var view = JsonParser.parseString(reply("boss", company, -1, "view", "", "", 0, "").json()).getAsJsonObject();
        // The hire uses the revision of the view just parsed, so the staleness check passes.
        assertTrue(reply("boss", company, view.get("revision").getAsLong(), "hire", role, who, 0, "").status().startsWith("已录用"));
    }

    /** Clicks the first widget whose label contains the text. */
    void click(String label) {
        String screen = game.run("screen");
        Matcher m = Pattern.compile("(?m)^#(\\d+) \\w+ \"[^\"]*" + Pattern.quote(label)).matcher(screen);
        assertTrue(m.find(), "no " + label + " in\n" + screen);
        game.run("click " + m.group(1));
    }

    @Test void rewardMailShowsAsABadgeAndReadingItInThePhoneMailboxClearsIt() {
        // The confirmation text is required before fresh initialisation is recorded.
        assertTrue(reply("boss", "AGRO", -1, "initialize_fresh", "", "", 0, CorporateEmployment.FRESH_CONFIRM).status().startsWith("已记录"));
        CorporateLedgerApi.credit("B:AGRO", 10_000);
        hire("AGRO", "alice", "CEO");
        game.run("login alice");
        // The first mail of AGRO has id 1, and it shows as unread on the client once alice is
        // logged in.
        assertTrue(CorporateNoticeClient.hasUnread("mail:AGRO:1"));
        game.run("phone");
        assertTrue(game.run("screen").contains("集团邮箱\n571,328 ●"), game.run("screen"));
        click("集团邮箱");
        assertTrue(game.run("screen").contains("\"● 首次入职奖励到账 · alice\""), game.run("screen"));
        click("首次入职奖励到账");
        assertTrue(game.run("screen").contains("集团公账已支付 900 CR"), game.run("screen"));
        game.run("back");
        // Opening the message marks it read, so the mailbox's unread count falls to zero.
        assertTrue(game.run("screen").contains("未读 0"), game.run("screen"));
        // The client's badge clears only after ticks let the read state reach it.
        game.run("tick 20");
        assertFalse(CorporateNoticeClient.hasUnread("mail:AGRO:1"));
        game.run("computer");
        click("集团邮箱");
        // In the computer's mailbox the same row is listed without the ● marker, because the mail
        // is already read.
        assertTrue(game.run("screen").contains("\"首次入职奖励到账 · alice\""), game.run("screen"));
    }

    @Test void applicationMailLightsTheReviewerAndNoticeReadBatchClearsIt() {
        hire("SALVAGE", "carol", "CEO");
        game.run("login dave");
        // dave applies through the channel as the logged-in client, which produces the mail that
        // carol then reviews.
        CorporateMod.CHANNEL.sendToServer(new CorporatePackets.Action("t", true, "SALVAGE", -1,
                new CorporateService.Request("job_apply", "", "", 0, 0, 0, 0, 0, "我会修车", "")));
        game.run("login carol");
        assertTrue(CorporateNoticeClient.hasUnread("jobs:SALVAGE"));
        // An empty company symbol resolves to the viewer's own company, which the returned symbol
        // shows as SALVAGE.
        JsonObject view = mail("carol", "");
        assertEquals("SALVAGE", view.get("symbol").getAsString());
        JsonObject row = view.getAsJsonArray("mail").get(0).getAsJsonObject();
        assertEquals("招聘", row.get("category").getAsString());
        assertFalse(row.get("read").getAsBoolean());
        // The badge key of a mail is built as mail:<company>:<id>.
        String key = "mail:SALVAGE:" + row.get("id").getAsLong();
        assertTrue(CorporateNoticeClient.hasUnread(key));
        // readAll marks every badge read in one batch, and after the ticks both the mail key and
        // the jobs key are cleared.
        CorporateNoticeClient.readAll();
        game.run("tick 20");
        assertFalse(CorporateNoticeClient.hasUnread(key) || CorporateNoticeClient.hasUnread("jobs:SALVAGE"));
        assertTrue(mail("carol", "").getAsJsonArray("mail").get(0).getAsJsonObject().get("read").getAsBoolean());
        assertTrue(mail("carol", "").get("canReviewJobs").getAsBoolean());
    }

    @Test void rulesVisibilityByRankTheLimitAndAReadOnAnOlderView() {
        hire("MEDIC", "erin", "CEO");
        hire("MEDIC", "bob", "STAFF");
        var snapshot = CorporateLedgerApi.snapshot();
        var state = CorporateService.read(snapshot);
        var tx = new CorporateService.Tx(snapshot, state, "MEDIC", "boss", CorporateService.validatedRealTime());
        // The last argument is a minimum rank ordinal, so this post is visible from MANAGER
        // upward.
        CorporateMailbox.post(tx, "人事", "主管以上", "", CorporateService.Role.MANAGER.ordinal());
        // A trailing name addresses the post to that player, who sees it even though its rank
        // threshold is CEO.
        CorporateMailbox.post(tx, "人事", "给 bob", "", CorporateService.Role.CEO.ordinal(), "bob");
        CorporateService.save(tx, "邮件");
        assertEquals("给 bob", mail("bob", "MEDIC").getAsJsonArray("mail").get(0).getAsJsonObject().get("title").getAsString());
        // bob, as STAFF, sees only the mail addressed to him, while erin as CEO sees both posts
        // unread.
        assertEquals(1, mail("bob", "MEDIC").getAsJsonArray("mail").size());
        assertEquals(2, mail("erin", "MEDIC").get("unread").getAsInt());
        // boss, who is not a member, gets a mailbox view marked as locked.
        assertTrue(mail("boss", "MEDIC").get("mailLocked").getAsBoolean());

        snapshot = CorporateLedgerApi.snapshot();
        state = CorporateService.read(snapshot);
        tx = new CorporateService.Tx(snapshot, state, "MEDIC", "boss", CorporateService.validatedRealTime());
        // Posts 300 mails on one transaction; after the 2 earlier posts, the newest receives id
        // 302.
        for (int i = 0; i < 300; i++) CorporateMailbox.post(tx, "人事", "第 " + i + " 封", "", 0);
        CorporateService.save(tx, "邮件");
        var box = CorporateService.read(CorporateLedgerApi.snapshot()).companies.get("MEDIC").mail;
        assertEquals(CorporateMailbox.LIMIT, box.size());
        // The stored box holds exactly LIMIT entries, and the last one is id 302.
        assertEquals(302, box.getLast().id);

        long seen = mail("bob", "MEDIC").get("revision").getAsLong();
        // Changes the ledger, so seen now refers to an older revision.
        CorporateLedgerApi.credit("B:MEDIC", 1);
        // A read against the older view is not refused as stale; an unknown id gets the not-found
        // message.
        assertEquals("邮件不存在", reply("bob", "MEDIC", seen, "mail_read", "", "", 999, "").status());
        // The same older revision still lets bob mark mail 302 as read.
        assertTrue(reply("bob", "MEDIC", seen, "mail_read", "", "", 302, "").status().startsWith("已读"));
    }
}
