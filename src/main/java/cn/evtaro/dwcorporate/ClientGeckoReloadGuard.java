/*
 * Runs once, when client reload listeners are registered at the lowest priority, to make sure
 * GeckoLib's cache reload listener is present. It reads the event's resource manager by reflection
 * and checks that it is the game's own. It then counts matching listeners, initializes GeckoLib if
 * needed and registers the cache listener if GeckoReloadPolicy requires it. Only when at least one
 * such listener is present does it add CacheEvidence. CacheEvidence re-checks the baked model
 * cache for one target model after each reload. Every outcome, including any caught failure, is
 * written to last, which diagnostic returns.
 */
package cn.evtaro.dwcorporate;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.bernie.geckolib.GeckoLib;
import software.bernie.geckolib.cache.GeckoLibCache;

@Mod.EventBusSubscriber(modid = "dwcorporate", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientGeckoReloadGuard {
    private static final Logger LOG = LogManager.getLogger("AstraGeckoReload");
    private static final ResourceLocation TARGET =
            new ResourceLocation("zombie_extreme", "geo/infectedpolice.geo.json");
    /**
     * Set before any work and guarded by synchronized, so a failed attempt is not retried on a
     * later event.
     */
    private static boolean handled;
    /**
     * Written by the reload check on the foreground executor and read through diagnostic, hence
     * volatile.
     */
    private static volatile String last = "not-registered";

    private ClientGeckoReloadGuard() {
    }

    // Ensures GeckoLib's own reload listener is registered, then adds a listener that logs cache state after reloads.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static synchronized void register(RegisterClientReloadListenersEvent event) {
        if (handled) return;
        handled = true;
        try {
            Minecraft client = Minecraft.m_91087_();
            Field managerField = RegisterClientReloadListenersEvent.class.getDeclaredField("resourceManager");
            // The type is checked before setAccessible and the cast, so a changed field fails with
            // an exception caught below.
            if (managerField.getType() != ReloadableResourceManager.class) {
                throw new IllegalStateException("event manager type changed");
            }
            managerField.setAccessible(true);
            ReloadableResourceManager manager = (ReloadableResourceManager) managerField.get(event);
            if (client == null || client.m_91098_() != manager) {
                throw new IllegalStateException("event/Minecraft resource manager mismatch");
            }
            Field listenerField = ObfuscationReflectionHelper.findField(
                    ReloadableResourceManager.class, "f_203816_");
            if (!List.class.isAssignableFrom(listenerField.getType())) {
                throw new IllegalStateException("listener field type changed");
            }
            Object value = listenerField.get(manager);
            // The size cap bounds the two counting passes; a non-list value or a larger list
            // aborts through the catch.
            if (!(value instanceof List<?> listeners) || listeners.size() > 4096) {
                throw new IllegalStateException("listener list unavailable or over budget");
            }
            int before = countNative(listeners);
            boolean initialized = GeckoLib.hasInitialized;
            // -1 records that GeckoLib was not initialized, since the cache is not read in that
            // case.
            int beforeModels = initialized ? GeckoLibCache.getBakedModels().size() : -1;
            String path = "existing";
            if (!initialized) {
                GeckoLib.initialize();
                path = "native-initialize";
            }
            // Counts again after any initialization, so the policy judges the list as it stands
            // now. The path string then becomes either "restore-native-listener" or
            // "native-initialize+restore-native-listener".
            if (GeckoReloadPolicy.needsRegistration(countNative(listeners))) {
                GeckoLibCache.registerReloadListener();
                path = path.equals("existing") ? "restore-native-listener" : path + "+restore-native-listener";
            }
            int after = countNative(listeners);
            last = "registration before=" + before + " after=" + after + " initializedBefore="
                    + initialized + " modelsBefore=" + beforeModels + " action=" + path;
            LOG.info("[ASTRA-GECKO] {}", last);
            // With no matching listener, CacheEvidence is not registered and the method stops
            // after logging.
            if (after == 0) {
                LOG.error("[ASTRA-GECKO] native listener still absent; recovery NOT proven");
                return;
            }
            event.registerReloadListener(new CacheEvidence());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            last = "registration-unavailable " + exception.getClass().getSimpleName()
                    + ": " + exception.getMessage();
            LOG.error("[ASTRA-GECKO] {}; original model renderer remains unchanged", last);
        }
    }

    /**
     * Skips entries that are not PreparableReloadListener. For the rest it passes the class name,
     * the listener's own name and whether GeckoLibCache is the class's nest host to
     * GeckoReloadPolicy.nativeName, and counts each match.
     */
    static int countNative(List<?> listeners) {
        int count = 0;
        for (Object candidate : listeners) {
            if (!(candidate instanceof PreparableReloadListener listener)) continue;
            Class<?> type = candidate.getClass();
            if (GeckoReloadPolicy.nativeName(
                    type.getName(), listener.m_7812_(), type.getNestHost() == GeckoLibCache.class)) {
                count++;
            }
        }
        return count;
    }

    public static String diagnostic() {
        return last;
    }

    private static final class CacheEvidence implements PreparableReloadListener {
        /**
         * Numbers the reloads this instance has seen, starting at 1.
         */
        private final AtomicInteger sequence = new AtomicInteger();

        @Override
        public CompletableFuture<Void> m_5540_(
                PreparationBarrier barrier,
                ResourceManager manager,
                ProfilerFiller backgroundProfiler,
                ProfilerFiller foregroundProfiler,
                Executor backgroundExecutor,
                Executor foregroundExecutor) {
            // The number is taken before waiting, so it reflects the order in which reloads began.
            int generation = sequence.incrementAndGet();
            // Passes null as its prepared result, then runs the check on foregroundExecutor once
            // the barrier's future completes.
            return barrier.m_6769_(null).thenRunAsync(() -> {
                Map<ResourceLocation, ?> models = GeckoLibCache.getBakedModels();
                Map<ResourceLocation, ?> animations = GeckoLibCache.getBakedAnimations();
                boolean hasTarget = models.containsKey(TARGET);
                // Checks the raw resource separately from the baked cache, so the policy can tell
                // a missing file from a model that was not baked.
                boolean hasRaw = manager.m_213713_(TARGET).isPresent();
                boolean ready = GeckoReloadPolicy.ready(models.size(), hasTarget, hasRaw);
                last = "reload-after sequence=" + generation + " models=" + models.size()
                        + " animations=" + animations.size() + " infectedPolice=" + hasTarget
                        + " rawResource=" + hasRaw + " status=" + (ready ? "READY" : "NOT_READY");
                // A not-ready result is always logged as an error; ready results are logged only
                // for the first three reloads.
                if (!ready) {
                    LOG.error("[ASTRA-GECKO] {}", last);
                } else if (generation <= 3) {
                    LOG.info("[ASTRA-GECKO] {}", last);
                }
            }, foregroundExecutor);
        }

        @Override public String m_7812_() { return "AstraGeckoCacheEvidence"; }
    }
}
