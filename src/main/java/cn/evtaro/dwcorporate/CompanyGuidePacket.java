/*
 * Server-to-client packet naming the company whose employee guide the player used. handle opens
 * the guide on the client's work queue, and only for a packet that travelled server to client.
 */
package cn.evtaro.dwcorporate;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record CompanyGuidePacket(String company) {

    static void encode(CompanyGuidePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.company, 16);
    }

    static CompanyGuidePacket decode(FriendlyByteBuf buffer) {
        return new CompanyGuidePacket(buffer.m_130136_(16));
    }

    static void handle(CompanyGuidePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT)
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> CompanyGuideClient.open(packet.company)));
        context.setPacketHandled(true);
    }
}
