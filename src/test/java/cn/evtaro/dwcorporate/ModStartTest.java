/*
 * Boots one game in a temporary directory for the whole class and checks, through the console and
 * the mod's registries, the creative tab's guide items, the guide packet's screen handling and the
 * gecko reload guard's report. All three tests share that running game, which stop shuts down
 * after the last one.
 */
package cn.evtaro.dwcorporate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    static Main game;

    @BeforeAll static void start(@TempDir Path dir) { game = Main.start(dir); }

    @AfterAll static void stop() { game.stop(); }

    @Test void modLoadsWithTheFourGuidesInItsTab() {
        // Each stack's item is cast to CompanyGuideItem, so any other item in the tab fails the
        // test, and the list must equal COMPANIES in the same order.
        List<String> guides = ModLoader.creativeTabContents().get(CorporateMod.TAB.get()).stream()
                .map(stack -> ((CompanyGuideItem) stack.m_41720_()).company).toList();
        assertEquals(CorporateLedgerApi.COMPANIES, guides);
    }

    @Test void guideOpensItsHandbookOnlyForTheHeldCompany() {
        game.run("login alice");
        game.run("give alice dwcorporate:agro_employee_guide");
        game.run("use");
        assertTrue(game.run("screen").contains(CompanyGuideContent.title("AGRO")));
        game.run("back");
        var alice = game.server().m_6846_().byName("alice");
        // Alice holds the AGRO guide, so a packet naming MEDIC must leave no screen open after the
        // next tick.
        CorporateMod.CHANNEL.send(PacketDistributor.PLAYER.with(() -> alice), new CompanyGuidePacket("MEDIC"));
        game.run("tick");
        assertEquals(null, Minecraft.m_91087_().f_91080_);
    }

    @Test void geckoGuardReportsItsOutcomeAfterTheFirstReload() {
        String outcome = ClientGeckoReloadGuard.diagnostic();
        assertTrue(outcome.startsWith("reload-after") && outcome.contains("status=NOT_READY"), outcome);
    }
}
