// Stand-in for the economy mod's own start: its SimpleChannel and the computer request/reply packets (the launcher calls install() before mods load).
package cn.evtaro.deadworldeconomy;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class EconomyStandIn {
    static final int REQUEST_MAX = 65_536, REPLY_MAX = 1_048_576;
    static SimpleChannel CHANNEL;

    /** Client → server: one computer request of an app. */
    record ComputerRequest(String app, String action, String json) {}
    /** Server → client: the app's reply JSON and status. */
    record ComputerReply(String app, String json, String status) {}

    public static synchronized void install() {
        if (CHANNEL != null) return;
        CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("deadworldeconomy", "main"), () -> "1", "1"::equals, "1"::equals);
        CHANNEL.registerMessage(0, ComputerRequest.class,
                (m, b) -> { b.m_130072_(m.app(), 64); b.m_130072_(m.action(), 64); b.m_130072_(m.json(), REQUEST_MAX); },
                b -> new ComputerRequest(b.m_130136_(64), b.m_130136_(64), b.m_130136_(REQUEST_MAX)),
                (m, ctx) -> { var c = ctx.get(); var sender = c.getSender();
                    if (sender != null) c.enqueueWork(() -> ComputerServer.handle(sender, m.app(), m.action(), m.json()));
                    c.setPacketHandled(true); },
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, ComputerReply.class,
                (m, b) -> { b.m_130072_(m.app(), 64); b.m_130072_(m.json(), REPLY_MAX); b.m_130072_(m.status(), 512); },
                b -> new ComputerReply(b.m_130136_(64), b.m_130136_(REPLY_MAX), b.m_130136_(512)),
                (m, ctx) -> { ctx.get().enqueueWork(() -> ComputerScreen.receive(m.app(), m.json(), m.status())); ctx.get().setPacketHandled(true); },
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
}
