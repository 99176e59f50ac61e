// Stand-in for the host's AI promotion review service: decides each request from its evidence and budget against the policy; the game stand-in installs it at server start.
package host;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;
import cn.evtaro.dwcorporate.GovernanceAiReviewPolicy;
import cn.evtaro.dwcorporate.GovernanceAiReviewService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.LoggerFactory;

public final class AiPromotionReviewer implements GovernanceAiReviewService.Provider {
    private static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.ConfigValue<String> IDENTITY;
    private static final ForgeConfigSpec.ConfigValue<Number> RESERVE;
    private static final Map<String, ForgeConfigSpec.ConfigValue<String>> DELEGATES = new LinkedHashMap<>();

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        IDENTITY = builder.comment("Stable identity (UUID) of this review service, written into every decision.")
                .define("identity", UUID.nameUUIDFromBytes("host:ai-promotion-review".getBytes(StandardCharsets.UTF_8))
                        .toString(), value -> value instanceof String text && !text.isBlank());
        RESERVE = builder.comment("CR a company bank must keep after arrears and one day of payroll before a promotion.")
                .define("minimumReserveCR", 0L, value -> value instanceof Number n && n.longValue() >= 0);
        builder.comment("Per company, the ledger key of the executive (EXECUTIVE or CEO) who delegated promotion review",
                "to this service. NONE: nobody has delegated; AI-routed applications of that company stay pending.").push("delegates");
        for (String company : CorporateLedgerApi.COMPANIES)
            DELEGATES.put(company, builder.define(company, "NONE", value -> value instanceof String text
                    && text.matches("[A-Za-z0-9_]{1,16}")));
        builder.pop();
        SPEC = builder.build();
    }

    /** Server start: reads world/serverconfig/ai-review.toml (written with defaults when missing) and installs. */
    public static void install(Path world) {
        SPEC.load(world.resolve("serverconfig").resolve("ai-review.toml"));
        Map<String, GovernanceAiReviewPolicy.Policy> policies = new LinkedHashMap<>();
        DELEGATES.forEach((company, delegate) -> policies.put(company,
                new GovernanceAiReviewPolicy.Policy(delegate.get(), RESERVE.get().longValue())));
        try {
            GovernanceAiReviewService.installLocal(IDENTITY.get(), policies, new AiPromotionReviewer());
        } catch (IllegalArgumentException refused) {
            LoggerFactory.getLogger("host").error("AI promotion review not installed: {}", refused.getMessage());
        }
    }

    /** Approves only when the company can afford it and the evidence meets every stated requirement. */
    @Override public CompletionStage<GovernanceAiReviewPolicy.Decision> review(GovernanceAiReviewPolicy.Request request) {
        var evidence = request.evidence();
        var budget = request.budget();
        long tenure = (request.created() - evidence.employmentJoined()) / 86_400_000L;
        String refusal = !budget.affordable() ? "公账 " + budget.treasuryCR() + " CR 扣除欠薪 " + budget.arrearsCR()
                + " CR 与日薪总额 " + budget.dailyPayrollCR() + " CR 后低于保底 " + budget.minimumReserveCR() + " CR"
                : evidence.taskMerit() < evidence.requiredMerit() ? "任务功绩 " + evidence.taskMerit() + " 未达 "
                + evidence.requiredMerit() + "（捐款与津贴不计入功绩）"
                : evidence.completedTasks() < evidence.requiredTasks() ? "完成任务 " + evidence.completedTasks()
                + " 件，未达 " + evidence.requiredTasks() + " 件"
                : tenure < evidence.minimumTenureDays() ? "任职 " + tenure + " 天，未满 " + evidence.minimumTenureDays() + " 天"
                : null;
        String reason = refusal != null ? "驳回：" + refusal : "批准：任务功绩 " + evidence.taskMerit() + "/"
                + evidence.requiredMerit() + "，完成任务 " + evidence.completedTasks() + "/" + evidence.requiredTasks()
                + "，任职 " + tenure + " 天，公账可承担";
        return CompletableFuture.completedFuture(new GovernanceAiReviewPolicy.Decision(request.nonce(),
                request.fingerprint(), refusal == null, reason));
    }
}
