// Stand-in for Minecraft 1.20.1's TextureManager: keeps registered dynamic textures by id ("minecraft:dynamic/<prefix>_<n>") until released.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's manager also loads textures by id; this stub holds only registered dynamic textures.
 */
public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new LinkedHashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int n = counters.merge(prefix, 1, Integer::sum);
        ResourceLocation id = new ResourceLocation("minecraft", "dynamic/" + prefix + "_" + n);
        textures.put(id, texture);
        return id;
    }

    public void m_118513_(ResourceLocation id) {
        DynamicTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }
}
