// Stand-in for the economy mod's CorporateLedgerApi: an in-memory CR ledger (company banks B:SYM, task escrow C:SYM, persons P:key, a private order's escrow E:order) with the corporate state JSON, a revision and a journal.
package cn.evtaro.deadworldeconomy;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class CorporateLedgerApi {
    public static final List<String> COMPANIES = List.of("AGRO", "MEDIC", "SALVAGE", "SHELTER");
    public static final String CURRENCY = "CR";

    /** One transfer of {@code amount} CR from one account to another. */
    public record Movement(String from, String to, String currency, long amount) {}
    /** The ledger at one revision: a copy of the corporate state JSON and of every balance. */
    public record Snapshot(long revision, JsonObject corporate, Map<String, Long> balances) {
        public long balance(String account) { return balances.getOrDefault(account, 0L); }
    }
    public record Result(boolean ok, String message) {}
    /** A journal line: one movement of a commit (or an admin credit, from "ADMIN"), with both balances after it. */
    public record Entry(long id, long revision, long time, String title, String detail, Movement movement,
                        long fromAfter, long toAfter) {}
    /** A batch of movements to settle together. */
    public record Operations(List<Movement> movements) {}
    /** A person's account. */
    public record Account(String key, long balance) {}

    private static long revision = 1;
    private static JsonObject corporate = new JsonObject();
    private static final Map<String, Long> BALANCES = new TreeMap<>();
    private static final Set<String> PLAYERS = new HashSet<>();
    private static final List<Entry> JOURNAL = new ArrayList<>();
    /** The CONTRIBUTION currency: points per player key, credited without cash. */
    private static final Map<String, Long> CONTRIBUTION = new TreeMap<>();

    /** Canonical lower-case ledger key of a player name; null for an invalid name. */
    public static String playerKey(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) return null;
        return name.toLowerCase(Locale.ROOT);
    }

    /** The person's account once that player has been on the server (or was credited), else null. */
    public static synchronized Object player(String key) {
        if (key == null || !key.equals(playerKey(key))) return null;
        if (!PLAYERS.contains(key)) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) for (ServerPlayer p : server.m_6846_().m_11314_())
                if (key.equals(playerKey(p.m_36316_().getName()))) PLAYERS.add(key);
        }
        if (BALANCES.containsKey("P:" + key)) PLAYERS.add(key);
        return PLAYERS.contains(key) ? new Account(key, BALANCES.getOrDefault("P:" + key, 0L)) : null;
    }

    public static synchronized Snapshot snapshot() {
        return new Snapshot(revision, corporate.deepCopy(), Collections.unmodifiableMap(new TreeMap<>(BALANCES)));
    }

    /** The journal lines that move CR into or out of the account, oldest first. */
    public static synchronized List<Entry> journal(String account) {
        return JOURNAL.stream().filter(e -> e.movement().from().equals(account) || e.movement().to().equals(account)).toList();
    }

    /** Atomically stores the corporate state and applies the movements if {@code revision} is current and no account ends negative. */
    public static synchronized Result commit(long revision, JsonObject corporateState, List<Movement> moves, String title, String detail) {
        return commit(revision, corporateState, moves, Map.of(), title, detail);
    }

    /** The same, also crediting (or, negative, debiting) players' CONTRIBUTION points; no balance may end negative. */
    public static synchronized Result commit(long revision, JsonObject corporateState, List<Movement> moves,
                                             Map<String, Long> contribution, String title, String detail) {
        Result check = check(revision, corporateState, moves);
        if (!check.ok()) return check;
        for (var e : contribution.entrySet())
            if (player(e.getKey()) == null || CONTRIBUTION.getOrDefault(e.getKey(), 0L) + e.getValue() < 0)
                return new Result(false, "贡献点不足或账户无效：" + e.getKey());
        apply(corporateState, moves, title, detail);
        contribution.forEach((key, delta) -> CONTRIBUTION.merge(key, delta, Long::sum));
        return check;
    }

    /** The player's CONTRIBUTION points; null when the player has no account. */
    public static synchronized Long contribution(String key) {
        return player(key) == null ? null : CONTRIBUTION.getOrDefault(key, 0L);
    }

    /** Admin credit (console {@code pay}); a negative amount debits, refused below zero. */
    public static synchronized Result credit(String account, long amount) {
        if (!validAccount(account)) return new Result(false, "账户无效：" + account);
        long after;
        try { after = Math.addExact(BALANCES.getOrDefault(account, 0L), amount); }
        catch (ArithmeticException e) { return new Result(false, "金额越界"); }
        if (after < 0) return new Result(false, "余额不足：" + account);
        BALANCES.put(account, after);
        if (account.startsWith("P:")) PLAYERS.add(account.substring(2));
        revision++;
        JOURNAL.add(new Entry(JOURNAL.size() + 1, revision, System.currentTimeMillis(), "管理员入账", "",
                new Movement("ADMIN", account, CURRENCY, amount), 0, after));
        return new Result(true, account + " 余额 " + after + " " + CURRENCY);
    }

    /** Forgets everything (server start/stop). */
    public static synchronized void reset() {
        revision = 1;
        corporate = new JsonObject();
        BALANCES.clear();
        PLAYERS.clear();
        JOURNAL.clear();
        CONTRIBUTION.clear();
    }

    static synchronized Result check(long at, JsonObject state, List<Movement> moves) {
        if (at != revision) return new Result(false, "账本已变化（版本 " + at + " → " + revision + "），请刷新后重试");
        if (state == null || moves == null) return new Result(false, "提交内容无效");
        Map<String, Long> next = new TreeMap<>(BALANCES);
        for (Movement m : moves) {
            if (m == null || !CURRENCY.equals(m.currency()) || m.amount() <= 0 || !validAccount(m.from())
                    || !validAccount(m.to()) || m.from().equals(m.to())) return new Result(false, "转账无效：" + m);
            try {
                next.put(m.from(), Math.subtractExact(next.getOrDefault(m.from(), 0L), m.amount()));
                next.put(m.to(), Math.addExact(next.getOrDefault(m.to(), 0L), m.amount()));
            } catch (ArithmeticException e) { return new Result(false, "金额越界"); }
        }
        for (var e : next.entrySet()) if (e.getValue() < 0) return new Result(false, "余额不足：" + e.getKey());
        return new Result(true, "已入账 · 版本 " + (revision + 1));
    }

    static synchronized void apply(JsonObject state, List<Movement> moves, String title, String detail) {
        revision++;
        corporate = state.deepCopy();
        long now = System.currentTimeMillis();
        for (Movement m : moves) {
            long from = BALANCES.getOrDefault(m.from(), 0L) - m.amount(), to = BALANCES.getOrDefault(m.to(), 0L) + m.amount();
            BALANCES.put(m.from(), from);
            BALANCES.put(m.to(), to);
            JOURNAL.add(new Entry(JOURNAL.size() + 1, revision, now, title, detail, m, from, to));
        }
    }

    private static boolean validAccount(String a) {
        if (a == null || a.length() < 3 || a.charAt(1) != ':') return false;
        String rest = a.substring(2);
        return switch (a.charAt(0)) {
            case 'B', 'C' -> COMPANIES.contains(rest);
            case 'P' -> rest.equals(playerKey(rest));
            case 'E' -> rest.matches("[A-Za-z0-9_-]{1,40}");
            default -> false;
        };
    }
}
