/* Stand-in for Embeddium's (Sodium 0.5 API) ChunkRenderer (stubs/): only the members the mod calls.
   Draws the terrain regions in one chunk vertex type (the drawing is the renderer's, not rebuilt). */
package me.jellysquid.mods.sodium.client.render.chunk;

import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

public class ChunkRenderer {
    private final ChunkVertexType vertexType;

    public ChunkRenderer(ChunkVertexType vertexType) {
        this.vertexType = vertexType;
    }

    public ChunkVertexType getVertexType() {
        return vertexType;
    }
}
