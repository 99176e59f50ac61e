/*
 * Collects one photo upload from chunks into a byte buffer, accepting a chunk only if it starts
 * exactly where the last one ended, fits within PhotoMediaPolicy.CHUNK and does not pass the total
 * fixed at construction. toByteArray succeeds only when every byte has arrived, and cancel
 * discards the buffer and blocks further use.
 */
package cn.evtaro.dwcorporate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class PhotoMediaTransfer {
    private final int total;
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private boolean complete;
    private boolean cancelled;

    PhotoMediaTransfer(int total) throws IOException {
        if (total < 33 || total > PhotoMediaPolicy.MAX_BYTES) throw new IOException("Invalid photo transfer size");
        this.total = total;
    }

    int size() {
        return bytes == null ? 0 : bytes.size();
    }

    void append(int offset, int announcedTotal, byte[] chunk) throws IOException {
        // For total 50,000, chunks of 24,000, 24,000 and 2,000 bytes must arrive at offsets 0,
        // 24,000 and 48,000.
        if (cancelled || complete || chunk == null || announcedTotal != total || offset != size()
                || chunk.length < 1 || chunk.length > PhotoMediaPolicy.CHUNK
                || chunk.length > total - size()) {
            throw new IOException("Invalid photo transfer sequence");
        }
        bytes.write(chunk);
        complete = size() == total;
    }

    byte[] toByteArray() throws IOException {
        if (cancelled || !complete) throw new IOException("Photo transfer not complete");
        return bytes.toByteArray();
    }

    void cancel() {
        cancelled = true;
        bytes = null;
    }
}
