// Stand-in for astraofficial's feature admission: every signed-in player is admitted.
package cn.evtaro.astraofficial;

import net.minecraft.server.level.ServerPlayer;

public final class FeatureAdmission {
    public static boolean server(ServerPlayer player) { return OfficialServer.authorized(player); }
}
