/*
 * Builds a Forge config spec with one enum setting, timedMaterialPartialPolicy, defaulting to
 * PRO_RATA_UNITS. The static block defines PARTIAL on the builder before build(), so SPEC includes
 * it.
 */
package cn.evtaro.dwcorporate;

import net.minecraftforge.common.ForgeConfigSpec;

final class TaskDeadlineConfig {
    /**
     * The only two values the setting accepts.
     */
    enum PartialPolicy { PRO_RATA_UNITS, REQUIRE_ALL }

    static final ForgeConfigSpec SPEC;
    static final ForgeConfigSpec.EnumValue<PartialPolicy> PARTIAL;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        PARTIAL = b.comment("Timed company material tasks only. PRO_RATA_UNITS: keep delivered goods; at expiry, a claim with delivered goods waits for user acceptance before proportional settlement. REQUIRE_ALL: accept only a complete remaining delivery. Full delivery also waits for user acceptance. Existing tasks retain their published policy.")
                .defineEnum("timedMaterialPartialPolicy", PartialPolicy.PRO_RATA_UNITS);
        SPEC = b.build();
    }
}
