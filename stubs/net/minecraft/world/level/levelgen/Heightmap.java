/* Stand-in for Minecraft 1.20.1's Heightmap (stubs/): per column, the first free y above the top block of a kind. */
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Keeps, for each column of a chunk, the y just above the highest block that the type's predicate
 * accepts, and scans down again when that top block is cleared.
 */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] heights = new int[256];

    /** Computed from the chunk's blocks at once. */
    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        // The game's constructor leaves the values empty and fills them in primeHeightmaps, while
        // this stub scans every column at once.
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                heights[x + z * 16] = scanDown(x, chunk.m_151558_() - 1, z);
            }
        }
    }

    private int scanDown(int x, int fromY, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int baseX = chunk.m_7697_().f_45578_ << 4;
        int baseZ = chunk.m_7697_().f_45579_ << 4;
        for (int y = fromY; y >= chunk.m_141937_(); y--) {
            if (type.isOpaque.test(chunk.m_8055_(pos.m_122178_(baseX + x, y, baseZ + z)))) {
                return y + 1;
            }
        }
        return chunk.m_141937_();
    }

    /** getFirstAvailable(x, z) with local coordinates 0 to 15 */
    public int m_64242_(int x, int z) {
        return heights[x + z * 16];
    }

    /** Keeps the column right after a block at local (x, y, z) changed to state. */
    public void update(int x, int y, int z, BlockState state) {
        int first = heights[x + z * 16];
        if (type.isOpaque.test(state)) {
            if (y >= first) {
                heights[x + z * 16] = y + 1;
            }
        } else if (y == first - 1) {
            heights[x + z * 16] = scanDown(x, y - 1, z);
        }
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.m_60795_()),
        WORLD_SURFACE(state -> !state.m_60795_()),
        OCEAN_FLOOR_WG(Types::blocksMotion),
        OCEAN_FLOOR(Types::blocksMotion),
        MOTION_BLOCKING(state -> blocksMotion(state) || !state.m_60819_().m_76178_()),
        /**
         * Only oak leaves are excluded here, while the game excludes every leaves block.
         */
        MOTION_BLOCKING_NO_LEAVES(state -> (blocksMotion(state) || !state.m_60819_().m_76178_())
                && !state.m_60713_(Blocks.OAK_LEAVES));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        private static boolean blocksMotion(BlockState state) {
            return !state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83281_();
        }
    }
}
