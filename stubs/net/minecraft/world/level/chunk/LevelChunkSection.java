/* Stand-in for Minecraft 1.20.1's LevelChunkSection (stubs/): one 16x16x16 section's block states and 4x4x4 biomes. */
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainerRO<Holder<Biome>> biomes;
    private int nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        m_63018_();
    }

    /** An all-air section of one biome; biomeIds numbers the biome holders. */
    public LevelChunkSection(net.minecraft.core.IdMap<Holder<Biome>> biomeIds, Holder<Biome> biome) {
        this(new PalettedContainer<>(Block.f_49791_, Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_),
                new PalettedContainer<>(biomeIds, biome, PalettedContainer.Strategy.f_188138_));
    }

    /** recalcBlockCounts */
    public void m_63018_() {
        nonEmptyBlockCount = states.count(state -> !state.m_60795_());
    }

    /** getBlockState(x, y, z) with local coordinates 0 to 15 */
    public BlockState m_62982_(int x, int y, int z) {
        return states.m_63087_(x, y, z);
    }

    /** setBlockState(x, y, z, state): returns the state that was there. */
    public BlockState m_62986_(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.m_60795_()) {
            nonEmptyBlockCount--;
        }
        if (!state.m_60795_()) {
            nonEmptyBlockCount++;
        }
        return old;
    }

    /** hasOnlyAir */
    public boolean m_188008_() {
        return nonEmptyBlockCount == 0;
    }

    /** maybeHas(predicate): whether a state in the palette matches */
    public boolean m_63002_(Predicate<BlockState> predicate) {
        return states.m_63109_(predicate);
    }

    /** getStates */
    public PalettedContainer<BlockState> m_63019_() {
        return states;
    }

    /** getBiomes */
    public PalettedContainerRO<Holder<Biome>> m_187996_() {
        return biomes;
    }

    /** getNoiseBiome(x, y, z) in 4-block cells, 0 to 3 */
    public Holder<Biome> m_204433_(int x, int y, int z) {
        return biomes.m_63087_(x, y, z);
    }
}
