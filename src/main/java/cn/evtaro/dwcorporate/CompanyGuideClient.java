/*
 * Opens a company's onboarding document on the client, but only for an authorized player who holds
 * that same company's guide in either hand.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.astraofficial.OfficialClient;
import cn.evtaro.deadworldeconomy.CompanyIdentity;
import cn.evtaro.deadworldeconomy.SurvivorGuideScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

public final class CompanyGuideClient {
    private CompanyGuideClient() { }

    public static void open(String company) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !OfficialClient.authorized()) return;
        boolean held = false;
        // Both hands are checked; a guide for another company does not count, so a packet for an
        // unheld company opens nothing.
        for (InteractionHand hand : InteractionHand.values()) held |=
            minecraft.f_91074_.m_21120_(hand).m_41720_() instanceof CompanyGuideItem item
                && company.equals(item.company);
        if (!held) return;
        SurvivorGuideScreen.openDocument(CompanyGuideContent.title(company),
            CompanyIdentity.name(company) + " / 入职手册", CompanyGuideContent.chapters(company));
    }
}
