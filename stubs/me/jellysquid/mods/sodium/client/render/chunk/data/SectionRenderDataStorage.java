/* Stand-in for Embeddium's (Sodium 0.5 API) SectionRenderDataStorage (stubs/): only the members the mod
   calls. One pass's draw data for the 256 sections of a region, in one zeroed off-heap block of
   SectionRenderDataUnsafe records. */
package me.jellysquid.mods.sodium.client.render.chunk.data;

import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;

import org.lwjgl.system.MemoryUtil;

public class SectionRenderDataStorage {
    private long pointer;

    public SectionRenderDataStorage() {
        this.pointer = MemoryUtil.nmemCalloc(RenderRegion.REGION_SIZE, SectionRenderDataUnsafe.STRIDE);
    }

    /** The record of the section with this local index (see LocalSectionIndex). */
    public long getDataPointer(int sectionIndex) {
        if (pointer == 0L) {
            throw new IllegalStateException("storage was deleted");
        }
        if (sectionIndex < 0 || sectionIndex >= RenderRegion.REGION_SIZE) {
            throw new IndexOutOfBoundsException(sectionIndex);
        }
        return pointer + (long) sectionIndex * SectionRenderDataUnsafe.STRIDE;
    }

    public void delete() {
        MemoryUtil.nmemFree(pointer);
        pointer = 0L;
    }
}
