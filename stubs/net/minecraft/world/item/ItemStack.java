// Stand-in for Minecraft 1.20.1's ItemStack: an item and a count; no tags, identity equality.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/**
 * Holds no NBT tag, so a copy carries only item and count, and the hover name never comes from a
 * custom name as it can in the game.
 */
public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_, 0);

    private final Item item;
    private int count;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? Items.f_41852_ : item.m_5456_();
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() { return this == f_41583_ || item == Items.f_41852_ || count <= 0; }

    /** copy */
    public ItemStack m_41777_() { return m_41619_() ? f_41583_ : new ItemStack(item, count); }

    /** getHoverName: the item's translated name. */
    public Component m_41786_() { return Component.m_237115_(m_41720_().m_5524_()); }

    /** getItem */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    /** getCount */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** setCount */
    public void m_41764_(int count) { if (this != f_41583_) this.count = count; }

    /** grow */
    public void m_41769_(int amount) { m_41764_(count + amount); }

    /** shrink */
    public void m_41774_(int amount) { m_41764_(count - amount); }

    /** getMaxStackSize */
    public int m_41741_() { return item.m_41459_(); }

    @Override public String toString() { return count + " " + m_41720_().m_5524_(); }
}
