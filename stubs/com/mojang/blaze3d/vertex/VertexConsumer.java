/* Stand-in for Minecraft 1.20.1's VertexConsumer (stubs/): exactly the methods the mod's consumers implement. */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** vertex(x, y, z). */
    VertexConsumer m_5483_(double x, double y, double z);

    /** color(r, g, b, a). */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** uv(u, v): texture coordinates. */
    VertexConsumer m_7421_(float u, float v);

    /** overlayCoords(u, v). */
    VertexConsumer m_7122_(int u, int v);

    /** uv2(u, v): packed light. */
    VertexConsumer m_7120_(int u, int v);

    /** normal(x, y, z). */
    VertexConsumer m_5601_(float x, float y, float z);

    /** endVertex. */
    void m_5752_();

    /** defaultColor(r, g, b, a). */
    void m_7404_(int red, int green, int blue, int alpha);

    /** unsetDefaultColor. */
    void m_141991_();
}
