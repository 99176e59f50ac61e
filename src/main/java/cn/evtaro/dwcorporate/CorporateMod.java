/*
 * The mod's entry point. The constructor creates the creative tab, registers every packet on the
 * one channel and the three server configs, installs the employee guides, and hooks client setup,
 * common setup and the server tick, stop and logout handlers. actor, authenticated and
 * phoneComputerAction are the server-side entry points the other classes call.
 */
package cn.evtaro.dwcorporate;

import cn.evtaro.astraofficial.OfficialServer;
import cn.evtaro.deadworldeconomy.CorporateLedgerApi;
import cn.evtaro.quarantinelogin.QuarantineLogin;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * dwcorporate is the mod id. The same string names the channel, the tab register and the config
 * files.
 */
@Mod("dwcorporate")
public final class CorporateMod {
    /**
     * The protocol version is "1", and both client and server accept only "1". A peer with any
     * other version string is refused the channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("dwcorporate", "main"), () -> "1", "1"::equals, "1"::equals);
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "dwcorporate");
    /**
     * The icon is supplied lazily, so the AGRO guide item only has to exist when the tab is first
     * drawn.
     */
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("main", () ->
            CreativeModeTab.m_257815_().m_257941_(Component.m_237113_("集团员工手册"))
                    .m_257737_(() -> new ItemStack(CompanyGuideBootstrap.GUIDES.get("AGRO").get()))
                    .m_257652_());

    public CorporateMod() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        // The deferred tab register must be attached to the mod bus in the constructor, before
        // registry events fire.
        TABS.register(bus);
        // Ids 0-5 here, 7 in CivicPackets.register and 8 in CompanyGuideBootstrap.install.
        CHANNEL.registerMessage(0, CorporatePackets.Action.class, CorporatePackets.Action::encode,
                CorporatePackets.Action::decode, CorporatePackets.Action::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Client-bound packets carry PLAY_TO_CLIENT, so the channel rejects them if they arrive in
        // the wrong direction.
        CHANNEL.registerMessage(1, CorporatePackets.View.class, CorporatePackets.View::encode,
                CorporatePackets.View::decode, CorporatePackets.View::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, PhotoPackets.Request.class, PhotoPackets.Request::encode,
                PhotoPackets.Request::decode, PhotoPackets.Request::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(3, PhotoPackets.Reply.class, PhotoPackets.Reply::encode,
                PhotoPackets.Reply::decode, PhotoPackets.Reply::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(4, MaterialPackets.Request.class, MaterialPackets.Request::encode,
                MaterialPackets.Request::decode, MaterialPackets.Request::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(5, RescuePackets.Request.class, RescuePackets.Request::encode,
                RescuePackets.Request::decode, RescuePackets.Request::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CompanyGuideBootstrap.install();
        ModLoadingContext context = ModLoadingContext.get();
        // Each of the three server configs gets its own file, so the settings can be edited
        // separately.
        context.registerConfig(ModConfig.Type.SERVER, ContributionProgressionConfig.SPEC, "dwcorporate-progression.toml");
        context.registerConfig(ModConfig.Type.SERVER, TaskDeadlineConfig.SPEC, "dwcorporate-tasks.toml");
        context.registerConfig(ModConfig.Type.SERVER, GovernanceReviewAuthority.SPEC, "dwcorporate-governance.toml");
        // Client setup fires only on a physical client, so the phone app is never installed on a
        // dedicated server.
        bus.addListener((FMLClientSetupEvent event) -> CorporateClient.installPhoneApp());
        // Computer apps and the civic packets register in common setup, after the constructor has
        // already claimed ids 0 to 5 and the guides id 8.
        bus.addListener((FMLCommonSetupEvent event) -> {
            CorporateComputer.register();
            ComputerMaterials.register();
            ComputerPhotos.register();
            CivicPackets.register();
            ComputerRuntime.app("rescue", RescuePackets::computer);
        });
        // Forge-bus listeners work for both dedicated and integrated servers. The login handler
        // casts the entity to ServerPlayer.
        MinecraftForge.EVENT_BUS.addListener(GovernanceAiReviewService::onTick);
        MinecraftForge.EVENT_BUS.addListener(CorporateMod::tick);
        MinecraftForge.EVENT_BUS.addListener(CorporateMod::stopped);
        MinecraftForge.EVENT_BUS.addListener(CorporateMod::logout);
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) ->
                CorporateNotices.join((ServerPlayer) event.getEntity()));
    }

    private static void tick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires at both START and END. Filtering to END keeps the work to once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        CorporateEmploymentRuntime.tick(event.getServer());
        CorporatePayrollRuntime.tick(event.getServer());
        // Task expiry and notice pushes run every 20 ticks, about once a second at 20 TPS.
        // Employment, payroll and the rescue sweep run every tick, and the sweep is given
        // wall-clock milliseconds.
        if (event.getServer().m_129921_() % 20 == 0) CorporateService.expireTasks();
        if (event.getServer().m_129921_() % 20 == 0) CorporateNotices.push(event.getServer());
        RescueService.sweep(System.currentTimeMillis());
    }

    /**
     * All static runtime state is cleared on stop, so an integrated server restarted in the same
     * JVM starts empty.
     */
    private static void stopped(ServerStoppedEvent event) {
        CorporateEmploymentRuntime.clear();
        CorporatePayrollRuntime.clear();
        GovernanceAiReviewService.stop();
        RescueService.stop();
        MaterialTaskService.clear();
        ChatRevisionGuard.clear();
        PersonnelRevisionGuard.clear();
        TaskRevisionGuard.clear();
        CorporateNotices.clear();
    }

    /**
     * Per-player state is released by UUID. Payroll is told only when the entity is a
     * ServerPlayer.
     */
    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        MaterialTaskService.clear(event.getEntity().m_20148_());
        RescueService.logout(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer player) CorporatePayrollRuntime.logout(player);
    }

    /**
     * The actor is keyed by the ledger key of the profile name, together with the player's
     * permission check at level 2.
     */
    static CorporateService.Actor actor(ServerPlayer player) {
        return new CorporateService.Actor(CorporateLedgerApi.playerKey(player.m_36316_().getName()),
                player.m_20310_(2));
    }

    // Signed in through the official server and the login service, with an account that is the
    // same ledger player as the profile name.
    static boolean authenticated(ServerPlayer player) {
        // The check fails if no account is signed in or if the name yields no ledger key. Both
        // sides pass through playerKey, so the comparison is between normalised keys.
        String account = QuarantineLogin.authenticatedAccount(player);
        String key = CorporateLedgerApi.playerKey(player.m_36316_().getName());
        return OfficialServer.authorized(player) && account != null && key != null
                && key.equals(CorporateLedgerApi.playerKey(account));
    }

    // A computer request runs like a phone Action on the player's employer, its payload (the page's
    // body) in the Request; the View goes through CorporatePackets.send so CorporateComputer.capture sees it.
    // manage asks for the desktop workspace: a desktop (not mobile) View that opens CorporateScreen.
    static void phoneComputerAction(ServerPlayer player, String action, String mobile) {
        // Revision defaults to -1 when the page sends none. The amount slot carries taskPage for
        // task_refresh, and the task id prefers "taskId" over "task".
        var args = CorporateComputer.args();
        CorporatePackets.send(player, CorporateService.reply(actor(player), new CorporatePackets.Action(mobile, !action.equals("manage"), "",
                args.has("revision") ? CorporateComputer.number(args, "revision") : -1L, new CorporateService.Request(action,
                CorporateComputer.text(args, "target", CorporatePackets.NAME), CorporateComputer.text(args, "role", CorporatePackets.NAME),
                CorporateComputer.number(args, action.equals("task_refresh") ? "taskPage" : "amount"), CorporateComputer.integer(args, "minutes"),
                CorporateComputer.integer(args, "periods"), CorporateComputer.integer(args, "cliff"),
                CorporateComputer.number(args, args.has("taskId") ? "taskId" : "task"),
                CorporateComputer.text(args, "text", CorporatePackets.TEXT), CorporateComputer.text(args, "photo", CorporatePackets.PHOTO)))));
    }
}
