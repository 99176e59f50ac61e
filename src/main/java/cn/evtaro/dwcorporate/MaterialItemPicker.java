/*
 * Phone/terminal picker of one exact item for a material requirement; hands the pick back to its
 * parent.
 */
package cn.evtaro.dwcorporate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/**
 * Each rebuild reruns the catalogue search and clamps the page, so matches and page are recomputed
 * from the stored query before any row is laid out.
 */
final class MaterialItemPicker extends PanelScreen {
    final Consumer<ItemStack> onPick;
    /** The catalogue entries matching the applied search, and the zero-based page of them. */
    List<ItemStack> matches = List.of();
    int page;

    MaterialItemPicker(Screen parent, Consumer<ItemStack> onPick) {
        super("选择准确物品", 640, 450, parent, true, true);
        this.onPick = onPick;
    }

    /**
     * Entries per page: 7 on the phone layout, 10 on the terminal.
     */
    int rows() { return this.isPhone() ? 7 : 10; }

    /** Every word must occur in the name, registry id or exact key; "@word" matches the mod only. */
    void search() {
        // A blank query splits to a single empty word, which the empty-word check skips, so every
        // catalogue entry matches; a bare "@" likewise matches every mod.
        String[] words = this.drafts.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<ItemStack> found = new ArrayList<>();
        for (ItemStack stack : MaterialItemCatalog.all()) {
            String text = (stack.m_41786_().getString() + " " + MaterialItemCatalog.id(stack) + " " + MaterialItemCatalog.encode(stack)).toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String word : words)
                if (!word.isEmpty() && !(word.startsWith("@") ? MaterialItemCatalog.mod(stack).toLowerCase(Locale.ROOT).contains(word.substring(1)) : text.contains(word))) match = false;
            if (match) found.add(stack);
        }
        this.matches = found;
    }

    @Override void build() {
        if (this.isPhone()) this.phoneNav();
        // These layout numbers are repeated in draw, which paints each item icon at the same row
        // positions beside the buttons built here, so both must change together.
        int pad = this.isPhone() ? 18 : 20, width = this.logicalWidth - 2 * pad, top = this.isPhone() ? 112 : 124, height = this.isPhone() ? 27 : 24;
        this.field("search", pad, this.isPhone() ? 78 : 86, width - 70, "搜索名称、注册名或 @模组", "", 128, false);
        // remember is called before the page is reset and the screen rebuilt; search reads its
        // query from drafts.
        this.button(pad + width - 62, this.isPhone() ? 78 : 86, 62, 24, "搜索", () -> { this.remember(); this.page = 0; this.m_232761_(); });
        this.search();
        // Clamps a page left over from a longer result list; Java division turns -1 / rows into 0,
        // so an empty list stays on page 0, and 23 matches at 10 rows cap the page at 22 / 10 = 2.
        this.page = Math.max(0, Math.min(this.page, (this.matches.size() - 1) / this.rows()));
        for (int index = 0; index < this.rows() && this.page * this.rows() + index < this.matches.size(); index++) {
            ItemStack stack = this.matches.get(this.page * this.rows() + index);
            this.button(pad + 22, top + index * height, width - 22, height - 3, stack.m_41786_().getString() + " · " + MaterialItemCatalog.id(stack), () -> {
                // The owner's list is edited first, then the owner is shown again.
                this.onPick.accept(stack.m_41777_());
                this.f_96541_.m_91152_(this.parent);
            });
        }
        int pager = this.isPhone() ? 306 : this.logicalHeight - 80;
        // Previous is enabled only past the first page; next only while entries remain beyond the
        // current page.
        this.button(pad, pager, 64, 23, "上一页", () -> { this.page--; this.m_232761_(); }, this.page > 0);
        this.button(pad + width - 64, pager, 64, 23, "下一页", () -> { this.page++; this.m_232761_(); }, (this.page + 1) * this.rows() < this.matches.size());
    }

    @Override void draw(GuiGraphics g) {
        if (this.isPhone()) this.phoneHeader(g, "选择准确物品", "物品与背包目录");
        else this.heading(g, "选择准确物品", "物品与背包目录 · 按注册名与完整数据区分型号", this.contextCompany());
        int pad = this.isPhone() ? 18 : 20, width = this.logicalWidth - 2 * pad, top = this.isPhone() ? 112 : 124, height = this.isPhone() ? 27 : 24;
        for (int index = 0; index < this.rows() && this.page * this.rows() + index < this.matches.size(); index++)
            g.m_280480_(this.matches.get(this.page * this.rows() + index), pad, top + index * height + 2);
        if (this.matches.isEmpty()) this.text(g, "没有匹配物品，试试注册名或 @模组", pad, top + 4, width, MUTED);
        // The page count is the ceiling of matches over rows, at least 1: 23 matches at 10 rows
        // shows 3 pages, no matches shows 1 / 1.
        this.text(g, (this.page + 1) + " / " + Math.max(1, (this.matches.size() + this.rows() - 1) / this.rows()) + " · " + this.matches.size() + " 个型号",
                pad + 72, (this.isPhone() ? 306 : this.logicalHeight - 80) + 6, width - 144, MUTED);
        if (this.isPhone()) this.phoneStatus(g);
        else this.footer(g, this.status.isBlank() ? "选中即加入需求清单，数量可在清单中修改" : this.status);
    }
}
