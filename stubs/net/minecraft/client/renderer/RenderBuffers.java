/* Stand-in for Minecraft 1.20.1's RenderBuffers (stubs/): the shared buffer source. The mod's RenderBuffersMixin hooks
   bufferSource; the mod calls it as m_110104_. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Map;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource =
            new MultiBufferSource.BufferSource(new BufferBuilder(256), Map.of());

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    /** bufferSource. */
    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource();
    }
}
