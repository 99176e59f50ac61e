/*
 * Pure checks for GeckoLib reload handling: whether a listener comes from GeckoLib's cache,
 * whether registration is needed, and whether models and targets are ready.
 */
package cn.evtaro.dwcorporate;

/** 判断重载监听器是否来自 GeckoLib 原生缓存，以及是否需要注册。 */
final class GeckoReloadPolicy {
    private GeckoReloadPolicy() {
    }

    static boolean nativeName(String className, String simpleName, boolean nestedInCache) {
        // Nesting inside the cache class is enough on its own. Otherwise the lambda class prefix
        // is accepted in the full class name or in either form of the simple name.
        return nestedInCache
                || className.startsWith("software.bernie.geckolib.cache.GeckoLibCache$$Lambda$")
                || simpleName.startsWith("GeckoLibCache$$Lambda$")
                || simpleName.startsWith("software.bernie.geckolib.cache.GeckoLibCache$$Lambda$");
    }

    static boolean needsRegistration(int listenerCount) {
        return listenerCount == 0;
    }

    static boolean ready(int modelCount, boolean hasTarget, boolean hasRaw) {
        // Ready only when at least one model is known and both a target and a raw source are
        // present.
        return modelCount > 0 && hasTarget && hasRaw;
    }
}
