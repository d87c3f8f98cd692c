/*
 * Encodes a column of sections in each shape the wire carries (palette blocks, all air, column,
 * uniform and full light) and checks that decode gives back the same blocks, biomes and light;
 * then checks that cut, padded or mismatched payloads are rejected, and that with hideEnclosed a
 * block closed in by rock goes as that rock, without light, while one open to the air stays.
 */
package com.dorvovo.shaderscompanion.far;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;

import org.junit.jupiter.api.Test;

class ColumnWireTest {
    private static final IdMap<Holder<Biome>> BIOMES;

    static {
        MappedRegistry<Biome> registry = Biomes.createRegistry();
        registry.register(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("test", "desert")),
                new Biome(0xBFB755, 0xAEA42A, 0x3F76E4));
        BIOMES = registry.m_206115_();
    }

    private static final ColumnWire.Expect EXPECT = new ColumnWire.Expect(-4, 24, BIOMES);

    /** Sections at y -4 (mixed blocks and biomes, full block light, sky by column), 2 (air, no block
     *  light, uniform sky) and 3 (stone, uniform block light, full sky). */
    private static List<CapturedSection> column() {
        BlockState[] palette = {Blocks.f_50069_.m_49966_(), Blocks.f_50016_.m_49966_(), Blocks.f_49990_.m_49966_()};
        short[] indices = new short[4096];
        DataLayer blockLight = new DataLayer();
        DataLayer skyLight = new DataLayer();
        for (int i = 0; i < 4096; i++) {
            indices[i] = (short) (i * 7 % 13 % 3);
            blockLight.m_62564_(i & 15, i >> 8, i >> 4 & 15, i * 5 % 16);
            skyLight.m_62564_(i & 15, i >> 8, i >> 4 & 15, 15 - (i >> 8));
        }
        byte[] skyColumn = new byte[256];
        Object[] mixed = new Object[64];
        for (int i = 0; i < 256; i++) skyColumn[i] = (byte) (i % 16);
        for (int i = 0; i < 64; i++) mixed[i] = BIOMES.m_7942_(i % 5 == 0 ? 1 : 0);
        Object[] plains = new Object[64];
        Arrays.fill(plains, BIOMES.m_7942_(0));
        BlockState[] stone = {Blocks.f_50069_.m_49966_()};
        return List.of(
                new CapturedSection(0, 3, -4, -2, null, palette, indices, mixed, blockLight, null, skyColumn, 0, false),
                new CapturedSection(0, 3, 2, -2, null, null, null, plains, null, null, null, 15, false),
                new CapturedSection(0, 3, 3, -2, null, stone, new short[4096], plains, new DataLayer(7), skyLight, null, 0, false));
    }

    @Test
    void columnDecodesAsEncoded() throws Exception {
        List<CapturedSection> sent = column();
        List<CapturedSection> got = ColumnWire.decode(ColumnWire.encode(sent, -4, 24, BIOMES, false), 3, -2, 9, EXPECT);
        assertEquals(sent.size(), got.size());
        for (int s = 0; s < sent.size(); s++) {
            CapturedSection a = sent.get(s);
            CapturedSection b = got.get(s);
            assertEquals(List.of(a.x, a.y, a.z, 9), List.of(b.x, b.y, b.z, b.generation));
            assertEquals(a.hasBlocks(), b.hasBlocks());
            assertEquals(Arrays.asList(a.biomes), Arrays.asList(b.biomes));
            assertEquals(a.blockLight == null, b.blockLight == null);
            for (int i = 0; i < 4096; i++) {
                int x = i & 15, y = i >> 8, z = i >> 4 & 15;
                if (a.hasBlocks()) assertEquals(a.state(i), b.state(i), "block " + i);
                if (a.blockLight != null) assertEquals(a.blockLight.m_62560_(x, y, z), b.blockLight.m_62560_(x, y, z));
                assertEquals(a.sky(x, y, z), b.sky(x, y, z), "sky " + i);
            }
        }
    }

    @Test
    void damagedPayloadsAreRejected() throws Exception {
        byte[] payload = ColumnWire.encode(column(), -4, 24, BIOMES, false);
        byte[] raw = new InflaterInputStream(new ByteArrayInputStream(payload)).readAllBytes();
        byte[] padded = Arrays.copyOf(raw, raw.length + 1);
        for (byte[] bad : List.of(Arrays.copyOf(payload, payload.length / 2), deflate(Arrays.copyOf(raw, raw.length - 1)),
                deflate(Arrays.copyOf(raw, raw.length / 2)), deflate(padded)))
            assertThrows(ColumnWire.Rejected.class, () -> ColumnWire.decode(bad, 3, -2, 0, EXPECT));
        // A level of another height refuses the column rather than misplacing it.
        assertThrows(ColumnWire.Rejected.class,
                () -> ColumnWire.decode(payload, 3, -2, 0, new ColumnWire.Expect(0, 16, BIOMES)));
        assertFalse(ColumnWire.decode(payload, 3, -2, 0, EXPECT).isEmpty());
    }

    @Test
    void enclosedBlocksAreHiddenAsTheRockAroundThem() throws Exception {
        // Stone with dirt at 8,8,8 (enclosed) and at 8,15,8 (open to the missing section above).
        BlockState[] palette = {Blocks.f_50069_.m_49966_(), Blocks.DIRT.m_49966_()};
        short[] indices = new short[4096];
        int inside = 8 << 8 | 8 << 4 | 8, top = 15 << 8 | 8 << 4 | 8;
        indices[inside] = indices[top] = 1;
        Object[] plains = new Object[64];
        Arrays.fill(plains, BIOMES.m_7942_(0));
        CapturedSection sent = new CapturedSection(0, 3, 0, -2, null, palette, indices, plains, new DataLayer(9), null, null, 15, false);
        CapturedSection got = ColumnWire.decode(ColumnWire.encode(List.of(sent), -4, 24, BIOMES, true), 3, -2, 0, EXPECT).get(0);
        assertEquals(Blocks.f_50069_.m_49966_(), got.state(inside));
        assertEquals(Blocks.DIRT.m_49966_(), got.state(top));
        // Hidden blocks go without light; the open ones keep theirs.
        assertEquals(List.of(0, 9), List.of(got.blockLight.m_62560_(8, 8, 8), got.blockLight.m_62560_(8, 15, 8)));
    }

    private static byte[] deflate(byte[] raw) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(raw);
        }
        return out.toByteArray();
    }
}
