/* Stand-in for Minecraft 1.20.1's BufferBuilder (stubs/): the constructor the mod calls, and the vertex sink a
   buffer source hands out. The stand-in draws nothing, so the vertices given are dropped. */
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    /** A builder of the given initial capacity in bytes. */
    public BufferBuilder(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Negative capacity " + capacity);
        }
    }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { }
    @Override public void m_7404_(int red, int green, int blue, int alpha) { }
    @Override public void m_141991_() { }
}
