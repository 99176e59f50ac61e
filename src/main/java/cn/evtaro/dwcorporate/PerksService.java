/*
 * Perk bonuses that raise a member's protection benefit rate in one company.
 */
package cn.evtaro.dwcorporate;

import java.util.Map;

final class PerksService {
    private PerksService() {}

    /** The perk bonus added to the member's protection rate for that company's entry. */
    static long worth(CorporateService.Contribution value, Map<String, Long> perks) {
        return perks == null ? 0 : Math.max(0, perks.getOrDefault(value.key, 0L));
    }
}
