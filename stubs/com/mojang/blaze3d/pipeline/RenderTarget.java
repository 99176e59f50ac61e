// Stand-in for Minecraft 1.20.1's RenderTarget: the main target holds a blank opaque frame of the window size for capture code to read.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    private final BufferedImage frame;

    /** Stand-in hook: a blank (opaque black) frame of the given size. */
    public RenderTarget(int width, int height) {
        frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) frame.setRGB(x, y, 0xFF000000);
    }

    /** Stand-in hook: a copy of the frame, read by Screenshot. */
    public BufferedImage copy() {
        BufferedImage copy = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
        copy.setData(frame.getData());
        return copy;
    }
}
