/*
 * Holds one 16x16x16 section's blocks, biomes and light in one of two shapes: a live capture keeps
 * a copied paletted container and copied light layers, while a section decoded from the wire keeps
 * a block palette with one index per block. Sky light has three possible shapes: a full layer, a
 * 256-entry bottom plane taken from a section above, or one uniform level. sky() reads whichever
 * is set, in that order. capture builds the live shape from a loaded chunk. biomesOf and bottomRow
 * fix the biome order and the column layout that ColumnWire also writes and reads.
 */
package com.dorvovo.shaderscompanion.far;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.lighting.LayerLightEventListener;

/**
 * One chunk section's terrain: its blocks, biomes and light, either captured from a loaded
 * chunk or decoded from the wire.
 */
public final class CapturedSection {
    /** The capture's generation stamp. */
    public final int generation;
    /**
     * Chunk-column x, taken from the chunk's position in capture and from the caller's chunkX when
     * decoded; z below works the same way.
     */
    public final int x;
    /** Section y (Minecraft's, not 0-based from the bottom). */
    public final int y;
    public final int z;
    /** Copy of the section's block states for a live capture; null if the section is only air. */
    public final PalettedContainer<BlockState> states;
    /** Decoded block palette; null for a live capture and for a decoded section that is only air. */
    public final BlockState[] palette;
    /** Palette indices paired with {@link #palette}; null whenever it is. */
    public final short[] indices;
    /** The 64 biomes in {@link #biomesOf} order. */
    public final Object[] biomes;
    /** Block light; null where the section has none. */
    public final DataLayer blockLight;
    /**
     * Full sky layer, copied for a live capture. It is null when capture skips the sky branch or
     * falls back to skyColumn or skyUniform; sky() then reads those, and yields 0 if neither was
     * set.
     */
    public final DataLayer skyLight;
    /** Sky light per x-z column by {@code x + 16*z}, used instead of {@link #skyLight}
     *  where the section has no sky layer of its own but one above does. */
    public final byte[] skyColumn;
    /** Sky light of the whole section where neither {@link #skyLight} nor {@link #skyColumn} is set. */
    public final int skyUniform;
    /** True for a capture from a loaded chunk, false for one decoded from the wire. */
    public final boolean live;

    /**
     * Stores every argument as given, with no checks or copies. Callers must pair palette with
     * indices, and should set only the sky shape they mean, because sky() takes the first non-null
     * of skyLight and skyColumn before skyUniform.
     */
    public CapturedSection(int generation, int x, int y, int z, PalettedContainer<BlockState> states,
            BlockState[] palette, short[] indices, Object[] biomes, DataLayer blockLight, DataLayer skyLight,
            byte[] skyColumn, int skyUniform, boolean live) {
        this.generation = generation;
        this.live = live;
        this.x = x; this.y = y; this.z = z;
        this.states = states;
        this.palette = palette;
        this.indices = indices;
        this.biomes = biomes;
        this.blockLight = blockLight;
        this.skyLight = skyLight;
        this.skyColumn = skyColumn;
        this.skyUniform = skyUniform;
    }

    /** Whether {@link #state(int)} can be read — false for a section with only air. */
    public boolean hasBlocks() {
        // Both shapes leave their block fields null for an all-air section, so either non-null
        // field means state() has data; calling state() without this check fails on null.
        return states != null || palette != null;
    }

    /** The block at index {@code (y << 8) | (z << 4) | x}. */
    public BlockState state(int i) {
        // A decoded palette wins. Otherwise the index is split back into coordinates for the live
        // container: i = 0x123 gives x = 3, y = 1, z = 2.
        return palette != null
                ? palette[indices[i]]
                : states.m_63087_(i & 15, i >> 8, (i >> 4) & 15);
    }

    /** Reads one section of a loaded chunk: a copy of its states, its biomes and copies
     *  of its light layers.
     *  @param level the level the chunk belongs to; its light engine supplies the light.
     *  @param chunk the chunk owning the section.
     *  @param sectionIndex the section's index within the chunk.
     *  @param generation the capture's stamp. */
    public static CapturedSection capture(Level level, LevelChunk chunk, int sectionIndex, int generation) {
        int x = chunk.m_7697_().f_45578_;
        int z = chunk.m_7697_().f_45579_;
        // The section y comes from the level for this index, so it is absolute rather than counted
        // from the chunk's bottom.
        int sy = level.m_151568_(sectionIndex);
        LevelChunkSection section = chunk.m_183278_(sectionIndex);
        // An all-air section stores null. Otherwise the container is copied, so later world edits
        // do not reach the capture.
        PalettedContainer<BlockState> states = section.m_188008_() ? null : section.m_63019_().m_199931_();
        // The hole value only matters for a null container; the biomes land in biomesOf order.
        Object[] biomes = biomesOf(section.m_187996_(), null);
        SectionPos pos = SectionPos.m_123173_(x, sy, z);

        // May be null when the light engine holds no block layer for this position; it is copied
        // at the return.
        DataLayer blockLight = level.m_5518_().m_75814_(LightLayer.BLOCK).m_8079_(pos);
        DataLayer skyLight = null;
        byte[] skyColumn = null;
        int skyUniform = 0;
        // Sky light is gathered only when this level check holds. Otherwise all three sky shapes
        // stay unset and sky() reads 0.
        if (level.m_6042_().f_223549_()) {
            LayerLightEventListener sky = level.m_5518_().m_75814_(LightLayer.SKY);
            skyLight = sky.m_8079_(pos);
            if (skyLight == null) {
                // Take the first sky layer above: a uniform one gives the level, any other
                // its bottom row. None at all means full sky light.
                skyUniform = 15;
                // Scans upward through m_151561_() inclusive. For example, sy = 3 with the first
                // stored layer at 6 takes layer 6's bottom plane, or its single level when that
                // layer is uniform.
                for (int aboveSy = sy + 1; aboveSy <= level.m_151561_(); ++aboveSy) {
                    DataLayer above = sky.m_8079_(SectionPos.m_123173_(x, aboveSy, z));
                    if (above != null) {
                        if (above.m_280098_()) {
                            // A uniform layer reads the same everywhere, so one sample at (0, 0,
                            // 0) stands for all of it.
                            skyUniform = above.m_62560_(0, 0, 0);
                        } else {
                            skyColumn = bottomRow(above);
                        }
                        break;
                    }
                }
            } else {
                // The live layer changes in place, so keep a copy.
                skyLight = skyLight.m_62569_();
            }
        }
        // Block light is copied as well, where the section has any.
        return new CapturedSection(generation, x, sy, z, states, null, null, biomes,
                blockLight == null ? null : blockLight.m_62569_(), skyLight, skyColumn, skyUniform, true);
    }

    /** Exports a container's biomes in x, then z, then y order (each 0..3); a null
     *  container fills every entry with {@code hole}. */
    static Object[] biomesOf(PalettedContainerRO<?> source, Object hole) {
        // Index is sx + 4*sz + 16*sy, so biome cell x = 1, y = 2, z = 3 lands at 1 + 12 + 32 = 45.
        Object[] out = new Object[64];
        int i = 0;
        for (int sy = 0; sy < 4; ++sy)
            for (int sz = 0; sz < 4; ++sz)
                for (int sx = 0; sx < 4; ++sx)
                    out[i++] = source == null ? hole : source.m_63087_(sx, sy, sz);
        return out;
    }

    /** Copies the bottom plane (y = 0) of a light layer into a 256-byte array by {@code x + 16*z}. */
    static byte[] bottomRow(DataLayer layer) {
        // Uses the same x + 16*z layout that sky() reads back, so x = 5, z = 2 is byte 37.
        byte[] out = new byte[256];
        for (int z = 0; z < 16; ++z)
            for (int x = 0; x < 16; ++x)
                out[x + 16 * z] = (byte) layer.m_62560_(x, 0, z);
        return out;
    }

    /** The section's sky light at local {@code (x, y, z)}, whichever shape it was captured or decoded as. */
    public int sky(int x, int y, int z) {
        // A column ignores y, because all 16 levels share the bottom plane of the layer above; the
        // uniform level comes last.
        return skyLight != null ? skyLight.m_62560_(x, y, z) : skyColumn != null ? skyColumn[x + (z << 4)] : skyUniform;
    }
}
