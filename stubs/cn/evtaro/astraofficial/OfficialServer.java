// Stand-in for the astraofficial sign-in service (server side): a player online on its server, joined through the launcher, is authorised.
package cn.evtaro.astraofficial;

import net.minecraft.server.level.ServerPlayer;

public final class OfficialServer {
    public static boolean authorized(ServerPlayer player) {
        return player != null && player.f_8924_ != null && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
    }
}
