/*
 * Phone/terminal picker of one exact item for a material requirement; hands the pick back to its
 * parent (J16).
 */
package cn.evtaro.dwcorporate;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

final class MaterialItemPicker extends PanelScreen {
    final Consumer<ItemStack> onPick;

    MaterialItemPicker(Screen parent, Consumer<ItemStack> onPick) {
        super("选择准确物品", 640, 450, parent, true, true);
        this.onPick = onPick;
    }

    @Override void build() { throw new UnsupportedOperationException("J16"); }
    @Override void draw(GuiGraphics g) { throw new UnsupportedOperationException("J16"); }
}
