/*
 * Describes Sodium's chunk vertex layout as GL attributes for ViewRenderer and pulls raw GL buffer
 * names out of a region's resources. attributes builds one entry per name in NAMES order from
 * parallel tables. An entry is null when the format lacks that name; otherwise it shares the
 * format's stride and uses the element's own offset. handle gives 0 for any buffer that is not a
 * GlBuffer.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;
import com.mojang.renderpearl.backend.opengl.GlBuffer;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11C;

// GL attribute layouts and buffer handles for Sodium's terrain vertex data. Attributes are
// looked up by name in the vertex format; missing ones are left null.
final class TerrainGl {
    private TerrainGl() {}

    /**
     * The order here fixes each slot in the returned array. COUNTS, TYPES, NORMALIZED and INTEGER
     * must stay the same length and order; for example, slot 1, a_Color, is 4 normalized unsigned
     * bytes.
     */
    private static final String[] NAMES = {
            "a_Position",
            "a_Color",
            "a_TexCoord",
            "a_LightAndData",
            "iris_Normal",
            "mc_Entity",
            "at_midBlock"
    };

    private static final int[] COUNTS = { 2, 4, 2, 4, 1, 1, 4 };
    private static final int[] TYPES = {
            GL11C.GL_UNSIGNED_INT,
            GL11C.GL_UNSIGNED_BYTE,
            GL11C.GL_UNSIGNED_SHORT,
            GL11C.GL_UNSIGNED_BYTE,
            GL11C.GL_UNSIGNED_INT,
            GL11C.GL_UNSIGNED_INT,
            GL11C.GL_BYTE
    };
    private static final boolean[] NORMALIZED = { false, true, false, false, false, false, false };
    /**
     * Only a_Color and at_midBlock are not marked integer, and only a_Color is normalized.
     */
    private static final boolean[] INTEGER = { true, false, true, true, true, true, false };

    static int stride(ChunkVertexType type) { return type.getVertexFormat().getVertexSize(); }

    static ViewRenderer.@Nullable Attribute[] attributes(ChunkVertexType type) {
        VertexFormat format = type.getVertexFormat();
        int stride = format.getVertexSize();
        ViewRenderer.Attribute[] attributes = new ViewRenderer.Attribute[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            // contains is checked first, so an absent name gives a null slot instead of a lookup.
            VertexFormatElement element = format.contains(NAMES[i]) ? format.getElement(NAMES[i]) : null;
            attributes[i] = element == null ? null : new ViewRenderer.Attribute(
                    COUNTS[i], TYPES[i], NORMALIZED[i], INTEGER[i], stride, element.offset());
        }
        return attributes;
    }

    static int geometryBuffer(RenderRegion.DeviceResources resources) {
        return handle(resources.getGeometryBuffer());
    }

    static int indexBuffer(RenderRegion.DeviceResources resources) {
        return handle(resources.getIndexBuffer());
    }

    private static int handle(GpuBuffer buffer) {
        // Returns 0, the GL name for no buffer, when the buffer is not an OpenGL one.
        return (Object) buffer instanceof GlBuffer gl ? gl.handle() : 0;
    }
}
