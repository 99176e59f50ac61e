/*
 * Adds an auto-hire policy layer to the corporate jobs screen. copyPolicy copies three policy
 * fields from corporate JSON into a panel, controls draws a toggle button only for managers on
 * non-mobile, non-phone screens, and label and confirmation rewrite application texts and prompts
 * while auto-hire is on. Toggling needs two clicks: the first stores the request and the data
 * revision on the screen, and an identical second click sends them and marks the screen busy.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;

public final class CorporateRecruitmentClient {
    private CorporateRecruitmentClient() {}

    /**
     * Deep copies keep the panel from sharing JSON elements with the corporate object; absent keys
     * are left untouched in the panel.
     */
    static JsonObject copyPolicy(JsonObject panel, JsonObject corporate) {
        for (String key : new String[] {"autoHireEnabled", "canManageAutoHire", "autoHireNotice"}) {
            if (corporate.has(key)) panel.add(key, corporate.get(key).deepCopy());
        }
        return panel;
    }

    static void controls(CorporateJobsScreen screen) {
        if (screen.mobile || screen.isPhone() || !screen.flag("canManageAutoHire")) return;
        boolean enabled = screen.flag("autoHireEnabled");
        screen.button(330, 17, 174, 25,
                "自动入职：" + (enabled ? "已开启" : "已关闭"), () -> toggle(screen), !screen.busy);
    }

    private static void toggle(CorporateJobsScreen screen) {
        if (screen.mobile || screen.isPhone() || screen.busy || !screen.flag("canManageAutoHire")) return;
        boolean enable = !screen.flag("autoHireEnabled");
        CorporateService.Request request = new CorporateService.Request("job_auto_hire", "", "",
                enable ? 1L : 0L, 0, 0, 0);
        // Sends only when the request matches the one stored by the previous click; any other
        // request replaces it and asks again.
        if (request.equals(screen.confirmed)) {
            screen.busy = true;
            screen.submitted = System.currentTimeMillis();
            screen.send(request, screen.confirmRevision, screen.symbol);
            screen.confirmed = null;
            screen.status = "正在保存本集团自动入职开关…";
        } else {
            screen.confirmed = request;
            // The revision seen at the first click, not at the second, is what send receives.
            screen.confirmRevision = CorporateJobsScreen.num(screen.data, "revision");
            screen.status = "再次点击确认：" + (enable ? "开启" : "关闭")
                    + screen.companyName(screen.symbol) + "自动入职；仅新申请生效，旧申请与现有员工不变。";
        }
    }

    static void confirmation(CorporateJobsScreen screen, String action) {
        if (!action.equals("job_apply") || !screen.flag("autoHireEnabled")) return;
        // Clearing the pending request means a later click starts confirmation anew instead of
        // sending.
        if (!screen.flag("staffWageConfigured")) {
            screen.confirmed = null;
            screen.confirmRevision = 0L;
            screen.status = "该集团尚未核定普通职员日薪，暂不能直接入职，请联系管理员。";
            return;
        }
        // Rewrites the prompt only while a job_apply confirmation is pending.
        if (screen.confirmed == null || !screen.confirmed.action().equals(action)) return;
        screen.status = "再次点击确认：直接入职"
                + screen.companyName(screen.symbol) + "普通职员，日薪 "
                + CorporateJobsScreen.num(screen.data, "staffDailyWage")
                + " CR；核验通过后其他申请作废。";
    }

    static String label(CorporateJobsScreen screen, String text) {
        // This notice is replaced even when auto-hire is off, because it is checked before the
        // flag.
        if (text.startsWith("应聘信仅在游戏内流转")) {
            return CorporateJobsScreen.str(screen.data, "autoHireNotice")
                    + "\n\n录用从普通职员开始；身份、薪资核定、冷却与单任职检查照常执行。";
        }
        if (!screen.flag("autoHireEnabled")) return text;
        if (text.startsWith("应聘说明")) return "入职说明（可选，最多800字）";
        if (text.equals("投递应聘 · 普通职员") || text.equals("应聘普通职员")) {
            return "直接入职 · 普通职员";
        }
        if (text.equals("应聘岗位：普通职员") || text.equals("应聘岗位 · 普通职员")) {
            return "自动入职 · 普通职员";
        }
        return text;
    }
}
