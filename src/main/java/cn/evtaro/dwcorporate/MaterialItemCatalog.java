/*
 * Exact item keys of material requirements (registry id) and the searchable item catalogue of the
 * pickers.
 */
package cn.evtaro.dwcorporate;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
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

    /** One stack per exact key: the player's inventory first, then every registered item (air left out). */
    static Iterable<ItemStack> all() {
        Map<String, ItemStack> entries = new LinkedHashMap<>();
        var player = Minecraft.m_91087_().f_91074_;
        if (player != null) for (ItemStack stack : player.m_150109_().f_35974_)
            if (!stack.m_41619_()) entries.putIfAbsent(encode(stack), new ItemStack(stack.m_41720_()));
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            ItemStack stack = new ItemStack(item);
            if (!stack.m_41619_()) entries.putIfAbsent(encode(stack), stack);
        }
        return entries.values();
    }
    /** No JEI runs beside this mod. */
    static boolean hasJei() { return false; }
}
