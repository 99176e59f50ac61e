// Stand-in for Minecraft 1.20.1's ReloadableResourceManager: the client's resource manager and its reload listeners.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.util.profiling.ProfilerFiller;

public class ReloadableResourceManager implements ResourceManager {
    /** listeners (read by reflection under this name) */
    private final List<PreparableReloadListener> f_203816_ = new ArrayList<>();

    public ReloadableResourceManager() { }

    /** registerReloadListener (launcher and GeckoLib hook) */
    public void registerReloadListener(PreparableReloadListener listener) { f_203816_.add(listener); }

    /** Launcher hook: runs every listener once on this thread, with a barrier that passes at once. */
    public void reload() {
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override public <T> CompletableFuture<T> m_6769_(T prepared) { return CompletableFuture.completedFuture(prepared); }
        };
        ProfilerFiller profiler = new ProfilerFiller() { };
        for (PreparableReloadListener listener : List.copyOf(f_203816_))
            listener.m_5540_(barrier, this, profiler, profiler, Runnable::run, Runnable::run).join();
    }
}
