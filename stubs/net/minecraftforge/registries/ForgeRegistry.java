// Stand-in for Forge's ForgeRegistry: the plain insertion-ordered IForgeRegistry implementation.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

final class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();

    /**
     * An unknown key gives null here, unlike Forge, whose item registry gives its default value,
     * air, instead.
     */
    @Override public synchronized V getValue(ResourceLocation key) { return byKey.get(key); }

    @Override public synchronized ResourceLocation getKey(V value) { return keys.get(value); }

    @Override public synchronized Collection<V> getValues() { return Collections.unmodifiableCollection(byKey.values()); }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (byKey.containsKey(key)) throw new IllegalStateException("duplicate registry key " + key);
        if (keys.containsKey(value)) throw new IllegalStateException("value registered twice: " + key);
        byKey.put(key, value);
        keys.put(value, key);
    }
}
