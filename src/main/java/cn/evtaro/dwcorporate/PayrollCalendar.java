/*
 * Payroll calendar and clock arithmetic. Day numbers and midnights are taken in a configurable
 * zone. An allowance percentage decays with the time since the last qualifying logout, and pay
 * accrues per whole hour. Session adds up playable nanoseconds between samples, and logout uses
 * that total to decide whether a logout qualifies. Clock keeps a safe time in State that never
 * moves backward, and it sets clockHeld when the wall clock jumps against monotonic time.
 */
package cn.evtaro.dwcorporate;

import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

public final class PayrollCalendar {
    /**
     * Not final. Every day and midnight calculation reads it at call time.
     */
    public static ZoneId ZONE = ZoneId.systemDefault();
    public static final long HOUR = 3600000L;
    /**
     * One hour in nanoseconds; accrue uses the same value as a literal.
     */
    public static final long QUALIFY_NANOS = 3600000000000L;

    private PayrollCalendar() {}

    public static long day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate().toEpochDay();
    }

    public static long midnight(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate().atStartOfDay(ZONE)
                .toInstant().toEpochMilli();
    }

    /**
     * The start of the following date, so a 23- or 25-hour day still ends at the next midnight.
     */
    public static long nextMidnight(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZONE)
                .toLocalDate().plusDays(1).atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    /**
     * Creates a profile the first time a uuid is seen, with its baseline set to now. Later calls
     * return the stored profile unchanged.
     */
    public static Profile profile(State state, String uuid, long now) {
        return state.players.computeIfAbsent(uuid, key -> {
            Profile created = new Profile();
            created.baselineMillis = now;
            return created;
        });
    }

    /**
     * New accounts are version 2, with both the accrued day and the paid day set to today's day
     * number.
     */
    public static Account initial(long now) {
        Account account = new Account();
        account.version = 2;
        long today = day(now);
        account.lastAccruedDay = today;
        account.lastPaidDay = today;
        return account;
    }

    /**
     * With no qualifying logout, or 90 days or more since it, the result is 50. Within 14 days it
     * is 100. Between those, it falls linearly from 100 to 50 over the remaining 76 days. For
     * example, 52 days after logout, 38 of the 76 days remain, giving 50 + 25 = 75.
     */
    public static int percent(Profile profile, long now) {
        long elapsed = now - profile.qualifiedLogoutMillis;
        if (profile.qualifiedLogoutMillis <= 0 || elapsed >= 7776000000L) {
            return 50;
        }
        if (elapsed <= 1209600000L) {
            return 100;
        }
        long span = 6566400000L;
        long remaining = Math.max(0, span - (elapsed - 1209600000L));
        return 50 + (int) (50L * remaining / span);
    }

    /**
     * Pays one lastBase per whole hour of unfrozen nanoseconds, scaled by the percentage. For
     * example, lastBase 100 and 2.5 unfrozen hours give 2 periods and base 200, which at 75
     * percent is an award of 150. The award is added to lastEarned only when online, but
     * lastAllowance and lastPercent are recorded either way. Frozen time adds whole days to
     * stoppedDays, and any part of a day is dropped.
     */
    public static long accrue(Account account, Profile profile, boolean online, long now,
            long unfrozen, long frozen) {
        int allowance = percent(profile, now);
        long periods = Math.max(0L, unfrozen / 3600000000000L);
        if (account.lastAccruedDay == 0) {
            account.lastAccruedDay = day(now);
        }
        long base = account.lastBase * periods;
        long award = base * allowance / 100;
        if (online) {
            account.lastEarned += award;
        }
        account.lastDueMillis = now;
        account.lastAllowance = award;
        account.lastPercent = allowance;
        account.stoppedDays += frozen / 86400000000000L;
        return award;
    }

    /**
     * Only a session with at least one hour of unfrozen time restarts the percentage decay.
     * Shorter sessions keep the previous qualifying time.
     */
    public static boolean logout(Profile profile, long now, long unfrozen) {
        if (unfrozen >= QUALIFY_NANOS) {
            profile.qualifiedLogoutMillis = now;
            return true;
        }
        return false;
    }

    public static final class Profile {
        public long baselineMillis;
        public long qualifiedLogoutMillis;
    }

    public static final class Account {
        public int version = 1;
        public long lastAccruedDay;
        public long lastPaidDay;
        public long lastBase;
        public long lastAllowance;
        public long lastEarned;
        public long lastDueMillis;
        public long stoppedDays;
        public int lastPercent;
    }

    public static final class State {
        public Map<String, Profile> players = new HashMap<>();
        public long safeClockMillis;
        public long observedClockMillis;
        public boolean clockHeld;
        public String clockReason = "";
    }

    /**
     * Counts only intervals whose starting sample was eligible. Each sample credits the gap since
     * the previous one if the previous state was eligible, then stores the new state.
     */
    public static final class Session {
        private long previousNano;
        private long playableNanos;
        private boolean eligible;
        private boolean ended;

        public void sample(boolean currentlyEligible, long now) {
            // previousNano 0 means there is no sample yet, so the first call credits nothing. A
            // negative gap counts as 0.
            if (previousNano > 0 && eligible) {
                playableNanos += Math.max(0, now - previousNano);
            }
            previousNano = now;
            eligible = currentlyEligible;
        }

        public long playableNanos() {
            return playableNanos;
        }

        /**
         * Returns the total only once; later calls return 0, so a session cannot be counted twice.
         */
        public long finish(long now) {
            if (ended) {
                return 0;
            }
            ending(now);
            ended = true;
            return playableNanos;
        }

        /**
         * Closes the open interval with an ineligible sample. After finish it does nothing.
         */
        public void ending(long now) {
            if (ended) {
                return;
            }
            sample(false, now);
        }
    }

    public static final class Clock {
        private long nanoBase;
        private long wallBase;
        private long safe;
        private boolean restartHold;

        /**
         * review runs before the bases are taken, so the safe time loaded here already reflects
         * any backward jump.
         */
        public Clock(State current, long wallNow, long nanoNow) {
            review(current, wallNow, nanoNow);
            nanoBase = nanoNow;
            wallBase = wallNow;
            safe = current.safeClockMillis;
            restartHold = current.clockHeld;
        }

        public long observe(State current, long wallNow, long nanoNow) {
            // The safe time before this reading: review below already advances the state's to the wall.
            long prior = safe;
            review(current, wallNow, nanoNow);
            safe = current.safeClockMillis;
            long forward = wallNow - wallBase;
            // A forward wall jump of more than two hours is checked against what nanoTime says has
            // elapsed. For example, the wall base is 10:00, 30 minutes pass on nanoTime, and the
            // wall reads 13:00, so restored is 10:30. If that is beyond the safe time, safe moves
            // to 10:30 and payroll is held. Otherwise the new wall reading becomes the base.
            if (forward > 2 * HOUR) {
                long restored = wallBase + Math.max(0, nanoNow - nanoBase) / 1000000L;
                if (restored > prior) {
                    current.safeClockMillis = restored;
                    safe = restored;
                    current.observedClockMillis = wallNow;
                    current.clockHeld = true;
                    current.clockReason = "检测到现实时钟向前跳变，薪酬结算已冻结；请核对时钟或使用 /dw payforce 安全处理";
                    restartHold = true;
                } else {
                    wallBase = wallNow;
                    current.observedClockMillis = wallNow;
                }
                nanoBase = nanoNow;
            } else {
                wallBase = Math.max(wallBase, wallNow);
                nanoBase = nanoNow;
                current.observedClockMillis = Math.max(current.observedClockMillis, wallNow);
                safe = current.safeClockMillis;
            }
            return safe;
        }

        public long safe() {
            return safe;
        }

        /**
         * When the wall time is more than eight hours behind the safe time, the clock counts as
         * having moved backward. The hold and the wall reading are recorded once, and safe keeps
         * the larger of safe and observed. Otherwise safe and observed only advance to the wall
         * time.
         */
        public static void review(State current, long wallNow, long nanoNow) {
            if (current.safeClockMillis > 0 && wallNow + 8 * HOUR < current.safeClockMillis) {
                if (!current.clockHeld) {
                    current.clockHeld = true;
                    current.observedClockMillis = wallNow;
                    current.clockReason = "检测到现实时钟向后跳变，薪酬结算已暂时冻结；请核对时钟或使用 /dw payforce 安全处理";
                }
                long authoritative = Math.max(current.safeClockMillis, current.observedClockMillis);
                current.safeClockMillis = authoritative;
                return;
            }
            current.safeClockMillis = Math.max(current.safeClockMillis, wallNow);
            current.observedClockMillis = Math.max(current.observedClockMillis, wallNow);
        }
    }
}
