/* Stand-in for Iris/Oculus's IrisChunkMeshAttributes (stubs/): only the members the mod calls.
   The extra chunk vertex attributes a shader pack reads. */
package net.irisshaders.iris.compat.sodium.impl.vertex_format;

import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshAttribute;

public final class IrisChunkMeshAttributes {
    public static final ChunkMeshAttribute NORMAL = new ChunkMeshAttribute("NORMAL");
    public static final ChunkMeshAttribute BLOCK_ID = new ChunkMeshAttribute("BLOCK_ID");
    public static final ChunkMeshAttribute MID_BLOCK = new ChunkMeshAttribute("MID_BLOCK");

    private IrisChunkMeshAttributes() {}
}
