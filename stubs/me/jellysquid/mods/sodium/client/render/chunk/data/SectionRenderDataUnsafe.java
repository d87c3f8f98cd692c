/* Stand-in for Embeddium's (Sodium 0.5 API) SectionRenderDataUnsafe (stubs/): only the members the mod
   calls, plus the writers the mesh upload uses. Reads and writes one section's draw data in off-heap
   memory (LWJGL MemoryUtil). Layout of one section's record, STRIDE bytes:
     int slice mask (bit f set when facing f has geometry), then for each of the
     ModelQuadFacing.COUNT facings: int vertex offset, int element count, int index offset. */
package me.jellysquid.mods.sodium.client.render.chunk.data;

import me.jellysquid.mods.sodium.client.model.quad.properties.ModelQuadFacing;

import org.lwjgl.system.MemoryUtil;

public final class SectionRenderDataUnsafe {
    private static final int SLICE_MASK = 0;
    private static final int FACINGS = 4;
    private static final int FACING_SIZE = 12;
    private static final int VERTEX_OFFSET = 0;
    private static final int ELEMENT_COUNT = 4;
    private static final int INDEX_OFFSET = 8;

    /** Bytes per section record. */
    public static final int STRIDE = FACINGS + ModelQuadFacing.COUNT * FACING_SIZE;

    private SectionRenderDataUnsafe() {}

    private static long facing(long ptr, int facing) {
        return ptr + FACINGS + (long) facing * FACING_SIZE;
    }

    public static int getSliceMask(long ptr) {
        return MemoryUtil.memGetInt(ptr + SLICE_MASK);
    }

    /** First vertex of the facing's geometry in the region's vertex buffer. */
    public static int getVertexOffset(long ptr, int facing) {
        return MemoryUtil.memGetInt(facing(ptr, facing) + VERTEX_OFFSET);
    }

    /** Number of indices (6 per quad) of the facing's geometry. */
    public static int getElementCount(long ptr, int facing) {
        return MemoryUtil.memGetInt(facing(ptr, facing) + ELEMENT_COUNT);
    }

    /** Byte offset of the facing's indices in the region's index buffer (sorted passes). */
    public static int getIndexOffset(long ptr, int facing) {
        return MemoryUtil.memGetInt(facing(ptr, facing) + INDEX_OFFSET);
    }

    /** Writes one facing's geometry and keeps the slice mask in step (a facing with no elements is cleared). */
    public static void setFacing(long ptr, int facing, int vertexOffset, int elementCount, int indexOffset) {
        long at = facing(ptr, facing);
        MemoryUtil.memPutInt(at + VERTEX_OFFSET, vertexOffset);
        MemoryUtil.memPutInt(at + ELEMENT_COUNT, elementCount);
        MemoryUtil.memPutInt(at + INDEX_OFFSET, indexOffset);
        int mask = getSliceMask(ptr);
        mask = elementCount > 0 ? mask | 1 << facing : mask & ~(1 << facing);
        MemoryUtil.memPutInt(ptr + SLICE_MASK, mask);
    }
}
