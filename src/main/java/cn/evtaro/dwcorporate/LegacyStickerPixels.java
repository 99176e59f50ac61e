/*
 * Loads a bundled table that maps SHA-256 pixel fingerprints to sticker ids and matches images
 * against it. Any problem with the resource leaves the whole table empty, which turns every match
 * into an empty string.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.IntBinaryOperator;

public final class LegacyStickerPixels {
    private static final Map<String, String> MATCHES = load();
    private LegacyStickerPixels() {}
    static Map<String, String> load() {
        try (InputStream stream = LegacyStickerPixels.class.getResourceAsStream(
                "/assets/astrastickers/stickers/legacy-fingerprints.json")) {
            if (stream == null) return Map.of();
            // Reads one byte past the 256 KiB limit so an oversized file can be detected and
            // rejected.
            byte[] data = stream.readNBytes(256 * 1024 + 1); if (data.length > 256 * 1024) return Map.of();
            JsonObject root = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schemaVersion").getAsInt() != 1 || !root.get("packId").getAsString().equals("astra:twitch-reactions")) return Map.of();
            JsonArray array = root.getAsJsonArray("fingerprints"); if (array.size() > 512) return Map.of();
            HashMap<String, String> result = new HashMap<>();
            for (JsonElement element : array) {
                JsonObject object = element.getAsJsonObject(); String id = object.get("id").getAsString();
                String digest = object.get("pixelSha256").getAsString(); int width = object.get("width").getAsInt(), height = object.get("height").getAsInt();
                // A single bad entry, whether an unknown id, a malformed digest or a size outside
                // 16–512 by 16–288, discards the whole table.
                if (!InlineStickerText.IDS.contains(id) || !digest.matches("[a-f0-9]{64}") || width < 16 || height < 16 || width > 512 || height > 288) return Map.of();
                String previous = result.put(digest, id);
                // The same digest listed under two different ids is treated as corrupt, but an
                // exact duplicate is allowed.
                if (previous != null && !previous.equals(id)) return Map.of();
            }
            return Map.copyOf(result);
        } catch (Exception ignored) { return Map.of(); }
    }
    public static String fingerprint(int width, int height, IntBinaryOperator colorAt) {
        try {
            // Hashes width, height and then each pixel row by row as big-endian 4-byte values, so
            // equal pixels at other dimensions give different digests.
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); integer(digest, width); integer(digest, height);
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                // Fully transparent pixels hash as 0, so their hidden colour values do not change
                // the fingerprint.
                int argb = colorAt.applyAsInt(x, y); integer(digest, argb >>> 24 == 0 ? 0 : argb);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }
    private static void integer(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24)); digest.update((byte) (value >>> 16)); digest.update((byte) (value >>> 8)); digest.update((byte) value);
    }
    public static String match(int width, int height, IntBinaryOperator colorAt) {
        // Uses the same size bounds as the loader, and skips hashing entirely when the table is
        // empty.
        if (width < 16 || height < 16 || width > 512 || height > 288 || MATCHES.isEmpty()) return "";
        return MATCHES.getOrDefault(fingerprint(width, height, colorAt), "");
    }
}
