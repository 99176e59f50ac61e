// Stand-in for Forge's ForgeRegistries: the item registry (vanilla items bootstrapped) and the registries DeferredRegisters open by key.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ForgeRegistries {
    private static final Map<ResourceKey<?>, IForgeRegistry<?>> BY_KEY = new LinkedHashMap<>();

    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>();

    static { Items.bootstrap(ITEMS::register); }

    /** The registry of a registry key (created on first use), for DeferredRegister.create(ResourceKey, ...). */
    @SuppressWarnings("unchecked")
    static synchronized <V> IForgeRegistry<V> registry(ResourceKey<?> key) {
        return (IForgeRegistry<V>) BY_KEY.computeIfAbsent(key, k -> new ForgeRegistry<>());
    }

    /** Loader hook: every registry in RegisterEvent order, items first. */
    public static synchronized List<IForgeRegistry<?>> all() {
        List<IForgeRegistry<?>> all = new ArrayList<>();
        all.add(ITEMS);
        all.addAll(BY_KEY.values());
        return all;
    }

    /** Loader hook: the registry opened for a key, or null when no DeferredRegister uses it. */
    @SuppressWarnings("unchecked")
    public static synchronized <V> IForgeRegistry<V> get(ResourceKey<?> key) { return (IForgeRegistry<V>) BY_KEY.get(key); }
}
