/*
 * Stand-in for Minecraft 1.20.1's FriendlyByteBuf (stubs/): a netty ByteBuf with Minecraft's
 * encodings on top - VarInts (7 bits a byte, low bits first, high bit = more follows, at most 5
 * bytes), UTF-8 strings and byte arrays prefixed by their VarInt length. Only the members the mod
 * and the network stand-ins call.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    // ---- Minecraft's encodings ---------------------------------------------------------------

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt; more than five bytes is malformed. */
    public int m_130242_() {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            byte b = source.readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt longer than 5 bytes");
    }

    /** writeUtf: at most maxLength characters (and 3 bytes a character), as VarInt byte count + UTF-8. */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too long (" + text.length() + " characters, at most " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too long (" + bytes.length + " bytes, at most " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readUtf: the counterpart of writeUtf, with the same limits checked before and after decoding. */
    public String m_130136_(int maxLength) {
        int bytes = m_130242_();
        if (bytes < 0 || bytes > maxLength * 3) {
            throw new IllegalStateException("String of " + bytes + " bytes, at most " + maxLength * 3 + " allowed");
        }
        if (bytes > source.readableBytes()) {
            throw new IndexOutOfBoundsException("String of " + bytes + " bytes, only " + source.readableBytes() + " left");
        }
        String text = source.toString(source.readerIndex(), bytes, StandardCharsets.UTF_8);
        source.skipBytes(bytes);
        if (text.length() > maxLength) {
            throw new IllegalStateException("String of " + text.length() + " characters, at most " + maxLength + " allowed");
        }
        return text;
    }

    /** writeByteArray: VarInt length, then the bytes. */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readByteArray with a size limit, checked before anything is allocated. */
    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength) {
            throw new IllegalStateException("Byte array of " + length + " bytes, at most " + maxLength + " allowed");
        }
        if (length > source.readableBytes()) {
            throw new IndexOutOfBoundsException("Byte array of " + length + " bytes, only " + source.readableBytes() + " left");
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    // ---- plain ByteBuf members, passed to the netty buffer -----------------------------------

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
        return this;
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public int readInt() {
        return source.readInt();
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        source.readBytes(into);
        return this;
    }

    public FriendlyByteBuf getBytes(int index, byte[] into) {
        source.getBytes(index, into);
        return this;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public boolean isReadable() {
        return source.isReadable();
    }

    public boolean release() {
        return source.release();
    }
}
