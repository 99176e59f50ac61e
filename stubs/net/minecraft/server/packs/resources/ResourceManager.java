// Stand-in for Minecraft 1.20.1's ResourceManager: resources are the classpath files assets/<namespace>/<path>.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** getResource */
    default Optional<Resource> m_213713_(ResourceLocation id) {
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.m_135827_() + "/" + id.m_135815_());
        return Optional.ofNullable(url).map(Resource::new);
    }
}
