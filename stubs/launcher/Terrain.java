/*
 * Part of the launcher stand-in (stubs/): the world generator the host plays instead of Minecraft's
 * noise generator. Plain and deterministic from the seed: rolling hills of stone under three
 * blocks of dirt and a grass top, sand at the shore, water up to the sea level where the ground
 * dips below it. No caves, ores, trees or structures.
 */
package launcher;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

final class Terrain extends ChunkGenerator {
    private final double phaseA;
    private final double phaseB;
    private final double phaseC;

    Terrain(long seed) {
        Random random = new Random(seed);
        phaseA = random.nextDouble() * Math.PI * 2;
        phaseB = random.nextDouble() * Math.PI * 2;
        phaseC = random.nextDouble() * Math.PI * 2;
    }

    /** The y of the top solid block of column (x, z): about 56 to 72, around the sea level of 63. */
    int height(int x, int z) {
        double h = 64 + 6 * Math.sin(x * 0.043 + phaseA) * Math.cos(z * 0.051 + phaseB)
                + 3 * Math.sin((x * 0.6 + z) * 0.021 + phaseC);
        return (int) Math.floor(h);
    }

    /** A new chunk of the level, filled. */
    LevelChunk generate(Level level, ChunkPos pos) {
        LevelChunk chunk = new LevelChunk(level, pos);
        BlockState stone = Blocks.f_50069_.m_49966_();
        BlockState dirt = Blocks.DIRT.m_49966_();
        BlockState grass = Blocks.GRASS_BLOCK.m_49966_();
        BlockState sand = Blocks.SAND.m_49966_();
        BlockState water = Blocks.f_49990_.m_49966_();
        int waterTop = level.m_5736_() - 1;
        int minY = level.m_141937_();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int top = height((pos.f_45578_ << 4) + x, (pos.f_45579_ << 4) + z);
                boolean shore = top <= waterTop + 1;
                for (int y = minY; y <= Math.max(top, waterTop); y++) {
                    BlockState state = y > top ? water
                            : y < top - 3 ? stone
                            : shore ? sand
                            : y == top ? grass : dirt;
                    LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
                    section.m_62986_(x, y & 15, z, state);
                }
            }
        }
        return chunk;
    }

    /** Where a player first stands: on the ground at the column nearest (0, 0) that is above the sea. */
    BlockPos spawn(int seaLevel) {
        for (int r = 0; r < 256; r += 4) {
            for (int x = -r; x <= r; x += 4) {
                for (int z = -r; z <= r; z += 4) {
                    int top = height(x, z);
                    if (top >= seaLevel) {
                        return new BlockPos(x, top + 1, z);
                    }
                }
            }
        }
        return new BlockPos(0, seaLevel + 1, 0);
    }
}
