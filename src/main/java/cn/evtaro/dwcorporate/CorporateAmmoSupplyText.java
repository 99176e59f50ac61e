/*
 * Turns the corporate JSON snapshot into the eight display lines of the contract ammo panel. A
 * missing object or field, a wrong type, a status other than READY or a negative count all fall
 * back to a fixed eight-line placeholder.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;

public final class CorporateAmmoSupplyText {
    private CorporateAmmoSupplyText() {
    }

    static String[] lines(JsonObject corporate) {
        try {
            var supply = corporate.getAsJsonObject("contractAmmo");
            // A missing status field throws when read, and the catch below turns that into the
            // placeholder.
            if (supply == null || !"READY".equals(supply.get("status").getAsString())) {
                throw new IllegalArgumentException();
            }
            var stock = supply.get("stock").getAsLong();
            var debt = supply.get("debt").getAsLong();
            var contracts = supply.get("activeContracts").getAsInt();
            if (stock < 0 || debt < 0 || contracts < 0) {
                throw new IllegalArgumentException();
            }
            // Outstanding debt takes precedence over the contract count in the heading.
            var status = debt > 0 ? "子弹供应 · 需要补供" : contracts == 0 ? "子弹供应 · 暂无合同" :
                    "子弹供应 · " + contracts + " 队";
            return new String[]{status, "已缴库存 " + stock + " 发", "已记欠额 " + debt + " 发",
                    supply.get("roundsPerContract").getAsLong() + "发/队 · 现实" +
                            supply.get("periodMillis").getAsLong() / 3_600_000 + "小时",
                    "ACTIVE累计 · 停用不计",
                    supply.get("canSupply").getAsBoolean() ? "可办理：安保→后勤" : "主管及以上或财务办理",
                    "配送仓有效TaCZ子弹", "每件1发 · 弹药盒不展开"};
        } catch (RuntimeException ignored) {
            // Padded to eight entries so callers always receive the same array length.
            return new String[]{"子弹供应 · 资料未同步", "库存与欠额暂不可核对", "请刷新或查看安保后勤", "", "", "", "", ""};
        }
    }
}
