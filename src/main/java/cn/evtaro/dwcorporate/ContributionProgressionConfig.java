/*
 * Reads donation and promotion-application settings from a Forge server config and hands them out
 * as immutable snapshots. A static initializer registers every key with a ForgeConfigSpec.Builder,
 * pushing and popping nested sections, then builds SPEC. The ConfigValue handles it keeps stay
 * live and are read later. Callers use donation() or promotion(rank), which require the spec to be
 * loaded and re-check each number against its range before copying it into a record. Promotion
 * terms combine per-rank values with a pending lifetime and cooldown shared by all ranks.
 */
package cn.evtaro.dwcorporate;

import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ContributionProgressionConfig {
    public static final ZoneId ZONE = PayrollCalendar.ZONE;
    public static final ForgeConfigSpec SPEC;

    /**
     * Snapshot returned by donation(); crPerPoint has passed a check for at least 1 and
     * dailyPointsLimit for at least 0.
     */
    public record Donation(boolean enabled, long crPerPoint, long dailyPointsLimit) {
    }

    /**
     * Snapshot returned by promotion(); the int fields are longs bounded by Integer.MAX_VALUE
     * before narrowing, so the casts never wrap.
     */
    public record Promotion(boolean enabled, long fee, long minimumMerit, long minimumCompletedTasks,
                            int minimumTenureDays, int pendingDays, int cooldownHours) {
    }

    private static final ForgeConfigSpec.BooleanValue DONATION_ENABLED;
    private static final ForgeConfigSpec.ConfigValue<Number> CR_PER_POINT;
    private static final ForgeConfigSpec.ConfigValue<Number> DAILY_POINTS_LIMIT;
    private static final ForgeConfigSpec.ConfigValue<Number> PENDING_DAYS;
    private static final ForgeConfigSpec.ConfigValue<Number> APPLICATION_COOLDOWN_HOURS;
    /**
     * Keyed by target rank name; only the four names put in the static block resolve.
     */
    private static final Map<String, PromotionValues> PROMOTIONS;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // push opens the donation section, and every define up to the matching pop lands under it.
        builder.comment(
                "Cash donations award spendable contribution only; never task merit or completed tasks.",
                "Daily quota uses the existing PayrollCalendar.ZONE (Asia/Shanghai)."
        ).push("donation");
        DONATION_ENABLED = builder.comment("Enable contribution credit for qualifying cash donations.")
                .define("enabled", true);
        CR_PER_POINT = integerValue(
                builder.comment("CR donated per spendable contribution point; integer division."),
                "crPerPoint",
                1_000L,
                1L,
                Long.MAX_VALUE
        );
        DAILY_POINTS_LIMIT = integerValue(
                builder.comment("Maximum donation points per player per payroll calendar day; zero disables credit."),
                "dailyPointsLimit",
                10L,
                0L,
                Long.MAX_VALUE
        );
        builder.pop();

        builder.comment(
                "Application terms only. Existing server authority still decides promotions.",
                "Qualification is checked before charging. Pending expiry refunds are owned by the workflow."
        ).push("promotion");
        // Minimum 1, so a stored 0 fails validation, while the cooldown below accepts 0.
        PENDING_DAYS = integerValue(
                builder.comment("Pending application lifetime in real days."),
                "pendingDays", 7L, 1L, Integer.MAX_VALUE);
        APPLICATION_COOLDOWN_HOURS = integerValue(
                builder.comment(
                        "Shared cooldown after normal rejection, voluntary withdrawal or approval.",
                        "Business invalidation refunds do not start a new cooldown."
                ),
                "applicationCooldownHours", 24L, 0L, Integer.MAX_VALUE);

        // Each call nests its own rank section inside "promotion"; for example, MANAGER defaults
        // to fee 4, minimumMerit 200, minimumCompletedTasks 8 and minimumTenureDays 7.
        Map<String, PromotionValues> values = new LinkedHashMap<>();
        values.put("SENIOR_STAFF", definePromotion(builder, "SENIOR_STAFF", 2L, 50L, 3L, 3));
        values.put("MANAGER", definePromotion(builder, "MANAGER", 4L, 200L, 8L, 7));
        values.put("EXECUTIVE", definePromotion(builder, "EXECUTIVE", 7L, 600L, 20L, 14));
        values.put("CEO", definePromotion(builder, "CEO", 10L, 1_500L, 40L, 30));
        // Closes "promotion"; it must follow the rank sections, each of which pops only its own
        // level.
        builder.pop();

        // Copied into an unmodifiable map, so the lookup table cannot change after initialization.
        PROMOTIONS = Map.copyOf(values);
        // Built only after every define and pop, so the spec covers all sections.
        SPEC = builder.build();
    }

    private ContributionProgressionConfig() {
    }

    /**
     * The caller must already have pushed "promotion"; the method pushes and pops one level,
     * leaving the builder where it found it, and returns live handles rather than values.
     */
    private static PromotionValues definePromotion(ForgeConfigSpec.Builder builder, String key, long fee,
                                                   long minimumMerit, long minimumCompletedTasks,
                                                   int minimumTenureDays) {
        builder.push(key);
        ForgeConfigSpec.BooleanValue enabled = builder.comment("Enable applications targeting this role.")
                .define("enabled", true);
        ForgeConfigSpec.ConfigValue<Number> feeValue = integerValue(
                builder.comment("Spendable contribution application fee. History is never deducted."),
                "fee", fee, 0L, Long.MAX_VALUE);
        ForgeConfigSpec.ConfigValue<Number> meritValue = integerValue(
                builder.comment("Minimum cumulative task merit; donations, benefits and refunds do not count."),
                "minimumMerit", minimumMerit, 0L, Long.MAX_VALUE);
        ForgeConfigSpec.ConfigValue<Number> completedValue = integerValue(
                builder.comment("Minimum completed-task count, including preserved legacy count."),
                "minimumCompletedTasks", minimumCompletedTasks, 0L, Long.MAX_VALUE);
        ForgeConfigSpec.ConfigValue<Number> tenureValue = integerValue(
                builder.comment("Minimum uninterrupted service in the current company, in real days."),
                "minimumTenureDays", minimumTenureDays, 0L, Integer.MAX_VALUE);
        builder.pop();
        return new PromotionValues(enabled, feeValue, meritValue, completedValue, tenureValue);
    }

    public static Donation donation() {
        requireLoaded();
        return new Donation(
                DONATION_ENABLED.get(),
                readLong(CR_PER_POINT, 1L, Long.MAX_VALUE),
                readLong(DAILY_POINTS_LIMIT, 0L, Long.MAX_VALUE));
    }

    /**
     * Throws IllegalStateException for an unknown rank name as well as for an unloaded or
     * out-of-range config; with defaults, promotion("CEO") yields fee 10, pendingDays 7 and
     * cooldownHours 24.
     */
    public static Promotion promotion(String targetRank) {
        requireLoaded();
        PromotionValues values = PROMOTIONS.get(targetRank);
        require(values != null, "unknown promotion target: " + targetRank);
        return new Promotion(
                values.enabled().get(),
                readLong(values.fee(), 0L, Long.MAX_VALUE),
                readLong(values.minimumMerit(), 0L, Long.MAX_VALUE),
                readLong(values.minimumCompletedTasks(), 0L, Long.MAX_VALUE),
                (int) readLong(values.minimumTenureDays(), 0L, Integer.MAX_VALUE),
                (int) readLong(PENDING_DAYS, 1L, Integer.MAX_VALUE),
                (int) readLong(APPLICATION_COOLDOWN_HOURS, 0L, Integer.MAX_VALUE));
    }

    /**
     * The default is boxed as a long, but the validator accepts any integral boxed type in [min,
     * max], so an Integer read back from the file still passes.
     */
    private static ForgeConfigSpec.ConfigValue<Number> integerValue(
            ForgeConfigSpec.Builder builder,
            String key,
            long defaultValue,
            long min,
            long max) {
        return builder.define(key, defaultValue, value -> validInteger(value, min, max));
    }

    // Accepts only integral number types whose value lies within [min, max].
    private static boolean validInteger(Object raw, long min, long max) {
        // Rejects Double, Float and other Number kinds outright; 3.0 fails here even though it is
        // whole, while Integer 7 passes for the pendingDays range [1, Integer.MAX_VALUE].
        if (!(raw instanceof Byte || raw instanceof Short || raw instanceof Integer || raw instanceof Long)) {
            return false;
        }
        long value = ((Number) raw).longValue();
        return value >= min && value <= max;
    }

    /**
     * Reads the current config value, then enforces the business range.
     */
    private static long readLong(ForgeConfigSpec.ConfigValue<Number> value, long min, long max) {
        // Repeated so that every value read through this helper is guarded, whichever accessor
        // calls it.
        requireLoaded();
        // Widening to long lets one reader serve Byte, Short, Integer and Long values alike.
        long result = value.get().longValue();
        // If pendingDays held 0 at read time, this would throw with a message naming 0.
        require(result >= min && result <= max, "invalid contribution config value: " + result);
        return result;
    }

    private static void requireLoaded() {
        if (!SPEC.isLoaded()) {
            throw new IllegalStateException("contribution config is not loaded");
        }
    }

    private static void require(boolean valid, String message) {
        if (!valid) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Holds live handles rather than values, so each promotion() call reflects the currently
     * loaded config.
     */
    private record PromotionValues(
            ForgeConfigSpec.BooleanValue enabled,
            ForgeConfigSpec.ConfigValue<Number> fee,
            ForgeConfigSpec.ConfigValue<Number> minimumMerit,
            ForgeConfigSpec.ConfigValue<Number> minimumCompletedTasks,
            ForgeConfigSpec.ConfigValue<Number> minimumTenureDays) {
    }
}
