// Stand-in for Minecraft 1.20.1's ResourceKey: the id of a registry.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation location) { this.location = location; }

    /** createRegistryKey */
    public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation location) { return new ResourceKey<>(location); }

    @Override public String toString() { return "ResourceKey[minecraft:root / " + location + "]"; }
}
