// Stand-in for Forge's FMLJavaModLoadingContext: gives the loading mod its mod event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

public final class FMLJavaModLoadingContext {
    private final ModLoadingContext context;

    private FMLJavaModLoadingContext(ModLoadingContext context) { this.context = context; }

    public static FMLJavaModLoadingContext get() { return new FMLJavaModLoadingContext(ModLoadingContext.get()); }

    public IEventBus getModEventBus() { return context.getModEventBus(); }
}
