/* Stand-in for Minecraft 1.20.1's BlockLightEngine (stubs/): light given off by blocks. */
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkSource;

public final class BlockLightEngine extends LightEngine {
    public BlockLightEngine(ChunkSource chunkSource) {
        super(chunkSource);
    }

    @Override
    protected LightLayer layer() {
        return LightLayer.BLOCK;
    }
}
