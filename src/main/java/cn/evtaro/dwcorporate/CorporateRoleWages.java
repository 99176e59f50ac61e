/*
 * Keeps daily wages per company, keyed by role name, where a missing key means not configured and
 * 0 is an explicit wage. validate checks a loaded map, configure writes one entry for a board
 * actor, requireConfigured reads it when hiring, and fingerprint turns the map into stable JSON.
 */
package cn.evtaro.dwcorporate;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** Company-owned role wages; management populates these, no global/model default exists. */
final class CorporateRoleWages {
    private CorporateRoleWages() {}

    static void validate(CorporateService.Company company) {
        // Keys must be distinct role names, so the map can never hold more entries than there are
        // roles.
        CorporateService.require(company.roleDailyWages != null
                        && company.roleDailyWages.size() <= CorporateService.Role.values().length,
                "岗位日薪配置损坏，已保留数据");
        for (Map.Entry<String, Long> entry : company.roleDailyWages.entrySet()) {
            CorporateService.require(entry.getKey() != null
                            && Arrays.stream(CorporateService.Role.values())
                            .anyMatch(role -> role.name().equals(entry.getKey()))
                            && entry.getValue() != null
                            && entry.getValue() >= 0
                            && entry.getValue() <= 1_000_000_000L,
                    "岗位日薪配置异常");
        }
    }

    /**
     * Only key presence counts, so a stored 0 is still configured.
     */
    static boolean configured(CorporateService.Company company, CorporateService.Role role) {
        return company.roleDailyWages.containsKey(role.name());
    }

    static long requireConfigured(CorporateService.Company company, CorporateService.Role role) {
        CorporateService.require(configured(company, role),
                "尚未核定本集团" + role.label + "岗位日薪，请先由管理员在政府管理终端「薪酬」"
                        + "页设置后再录用");
        return company.roleDailyWages.get(role.name());
    }

    static String configure(CorporateService.Tx tx, CorporateService.Actor actor,
                            CorporateService.Request request) {
        CorporateService.require(actor.board(), "岗位统一日薪仅可由管理员在政府管理终端核定");
        // An unknown role name makes valueOf throw before anything is checked or written.
        CorporateService.Role role = CorporateService.Role.valueOf(request.role());
        CorporateService.require(request.amount() >= 0 && request.amount() <= 1_000_000_000L,
                "岗位日薪须为0～10亿CR；0必须明确核定，不能代替未配置");
        // The health check runs after input checks but before the put, so a failure leaves the map
        // unchanged.
        CorporatePayrollRuntime.requireHealthy();
        tx.company.roleDailyWages.put(role.name(), request.amount());
        return "已核定" + role.label + "入职岗位日薪：" + request.amount()
                + " CR；仅适用于后续录用，不改现有个人合同或已锁定入职奖励";
    }

    static String fingerprint(CorporateService.Company company) {
        // TreeMap sorts keys, so equal wage maps always give the same JSON whatever their
        // iteration order.
        return CorporateService.GSON.toJson(new TreeMap<>(company.roleDailyWages));
    }
}
