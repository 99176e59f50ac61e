/*
 * Sets the size and shape rules for in-game photos and turns uploaded bytes into freshly encoded
 * PNGs. Every entry point that takes bytes starts in read, which checks the PNG header with
 * pngDimensions, decodes, and rejects an image whose decoded size differs from the header. clean
 * then redraws the pixels into a new ARGB image, and encode writes it under a byte limit. sanitize
 * returns the full image, thumbnail only the preview, and prepare both from a single decode, with
 * decoded images flushed in finally blocks on every path.
 */
package cn.evtaro.dwcorporate;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Objects;

import javax.imageio.ImageIO;

public final class PhotoMediaPolicy {
    public static final int CHUNK = 24_000;
    public static final int MAX_BYTES = 4 * 1024 * 1024;
    public static final int MAX_SIDE = 1024;
    public static final int MAX_PIXELS = 786_432;
    public static final int LEGACY_BYTES = 400_000;
    public static final long ALBUM_BYTES = 536_870_912L;

    public record Prepared(byte[] original, byte[] thumbnail, int width, int height) {}

    private PhotoMediaPolicy() {}

    public static int[] captureGeometry(int screenWidth, int screenHeight, boolean landscape) {
        if (screenWidth < 1 || screenHeight < 1) throw new IllegalArgumentException("Empty world framebuffer");
        int widthRatio = landscape ? 4 : 3;
        int heightRatio = landscape ? 3 : 4;
        // For a 1920×1080 landscape screen, units is min(480, 360) = 360, so the capture is
        // 1440×1080 at x 240, y 0, and the preview uses min(256, 360) = 256 units, giving
        // 1024×768.
        int units = Math.min(screenWidth / widthRatio, screenHeight / heightRatio);
        // The smallest accepted capture is therefore 24×18 in landscape or 18×24 in portrait.
        if (units < 6) throw new IllegalArgumentException("World framebuffer is too small");
        int captureWidth = units * widthRatio;
        int captureHeight = units * heightRatio;
        // Capping at 256 units keeps the preview within 1024×768, which is exactly MAX_SIDE by
        // MAX_PIXELS / 1024.
        int previewUnits = Math.min(256, units);
        // x, y, width, height of the centred capture area, then the preview size
        return new int[] {
                (screenWidth - captureWidth) / 2,
                (screenHeight - captureHeight) / 2,
                captureWidth,
                captureHeight,
                previewUnits * widthRatio,
                previewUnits * heightRatio
        };
    }

    public static boolean validDimensions(int width, int height) {
        return width >= 16 && height >= 16 && width <= MAX_SIDE && height <= MAX_SIDE
                && (long) width * height <= MAX_PIXELS;
    }

    /**
     * 33 bytes is the 8-byte signature plus a full IHDR chunk: 4 length, 4 type, 13 data and 4 CRC
     * bytes.
     */
    public static boolean validStored(int width, int height, int length) {
        return validDimensions(width, height) && length >= 33 && length <= MAX_BYTES;
    }

    /**
     * The 512×288 box and LEGACY_BYTES are the same bounds thumb fits its previews into.
     */
    public static boolean legacyDimensions(int width, int height, int length) {
        return width >= 16 && height >= 16 && width <= 512 && height <= 288
                && length >= 33 && length <= LEGACY_BYTES;
    }

    public static int[] pngDimensions(byte[] bytes) throws IOException {
        Objects.requireNonNull(bytes, "bytes");
        // The length check comes first, so the 24 header bytes read below are always present.
        if (bytes.length < 33 || bytes.length > MAX_BYTES) throw new IOException("照片文件超出大小限制");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // PNG signature followed by a 13-byte IHDR chunk holding width and height
            if (in.readLong() != 0x89504E470D0A1A0AL || in.readInt() != 13 || in.readInt() != 0x49484452) {
                throw new IOException("只接受 PNG 游戏照片");
            }
            int width = in.readInt();
            int height = in.readInt();
            // Header values read as signed ints, so a width above Integer.MAX_VALUE arrives
            // negative and fails the 16-pixel minimum.
            if (!validDimensions(width, height)) throw new IOException("照片分辨率无效");
            return new int[] {width, height};
        }
    }

    private static BufferedImage read(byte[] bytes) throws IOException {
        int[] expected = pngDimensions(bytes);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        // The decoded image is flushed before throwing because the caller never receives it.
        if (image == null || image.getWidth() != expected[0] || image.getHeight() != expected[1]) {
            if (image != null) image.flush();
            throw new IOException("照片解码失败");
        }
        return image;
    }

    private static BufferedImage clean(BufferedImage source, int width, int height) {
        BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        try {
            // Src copies each source pixel, alpha included, instead of blending onto the blank
            // canvas; since only pixels are drawn into a new image, nothing else from the input
            // file reaches the encoded output.
            graphics.setComposite(AlphaComposite.Src);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    private static byte[] encode(BufferedImage image, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "PNG", output)) throw new IOException("无法编码 PNG 图片");
        // The limit is checked only after a full encode.
        if (output.size() > limit) throw new IOException("照片压缩后仍超出限制");
        return output.toByteArray();
    }

    public static byte[] sanitize(byte[] bytes) throws IOException {
        BufferedImage source = read(bytes);
        BufferedImage cleaned = null;
        try {
            cleaned = clean(source, source.getWidth(), source.getHeight());
            return encode(cleaned, MAX_BYTES);
        } finally {
            source.flush();
            if (cleaned != null) cleaned.flush();
        }
    }

    private static byte[] thumb(BufferedImage source) throws IOException {
        // For a 1024×768 source, ratio is min(1, 0.5, 0.375) = 0.375, giving a 384×288 first
        // attempt; smaller sources are never enlarged.
        double ratio = Math.min(1.0, Math.min(512.0 / source.getWidth(), 288.0 / source.getHeight()));
        int width = Math.max(16, (int) Math.floor(source.getWidth() * ratio));
        int height = Math.max(16, (int) Math.floor(source.getHeight() * ratio));
        // Shrink step by step until the preview fits the legacy size limit
        for (int attempt = 0; attempt < 5; attempt++) {
            BufferedImage candidate = clean(source, width, height);
            try {
                return encode(candidate, LEGACY_BYTES);
            } catch (IOException exception) {
                // A failed attempt is rethrown once a side has reached 16 or the fifth try has
                // failed; otherwise the loop shrinks and retries.
                if (width <= 16 || height <= 16 || attempt == 4) throw exception;
            } finally {
                candidate.flush();
            }
            // Normally each retry shrinks by 0.8, so 384×288 goes to 307×230, 245×184, 196×147 and
            // 156×117; near the floor the factor rises so a side lands on 16 rather than below it.
            double shrink = Math.max(0.80, Math.max(16.0 / width, 16.0 / height));
            width = Math.max(16, (int) Math.floor(width * shrink));
            height = Math.max(16, (int) Math.floor(height * shrink));
        }
        throw new IOException("无法生成相册预览");
    }

    public static byte[] thumbnail(byte[] bytes) throws IOException {
        BufferedImage source = read(bytes);
        try {
            return thumb(source);
        } finally {
            source.flush();
        }
    }

    public static Prepared prepare(byte[] bytes) throws IOException {
        BufferedImage source = read(bytes);
        BufferedImage cleaned = null;
        try {
            cleaned = clean(source, source.getWidth(), source.getHeight());
            // The preview is built from the already redrawn image, and if either encode throws,
            // prepare returns nothing.
            return new Prepared(
                    encode(cleaned, MAX_BYTES),
                    thumb(cleaned),
                    cleaned.getWidth(),
                    cleaned.getHeight()
            );
        } finally {
            source.flush();
            if (cleaned != null) cleaned.flush();
        }
    }
}
