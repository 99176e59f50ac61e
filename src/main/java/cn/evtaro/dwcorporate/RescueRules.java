/*
 * Rule types of rescue contracts: a contract, its settlement and a meeting or destination point.
 */
package cn.evtaro.dwcorporate;

final class RescueRules {
    private RescueRules() {}

    static final class Contract {}

    static final class Settlement {}

    static final class Point {}
}
