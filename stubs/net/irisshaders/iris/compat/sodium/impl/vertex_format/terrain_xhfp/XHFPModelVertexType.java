/* Stand-in for Iris/Oculus's XHFPModelVertexType (stubs/): only the members the mod calls.
   The shader-pack chunk vertex, 32 bytes (this stand-in's own layout):
     0  4 x u16 position x, y, z and material/mesh bits (integer)
     8  4 x u8  colour and shade (normalized)
    12  2 x u16 block texture u, v (normalized)
    16  2 x u16 block and sky light (integer)
    20  4 x i8  normal (normalized)
    24  2 x i16 block id and render type (integer)
    28  4 x i8  offset to the block's centre, emission (integer) */
package net.irisshaders.iris.compat.sodium.impl.vertex_format.terrain_xhfp;

import java.util.LinkedHashMap;
import java.util.Map;

import me.jellysquid.mods.sodium.client.gl.attribute.GlVertexAttribute;
import me.jellysquid.mods.sodium.client.gl.attribute.GlVertexFormat;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkMeshAttribute;
import me.jellysquid.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

import net.irisshaders.iris.compat.sodium.impl.vertex_format.IrisChunkMeshAttributes;

import org.lwjgl.opengl.GL11C;

public class XHFPModelVertexType implements ChunkVertexType {
    private static final int STRIDE = 32;

    private static final GlVertexFormat<ChunkMeshAttribute> VERTEX_FORMAT;

    static {
        Map<ChunkMeshAttribute, GlVertexAttribute> attributes = new LinkedHashMap<>();
        attributes.put(ChunkMeshAttribute.POSITION_MATERIAL_MESH,
                new GlVertexAttribute(GL11C.GL_UNSIGNED_SHORT, 4, false, 0, STRIDE, true));
        attributes.put(ChunkMeshAttribute.COLOR_SHADE,
                new GlVertexAttribute(GL11C.GL_UNSIGNED_BYTE, 4, true, 8, STRIDE, false));
        attributes.put(ChunkMeshAttribute.BLOCK_TEXTURE,
                new GlVertexAttribute(GL11C.GL_UNSIGNED_SHORT, 2, true, 12, STRIDE, false));
        attributes.put(ChunkMeshAttribute.LIGHT_TEXTURE,
                new GlVertexAttribute(GL11C.GL_UNSIGNED_SHORT, 2, false, 16, STRIDE, true));
        attributes.put(IrisChunkMeshAttributes.NORMAL,
                new GlVertexAttribute(GL11C.GL_BYTE, 4, true, 20, STRIDE, false));
        attributes.put(IrisChunkMeshAttributes.BLOCK_ID,
                new GlVertexAttribute(GL11C.GL_SHORT, 2, false, 24, STRIDE, true));
        attributes.put(IrisChunkMeshAttributes.MID_BLOCK,
                new GlVertexAttribute(GL11C.GL_BYTE, 4, false, 28, STRIDE, true));
        VERTEX_FORMAT = new GlVertexFormat<>(attributes, STRIDE);
    }

    @Override
    public GlVertexFormat<ChunkMeshAttribute> getVertexFormat() {
        return VERTEX_FORMAT;
    }
}
