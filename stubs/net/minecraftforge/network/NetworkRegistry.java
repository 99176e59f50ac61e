// Stand-in for Forge's NetworkRegistry: creates the named SimpleChannels of this single-JVM network.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    /** Client and server share one version here, so both predicates must accept it. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        String current = version.get();
        if (!clientAcceptedVersions.test(current) || !serverAcceptedVersions.test(current))
            throw new IllegalStateException("channel " + name + " refuses its own version " + current);
        SimpleChannel channel = new SimpleChannel(name);
        if (CHANNELS.putIfAbsent(name, channel) != null) throw new IllegalArgumentException("channel " + name + " already exists");
        return channel;
    }
}
