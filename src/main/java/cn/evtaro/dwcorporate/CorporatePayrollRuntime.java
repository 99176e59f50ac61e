/*
 * The server's guarded payroll clock: its health and the never-backwards payroll time.
 */
package cn.evtaro.dwcorporate;

final class CorporatePayrollRuntime {
    private CorporatePayrollRuntime() {}

    /** Throws IllegalArgumentException while the payroll clock is held. */
    static void requireHealthy() {
        throw new UnsupportedOperationException("J6");
    }

    static long time(long now) {
        throw new UnsupportedOperationException("J6");
    }
}
