/*
 * Exact item keys of material requirements (registry id) and the searchable item catalogue of the
 * pickers (J16).
 */
package cn.evtaro.dwcorporate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

final class MaterialItemCatalog {
    private MaterialItemCatalog() {}

    /** The exact key stored in TaskMaterialDelivery.Requirement.item. */
    static String encode(ItemStack stack) { return id(stack); }

    /** Never null: an unknown or malformed key gives ItemStack.EMPTY. */
    static ItemStack decode(String key) {
        try {
            Item item = key == null || key.isBlank() ? null : ForgeRegistries.ITEMS.getValue(new ResourceLocation(key));
            return item == null ? ItemStack.f_41583_ : new ItemStack(item);
        } catch (RuntimeException e) {
            return ItemStack.f_41583_;
        }
    }

    static String id(ItemStack stack) { ResourceLocation key = key(stack); return key == null ? "" : key.toString(); }
    static String mod(ItemStack stack) { ResourceLocation key = key(stack); return key == null ? "" : key.m_135827_(); }

    private static ResourceLocation key(ItemStack stack) {
        return stack == null || stack.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    }

    /** One stack per registered item (air left out), in registration order. */
    static Iterable<ItemStack> all() { return ForgeRegistries.ITEMS.getValues().stream().map(ItemStack::new).filter(stack -> !stack.m_41619_()).toList(); }
    /** No JEI runs beside this mod. */
    static boolean hasJei() { return false; }
}
