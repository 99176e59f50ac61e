// Stand-in for GeckoLib's GeckoLibCache: the baked model and animation maps and the cache's reload listener.
package software.bernie.geckolib.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public final class GeckoLibCache {
    private static final Map<ResourceLocation, Object> MODELS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Object> ANIMATIONS = new ConcurrentHashMap<>();

    public static Map<ResourceLocation, Object> getBakedModels() { return MODELS; }

    public static Map<ResourceLocation, Object> getBakedAnimations() { return ANIMATIONS; }

    /**
     * Adds the cache's own listener (a lambda of this class) to the client resource manager. Each
     * reload rebakes the cache; no GeckoLib model or animation resource ships with this stand-in,
     * so the rebaked maps are empty.
     */
    public static void registerReloadListener() {
        PreparableReloadListener listener = (barrier, manager, preparationProfiler, reloadProfiler, backgroundExecutor, gameExecutor) ->
                barrier.m_6769_(null).thenRunAsync(() -> {
                    MODELS.clear();
                    ANIMATIONS.clear();
                }, gameExecutor);
        Minecraft.m_91087_().m_91098_().registerReloadListener(listener);
    }
}
