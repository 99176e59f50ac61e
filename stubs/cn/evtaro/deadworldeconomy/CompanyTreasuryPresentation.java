// Stand-in for the economy mod's CompanyTreasuryPresentation: the company bank figure of a corporate view.
package cn.evtaro.deadworldeconomy;

import com.google.gson.JsonObject;

public final class CompanyTreasuryPresentation {
    /** The view's {@code bank} balance with digit grouping; "未公开" when {@code treasuryVisible} is false. */
    public static String display(JsonObject view) {
        if (view != null && view.has("treasuryVisible") && !ComputerScreen.flag(view, "treasuryVisible")) return "未公开";
        return String.format("%,d", ComputerScreen.n(view, "bank"));
    }
}
