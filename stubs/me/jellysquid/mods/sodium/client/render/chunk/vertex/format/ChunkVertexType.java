/* Stand-in for Embeddium's (Sodium 0.5 API) ChunkVertexType (stubs/): only the members the mod calls. */
package me.jellysquid.mods.sodium.client.render.chunk.vertex.format;

import me.jellysquid.mods.sodium.client.gl.attribute.GlVertexFormat;

public interface ChunkVertexType {
    GlVertexFormat<ChunkMeshAttribute> getVertexFormat();
}
