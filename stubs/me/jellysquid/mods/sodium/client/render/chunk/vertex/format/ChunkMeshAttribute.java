/* Stand-in for Embeddium's (Sodium 0.5 API) ChunkMeshAttribute (stubs/): only the members the mod calls.
   A key naming one attribute of a chunk vertex format; a class rather than an enum so the shader
   mod can add its own keys (IrisChunkMeshAttributes). */
package me.jellysquid.mods.sodium.client.render.chunk.vertex.format;

public class ChunkMeshAttribute {
    public static final ChunkMeshAttribute POSITION_MATERIAL_MESH = new ChunkMeshAttribute("POSITION_MATERIAL_MESH");
    public static final ChunkMeshAttribute COLOR_SHADE = new ChunkMeshAttribute("COLOR_SHADE");
    public static final ChunkMeshAttribute BLOCK_TEXTURE = new ChunkMeshAttribute("BLOCK_TEXTURE");
    public static final ChunkMeshAttribute LIGHT_TEXTURE = new ChunkMeshAttribute("LIGHT_TEXTURE");

    private final String name;

    public ChunkMeshAttribute(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
