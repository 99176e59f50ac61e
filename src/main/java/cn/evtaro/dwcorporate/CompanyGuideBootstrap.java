/*
 * Registers one employee-guide item per ledger company, adds them all to the mod's creative tab,
 * and registers the client-bound packet that opens a guide.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.deadworldeconomy.CorporateLedgerApi;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CompanyGuideBootstrap {
    private static final DeferredRegister<Item> ITEMS =
        DeferredRegister.create(ForgeRegistries.ITEMS, "dwcorporate");
    /**
     * Keyed by company in COMPANIES order, which the creative tab listing follows; ids are
     * lowercased with Locale.ROOT so they do not vary with the system locale.
     */
    public static final Map<String, RegistryObject<Item>> GUIDES = new LinkedHashMap<>();

    static { for (String company : CorporateLedgerApi.COMPANIES) GUIDES.put(company, ITEMS.register(
        company.toLowerCase(Locale.ROOT) + "_employee_guide",
        () -> new CompanyGuideItem(company))); }

    private CompanyGuideBootstrap() { }

    static void install() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        // The deferred register must be attached to the mod bus here, or the guide items are never
        // created and the RegistryObjects stay unresolved.
        ITEMS.register(bus);
        bus.addListener(CompanyGuideBootstrap::creative);
        // Discriminator 8 must stay unique on CHANNEL; the message is accepted only when
        // travelling server to client.
        CorporateMod.CHANNEL.registerMessage(8, CompanyGuidePacket.class,
            CompanyGuidePacket::encode, CompanyGuidePacket::decode,
            CompanyGuidePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTab() == CorporateMod.TAB.get()) GUIDES.values().forEach(event::accept);
    }
}
