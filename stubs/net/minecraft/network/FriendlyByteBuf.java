// Stand-in for Minecraft 1.20.1's FriendlyByteBuf: an in-memory growable byte buffer with the game's string and array codecs.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writer;
    private int reader;

    public FriendlyByteBuf() { }

    /** writeUtf: throws when the string has more than maxLength characters. */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        // Over-long strings throw IllegalArgumentException here, where Minecraft's writeUtf throws
        // Netty's EncoderException.
        if (text.length() > maxLength)
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3)
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        varInt(bytes.length);
        return put(bytes);
    }

    /** readUtf: throws when the encoded string exceeds maxLength characters. */
    public String m_130136_(int maxLength) {
        int length = readVarInt();
        // Bad lengths throw IllegalStateException here, where Minecraft's readUtf throws Netty's
        // DecoderException.
        if (length > maxLength * 3)
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String text = new String(take(length), StandardCharsets.UTF_8);
        if (text.length() > maxLength)
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        varInt(bytes.length);
        return put(bytes);
    }

    /** readByteArray: throws when the array is longer than maxLength. */
    public byte[] m_130101_(int maxLength) {
        int length = readVarInt();
        // Minecraft throws DecoderException for these two cases, not IllegalStateException.
        if (length > maxLength)
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        if (length < 0) throw new IllegalStateException("ByteArray with negative size " + length);
        return take(length);
    }

    public FriendlyByteBuf writeInt(int value) {
        return put(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    public int readInt() {
        byte[] b = take(4);
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;
    }

    public FriendlyByteBuf writeLong(long value) {
        writeInt((int) (value >>> 32));
        return writeInt((int) value);
    }

    public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }

    public FriendlyByteBuf writeBoolean(boolean value) { return put(new byte[] {(byte) (value ? 1 : 0)}); }

    public boolean readBoolean() { return take(1)[0] != 0; }

    private void varInt(int value) {
        while ((value & ~0x7F) != 0) {
            put(new byte[] {(byte) (value & 0x7F | 0x80)});
            value >>>= 7;
        }
        put(new byte[] {(byte) value});
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = take(1)[0];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    private FriendlyByteBuf put(byte[] bytes) {
        if (writer + bytes.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writer + bytes.length));
        System.arraycopy(bytes, 0, data, writer, bytes.length);
        writer += bytes.length;
        return this;
    }

    private byte[] take(int length) {
        if (length > writer - reader)
            throw new IndexOutOfBoundsException("readerIndex(" + reader + ") + length(" + length + ") exceeds writerIndex(" + writer + ")");
        byte[] bytes = Arrays.copyOfRange(data, reader, reader + length);
        reader += length;
        return bytes;
    }
}
