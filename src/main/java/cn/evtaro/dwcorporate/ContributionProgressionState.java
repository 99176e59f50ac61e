/*
 * Data of the contribution-point ledger and of the promotion workflow that
 * ContributionProgressionPolicy checks and transforms: one player's ledger state (balances,
 * receipts, reversals, the clean-start epoch) and the company-wide Workflow of donations and
 * promotion applications.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One player's contribution ledger in one company, as fresh builds it. The maps and the epoch list
 * are mutable public fields. copy and copyFrom give each copy its own containers, so putting into
 * a copy's map leaves the source's map unchanged; the Receipt and Reversal values are records and
 * are shared between the two.
 */
public final class ContributionProgressionState {
    public static final String SECURITY = "SECURITY";
    public static final String LOGISTICS = "LOGISTICS";
    public static final String GOVERNMENT = "GOVERNMENT";
    public static final int SECURITY_PROMOTION_OFFSET = 0;
    public static final int GOVERNMENT_PROMOTION_OFFSET = 0;
    public static final String EPOCH = "v2";
    public static final String LEGACY_EPOCH = "v1";
    public static final int VERSION = 3;
    /**
     * Limits on the ledger's sizes and on the balance; nothing in this class checks them.
     */
    public static final int MAX_ACCOUNTS = 4096;
    public static final int MAX_TASK_CLAIMS = 8192;
    public static final int MAX_REVERSALS = 8192;
    public static final long MAX_BALANCE = 1_000_000_000_000L;
    public static final long DAILY_REWARD_CAP = 100;
    /** Sources each company's ledger accepts: every company code and the policy's three codes. */
    public static final Map<String, Set<Source>> SOURCES;
    /** Bonus ladder per company; the first entry is the task award ceiling. */
    public static final Map<String, List<Long>> ROLE_BONUS_LADDERS;

    static {
        // Both maps are built in insertion order here and then frozen below.
        Map<String, Set<Source>> sources = new LinkedHashMap<>();
        Map<String, List<Long>> ladders = new LinkedHashMap<>();
        // The company codes come first and the three policy codes are appended. A code that
        // appears twice is collapsed by put to a single entry.
        List<String> codes = new ArrayList<>(CorporateLedgerApi.COMPANIES);
        codes.addAll(List.of(SECURITY, LOGISTICS, GOVERNMENT));
        for (String code : codes) {
            // Every code accepts all eight Source constants. Set.copyOf returns an unmodifiable
            // set whose iteration order is not the EnumSet's declaration order.
            sources.put(code, Set.copyOf(EnumSet.allOf(Source.class)));
            // A one-entry ladder, so the task award ceiling is 256 for every code.
            ladders.put(code, List.of(256L));
        }
        // Map.copyOf makes both maps unmodifiable and does not keep the LinkedHashMap's order.
        // Iteration over SOURCES or ROLE_BONUS_LADDERS therefore has no defined order.
        SOURCES = Map.copyOf(sources);
        ROLE_BONUS_LADDERS = Map.copyOf(ladders);
    }

    public int version = VERSION;
    public String key = "";
    public String account = "";
    /** Balances keyed by player name or by numeric account. */
    public Map<Object, Long> points = new LinkedHashMap<>();
    public Map<String, Receipt> receipts = new LinkedHashMap<>();
    /**
     * Keyed by text, unlike Epoch.taskClaims, which is keyed by definition number.
     */
    public Map<String, Long> taskClaims = new LinkedHashMap<>();
    public Map<String, Reversal> reversals = new LinkedHashMap<>();
    public String activeEpoch = EPOCH;
    public boolean legacyHistoryIncomplete;
    public int cleanStartEpochSequence = 2;
    /**
     * fresh sets this to checksum(0, 0, true).
     */
    public long migrationChecksum;
    public List<Epoch> cleanStartEpochs = new ArrayList<>();
    public long taskMerit;

    /** A new empty state of one player in one company, under the single clean-start epoch v2. */
    public static ContributionProgressionState fresh(String company, String player) {
        ContributionProgressionState state = new ContributionProgressionState();
        state.key = company;
        state.account = player;
        state.activeEpoch = EPOCH;
        // Fingerprint of an empty legacy history: no points, nothing completed, history complete.
        state.migrationChecksum = checksum(0, 0, true);
        // The single epoch keeps activates at 0 and has no task claims.
        Epoch epoch = new Epoch();
        epoch.id = EPOCH;
        state.cleanStartEpochs.add(epoch);
        return state;
    }

    /** A deterministic fingerprint of legacy totals. */
    public static long checksum(long points, long completed, boolean complete) {
        // Mixes the three inputs in order, each step multiplying by 31. long arithmetic wraps
        // silently on overflow, so the result is only meaningful as a comparison value. Example:
        // checksum(0, 0, true) is 29791 (31³) times the seed plus 1, taken modulo 2^64. Swapping
        // points and completed usually changes the result.
        long value = 1_125_899_906_842_597L;
        value = 31 * value + points;
        value = 31 * value + completed;
        return 31 * value + (complete ? 1 : 0);
    }

    /** "v" followed by 1 to 7 digits without a leading zero. */
    public static boolean isEpochId(String id) {
        // The whole string must match. "v1" and "v2" pass; "v0", "v01", "V2", "v12345678" (eight
        // digits) and null all fail.
        return id != null && id.matches("v[1-9][0-9]{0,6}");
    }

    public static Receipt receipt(String epoch, String key, long createdAt, String claimPeriod, Source source,
                                  String accountLabel, long day, long delta, long claimCycle,
                                  String reversalTransfer, long reversalAmount) {
        // The parameter order differs from the record's (created time and claim period come before
        // source here). account and sequence are set to 0, and total, requestCredited and
        // requestReversed to null.
        return new Receipt(0L, accountLabel, epoch, key, source, claimPeriod, createdAt, day, delta, claimCycle,
                reversalTransfer, reversalAmount, null, null, null, 0L);
    }

    /** A deep copy; activeEpoch keeps the same String reference. */
    public ContributionProgressionState copy() {
        // copyFrom does all the work on a blank instance, so a new field has to be added there to
        // be copied.
        ContributionProgressionState copy = new ContributionProgressionState();
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(ContributionProgressionState other) {
        version = other.version;
        key = other.key;
        account = other.account;
        // New containers over the same entries. Receipt and Reversal records and the map keys are
        // shared, and only the maps themselves are separate.
        points = new LinkedHashMap<>(other.points);
        receipts = new LinkedHashMap<>(other.receipts);
        taskClaims = new LinkedHashMap<>(other.taskClaims);
        reversals = new LinkedHashMap<>(other.reversals);
        activeEpoch = other.activeEpoch;
        legacyHistoryIncomplete = other.legacyHistoryIncomplete;
        cleanStartEpochSequence = other.cleanStartEpochSequence;
        migrationChecksum = other.migrationChecksum;
        List<Epoch> epochs = new ArrayList<>();
        // Epoch is mutable, so each epoch is copied on its own through Epoch.copy.
        for (Epoch epoch : other.cleanStartEpochs) epochs.add(epoch.copy());
        cleanStartEpochs = epochs;
        taskMerit = other.taskMerit;
    }

    /**
     * SOURCES gives every company all of these constants, so a new constant is accepted everywhere
     * at once.
     */
    public enum Source {
        TASK, CONTRIBUTION_SPEND__TASK, DONATED_CR, TASK_CHECKIN, BUSINESS_CONTRACT, BUSINESS_VERIFIED_COMPLETE,
        ADMIN_COMPENSATION, CORPORATE_PROTECTION
    }

    /** One ledger line. account is the numeric account, accountLabel the state's account text. */
    public record Receipt(long account, String accountLabel, String epoch, String key, Source source,
                          String claimPeriod, long createdAt, long day, long delta, long claimCycle,
                          String reversalTransfer, long reversalAmount, Long total, Long requestCredited,
                          Long requestReversed, long sequence) {
        /**
         * Keeps every other component and replaces only the sequence.
         */
        public Receipt withSequence(long next) {
            return new Receipt(account, accountLabel, epoch, key, source, claimPeriod, createdAt, day, delta,
                    claimCycle, reversalTransfer, reversalAmount, total, requestCredited, requestReversed, next);
        }

        /** Equal in everything but the ledger sequence. */
        public boolean sameRequest(Receipt other) {
            // Both sides are set to sequence 0, so two receipts that differ only in sequence
            // compare equal. Record equality compares components with equals, so a null total
            // matches only a null total. A null other gives false.
            return other != null && withSequence(0).equals(other.withSequence(0));
        }
    }

    /** The reversal of one positive receipt. */
    public record Reversal(long accountId, String receiptKey, String receiptEpoch, Source receiptSource,
                           long reversedAt, long receiptDelta, long receiptSequence, long receiptCreatedAt) {}

    public static final class Epoch {
        public String id = "";
        public long activates;
        /**
         * Amount claimed per task definition, read by definitionClaimed.
         */
        public Map<Long, Long> taskClaims = new LinkedHashMap<>();

        /** What this epoch has awarded so far; the epoch belongs to one company's state. */
        public long roleClaimed(String companyKey) {
            // Sums the claims of every definition in this epoch. Example: {7→40, 9→60} gives 100.
            return taskClaims.values().stream().mapToLong(Long::longValue).sum();
        }

        public long definitionClaimed(long definition) {
            // 0 for a definition with no claim.
            return taskClaims.getOrDefault(definition, 0L);
        }

        Epoch copy() {
            Epoch copy = new Epoch();
            copy.id = id;
            copy.activates = activates;
            // Its own map, so claims recorded on the copy do not show in the original.
            copy.taskClaims = new LinkedHashMap<>(taskClaims);
            return copy;
        }
    }

    public record DonationDay(long day, long points) {}

    public record DonationReceipt(String company, String player, String donorId, String request, long cr,
                                  long points, long day, long crPerPoint, long dailyLimit) {}

    /** Company-wide donations and promotion applications. */
    public static final class Workflow {
        public int version = 1;
        public long nextApplication = 1;
        public Map<String, DonationDay> donationDays = new LinkedHashMap<>();
        public Map<String, DonationReceipt> donations = new LinkedHashMap<>();
        public Map<Long, Application> applications = new LinkedHashMap<>();
        public Map<String, Long> cooldownUntil = new LinkedHashMap<>();

        /**
         * Maps are new containers. DonationDay and DonationReceipt records are shared, while each
         * mutable Application is copied.
         */
        public Workflow copy() {
            Workflow copy = new Workflow();
            copy.version = version;
            copy.nextApplication = nextApplication;
            copy.donationDays = new LinkedHashMap<>(donationDays);
            copy.donations = new LinkedHashMap<>(donations);
            // copy.applications is the fresh map from the field initializer, and entries are added
            // in the original's order.
            for (Map.Entry<Long, Application> entry : applications.entrySet())
                copy.applications.put(entry.getKey(), entry.getValue().copy());
            copy.cooldownUntil = new LinkedHashMap<>(cooldownUntil);
            return copy;
        }
    }

    /** One promotion application; status is PENDING, APPROVED, REJECTED, WITHDRAWN or EXPIRED. */
    public static final class Application {
        public long id;
        public String company = "";
        public String player = "";
        public String fromRole = "";
        public String targetRole = "";
        public String request = "";
        public String status = "";
        public String reason = "";
        public String reviewer = "";
        public String decisionRequest = "";
        public String reviewReason = "";
        public String terminalReserve = "";
        public String decisionAuthority = "";
        public String reviewerStableIdentity = "";
        public String aiReviewNonce = "";
        public String aiReviewFingerprint = "";
        public long joined;
        public long created;
        public long expires;
        public long fee;
        public long requiredMerit;
        public long requiredTasks;
        public long knownMerit;
        public long knownTasks;
        public long reviewed;
        /**
         * Starts at -1; every other counter here starts at 0.
         */
        public long aiRevision = -1;
        public long aiTreasuryCR;
        public long aiArrearsCR;
        public long aiDailyPayrollCR;
        public long aiMinimumReserveCR;
        public int tenureDays;
        public int cooldownHours;

        public Application copy() {
            // A deep copy made as a round trip through a JSON tree of CorporateService.GSON. The
            // copy holds exactly the fields that Gson instance writes and reads back; any field it
            // skips comes back at its default.
            return CorporateService.GSON.fromJson(CorporateService.GSON.toJsonTree(this), Application.class);
        }
    }
}
