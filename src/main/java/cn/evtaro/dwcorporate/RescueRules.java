/*
 * Rule types of rescue contracts: a contract, its settlement and a meeting or destination point.
 */
package cn.evtaro.dwcorporate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RescueRules {
    private RescueRules() {}

    /** OPEN takes proposals; ACTIVE and DISPUTED run to their deadline; the rest are closed. */
    static final Set<String> LIVE = Set.of("OPEN", "ACTIVE", "DISPUTED");
    static final int MAX_PARTICIPANTS = TaskGroupService.MAX_MEMBERS, MAX_ITEMS = 16;
    static final long MAX_REWARD = 1_000_000L;
    /** An escort destination lies at least this far from the meeting point; "at" means within this radius. */
    static final int MIN_DISTANCE = 32, NEAR = 8;

    static final class Contract {
        public String id = "", owner = "", title = "", details = "", type = "SUPPLY", scope = "INVITED", group = "", photo = "";
        public String status = "OPEN", participantGroup = "", offerBy = "", reason = "", disputeBy = "";
        public List<String> audience = new ArrayList<>(), participants = new ArrayList<>();
        public Set<String> agreed = new LinkedHashSet<>();
        public long reward, created, publicUntil, completionMinutes, deadline, version = 1, offer, closed;
        public boolean revoked;
        public Point meeting, destination;

        boolean live() { return LIVE.contains(status); }
        boolean party(String player) { return owner.equals(player) || participants.contains(player); }
        /** The owner and every accepted participant have agreed to the standing offer. */
        boolean agreedByAll() { return offerBy.length() > 0 && agreed.contains(owner) && agreed.containsAll(participants); }
        /** The next moment the sweep must look at this contract: the public window, then the action deadline. */
        long due() { return status.equals("OPEN") ? publicUntil : live() ? deadline : 0L; }
    }

    /** What leaves the escrow: an amount per participant and the refund to the owner. */
    static final class Settlement {
        final Map<String, Long> payments = new LinkedHashMap<>();
        long refund;
        final String outcome;
        final long at;

        Settlement(String outcome, long at) { this.outcome = outcome; this.at = at; }

        /** The participants share amount equally (the first ones take the remainder); the rest is refunded. */
        static Settlement split(Contract contract, long amount, String outcome, long at) {
            Settlement settlement = new Settlement(outcome, at);
            long paid = Math.max(0L, Math.min(amount, contract.reward));
            int count = contract.participants.size();
            for (int i = 0; i < count && paid > 0; i++)
                settlement.payments.put(contract.participants.get(i), paid / count + (i < paid % count ? 1 : 0));
            settlement.refund = contract.reward - (count == 0 ? 0 : paid);
            return settlement;
        }
    }

    static final class Point {
        public String dimension = "";
        public int x, y, z;

        Point() {}
        Point(String dimension, int x, int y, int z) { this.dimension = dimension; this.x = x; this.y = y; this.z = z; }

        /** Horizontal and vertical straight-line distance; infinite across dimensions. */
        double distance(Point other) {
            if (other == null || !dimension.equals(other.dimension)) return Double.POSITIVE_INFINITY;
            long dx = x - other.x, dy = y - other.y, dz = z - other.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }
}
