/* Stand-in for Minecraft 1.20.1's Tag (stubs/): one NBT value, with its type id and binary form. */
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    /** Matches any of the numeric types in contains checks. */
    int TAG_ANY_NUMERIC = 99;

    /** getId: the type id */
    byte m_7060_();

    /** copy: a deep copy for containers and arrays. */
    Tag m_6426_();

    /** write: the payload alone (no type id or name) */
    void m_6434_(DataOutput out) throws IOException;

    /** Reads the payload of a tag of the given type. */
    static Tag read(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("NBT nested deeper than 512");
        }
        switch (type) {
            case TAG_BYTE: return NumericTag.ofByte(in.readByte());
            case TAG_SHORT: return NumericTag.ofShort(in.readShort());
            case TAG_INT: return NumericTag.ofInt(in.readInt());
            case TAG_LONG: return NumericTag.ofLong(in.readLong());
            case TAG_FLOAT: return NumericTag.ofFloat(in.readFloat());
            case TAG_DOUBLE: return NumericTag.ofDouble(in.readDouble());
            case TAG_BYTE_ARRAY: {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case TAG_LIST: return ListTag.readPayload(in, depth);
            case TAG_COMPOUND: return CompoundTag.readPayload(in, depth);
            case TAG_INT_ARRAY: {
                int[] data = new int[in.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readInt();
                }
                return new IntArrayTag(data);
            }
            case TAG_LONG_ARRAY: {
                long[] data = new long[in.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readLong();
                }
                return new LongArrayTag(data);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
