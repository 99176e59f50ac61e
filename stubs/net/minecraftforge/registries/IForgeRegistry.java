// Stand-in for Forge's IForgeRegistry: a registry of values keyed by ResourceLocation.
package net.minecraftforge.registries;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    /** The value under the key, or null when nothing is registered there. */
    V getValue(ResourceLocation key);

    /** The key of a registered value, or null. */
    ResourceLocation getKey(V value);

    /** Every registered value, in registration order. */
    Collection<V> getValues();

    /** Loader hook (DeferredRegister, vanilla bootstrap): adds one entry; a taken key throws. */
    void register(ResourceLocation key, V value);
}
