// Stand-in for Minecraft 1.20.1's NativeImage: an ARGB BufferedImage read and written as PNG with ImageIO; pixels are exchanged as ABGR like the game.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private BufferedImage image;

    /** Stand-in hook: wraps an image (converted to ARGB). */
    public NativeImage(BufferedImage source) {
        if (source.getType() == BufferedImage.TYPE_INT_ARGB) { image = source; return; }
        image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        var g = image.createGraphics(); g.drawImage(source, 0, 0, null); g.dispose();
    }

    public NativeImage(int width, int height, boolean calloc) { image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) throw new IOException("Bad image format");
        return new NativeImage(read);
    }

    public byte[] m_85121_() throws IOException {
        var out = new ByteArrayOutputStream();
        if (!ImageIO.write(open(), "png", out)) throw new IOException("PNG writer unavailable");
        return out.toByteArray();
    }
    public int m_84982_() { return open().getWidth(); }
    public int m_85084_() { return open().getHeight(); }
    public int m_84985_(int x, int y) { return abgr(open().getRGB(x, y)); }
    /** resizeSubRectTo: scales the rectangle x, y, w, h of this image onto the whole of dest. */
    public void m_85034_(int x, int y, int w, int h, NativeImage dest) {
        var g = dest.open().createGraphics();
        g.setComposite(java.awt.AlphaComposite.Src);
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(open(), 0, 0, dest.m_84982_(), dest.m_85084_(), x, y, x + w, y + h, null);
        g.dispose();
    }
    @Override public void close() { image = null; }

    private BufferedImage open() { if (image == null) throw new IllegalStateException("Image is not allocated."); return image; }
    /** Swaps the red and blue bytes (ARGB <-> ABGR). */
    private static int abgr(int c) { return c & 0xFF00FF00 | (c & 0xFF) << 16 | c >>> 16 & 0xFF; }
}
