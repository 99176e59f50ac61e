/*
 * Non-instantiable holder for prepare, which receives a copied CorporateService.State and a time
 * in milliseconds.
 */
package cn.evtaro.dwcorporate;

final class HostilityMembershipGuard {
    private HostilityMembershipGuard() {}

    static void prepare(CorporateService.State copied, long nowMillis) {
    }
}
