/*
 * Tracks which online players have passed both the official-server check and login under their own
 * account, and writes any new player identifiers into the corporate employment records. tick
 * drives this: on each twentieth call it rebuilds current and compares it with accepted, and only
 * when they differ does it read a ledger snapshot, bind identities and commit. The static
 * collections and owner are shared across calls and belong to one server instance.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.astraofficial.OfficialServer;
import cn.evtaro.deadworldeconomy.CorporateLedgerApi;
import cn.evtaro.quarantinelogin.QuarantineLogin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

final class CorporateEmploymentRuntime {
    /**
     * Maps a ledger player key to the string form of m_20148_() for players matched on the latest
     * scan; it is rebuilt from scratch on each scan.
     */
    private static final Map<String, String> current = new HashMap<>();
    /**
     * Holds keys whose bind conflict was already logged, so each key warns only once until clear
     * runs.
     */
    private static final Set<String> conflictReported = new HashSet<>();
    /**
     * Holds key-to-identifier pairs known to match the stored records; when every pair in current
     * appears here, tick skips the ledger entirely.
     */
    private static final Map<String, String> accepted = new HashMap<>();
    private static MinecraftServer owner;

    private CorporateEmploymentRuntime() {
    }

    static String observed(String account) {
        return current.get(account);
    }

    static void clear() {
        current.clear();
        accepted.clear();
        conflictReported.clear();
        owner = null;
    }

    static void tick(MinecraftServer server) {
        // A different server instance throws away the state built for the previous one.
        if (owner != server) {
            clear();
            owner = server;
        }
        // The work below runs only when m_129921_() is a multiple of 20.
        if (server.m_129921_() % 20 != 0) return;
        current.clear();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!OfficialServer.authorized(player)) continue;
            String account = QuarantineLogin.authenticatedAccount(player);
            String key = CorporateLedgerApi.playerKey(player.m_36316_().getName());
            // A player is recorded only when their authenticated account normalizes to the same
            // key as their profile name; a null account or key drops the player.
            if (account != null && key != null && key.equals(CorporateLedgerApi.playerKey(account)))
                current.put(key, player.m_20148_().toString());
        }
        if (current.isEmpty() || current.entrySet().stream().allMatch(item ->
                item.getValue().equals(accepted.get(item.getKey())))) return;
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        var bindings = new LinkedHashMap<String, String>();
        int bound = 0;
        for (Map.Entry<String, String> entry : current.entrySet()) {
            if (entry.getValue().equals(state.employment.identities.get(entry.getKey()))) {
                bindings.put(entry.getKey(), entry.getValue());
                continue;
            }
            try {
                CorporateEmployment.bind(state, entry.getKey(), entry.getValue());
                bindings.put(entry.getKey(), entry.getValue());
                bound++;
                // Stops after 32 new bindings per commit; unvisited entries stay out of accepted
                // and are handled on later scans.
                if (bound == 32) break;
            } catch (IllegalArgumentException ignored) {
                if (conflictReported.add(entry.getKey()))
                    LoggerFactory.getLogger("dwcorporate")
                        .warn("任职身份绑定冲突；仅该账户待核对，未更改历史：{}", entry.getKey());
            }
        }
        // Nothing new needs storing, so the matching pairs are accepted without a commit.
        if (bound == 0) {
            accepted.putAll(bindings);
            return;
        }
        CorporateEmployment.validate(state);
        CorporateLedgerApi.Result result = CorporateLedgerApi.commit(
            snapshot.revision(), CorporateService.GSON.toJsonTree(state).getAsJsonObject(),
            List.of(), "任职身份核验", "仅保存真实双重认证的稳定玩家标识；无资产和权限变更");
        // On failure accepted is left unchanged, so the same bindings are attempted on the next
        // scan.
        if (!result.ok())
            LoggerFactory.getLogger("dwcorporate")
                .warn("任职身份记录未保存，下次有限重试：{}", result.message());
        else
            accepted.putAll(bindings);
    }
}
