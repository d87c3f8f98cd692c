/*
 * Serialises a chunk column's captured sections into a compact deflated payload, and parses such
 * payloads back into CapturedSections, checking every field against the receiving level. encode
 * first turns each section's blocks into raw state-id arrays so EnclosedBlocks.hide can rewrite
 * them. It then writes the header and each present section through writePalette and the light
 * writers, and deflates the result. decode inflates under a size cap, checks the header against
 * Expect, and reads sections in strictly ascending index order, turning any short read or other
 * runtime failure into Rejected. The flag constants and the bit-width rule serve both directions
 * and must change together.
 */
package com.dorvovo.shaderscompanion.far;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;

/**
 * A column on the wire: deflate(version byte, VarInt min section, section count and present
 * section count, then per present section a VarInt index, a flags byte, the state palette and
 * its packed indices if flagged, the biome palette and its packed indices, and the block and
 * sky light payloads by mode). Palette indices are packed at
 * {@code 32 - numberOfLeadingZeros(paletteSize - 1)} bits each, none for a one-entry palette.
 *
 * Light modes: 0 absent, 1 uniform (one byte), 2 column (sky only: one byte per x-z column),
 * 3 full (2048 nibble-packed bytes). Block light is never column mode, sky light never absent.
 *
 * The decoder rejects unknown block and biome ids, light values past 15, a height other than
 * the level's, leftover bytes and any payload inflating past {@link #maxInflated}.
 */
public final class ColumnWire {
    /**
     * Written first and checked first by decode; any change to the layout needs a new value, or
     * payloads in the old layout would be misread.
     */
    private static final int VERSION = 1;

    private static final int STATES = 1; // flags bit carrying the state palette

    /**
     * Block light mode sits in flag bits 1-2 and sky mode in bits 3-4, leaving bit 0 for STATES.
     * decode rejects any bit above these five.
     */
    private static final int BLOCK_LIGHT_SHIFT = 1;
    private static final int SKY_LIGHT_SHIFT = 3;

    private static final int LIGHT_NONE = 0, LIGHT_UNIFORM = 1, LIGHT_COLUMN = 2, LIGHT_FULL = 3;

    /** The most sections a column may have. */
    public static final int MAX_SECTIONS = 254;

    /** How far two save stamps may differ and still count as the same save. */
    public static final int SAVE_SLACK = 5;

    /** Whether two save stamps are both set and at most {@link #SAVE_SLACK} apart. */
    public static boolean sameSave(int incoming, int manifest) {
        // The long cast keeps the difference from wrapping: 2147483647 and -2147483647 differ by
        // 4294967294, which in int math would wrap to -2 and wrongly pass. MIN_VALUE on either
        // side means unset.
        return incoming != Integer.MIN_VALUE && manifest != Integer.MIN_VALUE
                && Math.abs((long) incoming - manifest) <= SAVE_SLACK;
    }

    private ColumnWire() {}

    /** The level's height and biome ids a decoded column must match. */
    public record Expect(int minSection, int sectionCount, IdMap<Holder<Biome>> biomes) {}

    /** Thrown by {@link #decode} on a malformed or unacceptable column. */
    public static final class Rejected extends Exception {
        public Rejected(String reason) {
            // Stack-less: these are expected control flow.
            super(reason, null, false, false);
        }
    }

    /**
     * Encodes a column's sections. With {@code hideEnclosed}, solid blocks enclosed on all
     * sides are replaced with their section's most common enclosed block (see
     * {@link EnclosedBlocks}), and those blocks are sent with no light.
     */
    public static byte[] encode(List<CapturedSection> sections, int minSection, int sectionCount,
            IdMap<Holder<Biome>> biomeIds, boolean hideEnclosed) {
        // Raw state-id matrices first, so hiding can rewrite them before they are written.
        int[][] blocks = new int[sectionCount][];
        CapturedSection[] bySection = new CapturedSection[sectionCount];
        for (CapturedSection section : sections) {
            // Sections are slotted by y relative to minSection; ones outside the level's range are
            // dropped from both arrays.
            int index = section.y - minSection;
            if (index < 0 || index >= sectionCount) continue; // off the level's range
            bySection[index] = section;
            if (!section.hasBlocks()) continue;
            // Ids follow state() index order, (y << 8) | (z << 4) | x, which EnclosedBlocks.hide
            // relies on for its neighbour offsets of 1, 16 and 256.
            int[] ids = new int[4096];
            for (int i = 0; i < 4096; ++i) ids[i] = Block.f_49791_.m_7447_(section.state(i));
            blocks[index] = ids;
        }
        // hide rewrites the arrays in blocks in place, so the palettes written below already carry
        // the replacement ids; hidden[column] marks which blocks changed.
        boolean[][] hidden = hideEnclosed ? EnclosedBlocks.hide(blocks) : null;
        // 64 KiB is only the starting capacity; the finally releases the buffer even when encoding
        // throws.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(64 * 1024));
        try {
            buf.writeByte(VERSION);
            buf.m_130130_(minSection);
            buf.m_130130_(sectionCount);
            int present = 0;
            // This count must equal the sections written below, since decode reads exactly that
            // many entries.
            for (var s : bySection) if (s != null) ++present;
            buf.m_130130_(present);

            for (int column = 0; column < sectionCount; ++column) {
                var section = bySection[column];
                if (section == null) continue;
                // Writes the section's index within the column, not its absolute y; decode adds
                // minSection back.
                buf.m_130130_(column);
                int[] ids = blocks[column];
                int blockMode = lightMode(section.blockLight, false);
                // Sky mode follows whichever shape the section holds, in the same order of
                // precedence as CapturedSection.sky().
                int skyMode = section.skyLight != null ? lightMode(section.skyLight, true)
                        : section.skyColumn != null ? LIGHT_COLUMN : LIGHT_UNIFORM;
                boolean[] sectionHidden = hidden == null ? null : hidden[column];
                if (sectionHidden != null) {
                    // Hidden blocks get zero light, which needs full layers.
                    blockMode = section.blockLight == null ? LIGHT_NONE : LIGHT_FULL;
                    skyMode = LIGHT_FULL;
                }
                // For example, states present, uniform block light and full sky light give 1 | 1
                // << 1 | 3 << 3 = 27.
                buf.writeByte((ids != null ? STATES : 0)
                        | blockMode << BLOCK_LIGHT_SHIFT
                        | skyMode << SKY_LIGHT_SHIFT);
                // An all-air section writes no state palette. Twelve index bits let the palette
                // hold all 4096 blocks even if every one is distinct.
                if (ids != null) writePalette(buf, ids, 4096, 12);

                int[] biomes = new int[64];
                for (int i = 0; i < 64; ++i) {
                    @SuppressWarnings("unchecked") var biome = (Holder<Biome>) section.biomes[i];
                    // A negative id lookup is written as 0, so the receiver sees that biome as
                    // whatever id 0 is.
                    biomes[i] = Math.max(0, biomeIds.m_7447_(biome));
                }
                // Sixty-four biomes at 6 index bits, so all of them may be distinct.
                writePalette(buf, biomes, 64, 6);

                // Block light is written before sky light, the order decode reads them in.
                writeBlockLight(buf, section, blockMode, sectionHidden);
                writeSkyLight(buf, section, skyMode, sectionHidden);
            }
            // The whole written range is copied from index 0; nothing has been read from the
            // buffer yet.
            byte[] raw = new byte[buf.readableBytes()];
            buf.getBytes(0, raw);
            return deflate(raw);
        } finally {
            buf.release();
        }
    }

    /** Uniform or full for a present layer; an absent one is uniform for sky light, none for block light. */
    private static int lightMode(DataLayer layer, boolean sky) {
        if (layer == null) return sky ? LIGHT_UNIFORM : LIGHT_NONE;
        // A uniform layer costs one byte on the wire instead of 2048.
        return layer.m_280098_() ? LIGHT_UNIFORM : LIGHT_FULL;
    }

    /** Writes block light in the given mode, zero where {@code hidden} is set. */
    private static void writeBlockLight(FriendlyByteBuf buf, CapturedSection section, int mode, boolean[] hidden) {
        if (mode == LIGHT_UNIFORM) {
            // Uniform mode samples (0, 0, 0). LIGHT_NONE writes nothing, and decode matches that
            // by reading nothing.
            buf.writeByte(section.blockLight.m_62560_(0, 0, 0));
        } else if (mode == LIGHT_FULL) {
            byte[] data = new byte[2048];
            for (int y = 0, i = 0; y < 16; ++y)
                for (int z = 0; z < 16; ++z)
                    for (int x = 0; x < 16; ++x, ++i) {
                        int v = hidden != null && hidden[i] ? 0 : section.blockLight.m_62560_(x, y, z);
                        // The loop runs x fastest, then z, then y, matching hidden's layout. Even
                        // indices take the low nibble and odd ones the high nibble, so i = 5 lands
                        // in bits 4-7 of byte 2.
                        data[i >> 1] |= (byte) (v << ((i & 1) << 2)); // nibble-indexed, the DataLayer packing
                    }
            buf.writeBytes(data);
        }
    }

    /**
     * Sky light has no NONE mode, so anything other than uniform or column is written as full.
     * Full mode expands any shape through sky(), so a hidden-block section with a column or
     * uniform sky still sends 2048 bytes.
     */
    private static void writeSkyLight(FriendlyByteBuf buf, CapturedSection section, int mode, boolean[] hidden) {
        if (mode == LIGHT_UNIFORM) {
            // Uniform mode can come from a uniform full layer or from skyUniform.
            buf.writeByte(section.skyLight != null ? section.skyLight.m_62560_(0, 0, 0) : section.skyUniform);
        } else if (mode == LIGHT_COLUMN) {
            // The 256 column bytes go out as stored; decode rejects any with a high nibble set.
            buf.writeBytes(section.skyColumn);
        } else {
            byte[] data = new byte[2048];
            for (int y = 0, i = 0; y < 16; ++y)
                for (int z = 0; z < 16; ++z)
                    for (int x = 0; x < 16; ++x, ++i) {
                        int v = hidden != null && hidden[i] ? 0 : section.sky(x, y, z);
                        data[i >> 1] |= (byte) (v << ((i & 1) << 2));
                    }
            buf.writeBytes(data);
        }
    }

    /**
     * Writes the distinct values in first-seen order as VarInts, then, if there is more than one,
     * the indices packed low bits first into longs, with no entry split across two longs.
     */
    private static void writePalette(FriendlyByteBuf buf, int[] values, int count, int indexBits) {
        Int2IntOpenHashMap lookup = new Int2IntOpenHashMap();
        // -1 marks a value not yet in the palette, since real slots are 0 or more.
        lookup.defaultReturnValue(-1);
        // Both callers pass count equal to 1 << indexBits, so this array can hold every value
        // distinct.
        int[] palette = new int[Math.min(count, 1 << indexBits)];
        int distinct = 0;
        int[] indices = new int[count];
        for (int i = 0; i < count; ++i) {
            int slot = lookup.get(values[i]);
            if (slot < 0) {
                slot = distinct;
                palette[distinct++] = values[i];
                lookup.put(values[i], slot);
            }
            indices[i] = slot;
        }
        buf.m_130130_(distinct);
        for (int i = 0; i < distinct; ++i) buf.m_130130_(palette[i]);
        // A one-entry palette sends no indices; readIndices returns all zeros for it.
        if (distinct > 1) {
            // For example, 5 distinct values need 3 bits (4 is 0b100). That gives 21 entries per
            // long with 1 bit unused, and 196 longs for 4096 blocks.
            int bits = 32 - Integer.numberOfLeadingZeros(distinct - 1);
            int perLong = 64 / bits;
            long[] packed = new long[(count + perLong - 1) / perLong];
            for (int i = 0; i < count; ++i)
                packed[i / perLong] |= (long) indices[i] << (i % perLong * bits);
            for (long l : packed) buf.writeLong(l);
        }
    }

    private static byte[] deflate(byte[] raw) {
        // Compression level 4. end() in the finally frees the deflater's native state even on
        // failure.
        Deflater deflater = new Deflater(4);
        try {
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 4 + 64);
            byte[] buffer = new byte[16384];
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /** The most bytes a column of {@code sectionCount} sections may inflate to: a fixed
     *  header allowance plus an upper bound per section. */
    public static int maxInflated(int sectionCount) {
        // decode passes this as the inflate cap. For example, 24 sections allow 16 + 24 * 31530 =
        // 756736 bytes.
        return 16 + sectionCount * 31530;
    }

    /** Decodes one column payload into its present sections, bottom to top. Blocks come
     *  back as palette and indices, null for an all-air section; every block and biome id
     *  must be known locally.
     *  @throws Rejected on format violations or unknown ids. */
    public static List<CapturedSection> decode(byte[] deflated, int chunkX, int chunkZ, int generation,
            Expect expect) throws Rejected {
        // Checked before inflating, since the cap below scales with the section count.
        if (expect.sectionCount < 1 || expect.sectionCount > MAX_SECTIONS)
            throw new Rejected("the level's height is outside what far terrain supports");
        byte[] raw = inflate(deflated, maxInflated(expect.sectionCount));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(raw));
        try {
            if (buf.readUnsignedByte() != VERSION)
                throw new Rejected("unknown column version");
            // Both header values must match the receiving level exactly; a column of another
            // height is rejected rather than remapped.
            int minSection = buf.m_130242_();
            int sectionCount = buf.m_130242_();
            if (minSection != expect.minSection || sectionCount != expect.sectionCount)
                throw new Rejected("the column's height (" + minSection + ", " + sectionCount
                        + " sections) isn't the level's");

            int present = buf.m_130242_();
            // present cannot exceed sectionCount, because the indices that follow must be distinct
            // and below it.
            if (present < 0 || present > sectionCount)
                throw new Rejected("bad section count " + present);
            List<CapturedSection> out = new ArrayList<>(present);
            int lastColumn = -1; // indices must strictly ascend
            for (int n = 0; n < present; ++n) {
                int column = buf.m_130242_();
                // Strictly rising indices rule out duplicates and keep the output bottom to top.
                if (column <= lastColumn || column >= sectionCount)
                    throw new Rejected("bad section index " + column);
                lastColumn = column;
                int flags = buf.readUnsignedByte();
                int blockLight = (flags >> BLOCK_LIGHT_SHIFT) & 3;
                int skyLight = (flags >> SKY_LIGHT_SHIFT) & 3;
                // Block light has no column mode, and sky light is never absent.
                if ((flags & ~0x1f) != 0 || blockLight == LIGHT_COLUMN || skyLight == LIGHT_NONE)
                    throw new Rejected("bad section flags " + flags);

                BlockState[] states = null;
                short[] indices = null;
                if ((flags & STATES) != 0) {
                    // Each palette id must resolve in the local block registry; solid records
                    // whether any entry is not air.
                    int[] palette = readPaletteIds(buf, 4096);
                    states = new BlockState[palette.length];
                    boolean solid = false;
                    for (int i = 0; i < palette.length; ++i) {
                        BlockState state = Block.f_49791_.m_7942_(palette[i]);
                        if (state == null) throw new Rejected("unknown block state id " + palette[i]);
                        states[i] = state;
                        solid |= !state.m_60795_();
                    }
                    // Indices are read even when the section turns out to be all air, so the
                    // buffer stays aligned with the biome data that follows.
                    indices = readIndices(buf, 4096, states.length);
                    // An all-air section needs neither array.
                    if (!solid) { states = null; indices = null; }
                }

                int[] biomePalette = readPaletteIds(buf, 64);
                Object[] biomeObjects = new Object[biomePalette.length];
                for (int i = 0; i < biomePalette.length; ++i) {
                    var biome = expect.biomes.m_7942_(biomePalette[i]);
                    if (biome == null) throw new Rejected("unknown biome id " + biomePalette[i]);
                    biomeObjects[i] = biome;
                }
                short[] biomeIndices = readIndices(buf, 64, biomeObjects.length);
                Object[] biomes = new Object[64];
                // Expands the biome palette back to the 64-entry biomesOf order; readIndices has
                // already bounded every index.
                for (int i = 0; i < 64; ++i) biomes[i] = biomeObjects[biomeIndices[i]];

                // Uniform block light builds a layer from the single checked level, and full light
                // wraps the 2048 bytes read.
                DataLayer block = switch (blockLight) {
                    case LIGHT_UNIFORM -> new DataLayer(nibble(buf));
                    case LIGHT_FULL -> new DataLayer(bytes(buf, 2048));
                    default -> null; // absent
                };
                DataLayer sky = null;
                byte[] skyColumn = null;
                int skyUniform = 0;
                switch (skyLight) {
                    case LIGHT_UNIFORM: skyUniform = nibble(buf); break;
                    case LIGHT_COLUMN: {
                        // Each column byte holds one level, so a set high nibble means a value
                        // over 15. Full layers need no such check, because both nibbles are always
                        // 0-15.
                        skyColumn = bytes(buf, 256);
                        for (byte v : skyColumn)
                            if ((v & 0xf0) != 0) throw new Rejected("bad sky light value");
                        break;
                    }
                    // Only LIGHT_FULL reaches here, since LIGHT_NONE was rejected with the flags.
                    default: sky = new DataLayer(bytes(buf, 2048));
                }
                // Decoded sections carry no live container, and y becomes absolute again by adding
                // minSection.
                out.add(new CapturedSection(generation, chunkX, minSection + column, chunkZ,
                        null, states, indices,
                        biomes, block, sky, skyColumn, skyUniform, false));
            }
            // Bytes left after the last section mean a layout mismatch, so the whole column is
            // refused.
            if (buf.isReadable())
                throw new Rejected(buf.readableBytes() + " bytes left over");
            return out;
        } catch (RuntimeException e) { // a buffer underrun on a damaged column
            throw new Rejected("damaged column: " + e);
        } finally {
            buf.release();
        }
    }

    private static int nibble(FriendlyByteBuf buf) throws Rejected {
        int value = buf.readUnsignedByte();
        // Light is 0-15, so a one-byte uniform value above that is refused.
        if (value > 15) throw new Rejected("bad light value " + value);
        return value;
    }

    private static byte[] bytes(FriendlyByteBuf buf, int n) throws Rejected {
        // The length check gives a clear reason instead of a partial read.
        if (buf.readableBytes() < n) throw new Rejected("column ends early");
        byte[] out = new byte[n];
        buf.readBytes(out);
        return out;
    }

    private static int[] readPaletteIds(FriendlyByteBuf buf, int maxSize) throws Rejected {
        int size = buf.m_130242_();
        if (size < 1 || size > maxSize) throw new Rejected("bad palette size " + size);
        // Every VarInt takes at least one byte, so size ids need at least size bytes; this bounds
        // the allocation by the data actually present.
        if (buf.readableBytes() < size) throw new Rejected("column ends early"); // bound before allocating
        int[] palette = new int[size];
        for (int i = 0; i < size; ++i) palette[i] = buf.m_130242_();
        return palette;
    }

    /** Decodes {@code count} palette indices at the encoder's width, straight into shorts. */
    private static short[] readIndices(FriendlyByteBuf buf, int count, int paletteSize) throws Rejected {
        short[] out = new short[count];
        if (paletteSize == 1) return out; // zero bits per entry: all index 0
        // Must match writePalette's width exactly. For example, a 2-entry palette uses 1 bit, 64
        // entries per long, so 4096 indices take 64 longs.
        int bits = 32 - Integer.numberOfLeadingZeros(paletteSize - 1);
        int perLong = 64 / bits;
        int longs = (count + perLong - 1) / perLong;
        // Checked once up front so no readLong in the loop can run past the end.
        if (buf.readableBytes() < (long) longs * 8) throw new Rejected("column ends early");
        long mask = (1L << bits) - 1;
        for (int n = 0, i = 0; n < longs; ++n) {
            long packed = buf.readLong();
            for (int k = 0; k < perLong && i < count; ++k, ++i) {
                int index = (int) ((packed >>> (k * bits)) & mask);
                // A width can hold values past the palette; 3 bits for 5 entries allow 5 to 7,
                // which are refused here.
                if (index >= paletteSize) throw new Rejected("palette index " + index + " past its " + paletteSize + " entries");
                out[i] = (short) index;
            }
        }
        return out;
    }

    private static byte[] inflate(byte[] deflated, int cap) throws Rejected {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(deflated);
            // Starts at eight times the input, at least 4 KiB and never above cap, then doubles
            // toward cap as needed.
            byte[] out = new byte[Math.min(cap, Math.max(4 * 1024, deflated.length * 8))];
            int written = 0;
            while (!inflater.finished()) {
                if (written == out.length) {
                    // A full buffer already at cap, with the stream unfinished, means the data
                    // would exceed cap.
                    if (out.length >= cap) throw new Rejected("column inflates past " + cap + " bytes");
                    out = Arrays.copyOf(out, (int) Math.min(cap, out.length * 2L));
                }
                int produced = inflater.inflate(out, written, out.length - written);
                // No output while the inflater wants more input means the stream was cut short; a
                // dictionary request is refused the same way.
                if (produced == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new Rejected("column data ends early");
                written += produced;
            }
            // Nothing may follow the compressed stream.
            if (inflater.getRemaining() > 0) throw new Rejected("bytes after the column's data");
            return Arrays.copyOf(out, written);
        } catch (DataFormatException e) {
            throw new Rejected("column data damaged: " + e.getMessage());
        } finally {
            inflater.end();
        }
    }
}
