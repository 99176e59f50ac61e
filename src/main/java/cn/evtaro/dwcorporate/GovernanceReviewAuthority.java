/*
 * Binds promotion-review authority to one stable account ID held in a Forge config value whose
 * validator accepts only empty text or a canonical UUID string. verifiedUser looks for the online
 * player whose ledger key equals the actor's name. It reads that player's authenticated ID,
 * account and session by reflection from the QuarantineLogin class and hands every fact to
 * GovernanceReviewPolicy.matchesUser. Any missing piece or thrown error becomes the empty string,
 * and isUser, mayHumanReview and the two require methods all build on that empty or non-empty
 * result. The require methods throw IllegalArgumentException when it is empty.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.astraofficial.OfficialServer;
import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Keeps promotion review responsibility bound to the configured account. */
final class GovernanceReviewAuthority {
    static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.ConfigValue<String> USER_ID;
    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // The validator rejects non-strings and any text that does not survive a UUID round trip,
        // so an uppercase UUID is refused because UUID.toString prints lowercase.
        USER_ID = builder.comment(
                "Stable authenticated account UUID of the user responsible for governance reviews.",
                "Empty keeps user decisions pending; OP status or player name never substitutes for this binding.",
                "Bind only after the actual account is explicitly selected. No AI service is connected by this setting.")
                .define("userStableAccountId", "", value -> value instanceof String text
                        && (text.isEmpty() || GovernanceReviewPolicy.canonicalIdentity(text)));
        SPEC = builder.build();
    }

    private GovernanceReviewAuthority() {}

    static String configuredUser() {
        try {
            // Before SPEC is loaded, or if reading the value throws, the result is empty, and
            // callers treat empty as no binding.
            return SPEC.isLoaded() ? USER_ID.get() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /** Revalidates account, live session, trusted source and persistent user holder. */
    static String verifiedUser(CorporateService.Actor actor) {
        String configured = configuredUser();
        // An empty or malformed binding fails canonicalIdentity here, so an unbound config never
        // reaches the server lookup.
        if (!GovernanceReviewPolicy.canonicalIdentity(configured) || actor == null) return "";
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) return "";
        // Matches on the ledger key of each online profile name against actor.name() and takes the
        // first hit.
        ServerPlayer player = server.m_6846_().m_11314_().stream()
                .filter(online -> Objects.equals(
                        CorporateLedgerApi.playerKey(online.m_36316_().getName()), actor.name()))
                .findFirst().orElse(null);
        if (player == null) return "";
        try {
            // The class and its methods are resolved by name at call time; if they are absent, the
            // catch below turns the failure into an empty result.
            Class<?> login = Class.forName("cn.evtaro.quarantinelogin.QuarantineLogin");
            String id = (String) login.getMethod("authenticatedStableAccountId",
                    ServerPlayer.class).invoke(null, player);
            String account = (String) login.getMethod("authenticatedAccount",
                    ServerPlayer.class).invoke(null, player);
            boolean loggedIn = login.getMethod("authenticatedSession",
                    ServerPlayer.class).invoke(null, player) != null;
            boolean authorized = OfficialServer.authorized(player);
            boolean running = server.m_18695_();
            // Uses a reference comparison, so this holds only if the server call returns this
            // exact ServerPlayer instance.
            boolean held = server.m_6846_().m_11259_(player.m_20148_()) == player;
            // On success the authenticated ID is returned, and it is equal to the configured one.
            return GovernanceReviewPolicy.matchesUser(configured, id, actor.name(),
                    CorporateLedgerApi.playerKey(account), loggedIn, authorized, running, held) ? id : "";
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return "";
        }
    }

    static boolean isUser(CorporateService.Actor actor) { return !verifiedUser(actor).isEmpty(); }
    static boolean mayHumanReview(CorporateService.Actor actor, String target) {
        return GovernanceReviewPolicy.humanMayReview(target, isUser(actor));
    }

    static String requirePromotionReviewer(CorporateService.Actor actor, String target) {
        // AI-routed targets always throw here, even for the bound user, and unknown targets throw
        // inside route.
        if (GovernanceReviewPolicy.route(target) == GovernanceReviewPolicy.Route.AI) {
            throw new IllegalArgumentException("本申请须由AI审核；审核服务尚未接通，申请保持待审，不转交其他人批准");
        }
        String user = verifiedUser(actor);
        if (user.isEmpty()) throw new IllegalArgumentException("本申请须由已绑定的用户账户审核；当前身份不符或尚未就绪，申请保持待审");
        return user;
    }

    static void requireUser(CorporateService.Actor actor) {
        if (!isUser(actor)) throw new IllegalArgumentException("此操作仅由已绑定的用户账户办理；当前身份不符或尚未就绪");
    }
}
