// Stand-in for Minecraft 1.20.1's Items: air and a handful of vanilla items, handed to the item registry by bootstrap.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    private static final Map<String, Item> VANILLA = new LinkedHashMap<>();
    /** AIR */
    public static final Item f_41852_ = item("air");

    static {
        for (String id : new String[] {"apple", "bread", "cooked_beef", "iron_ingot", "gold_ingot", "copper_ingot", "coal",
                "diamond", "stone", "cobblestone", "oak_log", "oak_planks", "stick", "string", "paper", "leather", "wheat", "arrow"})
            item(id);
    }

    private static Item item(String id) {
        Item item = new Item(new Item.Properties());
        VANILLA.put(id, item);
        return item;
    }

    /** Launcher hook for the item registry: registers every vanilla item under "minecraft:<id>". */
    public static void bootstrap(BiConsumer<ResourceLocation, Item> register) {
        VANILLA.forEach((id, item) -> register.accept(new ResourceLocation("minecraft", id), item));
    }
}
