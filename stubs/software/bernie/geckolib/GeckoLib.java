// Stand-in for GeckoLib's entry class: the initialised flag and initialize(), as ClientGeckoReloadGuard calls them.
package software.bernie.geckolib;

public final class GeckoLib {
    public static volatile boolean hasInitialized;

    public static synchronized void initialize() { hasInitialized = true; }
}
