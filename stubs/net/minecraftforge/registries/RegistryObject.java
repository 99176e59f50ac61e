// Stand-in for Forge's RegistryObject: the lazily filled handle DeferredRegister.register returns.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Forge's, offers no isPresent, orElse or similar Optional-like accessors.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    volatile T value;

    RegistryObject(ResourceLocation id) { this.id = id; }

    @Override
    public T get() {
        T current = value;
        if (current == null) throw new NullPointerException("Registry Object not present: " + id);
        return current;
    }

    public ResourceLocation getId() { return id; }
}
