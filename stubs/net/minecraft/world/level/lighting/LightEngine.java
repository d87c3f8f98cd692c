/* Stand-in for Minecraft 1.20.1's LightEngine (stubs/): one light layer, stored per section and computed from the blocks. */
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Lights a whole chunk in one pass from its blocks. It gathers states and light-block values,
 * seeds sky columns or emitting blocks, lets stored neighbour light in at the four sides, spreads
 * the light breadth-first and stores one layer per section. The game's engine instead updates
 * light incrementally around changed blocks and also writes light into neighbouring chunks, while
 * this stub only reads theirs.
 */
public abstract class LightEngine implements LayerLightEventListener {
    private static final Direction[] DIRECTIONS = Direction.values();

    protected final ChunkSource chunkSource;
    /** The stored layers by SectionPos.asLong. */
    protected final Long2ObjectMap<DataLayer> storage = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());

    protected LightEngine(ChunkSource chunkSource) {
        this.chunkSource = chunkSource;
    }

    protected abstract LightLayer layer();

    /** getOcclusionShape: the face a state shows to light leaving or entering it that way. */
    public static VoxelShape m_284189_(BlockGetter level, BlockPos pos, BlockState state, Direction direction) {
        return state.m_60815_() && state.m_60787_() ? state.getFaceOcclusionShape(level, pos, direction) : Shapes.empty();
    }

    @Override
    public DataLayer m_8079_(SectionPos pos) {
        return storage.get(pos.m_123252_());
    }

    /** The level at a block; the mod's light mixin adjusts what this returns. */
    public int getLightValue(BlockPos pos) {
        return storedLevel(pos);
    }

    /** From the block's section layer, or where none is stored, 0 for block light and for sky light
     *  the bottom of the nearest stored layer above (15 under open sky). */
    private int storedLevel(BlockPos pos) {
        int sx = pos.m_123341_() >> 4;
        int sy = pos.m_123342_() >> 4;
        int sz = pos.m_123343_() >> 4;
        DataLayer layer = storage.get(SectionPos.m_123209_(sx, sy, sz));
        if (layer != null) {
            return layer.m_62560_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
        }
        if (layer() == LightLayer.BLOCK) {
            return 0;
        }
        int top = chunkSource.getLevel().m_151561_();
        for (int y = sy + 1; y < top; y++) {
            DataLayer above = storage.get(SectionPos.m_123209_(sx, y, sz));
            if (above != null) {
                return above.m_62560_(pos.m_123341_() & 15, 0, pos.m_123343_() & 15);
            }
        }
        return 15;
    }

    @Override
    public int m_7768_(BlockPos pos) {
        return getLightValue(pos);
    }

    /**
     * Computes this layer for one chunk from its blocks: sky light falls straight down through
     * blocks that let it, block light starts at each block's emission, and both spread to the six
     * neighbours losing max(1, light block) per step. Light already stored in the four
     * neighbouring chunks enters across the borders. Returns the section indices that changed.
     */
    public boolean[] lightChunk(LevelChunk chunk) {
        boolean sky = layer() == LightLayer.SKY;
        int minY = chunk.m_141937_();
        int height = chunk.m_141928_();
        int baseX = chunk.m_7697_().f_45578_ << 4;
        int baseZ = chunk.m_7697_().f_45579_ << 4;
        int cells = 256 * height;
        BlockState[] states = new BlockState[cells];
        int[] lightBlock = new int[cells];
        byte[] light = new byte[cells];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < cells; i++) {
            int y = i >> 8;
            states[i] = chunk.m_183278_(y >> 4).m_62982_(i & 15, y & 15, i >> 4 & 15);
            lightBlock[i] = states[i].m_60739_(chunk, pos.m_122178_(baseX + (i & 15), minY + y, baseZ + (i >> 4 & 15)));
        }
        IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        if (sky) {
            for (int column = 0; column < 256; column++) {
                for (int y = height - 1; y >= 0; y--) {
                    int i = y << 8 | column;
                    boolean blockedFromAbove = y < height - 1
                            && occludes(chunk, states[i + 256], states[i], Direction.DOWN);
                    if (lightBlock[i] != 0 || blockedFromAbove) {
                        break;
                    }
                    light[i] = 15;
                    queue.enqueue(i);
                }
            }
        } else {
            for (int i = 0; i < cells; i++) {
                int emission = states[i].m_60791_();
                if (emission > 0) {
                    light[i] = (byte) emission;
                    queue.enqueue(i);
                }
            }
        }
        // Light stored in the neighbouring chunks enters through the four sides.
        for (Direction side : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            if (chunkSource.m_62227_(chunk.m_7697_().f_45578_ + side.m_122429_(), chunk.m_7697_().f_45579_ + side.m_122431_(), false) == null) {
                continue;
            }
            for (int y = 0; y < height; y++) {
                for (int along = 0; along < 16; along++) {
                    int x = side == Direction.WEST ? 0 : side == Direction.EAST ? 15 : along;
                    int z = side == Direction.NORTH ? 0 : side == Direction.SOUTH ? 15 : along;
                    int outside = storedLevel(pos.m_122178_(baseX + x + side.m_122429_(), minY + y, baseZ + z + side.m_122431_()));
                    int i = y << 8 | z << 4 | x;
                    int value = outside - Math.max(1, lightBlock[i]);
                    if (value > light[i]) {
                        light[i] = (byte) value;
                        queue.enqueue(i);
                    }
                }
            }
        }
        while (!queue.isEmpty()) {
            int i = queue.dequeueInt();
            int value = light[i];
            if (value <= 1) {
                continue;
            }
            int x = i & 15;
            int z = i >> 4 & 15;
            int y = i >> 8;
            for (Direction d : DIRECTIONS) {
                int nx = x + d.m_122429_();
                int ny = y + d.m_122430_();
                int nz = z + d.m_122431_();
                // Light never leaves the chunk here, nor reaches the light-only sections just
                // below and above it, whereas the game spreads into neighbouring chunks and those
                // sections.
                if (nx < 0 || nx > 15 || nz < 0 || nz > 15 || ny < 0 || ny >= height) {
                    continue;
                }
                int n = ny << 8 | nz << 4 | nx;
                int next = sky && d == Direction.DOWN && value == 15 && lightBlock[n] == 0
                        ? 15 : value - Math.max(1, lightBlock[n]);
                if (next > light[n] && !occludes(chunk, states[i], states[n], d)) {
                    light[n] = (byte) next;
                    queue.enqueue(n);
                }
            }
        }
        return store(chunk, light);
    }

    private static boolean occludes(BlockGetter level, BlockState from, BlockState to, Direction direction) {
        if (!(from.m_60787_() && from.m_60815_()) && !(to.m_60787_() && to.m_60815_())) {
            return false;
        }
        // Both faces are taken at the origin rather than at the two blocks' own positions, as the
        // game does.
        return Shapes.m_83145_(m_284189_(level, BlockPos.f_121853_, from, direction),
                m_284189_(level, BlockPos.f_121853_, to, direction.m_122424_()));
    }

    private boolean[] store(LevelChunk chunk, byte[] light) {
        int sections = chunk.m_151559_();
        boolean[] changed = new boolean[sections];
        for (int s = 0; s < sections; s++) {
            int from = s << 12;
            int first = light[from];
            boolean uniform = true;
            for (int i = from; i < from + 4096 && uniform; i++) {
                uniform = light[i] == first;
            }
            DataLayer layer;
            if (uniform) {
                layer = new DataLayer(first);
            } else {
                layer = new DataLayer();
                for (int i = 0; i < 4096; i++) {
                    layer.m_62564_(i & 15, i >> 8, i >> 4 & 15, light[from + i]);
                }
            }
            long key = SectionPos.m_123209_(chunk.m_7697_().f_45578_, chunk.m_151568_(s), chunk.m_7697_().f_45579_);
            DataLayer old = storage.put(key, layer);
            changed[s] = old == null || !sameLevels(old, layer);
        }
        return changed;
    }

    private static boolean sameLevels(DataLayer a, DataLayer b) {
        if (a.m_280098_() && b.m_280098_()) {
            return a.m_62560_(0, 0, 0) == b.m_62560_(0, 0, 0);
        }
        return Arrays.equals(a.m_62569_().m_7877_(), b.m_62569_().m_7877_());
    }

    /** Drops the stored layers of an unloaded chunk. */
    public void removeChunk(int chunkX, int chunkZ, int minSection, int maxSection) {
        for (int y = minSection; y < maxSection; y++) {
            storage.remove(SectionPos.m_123209_(chunkX, y, chunkZ));
        }
    }
}
