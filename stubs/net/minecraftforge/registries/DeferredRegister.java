// Stand-in for Forge's DeferredRegister: collects named suppliers and creates the entries when the mod bus fires RegisterEvent.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(ForgeRegistries.registry(key), modid);
    }

    public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        // New entries are refused as soon as the register is attached to a bus, while Forge
        // accepts them until RegisterEvent has fired.
        if (attached) throw new IllegalStateException("cannot register " + name + " after the register was attached to a bus");
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modid, name));
        if (entries.keySet().stream().anyMatch(o -> o.getId().equals(object.getId())))
            throw new IllegalArgumentException("duplicate registration " + name);
        entries.put(object, supplier);
        return object;
    }

    public synchronized void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("register already attached to a bus");
        attached = true;
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::create);
    }

    @SuppressWarnings("unchecked")
    private void create(RegisterEvent event) {
        if (event.getForgeRegistry() != registry) return;
        entries.forEach((object, supplier) -> {
            T value = supplier.get();
            if (value == null) throw new IllegalStateException("supplier of " + object.getId() + " returned null");
            registry.register(object.getId(), value);
            ((RegistryObject<T>) object).value = value;
        });
    }
}
