// Stand-in for the QuarantineLogin sign-in mod: a player online through the launcher is logged in; account = profile name, stable id derived from the account.
package cn.evtaro.quarantinelogin;

import cn.evtaro.astraofficial.OfficialServer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public final class QuarantineLogin {
    /** A signed-in session. */
    public record Session(String account, String stableAccountId) {}

    public static String authenticatedAccount(ServerPlayer player) {
        return OfficialServer.authorized(player) ? player.m_36316_().getName() : null;
    }

    public static String authenticatedStableAccountId(ServerPlayer player) {
        String account = authenticatedAccount(player);
        return account == null ? null : UUID.nameUUIDFromBytes(("account:" + account).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static Object authenticatedSession(ServerPlayer player) {
        String account = authenticatedAccount(player);
        return account == null ? null : new Session(account, authenticatedStableAccountId(player));
    }
}
