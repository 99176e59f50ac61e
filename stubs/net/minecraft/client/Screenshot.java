// Stand-in for Minecraft 1.20.1's Screenshot: reads a render target's frame into a new NativeImage.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    private Screenshot() {}

    /** takeScreenshot: the target's pixels, right side up; the caller closes the image. */
    public static NativeImage m_92279_(RenderTarget target) { return new NativeImage(target.copy()); }
}
