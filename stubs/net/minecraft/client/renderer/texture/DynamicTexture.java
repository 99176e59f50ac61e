// Stand-in for Minecraft 1.20.1's DynamicTexture: owns a NativeImage until closed.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    /** getPixels */
    public NativeImage m_117991_() { return pixels; }
    /** upload: the stand-in has no GPU, the pixels are what is drawn. */
    public void m_117985_() { if (pixels == null) throw new IllegalStateException("Texture is closed"); }

    @Override public void close() { if (pixels != null) { pixels.close(); pixels = null; } }
}
