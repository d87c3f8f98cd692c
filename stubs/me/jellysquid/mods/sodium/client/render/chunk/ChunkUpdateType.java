/* Stand-in for Embeddium's (Sodium 0.5 API) ChunkUpdateType (stubs/): only the members the mod calls.
   The kinds of pending section rebuild, each with the most sections its queue takes per frame. */
package me.jellysquid.mods.sodium.client.render.chunk;

public enum ChunkUpdateType {
    INITIAL_BUILD(128),
    REBUILD(Integer.MAX_VALUE);

    private final int maximumQueueSize;

    ChunkUpdateType(int maximumQueueSize) {
        this.maximumQueueSize = maximumQueueSize;
    }

    public int getMaximumQueueSize() {
        return maximumQueueSize;
    }
}
