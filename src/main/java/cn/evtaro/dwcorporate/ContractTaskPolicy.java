/*
 * Ledger operations that accompany corporate transactions without moving cash.
 */
package cn.evtaro.dwcorporate;

final class ContractTaskPolicy {
    private ContractTaskPolicy() {}

    /** Credits the player's contribution currency by amount with no cash; state is the ledger after it. */
    record Operation(String player, long amount, ContributionProgressionState state) {}

    static Operation internalCreditOnly(String player, long amount, ContributionProgressionState state) {
        return new Operation(player, amount, state);
    }
}
