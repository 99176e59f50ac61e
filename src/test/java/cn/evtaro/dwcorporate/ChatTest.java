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

/** Corporate chat: the phone chat screen, the channels and the send rules. */
class ChatTest {
    Main game;

    @BeforeEach void start(@TempDir Path dir) {
        game = Main.start(dir);
        for (String name : new String[] {"alice", "bob", "carol", "dave", "boss"}) game.run("login " + name);
        game.run("op boss");
        game.run("tick 20");
        for (String[] hire : new String[][] {{"AGRO", "alice", "CEO"}, {"AGRO", "bob", "STAFF"}, {"MEDIC", "carol", "CEO"}}) {
            reply("boss", hire[0], -1, request("role_wage", "", hire[2], 100, ""));
            long revision = view("boss", hire[0]).get("revision").getAsLong();
            assertTrue(reply("boss", hire[0], revision, request("hire", hire[1], hire[2], 0, "")).status().startsWith("已录用"));
        }
    }

    @AfterEach void stop() { game.stop(); }

    static CorporateService.Request request(String action, String target, String role, long amount, String text) {
        return new CorporateService.Request(action, target, role, amount, 0, 0, 0, 0, text, "");
    }

    CorporatePackets.View reply(String who, String company, long revision, CorporateService.Request request) {
        var actor = CorporateMod.actor(game.server().m_6846_().byName(who));
        return CorporateService.reply(actor, new CorporatePackets.Action("t", true, company, revision, request));
    }

    JsonObject view(String who, String company) {
        return JsonParser.parseString(reply(who, company, -1, request("chat_sync", "", "", 0, "")).json()).getAsJsonObject();
    }

    /** A send acting on a freshly served chat view. */
    String say(String who, String to, String text) {
        return reply(who, "AGRO", view(who, "AGRO").get("revision").getAsLong(), request("chat_send", to, "", 0, text)).status();
    }

    void click(String label) {
        String screen = game.run("screen");
        Matcher m = Pattern.compile("(?m)^#(\\d+) .*" + Pattern.quote(label)).matcher(screen);
        assertTrue(m.find(), "no " + label + " in\n" + screen);
        game.run("click " + m.group(1));
    }

    void openChat(String who) {
        game.run("login " + who);
        game.run("phone");
        click("集团通讯");
    }

    @Test void channelMessageWithAStickerAndAPrivateMessageReachTheirReaders() {
        openChat("alice");
        click("MultiLineEditBox");
        game.run("type 大家好");
        click("表情");
        click("kekw");
        click("发送");
        assertTrue(game.run("screen").contains("已发送到集团频道"), game.run("screen"));
        openChat("bob");
        String screen = game.run("screen");
        assertTrue(screen.contains("alice · 总经理") && screen.contains("大家好\n") && screen.contains("[image minecraft:dynamic/astra_inline_sticker"), screen);
        click("私聊");
        click("alice");
        click("MultiLineEditBox");
        game.run("type 收到");
        click("发送");
        game.run("login alice");
        game.run("phone");
        assertTrue(Pattern.compile("(?m)^\\d+,(\\d+) 集团通讯\n\\d+,\\1 ●$").matcher(game.run("screen")).find(), game.run("screen"));
        click("集团通讯");
        click("私聊");
        click("bob");
        assertTrue(game.run("screen").contains("收到"), game.run("screen"));
        assertTrue(JsonParser.parseString(reply("carol", "MEDIC", -1, request("chat_open", "", "", 0, "")).json())
                .getAsJsonObject().getAsJsonArray("chatMessages").isEmpty());
    }

    @Test void aDefenseReportShowsInTheDefenseChannel() {
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        CorporateChat.appendDefenseReport(state, "raider", "北门哨塔", "石砖", 120);
        CorporateLedgerApi.commit(snapshot.revision(), CorporateService.GSON.toJsonTree(state).getAsJsonObject(), java.util.List.of(), "领地防御", "system");
        openChat("bob");
        assertFalse(game.run("screen").contains("北门哨塔"));
        click("防御");
        assertTrue(game.run("screen").contains("北门哨塔"), game.run("screen"));
    }

    @Test void sendRules() {
        assertEquals("已发送到集团频道", say("bob", "", "早"));
        assertEquals("发送过于频繁，请稍后再试", say("bob", "", "又是我"));
        assertEquals("消息不能为空", say("alice", "", "  "));
        assertEquals("消息最多 300 字", say("alice", "", "字".repeat(301)));
        assertEquals("消息含有不支持的字符", say("alice", "", "a\u0007b"));
        assertEquals("私聊对象须为本集团在职同事", say("alice", "carol", "你好"));
        assertEquals("通讯视图已过期，请刷新后重试", reply("alice", "AGRO", 12345, request("chat_send", "", "", 0, "旧视图")).status());
        JsonObject outsider = JsonParser.parseString(reply("dave", "AGRO", -1, request("chat_open", "", "", 0, "")).json()).getAsJsonObject();
        assertTrue(outsider.get("chatLocked").getAsBoolean());
        assertEquals("仅本集团在职成员可以使用集团通讯", say("dave", "", "让我进去"));
    }
}
