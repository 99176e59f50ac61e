/*
 * Connects the promotion-application workflow to one installed review Provider and keeps every
 * ledger read and write on the live server thread. onTick calls poll, which picks one pending
 * AI-routed application per run in rotating id order. prepare builds a fingerprinted Request and
 * registers it in the adapter's pending map. The provider's completion hops back through
 * server.execute to submit, which re-reads the ledger, re-checks authority, budget and evidence
 * against that request, and commits atomically. The static installed, retryAfter and cursor state
 * is shared across calls and reset by stop or by closing the installed adapter.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.LoggerFactory;

/** Main-thread adapter bound to one logical-server-local installed provider. */
public final class GovernanceAiReviewService {
    private GovernanceAiReviewService() {}
    /**
     * Implementations may complete the stage on any thread, because poll re-enters the server
     * thread before acting on the result. A null stage is treated as a failed attempt.
     */
    public interface Provider {
        CompletionStage<GovernanceAiReviewPolicy.Decision> review(GovernanceAiReviewPolicy.Request request);
    }
    /**
     * At most one provider is installed at a time. installLocal refuses a second one, and only
     * stop or closing this adapter clears the field.
     */
    private static Installed installed;
    private record Installed(Adapter adapter, Provider provider) {}
    public static Adapter installLocal(String identity, Map<String, GovernanceAiReviewPolicy.Policy> policies,
            Provider provider) {
        // The check requires both that nothing is installed yet and that the provider is non-null.
        // openLocal then validates the identity and policies before anything is stored.
        thread(); GovernanceAiReviewPolicy.check(installed == null && provider != null,
                "A local provider is already installed or missing");
        Adapter adapter = openLocal(identity, policies); installed = new Installed(adapter, provider); return adapter;
    }
    /**
     * Maps an application id to the earliest real time poll may try it again. A failed attempt
     * sets it 30 seconds ahead, and a failure while handling a completion sets it to
     * Long.MAX_VALUE, which blocks the id until stop or close clears the map.
     */
    private static final Map<Long, Long> retryAfter = new LinkedHashMap<>();
    /**
     * Holds the id of the application sent most recently, so successive polls rotate through
     * candidates instead of retrying the lowest id every time.
     */
    private static long cursor;
    static void poll() {
        thread(); Installed current = installed; if (current == null || current.adapter.closed) return;
        long now = CorporateService.validatedRealTime();
        // Expired requests are purged first so they neither count toward the cap below nor keep
        // their application out of the candidate list.
        current.adapter.pending.values().removeIf(request -> now >= request.expires());
        // poll keeps at most 8 outstanding reviews, below the 128 cap that prepare enforces for
        // callers driving an adapter directly.
        if (current.adapter.pending.size() >= 8) return;
        CorporateService.State state = CorporateService.read(CorporateLedgerApi.snapshot());
        // Retry entries are dropped once their application disappears or leaves PENDING, so the
        // map only tracks live work.
        retryAfter.keySet().removeIf(id -> !state.contributionWorkflow.applications.containsKey(id)
                || !state.contributionWorkflow.applications.get(id).status.equals("PENDING"));
        // A candidate must be PENDING, routed to AI, unexpired, past its retry time and without an
        // outstanding request. Candidates are sorted by id so the cursor step is deterministic.
        var candidates = state.contributionWorkflow.applications.values().stream()
                .filter(application -> application.status.equals("PENDING")
                        && GovernanceReviewPolicy.route(application.targetRole) == GovernanceReviewPolicy.Route.AI
                        && now < application.expires && retryAfter.getOrDefault(application.id, 0L) <= now
                        && current.adapter.pending.values().stream().noneMatch(request -> request.application() == application.id))
                .sorted(Comparator.comparingLong(application -> application.id)).toList();
        if (candidates.isEmpty()) return;
        // Takes the first candidate id above the cursor and wraps to the smallest. With candidates
        // 3, 7 and 9 and cursor 7 it picks 9; on the next run, with cursor 9, it wraps to 3.
        ContributionProgressionState.Application application = candidates.stream().filter(candidate -> candidate.id > cursor)
                .findFirst().orElse(candidates.get(0)); cursor = application.id;
        GovernanceAiReviewPolicy.Request request = null;
        try {
            request = prepare(current.adapter, application.company, application.id);
            // The lambda needs an effectively final copy, because request is reassigned after its
            // null initialisation.
            GovernanceAiReviewPolicy.Request active = request;
            CompletionStage<GovernanceAiReviewPolicy.Decision> future = current.provider.review(active);
            GovernanceAiReviewPolicy.check(future != null, "Provider returned no completion stage");
            // The server is captured now so that the completion, which may arrive on another
            // thread, can schedule submit back onto the server thread where thread() passes.
            var server = ServerLifecycleHooks.getCurrentServer();
            future.whenComplete((decision, error) -> server.execute(() -> {
                // Drops a completion that arrives after stop, after close, or after another
                // provider was installed, by comparing the installed record by identity.
                if (installed != current || current.adapter.closed) return;
                try {
                    // submit returns ok both for a fresh commit and for a replay matching the
                    // stored durable decision. Any other outcome, an error or a null decision
                    // falls through to the retry below.
                    if (error == null && decision != null && submit(current.adapter, active, decision).ok()) return;
                    current.adapter.pending.remove(active.nonce());
                    // submit itself never throws, so this catch only sees failures from the map
                    // update, the clock or an overflowing addExact. Those push the retry time to
                    // Long.MAX_VALUE.
                    retryAfter.put(active.application(), Math.addExact(CorporateService.validatedRealTime(), 30_000L));
                } catch (RuntimeException ignored) {
                    current.adapter.pending.remove(active.nonce());
                    retryAfter.put(active.application(), Long.MAX_VALUE);
                }
            }));
        } catch (RuntimeException ignored) {
            // When prepare threw, request is still null and nothing was registered. When the
            // provider call or the null-stage check failed, the registered request is withdrawn
            // before the 30-second backoff.
            if (request != null) current.adapter.pending.remove(request.nonce());
            retryAfter.put(application.id, Math.addExact(now, 30_000L));
        }
    }
    static void onTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and only when the server's counter value is divisible by 20.
        if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % 20 == 0) {
            // Exceptions are logged and swallowed so the tick handler never propagates them. The
            // application simply stays pending.
            try { poll(); } catch (RuntimeException error) { LoggerFactory.getLogger("dwcorporate")
                    .error("AI review retained pending: {}", error.toString()); }
        }
    }
    static void stop() {
        if (installed != null) {
            // Marking the adapter closed makes any late provider completion a no-op, and live()
            // rejects further prepare, submit or abandon calls on it.
            installed.adapter.closed = true;
            installed.adapter.pending.clear();
            installed = null;
        }
        retryAfter.clear();
        cursor = 0;
    }
    /**
     * Holds the provider identity written into receipts, an immutable per-company policy copy, and
     * the pending requests keyed by nonce. A registered request acts as the capability that submit
     * and requireAuthorization look for.
     */
    public static final class Adapter implements AutoCloseable {
        private final String provider; private final Map<String, GovernanceAiReviewPolicy.Policy> policies;
        private final Map<String, GovernanceAiReviewPolicy.Request> pending = new LinkedHashMap<>();
        private boolean closed;
        private Adapter(String provider, Map<String, GovernanceAiReviewPolicy.Policy> policies) {
            // The copy keeps later changes to the caller's map from altering the delegations
            // checked by originalAuthority.
            this.provider = provider; this.policies = Map.copyOf(policies);
        }
        @Override public void close() {
            thread(); closed = true; pending.clear();
            // Shared poll state is reset only when this adapter is the installed one. Closing an
            // adapter obtained from openLocal alone leaves the installed provider untouched.
            if (installed != null && installed.adapter == this) { installed = null; retryAfter.clear(); cursor = 0; }
        }
     }

    /** Present only after preparation checked this adapter's live object capability. */
    static final class Authorization {
        private final Adapter adapter; private final GovernanceAiReviewPolicy.Request request;
        private Authorization(Adapter adapter, GovernanceAiReviewPolicy.Request request) {
            this.adapter = adapter; this.request = request;
        }
    }

    /**
     * Creates an adapter without installing it, so a caller can drive prepare, submit and abandon
     * itself while poll ignores it.
     */
    public static Adapter openLocal(String identity, Map<String, GovernanceAiReviewPolicy.Policy> policies) {
        thread();
        GovernanceAiReviewPolicy.check(GovernanceReviewPolicy.canonicalIdentity(identity),
                "Canonical local service identity required");
        GovernanceAiReviewPolicy.validatePolicies(policies);
        return new Adapter(identity, policies);
    }

    private static void thread() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Fails when no server is running as well as when the current thread check fails.
        GovernanceAiReviewPolicy.check(server != null && server.m_18695_(),
                "AI governance requires the live logical server thread");
    }

    private static void live(Adapter adapter) {
        thread();
        GovernanceAiReviewPolicy.check(adapter != null && !adapter.closed,
                "Local AI adapter is unavailable; application stays pending");
    }

    /**
     * Adds up the salaries of active members only, with addExact, so an overflow throws instead of
     * wrapping. For example, active salaries 100 and 250 plus an inactive 400 give a payroll of
     * 350. The treasury figure is the bank balance of wallet "B:" plus the company symbol.
     */
    private static GovernanceAiReviewPolicy.Budget budget(CorporateService.Tx tx,
            GovernanceAiReviewPolicy.Policy policy) {
        long payroll = 0;
        for (CorporateService.Member member : tx.company.members.values())
            if (member.active) payroll = Math.addExact(payroll, member.salary);
        return new GovernanceAiReviewPolicy.Budget(tx.wallet("B:" + tx.symbol).bank(),
                CorporateService.debt(tx.company), payroll, policy.minimumReserveCR());
    }

    /**
     * Combines fields from the application with the applicant's current contribution counters.
     * submit rebuilds this value and requires equality, so any intervening merit or task change
     * rejects the review.
     */
    private static GovernanceAiReviewPolicy.Evidence evidence(CorporateService.Tx tx,
            ContributionProgressionState.Application application) {
        CorporateService.Contribution contribution = CorporateService.contributionAccount(tx.company, tx.symbol,
                application.player);
        return new GovernanceAiReviewPolicy.Evidence(application.fromRole, application.reason,
                contribution.progression.taskMerit, contribution.completedTasks, application.requiredMerit,
                application.requiredTasks, application.tenureDays, application.joined, application.fee);
    }

    private static void originalAuthority(CorporateService.Tx tx, Adapter adapter,
            ContributionProgressionState.Application application) {
        // The application null check comes first in the chain, so a missing application fails here
        // with the scope message.
        GovernanceAiReviewPolicy.check(application != null && application.company.equals(tx.symbol)
                && GovernanceAiReviewPolicy.COMPANIES.contains(tx.symbol)
                && GovernanceReviewPolicy.route(application.targetRole) == GovernanceReviewPolicy.Route.AI,
                "AI company or target outside delegated scope");
        GovernanceAiReviewPolicy.Policy policy = adapter.policies.get(tx.symbol);
        GovernanceAiReviewPolicy.check(policy != null, "No company delegation");
        CorporateService.Member delegate = tx.company.members.get(policy.delegatingMember());
        CorporateService.Member candidate = tx.company.members.get(application.player);
        // The delegate must be active and must not be the applicant, and must rank at least
        // EXECUTIVE and strictly above the target role. For a target at ordinal 4, the delegate
        // needs an ordinal of at least 5 and at least EXECUTIVE's. Role.valueOf throws on an
        // unknown role name.
        GovernanceAiReviewPolicy.check(delegate != null && delegate.active && !delegate.name.equals(application.player)
                && delegate.role.ordinal() >= CorporateService.Role.EXECUTIVE.ordinal()
                && delegate.role.ordinal() > CorporateService.Role.valueOf(application.targetRole).ordinal(),
                "Original company executive authority missing or withdrawn");
        // The candidate must still hold fromRole with the same joined value, and the target must
        // be exactly one rank up. From ordinal 2 only a target at ordinal 3 passes.
        GovernanceAiReviewPolicy.check(candidate != null && candidate.active
                && candidate.role.name().equals(application.fromRole) && candidate.joined == application.joined
                && candidate.role.ordinal() + 1 == CorporateService.Role.valueOf(application.targetRole).ordinal(),
                "Original active employment changed");
    }

    public static GovernanceAiReviewPolicy.Request prepare(Adapter adapter, String company, long applicationId) {
        live(adapter);
        GovernanceAiReviewPolicy.check(GovernanceAiReviewPolicy.COMPANIES.contains(company), "Unknown company");
        long now = CorporateService.validatedRealTime();
        // The purge runs before the size check, so expired entries never cause a false queue-full
        // failure.
        adapter.pending.values().removeIf(request -> now >= request.expires());
        GovernanceAiReviewPolicy.check(adapter.pending.size() < 128,
                "Local review queue is full; retain pending application");
        CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
        CorporateService.State state = CorporateService.read(snapshot);
        ContributionProgressionState.Application application =
                state.contributionWorkflow.applications.get(applicationId);
        CorporateService.Tx tx = new CorporateService.Tx(snapshot, state, company,
                "AI:" + adapter.provider, now);
        originalAuthority(tx, adapter, application);
        // originalAuthority has already rejected a missing application, so the status check can
        // dereference it.
        GovernanceAiReviewPolicy.check(application.status.equals("PENDING") && now >= application.created
                && now < application.expires, "Application is not currently pending");
        GovernanceAiReviewPolicy.check(adapter.pending.values().stream()
                .noneMatch(request -> request.application() == applicationId),
                "Application already has an outstanding local review");
        GovernanceAiReviewPolicy.Budget budget = budget(tx, adapter.policies.get(company));
        GovernanceAiReviewPolicy.Evidence evidence = evidence(tx, application);
        String nonce = UUID.randomUUID().toString();
        // The deadline is capped by both the application expiry and five minutes. At now
        // 1,000,000, an expiry of 1,200,000 yields 1,200,000, while an expiry of 2,000,000 yields
        // 1,300,000.
        long deadline = Math.min(application.expires, Math.addExact(now, 300_000L));
        // Hashes the newline-joined application JSON, ledger revision, budget, evidence, provider
        // and nonce. The random nonce makes every fingerprint distinct, even for identical inputs.
        String fingerprint = digest(CorporateService.GSON.toJson(application) + "\n" + snapshot.revision() + "\n"
                + CorporateService.GSON.toJson(budget) + "\n" + CorporateService.GSON.toJson(evidence) + "\n"
                + adapter.provider + "\n" + nonce);
        GovernanceAiReviewPolicy.Request request = new GovernanceAiReviewPolicy.Request(adapter.provider, nonce,
                fingerprint, company, applicationId, snapshot.revision(), application.player,
                application.targetRole, now, deadline, budget, evidence);
        GovernanceAiReviewPolicy.validateRequest(request);
        // Registration happens only after validation succeeds, so a rejected request never
        // occupies a queue slot.
        adapter.pending.put(nonce, request);
        return request;
    }

    public static CorporateService.Reply submit(Adapter adapter, GovernanceAiReviewPolicy.Request request,
            GovernanceAiReviewPolicy.Decision decision) {
        // Every RuntimeException becomes a false Reply, so callers such as poll's callback never
        // see an exception from here.
        try {
            live(adapter);
            GovernanceAiReviewPolicy.validateRequest(request);
            GovernanceAiReviewPolicy.check(adapter.provider.equals(request.provider()), "Provider identity mismatch");
            long now = CorporateService.validatedRealTime();
            CorporateLedgerApi.Snapshot snapshot = CorporateLedgerApi.snapshot();
            CorporateService.State state = CorporateService.read(snapshot);
            ContributionProgressionState.Application application =
                    state.contributionWorkflow.applications.get(request.application());
            GovernanceAiReviewPolicy.check(application != null, "Application missing");
            // A decision that is already durable is accepted only as an exact replay of this
            // request and decision. It then returns ok without promoting, charging or refunding
            // anything again.
            if (!application.status.equals("PENDING")) {
                GovernanceAiReviewPolicy.check(decision != null
                        && application.company.equals(request.company())
                        && application.player.equals(request.player())
                        && application.targetRole.equals(request.targetRole())
                        && application.decisionAuthority.equals("AI")
                        && application.reviewerStableIdentity.equals(adapter.provider)
                        && application.aiReviewNonce.equals(request.nonce())
                        && application.aiReviewFingerprint.equals(request.fingerprint())
                        && application.decisionRequest.equals(decision.nonce())
                        && application.aiReviewFingerprint.equals(decision.fingerprint())
                        && application.aiRevision == request.revision()
                        && application.aiTreasuryCR == request.budget().treasuryCR()
                        && application.aiArrearsCR == request.budget().arrearsCR()
                        && application.aiDailyPayrollCR == request.budget().dailyPayrollCR()
                        && application.aiMinimumReserveCR == request.budget().minimumReserveCR()
                        && application.status.equals(decision.approve() ? "APPROVED" : "REJECTED")
                        && application.reviewReason.equals(decision.reason()),
                        "Application has a different durable decision");
                return new CorporateService.Reply(true,
                        "该AI回执已提交；未重复晋升、收费或退款");
            }
            // For a pending application, the request must equal the registered one. Requests that
            // were abandoned, expired, completed or registered on another adapter fail here.
            GovernanceAiReviewPolicy.check(request.equals(adapter.pending.get(request.nonce())),
                    "No matching local capability; application stays pending");
            GovernanceAiReviewPolicy.validateDecision(request, decision, now);
            // Any ledger commit between prepare and submit changes the revision and forces a
            // freshly prepared request.
            GovernanceAiReviewPolicy.check(snapshot.revision() == request.revision(),
                    "Ledger changed while reviewing; prepare a fresh request");
            CorporateService.Tx tx = new CorporateService.Tx(snapshot, state, request.company(),
                    "AI:" + adapter.provider, now);
            originalAuthority(tx, adapter, application);
            // The budget and evidence are recomputed from the current ledger and must equal the
            // values the provider saw.
            GovernanceAiReviewPolicy.check(budget(tx, adapter.policies.get(tx.symbol)).equals(request.budget())
                    && evidence(tx, application).equals(request.evidence()),
                    "Company budget or application evidence changed");
            CorporateService.Member candidate = tx.company.members.get(application.player);
            CorporateService.Contribution contribution = CorporateService.contributionAccount(tx.company, tx.symbol,
                    application.player);
            // reviewAi derives the new workflow, the contribution state and whether to promote.
            // Only change.promote() triggers the role change.
            var change = ContributionProgressionPolicy.reviewAi(state.contributionWorkflow, contribution.progression,
                    contribution.points, contribution.completedTasks, application.id,
                    new ContributionProgressionPolicy.Employment(tx.symbol, application.player,
                            candidate.role.name(), candidate.active, candidate.joined), request, decision, now);
            // The request is still registered in pending at this point, because it is removed only
            // after the commit, so checks on the Authorization can find it.
            if (change.promote()) CorporateService.changeRoleByAi(tx, new Authorization(adapter, request), candidate,
                    CorporateService.Role.valueOf(application.targetRole));
            CorporateService.Contribution updated = new CorporateService.Contribution();
            updated.points = change.contribution().points();
            updated.completedTasks = change.contribution().completedTasks();
            updated.progression = change.contribution().state();
            // A fresh Contribution object replaces the stored one rather than mutating it, taking
            // all three values from the computed change.
            tx.company.contributions.put(application.player, updated);
            tx.state.contributionWorkflow = change.workflow();
            tx.log("AI审核晋升申请 #" + application.id + "：" + change.application().status + "；服务 " + adapter.provider);
            CorporateLedgerApi.Result result = tx.commit("本地AI晋升审核回执 #" + application.id);
            // On a failed commit the request stays registered until it expires or the caller
            // removes it, as poll's callback does.
            if (result.ok()) adapter.pending.remove(request.nonce());
            return new CorporateService.Reply(result.ok(), result.ok() ? "AI审核回执已原子提交"
                    : "AI回执未提交；申请保持待审：" + result.message());
        } catch (RuntimeException ex) {
            return new CorporateService.Reply(false, "AI审核未提交；保留原申请："
                    + Objects.toString(ex.getMessage(), "local adapter failure"));
        }
    }

    public static void abandon(Adapter adapter, GovernanceAiReviewPolicy.Request request) {
        // Throws rather than returning a Reply, both when the adapter is closed and when the
        // request is not the registered one.
        live(adapter);
        GovernanceAiReviewPolicy.check(request != null && request.equals(adapter.pending.get(request.nonce())),
                "Unknown local request");
        adapter.pending.remove(request.nonce());
    }

    static void requireAuthorization(CorporateService.Tx tx, Authorization authorization,
            CorporateService.Member candidate, CorporateService.Role desired) {
        // The request must still be registered and the adapter open, so the capability lapses once
        // submit commits, abandon runs or the adapter closes.
        GovernanceAiReviewPolicy.check(authorization != null
                && authorization.request.equals(authorization.adapter.pending.get(authorization.request.nonce()))
                && !authorization.adapter.closed, "AI capability missing");
        // The scope must match the transaction's revision and company plus the exact candidate and
        // desired role, so the capability cannot promote anyone else.
        GovernanceAiReviewPolicy.check(authorization.request.revision() == tx.snapshot.revision()
                && authorization.request.company().equals(tx.symbol)
                && authorization.request.player().equals(candidate.name)
                && authorization.request.targetRole().equals(desired.name()),
                "AI capability scope mismatch");
        originalAuthority(tx, authorization.adapter,
                tx.state.contributionWorkflow.applications.get(authorization.request.application()));
        // The budget carried in the request must satisfy affordable(), in addition to the
        // authority re-check above.
        GovernanceAiReviewPolicy.check(authorization.request.budget().affordable(), "Budget floor unavailable");
    }

    /**
     * Copies the request's receipt fields onto the application. These are the fields submit
     * compares on a replay and validateIdentity checks.
     */
    static void stamp(ContributionProgressionState.Application application, GovernanceAiReviewPolicy.Request request) {
        application.decisionAuthority = "AI";
        application.reviewerStableIdentity = request.provider();
        application.aiReviewNonce = request.nonce();
        application.aiReviewFingerprint = request.fingerprint();
        application.aiRevision = request.revision();
        application.aiTreasuryCR = request.budget().treasuryCR();
        application.aiArrearsCR = request.budget().arrearsCR();
        application.aiDailyPayrollCR = request.budget().dailyPayrollCR();
        application.aiMinimumReserveCR = request.budget().minimumReserveCR();
    }

    static void validateIdentity(ContributionProgressionState.Application application) {
        // The null check must come first, because both branches call equals or isEmpty on these
        // fields.
        GovernanceAiReviewPolicy.check(application.aiReviewNonce != null && application.aiReviewFingerprint != null,
                "Missing AI receipt fields");
        // An AI decision must be final and AI-routed, with reviewer "ai_review" and a nonce equal
        // to decisionRequest. The fingerprint must be 64 lowercase hex characters, as produced by
        // digest.
        if (application.decisionAuthority.equals("AI")) {
            GovernanceAiReviewPolicy.check((application.status.equals("APPROVED")
                    || application.status.equals("REJECTED"))
                    && GovernanceReviewPolicy.route(application.targetRole) == GovernanceReviewPolicy.Route.AI
                    && GovernanceReviewPolicy.canonicalIdentity(application.reviewerStableIdentity)
                    && application.reviewer.equals("ai_review")
                    && application.aiReviewNonce.equals(application.decisionRequest)
                    && GovernanceReviewPolicy.canonicalIdentity(application.aiReviewNonce)
                    && application.aiReviewFingerprint.matches("[0-9a-f]{64}") && application.aiRevision >= 0,
                    "Invalid durable AI identity");
            GovernanceAiReviewPolicy.Budget budget = new GovernanceAiReviewPolicy.Budget(application.aiTreasuryCR,
                    application.aiArrearsCR, application.aiDailyPayrollCR, application.aiMinimumReserveCR);
            // Only approvals must have an affordable recorded budget; rejections may carry any
            // budget values.
            GovernanceAiReviewPolicy.check(!application.status.equals("APPROVED") || budget.affordable(),
                    "Invalid durable AI budget");
        } else {
            // A non-AI application must carry empty receipt strings, a revision of -1 and zero
            // budget figures.
            GovernanceAiReviewPolicy.check(application.aiReviewNonce.isEmpty()
                    && application.aiReviewFingerprint.isEmpty() && application.aiRevision == -1
                    && application.aiTreasuryCR == 0 && application.aiArrearsCR == 0
                    && application.aiDailyPayrollCR == 0 && application.aiMinimumReserveCR == 0,
                    "Orphan AI receipt");
            // An application with no decision authority must also have no reviewer identity. Any
            // other authority must be USER, with a final status and the USER route.
            if (application.decisionAuthority.isEmpty()) {
                GovernanceAiReviewPolicy.check(application.reviewerStableIdentity.isEmpty(),
                        "Orphan review identity");
            } else {
                GovernanceAiReviewPolicy.check(application.decisionAuthority.equals("USER")
                        && (application.status.equals("APPROVED") || application.status.equals("REJECTED"))
                        && GovernanceReviewPolicy.route(application.targetRole) == GovernanceReviewPolicy.Route.USER
                        && GovernanceReviewPolicy.canonicalIdentity(application.reviewerStableIdentity),
                        "Invalid durable user review identity");
            }
        }
    }
    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters, the form that validateIdentity's
     * pattern accepts. The checked NoSuchAlgorithmException is rethrown unchecked.
     */
    private static String digest(String value) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }
}
