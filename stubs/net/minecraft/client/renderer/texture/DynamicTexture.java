/* Stand-in for Minecraft 1.20.1's DynamicTexture (stubs/): a texture made from an image in memory rather than
   loaded from a resource pack, uploaded when it is registered. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.IntBuffer;

import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;
    private final int width;
    private final int height;

    public DynamicTexture(NativeImage pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    /** load: uploads the image (nearest filtering, as entity textures are drawn). */
    @Override
    public void m_6704_(ResourceManager resourceManager) {
        IntBuffer data = MemoryUtil.memAllocInt(width * height);
        try {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    data.put(y * width + x, pixels.m_84985_(x, y));
                }
            }
            GlStateManager._bindTexture(m_117963_());
            GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, width, height, 0, GL11C.GL_RGBA,
                    GL11C.GL_UNSIGNED_BYTE, data);
        } finally {
            MemoryUtil.memFree(data);
        }
    }
}
