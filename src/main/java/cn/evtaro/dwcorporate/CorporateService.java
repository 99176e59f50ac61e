/*
 * Server-side core of the corporate mod: the state kept in the ledger's corporate JSON (State,
 * Company, Member, Contribution, Grant), the actor and request shapes that come over the network,
 * and Tx, one transaction over one company that collects ledger movements and commits them with
 * the state at the snapshot's revision.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;

public final class CorporateService {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Company log entries kept per company; the oldest is dropped beyond this. */
    static final int LOG_LIMIT = 256;
    private static final AtomicLong LAST_TIME = new AtomicLong();

    private CorporateService() {}

    /** Every rule failure reaches the player as the message of an IllegalArgumentException. */
    static void require(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    /** Decodes the snapshot's corporate JSON into a fresh mutable State with every part present. */
    static State read(CorporateLedgerApi.Snapshot snapshot) {
        JsonObject json = snapshot.corporate();
        State state = json == null || json.isEmpty() ? new State() : GSON.fromJson(json, State.class);
        if (state.companies == null) state.companies = new LinkedHashMap<>();
        for (String code : CorporateLedgerApi.COMPANIES) state.companies.putIfAbsent(code, new Company());
        state.companies.values().forEach(Company::complete);
        if (state.employment == null) state.employment = new CorporateEmployment.State();
        if (state.contributionWorkflow == null) state.contributionWorkflow = new ContributionProgressionState.Workflow();
        return state;
    }

    /** Ordinal of the actor's role in the company, or -1 when the actor is no active member. */
    static int rank(Company company, Actor actor) {
        Member member = company == null ? null : company.members.get(actor.name());
        return member != null && member.active && member.role != null ? member.role.ordinal() : -1;
    }

    static boolean canAppoint(Company company, Actor actor, int roleOrdinal) {
        throw new UnsupportedOperationException("J4");
    }

    static boolean awardTaskContribution(Tx tx, TaskService.Task task, String player, long amount, boolean complete) {
        throw new UnsupportedOperationException("J14");
    }

    /** Commits the transaction's state and movements; a refused commit fails with its message. */
    static String save(Tx tx, String message) {
        CorporateLedgerApi.Result result = tx.commit(message);
        require(result.ok(), result.message());
        return message;
    }

    /** Wall-clock epoch milliseconds that never run backwards within this server process. */
    static long validatedRealTime() {
        long now = System.currentTimeMillis();
        require(now > 0, "现实时间无效");
        return LAST_TIME.accumulateAndGet(now, Math::max);
    }

    static long debt(Company company) {
        throw new UnsupportedOperationException("J12");
    }

    static Contribution contributionAccount(Company company, String symbol, String player) {
        throw new UnsupportedOperationException("J12");
    }

    static void changeRoleByAi(Tx tx, GovernanceAiReviewService.Authorization authorization, Member candidate, Role desired) {
        throw new UnsupportedOperationException("J12");
    }

    /** The company code where the player is an active member, if any. */
    static Optional<String> employer(State state, String player) {
        for (Map.Entry<String, Company> entry : state.companies.entrySet()) {
            Member member = entry.getValue().members.get(player);
            if (member != null && member.active) return Optional.of(entry.getKey());
        }
        return Optional.empty();
    }

    static void accrue(State state, Member member, long now) {
        throw new UnsupportedOperationException("J6");
    }

    /** Runs one corporate action from a player and replies with a View. */
    static void handle(ServerPlayer sender, CorporatePackets.Action action) {
        throw new UnsupportedOperationException("J2");
    }

    public record Actor(String name, boolean board) {}

    public record Request(String action, String target, String role, long amount, int minutes,
                          int periods, int cliff, long taskId, String text, String photo) {
        public Request(String action, String target, String role, long amount, int minutes, int periods, int cliff) {
            this(action, target, role, amount, minutes, periods, cliff, 0L, "", "");
        }
    }

    public record Reply(boolean ok, String message) {}

    public enum Role {
        STAFF("普通职员"), SENIOR_STAFF("资深职员"), MANAGER("主管"), EXECUTIVE("副总"), CEO("总经理");

        public final String label;

        Role(String label) {
            this.label = label;
        }
    }

    public static final class State {
        public Map<String, Company> companies = new LinkedHashMap<>();
        public long nextTask = 1;
        public long nextJob = 1;
        public CorporateEmployment.State employment = new CorporateEmployment.State();
        public ContributionProgressionState.Workflow contributionWorkflow = new ContributionProgressionState.Workflow();
    }

    public static final class Company {
        public Map<String, Member> members = new LinkedHashMap<>();
        public List<TaskService.Task> tasks = new ArrayList<>();
        public Map<String, Contribution> contributions = new LinkedHashMap<>();
        public List<Grant> grants = new ArrayList<>();
        public List<Log> logs = new ArrayList<>();
        public List<CorporateJobs.Application> jobApplications = new ArrayList<>();
        public Map<String, Long> roleDailyWages = new LinkedHashMap<>();
        public CorporateEmployment.History employmentHistory = new CorporateEmployment.History();
        public Map<String, TaskService.MaterialPublicationReceipt> materialPublications = new LinkedHashMap<>();
        public long paidSalary;
        public long paidBonus;

        /** Replaces parts a stored JSON left out or set to null. */
        private void complete() {
            if (members == null) members = new LinkedHashMap<>();
            if (tasks == null) tasks = new ArrayList<>();
            if (contributions == null) contributions = new LinkedHashMap<>();
            if (grants == null) grants = new ArrayList<>();
            if (logs == null) logs = new ArrayList<>();
            if (jobApplications == null) jobApplications = new ArrayList<>();
            if (roleDailyWages == null) roleDailyWages = new LinkedHashMap<>();
            if (employmentHistory == null) employmentHistory = new CorporateEmployment.History();
            if (materialPublications == null) materialPublications = new LinkedHashMap<>();
        }
    }

    /** One line of a company's log. */
    public record Log(long time, String actor, String text) {}

    public static final class Member {
        public String name = "";
        public String player = "";
        public String company = "";
        public Role role = Role.STAFF;
        public boolean active;
        public long joined;
        public long salary;
        public long nextDue;
        public int cycleMinutes;
        public boolean finance;
        public boolean financeApplied;
        public long financeSalary;
        public long financeNextDue;
        public long benefitPoints;
        public long benefitNextDue;
        public int protectionRate;
        public Map<String, Long> perks = new LinkedHashMap<>();
        public long lastAccrued;
        public long dayEarned;
        public long resigned;
    }

    /**
     * A player's contribution account in one company. The same class doubles as the per-company
     * table that values() lists, one entry per company code in key.
     */
    public static final class Contribution {
        public String key = "";
        public long points;
        public long completedTasks;
        public ContributionProgressionState progression;

        public static Contribution[] values() {
            return CorporateLedgerApi.COMPANIES.stream().map(code -> {
                Contribution value = new Contribution();
                value.key = code;
                return value;
            }).toArray(Contribution[]::new);
        }
    }

    /** Vesting grant terms. */
    public static final class Grant {
        public String player = "";
        public long id;
        public long total;
        public long start;
        public int periods;
        public int minutes;
        public int cliff;
        public boolean cancelled;
        public String certificate = "";
    }

    public record Wallet(long bank) {}

    /** A mutable transaction over one company at one ledger snapshot. */
    public static final class Tx {
        public final CorporateLedgerApi.Snapshot snapshot;
        public final State state;
        public final Company company;
        public final String symbol;
        public final Actor actor;
        public final long now;
        public final List<CorporateLedgerApi.Movement> moves = new ArrayList<>();
        public final EconomyService economy = new EconomyService();
        public final ContributionProgressionState contribution;
        public final List<ContractTaskPolicy.Operation> operations = new ArrayList<>();

        /** Over the current snapshot, which must still be at the given revision. */
        public Tx(long revision, State state, Company company, Actor actor) {
            this(CorporateLedgerApi.snapshot(), state, symbolOf(state, company), actor, validatedRealTime());
            require(snapshot.revision() == revision, "账本已更新，请刷新后重试");
        }

        public Tx(CorporateLedgerApi.Snapshot snapshot, State state, String company, String actorName, long now) {
            this(snapshot, state, company, new Actor(actorName, false), now);
        }

        private Tx(CorporateLedgerApi.Snapshot snapshot, State state, String symbol, Actor actor, long now) {
            require(symbol != null && state.companies.containsKey(symbol), "集团不存在");
            this.snapshot = snapshot;
            this.state = state;
            this.symbol = symbol;
            this.company = state.companies.get(symbol);
            this.actor = actor;
            this.now = now;
            this.contribution = ContributionProgressionState.fresh(symbol, actor.name());
        }

        private static String symbolOf(State state, Company company) {
            for (Map.Entry<String, Company> entry : state.companies.entrySet())
                if (entry.getValue() == company) return entry.getKey();
            return null;
        }

        /** The account's balance at the snapshot plus this transaction's movements so far. */
        public Wallet wallet(String account) {
            long balance = snapshot.balance(account);
            for (CorporateLedgerApi.Movement move : moves) {
                if (move.to().equals(account)) balance = Math.addExact(balance, move.amount());
                if (move.from().equals(account)) balance = Math.subtractExact(balance, move.amount());
            }
            return new Wallet(balance);
        }

        public void move(String from, String to, String currency, long amount) {
            move(from, to, currency, amount, "");
        }

        /** The ledger's movements carry no category, so category is not recorded. */
        public void move(String from, String to, String currency, long amount, String category) {
            require(amount > 0, "转账金额无效");
            moves.add(new CorporateLedgerApi.Movement(from, to, currency, amount));
        }

        public void log(String text) {
            company.logs.add(new Log(now, actor.name(), text));
            while (company.logs.size() > LOG_LIMIT) company.logs.remove(0);
        }

        /** Atomic commit of the state JSON and the movements at the snapshot's revision. */
        public CorporateLedgerApi.Result commit(String label) {
            return CorporateLedgerApi.commit(snapshot.revision(), GSON.toJsonTree(state).getAsJsonObject(),
                    moves, label, actor.name());
        }
    }
}
