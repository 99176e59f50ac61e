// Stand-in for Forge's ModLoadingContext: the mod currently being loaded, its mod bus and its registered configs.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

public final class ModLoadingContext {
    static volatile ModLoadingContext active;

    final String modId;
    final IEventBus modBus = new EventBus();
    final List<ModConfig> configs = new ArrayList<>();

    ModLoadingContext(String modId) { this.modId = modId; }

    /** The context of the mod whose constructor or mod-bus event is running. */
    public static ModLoadingContext get() {
        ModLoadingContext context = active;
        if (context == null) throw new IllegalStateException("no mod is loading");
        return context;
    }

    /** The bus of this mod's lifecycle events (read by FMLJavaModLoadingContext). */
    public IEventBus getModEventBus() { return modBus; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, modId, fileName));
    }
}
