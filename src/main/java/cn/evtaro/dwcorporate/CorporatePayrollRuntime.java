/*
 * The server's guarded payroll clock: its health and the never-backwards payroll time.
 */
package cn.evtaro.dwcorporate;

final class CorporatePayrollRuntime {
    /** The clock's safe time and hold, kept for the server process. */
    private static final PayrollCalendar.State CLOCK = new PayrollCalendar.State();
    private static PayrollCalendar.Clock clock;
    private static long lastNano;

    private CorporatePayrollRuntime() {}

    private static synchronized long observe(long wallNow) {
        long nano = System.nanoTime();
        // Clock judges a forward jump between two close samples; after an hour without one the
        // bases are taken afresh (a backward jump is still caught by the constructor's review).
        if (clock == null || nano - lastNano > PayrollCalendar.QUALIFY_NANOS) clock = new PayrollCalendar.Clock(CLOCK, wallNow, nano);
        lastNano = nano;
        return clock.observe(CLOCK, wallNow, nano);
    }

    /** Throws IllegalArgumentException while the payroll clock is held. */
    static void requireHealthy() {
        observe(System.currentTimeMillis());
        synchronized (CorporatePayrollRuntime.class) {
            CorporateService.require(!CLOCK.clockHeld, CLOCK.clockReason);
        }
    }

    /** The safe payroll time for a wall reading: never below an earlier result. */
    static long time(long now) {
        return Math.max(0, observe(now));
    }
}
