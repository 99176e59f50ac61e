/*
 * Keeps, for each image id, the legacy sticker its pixels match, or an empty string when nothing
 * matches. The map holds only the 64 most recently installed ids.
 */
package cn.evtaro.dwcorporate;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.LinkedHashMap;

public final class LegacyStickerPhotos {
    private static final LinkedHashMap<String, String> SEEN = new LinkedHashMap<>();
    private LegacyStickerPhotos() {}
    public static void installed(String imageId, NativeImage image) {
        try {
            String match = LegacyStickerPixels.match(image.m_84982_(), image.m_85084_(), (x, y) -> {
                int abgr = image.m_84985_(x, y);
                // Swaps the lowest and third bytes of each pixel so the value reaches the
                // fingerprint in ARGB order.
                return (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >>> 16) & 0xFF);
            });
            // Removing the id before putting it moves it to the end of the insertion order, so
            // eviction always drops the oldest install.
            SEEN.remove(imageId); SEEN.put(imageId, match);
            while (SEEN.size() > 64) SEEN.remove(SEEN.keySet().iterator().next());
        } catch (RuntimeException ignored) { SEEN.remove(imageId); }
    }
    static String known(String imageId) { return SEEN.getOrDefault(imageId, ""); }
    public static void clear() { SEEN.clear(); }
}
