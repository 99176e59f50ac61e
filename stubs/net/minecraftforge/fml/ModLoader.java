// Stand-in for Forge's mod loader: finds mods by META-INF/mods.toml, constructs their @Mod classes, registers their subscribers, loads configs and fires the lifecycle events.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ModLoader {
    private static final String MARK = "Lnet/minecraftforge/fml/common/Mod";
    private static final List<ModLoadingContext> MODS = new ArrayList<>();
    private static final Map<CreativeModeTab, List<ItemStack>> TABS = new LinkedHashMap<>();
    private static boolean loaded;

    /** Loads every mod named by a META-INF/mods.toml on the classpath, once per JVM. */
    public static synchronized void loadMods() {
        if (loaded) return;
        loaded = true;
        ClassLoader loader = ModLoader.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                Config toml;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    toml = new TomlParser().parse(reader);
                }
                List<Class<?>> marked = markedClasses(url, loader);
                List<Config> mods = toml.getOrElse("mods", List.of());
                for (Config mod : mods) {
                    String id = mod.get("modId");
                    // A mod id that is already constructed is skipped silently, unlike Forge,
                    // which stops loading with a duplicate-mod error.
                    if (MODS.stream().noneMatch(m -> m.modId.equals(id))) construct(id, marked);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) postAll(new RegisterEvent(registry));
        for (ModLoadingContext mod : MODS)
            for (ModConfig config : mod.configs)
                if (config.getType() != ModConfig.Type.SERVER) config.getSpec().load(Path.of("config").resolve(config.getFileName()));
        // These events run one mod after another on the calling thread, while Forge dispatches
        // common and client setup to mods in parallel and also fires the InterModComms and
        // load-complete events.
        postAll(new FMLCommonSetupEvent());
        postAll(new FMLClientSetupEvent());
        postAll(new RegisterClientReloadListenersEvent(Minecraft.m_91087_().m_91098_()));
        IForgeRegistry<CreativeModeTab> tabs = ForgeRegistries.get(Registries.f_279569_);
        if (tabs != null) for (CreativeModeTab tab : tabs.getValues()) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab);
            // Each tab's entries are collected once here and then frozen, unlike the game, which
            // fires this event again whenever the creative tabs are rebuilt.
            postAll(event);
            TABS.put(tab, List.copyOf(event.getEntries()));
        }
        // The game's first resource load runs once the mods are loaded.
        Minecraft.m_91087_().m_91098_().reload();
    }

    /** The entries each mod-registered creative tab received while mods loaded. */
    public static synchronized Map<CreativeModeTab, List<ItemStack>> creativeTabContents() { return Map.copyOf(TABS); }

    /** Loads SERVER configs from world/serverconfig, publishes the server and fires the start events. */
    public static synchronized void serverStarting(MinecraftServer server) {
        // SERVER configs are read only from the world's serverconfig folder, unlike Forge, which
        // first copies a missing file there from defaultconfigs.
        for (ModLoadingContext mod : MODS)
            for (ModConfig config : mod.configs)
                if (config.getType() == ModConfig.Type.SERVER)
                    config.getSpec().load(server.worldDir().resolve("serverconfig").resolve(config.getFileName()));
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        // Both start events are posted back to back with no tick in between, unlike the game,
        // where ServerStartedEvent comes only once the server is running.
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Fires the stop events, unloads SERVER configs and clears the current server. */
    public static synchronized void serverStopped(MinecraftServer server) {
        try {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        } finally {
            for (ModLoadingContext mod : MODS)
                for (ModConfig config : mod.configs)
                    if (config.getType() == ModConfig.Type.SERVER) config.getSpec().unload();
            ServerLifecycleHooks.setCurrentServer(null);
        }
    }

    private static void construct(String id, List<Class<?>> marked) {
        Class<?> modClass = marked.stream().filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(id))
                .findFirst().orElseThrow(() -> new IllegalStateException("no @Mod(\"" + id + "\") class beside its mods.toml"));
        ModLoadingContext context = new ModLoadingContext(id);
        MODS.add(context);
        ModLoadingContext.active = context;
        try {
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            constructor.newInstance();
            String pkg = modClass.getPackageName() + ".";
            for (Class<?> type : marked) {
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber == null || !Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) continue;
                if (!(subscriber.modid().equals(id) || subscriber.modid().isEmpty() && type.getName().startsWith(pkg))) continue;
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? context.modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("mod " + id + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("mod " + id + " cannot be constructed", e);
        } finally {
            ModLoadingContext.active = null;
        }
    }

    private static void postAll(Event event) {
        for (ModLoadingContext mod : MODS) {
            ModLoadingContext.active = mod;
            try {
                mod.modBus.post(event);
            } finally {
                ModLoadingContext.active = null;
            }
        }
    }

    /** Classes beside the mods.toml (same directory root or jar) whose bytes mention @Mod or @Mod.EventBusSubscriber. */
    private static List<Class<?>> markedClasses(URL toml, ClassLoader loader) throws IOException {
        List<Class<?>> marked = new ArrayList<>();
        FileSystem jar = null;
        try {
            Path root;
            if (toml.getProtocol().equals("jar")) {
                jar = FileSystems.newFileSystem(Path.of(((JarURLConnection) toml.openConnection()).getJarFileURL().toURI()));
                root = jar.getPath("/");
            } else {
                root = Path.of(toml.toURI()).getParent().getParent();
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
            }
            for (Path file : files) {
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MARK)) continue;
                String relative = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                try {
                    marked.add(Class.forName(relative.substring(0, relative.length() - ".class".length()), false, loader));
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // A class the loader cannot see or link is not part of the running mod.
                }
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        } finally {
            if (jar != null) jar.close();
        }
        return marked;
    }
}
