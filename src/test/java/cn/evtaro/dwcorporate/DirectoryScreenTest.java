/*
 * Drives the phone's company directory and jobs screen the way a player would, through console
 * commands that print the current screen and click or type into its widgets. Each test gets a
 * fresh game. The helpers find widgets by parsing the printed screen's lines of the form '#id Type
 * "label"' and then act on the matching id.
 */
package cn.evtaro.dwcorporate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The phone directory and the jobs screen, driven from the console as a player drives them. */
class DirectoryScreenTest {
    Main game;

    /**
     * Unlike the other classes, a new game is started per test, so both tests begin with an empty
     * directory.
     */
    @BeforeEach void start(@TempDir Path dir) { game = Main.start(dir); }

    @AfterEach void stop() { game.stop(); }

    /** Clicks the first widget whose label contains the text. */
    void click(String label) { game.run("click " + widget("\"[^\"]*" + Pattern.quote(label) + "[^\"]*\"")); }

    /** Clicks the n-th text box and types into it. */
    void type(int nth, String text) {
        Matcher m = Pattern.compile("(?m)^#(\\d+) EditBox").matcher(game.run("screen"));
        // Calls find nth+1 times, so nth counts edit boxes from zero in the order the screen lists
        // them.
        for (int i = 0; i <= nth; i++) assertTrue(m.find(), "no text box " + nth);
        game.run("click " + m.group(1));
        game.run("type " + text);
    }

    String widget(String label) {
        String screen = game.run("screen");
        // label is inserted as a regex, not literal text; click passes a pattern built with
        // Pattern.quote.
        Matcher m = Pattern.compile("(?m)^#(\\d+) \\w+ " + label).matcher(screen);
        assertTrue(m.find(), "no " + label + " in\n" + screen);
        return m.group(1);
    }

    @Test void directoryShowsTheFourCompaniesAndTheBoardHiresIntoTheRoster() {
        game.run("login alice");
        game.run("login boss");
        game.run("op boss");
        game.run("tick 40");
        game.run("phone");
        click("企业名录");
        String screen = game.run("screen");
        for (String company : new String[] {"农业", "医疗", "回收", "庇护"}) assertTrue(screen.contains("Button \"" + company + "\""), screen);
        assertTrue(screen.contains("农业集团 · 在职 0 人"), screen);
        click("办理");
        // The second edit box on the management screen takes the daily wage.
        type(1, "100");
        click("保存岗位日薪");
        type(0, "alice");
        click("确认录用");
        assertTrue(game.run("screen").contains("已录用 alice"), game.run("screen"));
        click("成员");
        screen = game.run("screen");
        assertTrue(screen.contains("alice · 普通职员") && screen.contains("在职 1"), screen);
    }

    @Test void applicantSendsALetterAndSeesItPending() {
        game.run("login bob");
        game.run("phone");
        click("企业名录");
        click("应聘 / 招聘");
        assertTrue(game.run("screen").contains("CorporateJobsScreen"));
        // The second click reaches the submit step with no letter typed, and the screen then shows
        // the length rule message.
        click("投递应聘");
        click("投递应聘");
        assertTrue(game.run("screen").contains("应聘说明须为"), game.run("screen"));
        type(0, "我种过三年地，想加入农业集团。");
        click("投递应聘");
        click("确认投递应聘");
        String screen = game.run("screen");
        assertTrue(screen.contains("bob · 待审核") && screen.contains("农业集团 · 1 封"), screen);
    }
}
