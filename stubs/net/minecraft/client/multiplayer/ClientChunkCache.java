/* Stand-in for Minecraft 1.20.1's ClientChunkCache (stubs/): the chunks the client holds (ChunkSource's map, put in by
   the launcher). onLightUpdate is declared here because the mod's ClientChunkCacheMixin hooks it in this class. */
package net.minecraft.client.multiplayer;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientChunkCache extends ChunkSource {
    public ClientChunkCache(ClientLevel level) {
        super(level);
    }

    /** A section's block or sky light changed. The vanilla section renderer is not rebuilt, so nothing is re-meshed. */
    @Override
    public void onLightUpdate(LightLayer layer, SectionPos pos) {
    }
}
