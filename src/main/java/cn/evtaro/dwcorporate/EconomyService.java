/*
 * A transaction's view of players' economy holdings beyond CR, such as contribution points, and
 * the identity the server itself acts under.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import java.util.Map;
import java.util.Optional;

public final class EconomyService {
    /** A reviewer with this player name acts for the server and passes for any company or role. */
    public static final String SERVER_ACTOR = "SERVER";

    public enum Currency { CONTRIBUTION }

    /** The player's balance in the currency, empty when the player holds no creditable account. */
    public Optional<Long> creditableBalance(String player, Currency currency) {
        return Optional.ofNullable(CorporateLedgerApi.contribution(player));
    }

    public Holdings snapshot(String player) {
        return new Holdings(Map.of(Currency.CONTRIBUTION, creditableBalance(player, Currency.CONTRIBUTION).orElse(0L)));
    }

    /** A player's holdings per currency. */
    public record Holdings(Map<Currency, Long> counts) {
        public long count(Currency currency) {
            return counts.getOrDefault(currency, 0L);
        }
    }
}
