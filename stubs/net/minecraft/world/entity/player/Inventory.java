// Stand-in for Minecraft 1.20.1's Inventory: 36 main slots (0-8 hotbar), one offhand slot and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** selected */
    public int f_35977_;

    public Inventory() { }

    /**
     * add: merges into stacks of the same item (selected slot, offhand, then main slots in order), then fills
     * empty main slots; the given stack shrinks by what was taken. True when all of it fitted.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        merge(f_35974_, f_35977_, stack);
        merge(f_35976_, 0, stack);
        for (int i = 0; i < f_35974_.size(); i++) merge(f_35974_, i, stack);
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (!f_35974_.get(i).m_41619_()) continue;
            int moved = Math.min(stack.m_41613_(), stack.m_41741_());
            ItemStack placed = stack.m_41777_();
            placed.m_41764_(moved);
            f_35974_.set(i, placed);
            stack.m_41774_(moved);
        }
        return stack.m_41619_();
    }

    private static void merge(NonNullList<ItemStack> slots, int slot, ItemStack stack) {
        ItemStack held = slots.get(slot);
        if (stack.m_41619_() || held.m_41619_() || held.m_41720_() != stack.m_41720_()) return;
        int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
        if (moved <= 0) return;
        held.m_41769_(moved);
        stack.m_41774_(moved);
    }
}
