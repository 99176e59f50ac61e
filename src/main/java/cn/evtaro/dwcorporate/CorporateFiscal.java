/*
 * Groups fiscal routines over a company or a transaction: validation, settlement at a time and
 * cycle, collection into ledger operations, dividend debt, due checks and year closing. Two
 * allocation methods map an amount and per-player weights to per-player amounts. YEAR_DAYS and
 * BOOK_DAYS hold fixed day counts.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import java.math.BigInteger;
import java.util.Map;

final class CorporateFiscal {
    static final long YEAR_DAYS = 100;
    static final long BOOK_DAYS = 10;

    private CorporateFiscal() {
    }

    static void validate(CorporateService.Company company) {
    }

    static void settle(CorporateService.Tx tx, long now, long cycle) {

    }

    static void collect(CorporateService.Company company, CorporateLedgerApi.Operations settlement) {
    }

    static long dividendDebt(CorporateService.Company company) {
        return 0;
    }

    static void payOwed(CorporateService.Tx tx) {
    }

    static boolean due(CorporateService.Company company, long now, long cycle) {
        return false;
    }

    private static boolean matchesDue(String due) {
        return false;
    }

    private static long advance(long due, long now, long length) {
        return 0;
    }

    static void closeYear(CorporateService.Company company, Map<String, Long> dividendShareTicks,
                          long interval) {
    }

    static Map<String, Long> allocateAnnual(long amount, Map<String, Long> weights) {
        return null;
    }

    static Map<String, Long> allocate(long amount, Map<String, Long> weights) {
        // A local record pairing a player with a BigInteger value, visible only inside allocate.
        record Remainder(String player, BigInteger value) {
        }
        return null;
    }
}
