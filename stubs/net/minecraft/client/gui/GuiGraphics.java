/* Stand-in for Minecraft 1.20.1's GuiGraphics (stubs/): only the draws the mod's overlay makes. The GUI renderer (its
   shaders and font glyphs) is not rebuilt, so these draw nothing. */
package net.minecraft.client.gui;

import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    /** fill: a rectangle of one ARGB colour. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** blit: a region of a texture scaled into a rectangle. */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, int u, int v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    /** drawString. */
    public void m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
    }
}
