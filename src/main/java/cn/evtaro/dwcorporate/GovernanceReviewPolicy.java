/*
 * Holds the review rules with no server state. route sends promotion targets to AI or USER and
 * throws on anything else, matchesUser requires every identity and session fact at once, and
 * canonicalIdentity accepts only text equal to its own UUID round trip.
 */
package cn.evtaro.dwcorporate;

import java.util.UUID;

/** Deterministic authority boundary for promotion reviews. */
final class GovernanceReviewPolicy {
    enum Route { AI, USER }

    private GovernanceReviewPolicy() {}

    /** Closed authority menu; unknown values cannot route a decision to the user account. */
    static Route route(String target) {
        // A null target makes the string switch throw NullPointerException.
        return switch (target) {
            case "STAFF", "SENIOR_STAFF" -> Route.AI;
            case "MANAGER", "EXECUTIVE", "CEO" -> Route.USER;
            default -> throw new IllegalArgumentException("Unknown promotion target");
        };
    }

    static boolean matchesUser(String configuredId, String authenticatedId, String actorKey,
            String authenticatedAccountKey, boolean currentSession, boolean trustedPlayer,
            boolean serverRunning, boolean playerStillHeld) {
        // Both IDs must be canonical and equal, and actorKey must be non-null and equal to the
        // authenticated account key; any false flag denies.
        return canonicalIdentity(configuredId) && canonicalIdentity(authenticatedId)
                && configuredId.equals(authenticatedId) && actorKey != null
                && actorKey.equals(authenticatedAccountKey)
                && currentSession && trustedPlayer && serverRunning && playerStillHeld;
    }

    static boolean humanMayReview(String target, boolean verifiedUser) {
        return route(target) == Route.USER && verifiedUser;
    }

    static String label(String target) { return route(target) == Route.AI ? "AI审核" : "用户审核"; }

    static boolean canonicalIdentity(String text) {
        // A short form such as "1-2-3-4-5" parses but prints zero-padded, so it is rejected, as is
        // uppercase text.
        try { return text != null && UUID.fromString(text).toString().equals(text); }
        catch (IllegalArgumentException ignored) { return false; }
    }
}
