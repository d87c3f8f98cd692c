/* Stand-in for Forge 1.20.1's ChunkDataEvent (stubs/): a chunk's data being loaded or saved. */
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkDataEvent extends ChunkEvent {
    public ChunkDataEvent(ChunkAccess chunk, LevelAccessor level) {
        super(chunk, level);
    }

    /** The chunk has just been saved. */
    public static class Save extends ChunkDataEvent {
        public Save(ChunkAccess chunk, LevelAccessor level) {
            super(chunk, level);
        }
    }
}
