/* Stand-in for Minecraft 1.20.1's MultiBufferSource (stubs/): hands out a vertex consumer per render type. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

public interface MultiBufferSource {
    /** getBuffer. */
    VertexConsumer m_6299_(RenderType type);

    /** A source with a builder per fixed type and one shared builder for the rest. Drawing a finished batch with
     *  its type's GL state is not rebuilt, so ending a batch draws nothing. */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;
        protected final Map<RenderType, BufferBuilder> fixedBuffers;

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.builder = builder;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return fixedBuffers.getOrDefault(type, builder);
        }

        /** endLastBatch. */
        public void m_173043_() {
        }

        /** endBatch: every type. */
        public void m_109911_() {
        }

        /** endBatch(type). */
        public void m_109912_(RenderType type) {
        }
    }
}
