/*
 * Draws, inside the contribution and promotion tabs, a collapsible list of members' sales figures
 * taken from screen.data. rows filters and sorts the members, add pages through them four at a
 * time, and a chosen member opens detail, which pages that member's items the same way. Each
 * screen keeps its own open flag, selection and page numbers, reset whenever the company symbol
 * changes; every button changes that state and then rebuilds the tab so add runs again.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Client-side presentation for service-computed company jobholder sale contributions. */
public final class CorporateSalesContributionUi {
    private static final int PAGE_SIZE = 4;
    /**
     * Weak keys let a screen's state go once the screen is unreachable; the wrapper guards
     * concurrent access.
     */
    private static final Map<CorporateScreen, State> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final class State {
        String company = "";
        String selected = "";
        int page;
        int itemPage;
        boolean open;
    }

    private CorporateSalesContributionUi() {}

    /**
     * Returns -1 for null, missing, non-primitive, unparsable or negative values, so callers read
     * -1 as unavailable.
     */
    static long number(JsonObject object, String key) {
        try {
            if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) return -1L;
            long value = object.get(key).getAsLong();
            return value < 0L ? -1L : value;
        } catch (RuntimeException e) {
            return -1L;
        }
    }

    static String text(JsonObject object, String key) {
        try {
            return object != null && object.has(key) ? object.get(key).getAsString() : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The -1 from number is shown as a not-provided text instead of a sum.
     */
    static String amount(JsonObject object, String key) {
        long value = number(object, key);
        return value < 0L ? "未提供" : CorporateScreen.money(value);
    }

    /**
     * Rows lacking a player or a name are dropped, since the player id drives selection and the
     * name is shown.
     */
    static List<JsonObject> rows(JsonObject state) {
        List<JsonObject> rows = new ArrayList<>();
        if (state == null || !state.has("salesContributions")
                || !state.get("salesContributions").isJsonArray()) return rows;
        for (JsonElement element : state.getAsJsonArray("salesContributions")) {
            if (element.isJsonObject()) {
                JsonObject row = element.getAsJsonObject();
                if (!text(row, "player").isBlank() && !text(row, "name").isBlank()) rows.add(row);
            }
        }
        // reversed applies only to income, so the largest income comes first, rows with income -1
        // come last, and ties sort by name ascending.
        rows.sort(Comparator.comparingLong((JsonObject r) -> number(r, "treasuryIncome")).reversed()
                .thenComparing(r -> text(r, "name")));
        return rows;
    }

    /**
     * An unregistered id, or one ResourceLocation rejects, shows as the raw id.
     */
    static String itemName(String itemId) {
        try {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
            return item == null ? itemId : new ItemStack(item).m_41786_().getString();
        } catch (RuntimeException e) {
            return itemId;
        }
    }

    private static void rebuild(CorporateScreen screen) { screen.switchTab(screen.tab); }

    public static void add(CorporateScreen screen, CorporateScreen.Form form) {
        if (screen.mobile || screen.accessLocked()
                || (!screen.tab.equals("贡献与晋升") && !screen.tab.equals("晋升审核"))) return;
        State state = STATES.computeIfAbsent(screen, s -> new State());
        // A different company means the old selection and pages no longer apply.
        if (!state.company.equals(screen.symbol)) {
            state.company = screen.symbol;
            state.selected = "";
            state.itemPage = 0;
            state.page = 0;
            state.open = false;
        }
        form.action(state.open ? "收起本集团成员销售贡献" : "查看本集团成员销售贡献", () -> {
            state.open = !state.open;
            rebuild(screen);
        }, true);
        if (!state.open) return;
        form.paragraph("本集团成员 · 累计公账实收", CorporateScreen.GOLD);
        // The flag is compared as text, so both a JSON true and the string "true" pass.
        if (!screen.data.has("salesContributionAvailable")
                || !"true".equals(text(screen.data, "salesContributionAvailable"))
                || !screen.data.has("salesContributions")
                || !screen.data.get("salesContributions").isJsonArray()) {
            form.paragraph("销售统计尚未提供，请刷新并核对配套服务端。", CorporateScreen.MUTED);
            return;
        }
        form.paragraph("从本次更新起记录成功的对外成交；历史不追记。"
                        + "公账实收为销售额扣除既有交易税后的入账金额，不等同净利润，也不增加晋升积分。",
                CorporateScreen.MUTED);
        List<JsonObject> rows = rows(screen.data);
        if (rows.isEmpty()) {
            form.paragraph("暂无本集团成员的销售记录。", CorporateScreen.MUTED);
            return;
        }
        // Ceiling division: 9 rows give (9 + 3) / 4 = 3 pages, the last holding only row 8.
        int pages = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        // Clamped because rows may shrink between refreshes; with 0 rows this never runs, since
        // the empty case returned earlier.
        state.page = Math.max(0, Math.min(state.page, pages - 1));
        for (int i = state.page * PAGE_SIZE;
             i < Math.min(rows.size(), (state.page + 1) * PAGE_SIZE); i++) {
            JsonObject row = rows.get(i);
            String player = text(row, "player");
            // Only an explicit "false" marks a member as departed; a missing field counts as
            // active.
            String past = row.has("active") && "false".equals(text(row, "active")) ? "（已离职）" : "";
            form.action(text(row, "name") + past + " · " + amount(row, "treasuryIncome")
                    + " CR · " + amount(row, "units") + " 件", () -> {
                state.selected = player;
                state.itemPage = 0;
                rebuild(screen);
            }, true, player.equals(state.selected));
        }
        form.line("成员第 " + (state.page + 1) + " / " + pages + " 页", CorporateScreen.MUTED);
        if (pages > 1) form.pair("上一页成员", () -> { state.page--; rebuild(screen); }, state.page > 0,
                "下一页成员", () -> { state.page++; rebuild(screen); }, state.page + 1 < pages);
        JsonObject selected = null;
        // If the selected player is no longer listed, no detail shows, but the selection is kept
        // for a later refresh.
        for (JsonObject row : rows) if (text(row, "player").equals(state.selected)) selected = row;
        if (selected != null) detail(screen, form, state, selected);
        form.gap(12);
    }

    private static void detail(CorporateScreen screen, CorporateScreen.Form form, State state,
                               JsonObject member) {
        form.paragraph(text(member, "name") + " · 销售明细", CorporateScreen.GOLD);
        form.paragraph("累计销售额 " + amount(member, "grossRevenue") + " CR · 交易税 "
                + amount(member, "tax") + " CR\n累计公账实收 " + amount(member, "treasuryIncome")
                + " CR · " + amount(member, "units") + " 件 · " + amount(member, "transactions")
                + " 笔", CorporateScreen.INK);
        // A missing or non-array items field is treated as an empty list.
        JsonArray items = member.has("items") && member.get("items").isJsonArray()
                ? member.getAsJsonArray("items") : new JsonArray();
        if (items.isEmpty()) {
            form.paragraph("暂无物品销售明细。", CorporateScreen.MUTED);
            return;
        }
        int pages = (items.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        // Same ceiling and clamp as the member list, kept separately in itemPage.
        state.itemPage = Math.max(0, Math.min(state.itemPage, pages - 1));
        for (int i = state.itemPage * PAGE_SIZE;
             i < Math.min(items.size(), (state.itemPage + 1) * PAGE_SIZE); i++) {
            // Skipped entries still take a slot, so a page may show fewer than four items.
            if (!items.get(i).isJsonObject()) continue;
            JsonObject item = items.get(i).getAsJsonObject();
            form.paragraph(itemName(text(item, "itemId")) + " · " + amount(item, "units") + " 件\n"
                    + "销售额 " + amount(item, "grossRevenue") + " CR · 公账实收 "
                    + amount(item, "treasuryIncome") + " CR", CorporateScreen.INK);
        }
        // Navigation shows only when there is more than one page.
        if (pages > 1) {
            form.line("物品第 " + (state.itemPage + 1) + " / " + pages + " 页", CorporateScreen.MUTED);
            form.pair("上一页物品", () -> { state.itemPage--; rebuild(screen); }, state.itemPage > 0,
                    "下一页物品", () -> { state.itemPage++; rebuild(screen); }, state.itemPage + 1 < pages);
        }
    }
}
