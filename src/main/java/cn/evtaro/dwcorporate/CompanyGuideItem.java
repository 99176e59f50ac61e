/*
 * Guide item bound to one company; using it on the server sends that player a packet naming the
 * company, which the client turns into the guide screen.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.astraofficial.FeatureAdmission;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

public final class CompanyGuideItem extends Item {
    public final String company;

    public CompanyGuideItem(String company) {
        super(new Properties().m_41487_(1));
        CompanyGuideContent.title(company);
        this.company = company;
    }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                                InteractionHand hand) {
        // Only a server-side player who passes both the admission and authentication checks gets
        // the packet; client-side use sends nothing, and the packet goes to that player alone.
        if (player instanceof ServerPlayer serverPlayer && FeatureAdmission.server(serverPlayer)
            && CorporateMod.authenticated(serverPlayer))
            CorporateMod.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
                new CompanyGuidePacket(company));
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override public void m_7373_(ItemStack stack, Level level, List<Component> tooltip,
                                  TooltipFlag advanced) {
        // The tooltip text is fixed and identical for every company's guide.
        tooltip.add(Component.m_237113_("右键阅读 · 员工协作与入职说明"));
    }
}
