/*
 * Per-member payroll records: set up on hire and advanced to the next pay date.
 */
package cn.evtaro.dwcorporate;

final class CorporatePayroll {
    private CorporatePayroll() {}

    static void prepare(CorporateService.State state, CorporateService.Member member, long payrollNow) {
        throw new UnsupportedOperationException("J6");
    }

    static void next(CorporateService.Member member, long payrollNow) {
        throw new UnsupportedOperationException("J6");
    }
}
