// Stand-in for Minecraft 1.20.1's PreparableReloadListener: a resource reload step.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    /** reload */
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller backgroundProfiler,
                                     ProfilerFiller foregroundProfiler, Executor backgroundExecutor, Executor foregroundExecutor);

    /** getName */
    default String m_7812_() { return getClass().getSimpleName(); }

    interface PreparationBarrier {
        /** wait: completes once every listener has prepared. */
        <T> CompletableFuture<T> m_6769_(T prepared);
    }
}
