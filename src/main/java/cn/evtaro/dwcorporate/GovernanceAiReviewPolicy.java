/*
 * Checks the inputs and outputs of an automated role-change review for one of four fixed
 * companies. The records reject malformed values when they are built. validateRequest checks that
 * a request is well formed and routed to AI review. validateDecision re-runs that check, matches
 * the returned decision to its request, and re-tests the budget and evidence for approvals. Every
 * failure is an IllegalArgumentException thrown by check, so callers either return normally or get
 * a message.
 */
package cn.evtaro.dwcorporate;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class GovernanceAiReviewPolicy {
    private GovernanceAiReviewPolicy() {}

    /**
     * The exact key set every policy map must have, and the only companies a request may name.
     */
    static final Set<String> COMPANIES = Set.of("AGRO", "MEDIC", "SALVAGE", "SHELTER");

    public record Policy(String delegatingMember, long minimumReserveCR) {
        /**
         * The member name must be 1 to 16 ASCII letters, digits or underscores, the same pattern
         * validateRequest applies to the player.
         */
        public Policy {
            check(delegatingMember != null && delegatingMember.matches("[A-Za-z0-9_]{1,16}")
                && minimumReserveCR >= 0, "Invalid local delegation");
        }
    }
    public record Budget(long treasuryCR, long arrearsCR, long dailyPayrollCR,
                         long minimumReserveCR) {
        public Budget {
            check(treasuryCR >= 0 && arrearsCR >= 0 && dailyPayrollCR >= 0
                && minimumReserveCR >= 0, "Invalid budget");
        }
        /**
         * Each subtraction runs only after the comparison before it has held, so no difference
         * goes negative. With treasury 1000, arrears 200 and payroll 300, 500 remains, which
         * passes a reserve of 400 and fails one of 600.
         */
        public boolean affordable() {
            return treasuryCR >= arrearsCR
                && treasuryCR - arrearsCR >= dailyPayrollCR
                && treasuryCR - arrearsCR - dailyPayrollCR >= minimumReserveCR;
        }
    }

    public record Evidence(String fromRole, String applicantReason, long taskMerit,
                           long completedTasks, long requiredMerit, long requiredTasks,
                           int minimumTenureDays, long employmentJoined, long applicationFee) {
        public Evidence {
            // fromRole must be one of the five listed roles, all counts and times must be
            // non-negative, and the applicant's reason must meet the same bounds as a decision
            // reason.
            check(fromRole != null && Set.of("STAFF", "SENIOR_STAFF", "MANAGER",
                "EXECUTIVE", "CEO").contains(fromRole) && taskMerit >= 0
                && completedTasks >= 0 && requiredMerit >= 0 && requiredTasks >= 0
                && minimumTenureDays >= 0 && employmentJoined >= 0
                && applicationFee >= 0, "Invalid server evidence");
            text(applicantReason);
        }
    }

    public record Request(String provider, String nonce, String fingerprint,
                          String company, long application, long revision,
                          String player, String targetRole, long created,
                          long expires, Budget budget, Evidence evidence) {}

    public record Decision(String nonce, String fingerprint, boolean approve,
                           String reason) {}

    static void validatePolicies(Map<String, Policy> policies) {
        // Set equality means a missing, extra or differently cased company key fails, and any null
        // Policy value fails too.
        check(policies != null && policies.keySet().equals(COMPANIES)
            && policies.values().stream().allMatch(Objects::nonNull),
            "Exactly the four group delegations are required");
    }

    static void validateRequest(Request request) {
        // Short-circuit evaluation keeps request.provider() from running on a null request.
        check(request != null && GovernanceReviewPolicy.canonicalIdentity(request.provider())
            && GovernanceReviewPolicy.canonicalIdentity(request.nonce()),
            "Invalid AI service or nonce");
        check(request.fingerprint() != null && request.fingerprint().matches("[0-9a-f]{64}")
            && COMPANIES.contains(request.company()) && request.application() > 0
            && request.revision() >= 0, "Invalid AI request binding");
        // Only target roles that GovernanceReviewPolicy.route sends to Route.AI are accepted; any
        // other route is refused here.
        check(request.player() != null && request.player().matches("[A-Za-z0-9_]{1,16}")
            && GovernanceReviewPolicy.route(request.targetRole())
            == GovernanceReviewPolicy.Route.AI,
            "AI may review only lower target roles");
        // Requiring employment to start no later than creation keeps the tenure difference in
        // validateDecision non-negative.
        check(request.created() >= 0 && request.expires() > request.created()
            && request.budget() != null && request.evidence() != null
            && request.evidence().employmentJoined() <= request.created(),
            "Invalid AI request lifetime");
    }

    static void validateDecision(Request request, Decision decision, long nowMillis) {
        // Re-validating first means a decision is never accepted against a malformed or wrongly
        // routed request.
        validateRequest(request);
        check(decision != null && request.nonce().equals(decision.nonce())
            && request.fingerprint().equals(decision.fingerprint()),
            "AI receipt does not match immutable request");
        // The window is half-open: a decision is valid at exactly created and expired at exactly
        // expires.
        check(nowMillis >= request.created() && nowMillis < request.expires(),
            "AI review expired or clock moved backwards");
        text(decision.reason());
        // A rejection passes whatever the budget or evidence; only approvals must satisfy this
        // check and the next one.
        check(!decision.approve() || request.budget().affordable(),
            "Company budget floor would be breached");
        // Tenure is counted in whole days (milliseconds per day) up to the request's creation time
        check(!decision.approve() || (request.evidence().taskMerit()
            >= request.evidence().requiredMerit()
            && request.evidence().completedTasks()
            >= request.evidence().requiredTasks()
            && ((request.created() - request.evidence().employmentJoined())
            / 86_400_000L) >= request.evidence().minimumTenureDays()),
            "Required server evidence no longer qualifies");
    }

    static void text(String value) {
        // Length counts UTF-16 units up to 400. Newline is the only control character allowed, so
        // tabs and carriage returns fail.
        check(value != null && !value.isBlank() && value.length() <= 400
            && value.codePoints().noneMatch(c -> Character.isISOControl(c) && c != '\n'),
            "A bounded review reason is required");
    }

    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
