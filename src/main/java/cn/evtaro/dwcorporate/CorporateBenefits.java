/*
 * Grants each corporate member an hourly protection benefit as contribution points, capped per
 * day, and takes back the day's earnings on resignation. accrue advances the member's clock and
 * daily total and then records a ledger credit through ContributionProgressionPolicy.credit.
 * reclaim records a refund bounded by the current balance and the amount earned today. Both append
 * an internal credit operation to the transaction.
 */
package cn.evtaro.dwcorporate;

public final class CorporateBenefits {
    private CorporateBenefits() {}

    /**
     * The rate is the base rate plus the perk worth for the member's company, capped at 500. It
     * throws when no Contribution matches the company.
     */
    public static long rate(CorporateService.Member m) {
        for (var value : CorporateService.Contribution.values())
            if (value.key.equals(m.company)) return Math.min(500, m.protectionRate + PerksService.worth(value, m.perks));
        throw new IllegalStateException();
    }

    static boolean due(CorporateService.Member m, long now) {
        // protectionRate must already lie within 0..500, or the member is treated as not loaded.
        if (m.protectionRate != Math.clamp(m.protectionRate, 0, 500)) throw new IllegalArgumentException("Corporate benefit is not queried");
        // Compares whole epoch hours: lastAccrued 3,599,999 and now 3,600,000 fall in different
        // hours, so the benefit is due.
        return rate(m) > 0 && now / PayrollCalendar.HOUR > m.lastAccrued / PayrollCalendar.HOUR;
    }

    static void accrue(CorporateService.Tx tx, CorporateService.Member m) {
        if (!due(m, tx.now)) return;
        long hours = tx.now / PayrollCalendar.HOUR - m.lastAccrued / PayrollCalendar.HOUR;
        // For example, salary 10 at rate 150 over 2 hours gives a target of 10 × 150 × 2 / 100 =
        // 30.
        long target = m.salary * rate(m) * hours / 100;
        // Limited to what remains of the daily cap after dayEarned.
        long increment = Math.min(target, ContributionProgressionState.DAILY_REWARD_CAP - m.dayEarned);
        if (increment <= 0) return;
        // Advance the benefit clock by the share of the elapsed hours that the credited increment covers.
        m.lastAccrued += increment * PayrollCalendar.HOUR / target * hours;
        m.dayEarned += increment;
        // The clock and dayEarned have already advanced, so when no creditable balance is present
        // the hours are consumed without a ledger credit.
        if (tx.economy.creditableBalance(m.player, EconomyService.Currency.CONTRIBUTION).isEmpty()) return;
        var next = ContributionProgressionPolicy.credit(tx.contribution, 0L, tx.now,
                ContributionProgressionState.Source.CORPORATE_PROTECTION,
                m.player + ":protection:" + (m.lastAccrued / PayrollCalendar.HOUR), increment);
        if (next.applied()) {
            tx.contribution.copyFrom(next.state());
            tx.operations.add(ContractTaskPolicy.internalCreditOnly(m.player, increment, next.state()));
        }
    }

    static void reclaim(CorporateService.Tx tx, CorporateService.Member m) {
        // The refund is at most the member's current contribution balance and at most today's
        // earnings.
        long amount = Math.min(tx.economy.snapshot(m.player).count(EconomyService.Currency.CONTRIBUTION), m.dayEarned);
        if (amount <= 0) return;
        var reverse = ContributionProgressionPolicy.refund(tx.contribution, 0L, tx.now,
                m.player + ":reward", m.player + ":return:" + m.resigned, amount);
        if (tx.economy.creditableBalance(m.player, EconomyService.Currency.CONTRIBUTION).isPresent()) {
            // The new ledger state is adopted and dayEarned reset only when a creditable balance
            // exists.
            tx.contribution.copyFrom(reverse.state());
            // Taken back: the header's intent; refund books the reversal as a positive receipt.
            tx.operations.add(ContractTaskPolicy.internalCreditOnly(m.player, -amount, reverse.state()));
            m.dayEarned = 0;
        }
    }
}
