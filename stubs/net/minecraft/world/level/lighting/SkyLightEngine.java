/* Stand-in for Minecraft 1.20.1's SkyLightEngine (stubs/): light from the open sky. */
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkSource;

public final class SkyLightEngine extends LightEngine {
    public SkyLightEngine(ChunkSource chunkSource) {
        super(chunkSource);
    }

    @Override
    protected LightLayer layer() {
        return LightLayer.SKY;
    }
}
