/*
 * Per-member payroll records: set up on hire and advanced to the next pay date.
 */
package cn.evtaro.dwcorporate;

final class CorporatePayroll {
    private CorporatePayroll() {}

    /** A fresh PayrollCalendar account at the member's daily wage, and the player's allowance profile. */
    static void prepare(CorporateService.State state, CorporateService.Member member, long payrollNow) {
        // Pay still owed by a former record carries over to the new one.
        long owed = member.payroll == null ? 0 : member.payroll.lastEarned;
        member.payroll = PayrollCalendar.initial(payrollNow);
        member.payroll.lastEarned = owed;
        member.payroll.lastBase = member.salary;
        member.payroll.lastDueMillis = payrollNow;
        PayrollCalendar.profile(state.payroll, member.name, payrollNow);
    }

    /** Pay falls due at the next midnight of the payroll zone. */
    static void next(CorporateService.Member member, long payrollNow) {
        member.nextDue = PayrollCalendar.nextMidnight(payrollNow);
    }
}
