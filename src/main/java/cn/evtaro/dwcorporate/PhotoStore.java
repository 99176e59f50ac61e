/*
 * The server's photo album store, also used on the client for its pure checks: validId accepts
 * only canonical UUID ids and sanitize re-encodes a PNG through PhotoMediaPolicy.
 */
package cn.evtaro.dwcorporate;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PhotoStore {
    private PhotoStore() {}

    /** True only for a canonical 36-character UUID string. */
    static boolean validId(String id) {
        if (id == null || id.length() != 36) return false;
        try {
            return UUID.fromString(id).toString().equals(id);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    static byte[] sanitize(byte[] bytes) throws IOException {
        return PhotoMediaPolicy.sanitize(bytes);
    }

    static boolean owns(String ownerKey, String photoId) {
        throw new UnsupportedOperationException("J18");
    }

    static void handle(ServerPlayer player, PhotoPackets.Request request) {
        throw new UnsupportedOperationException("J18");
    }
}
