/* Stand-in for Minecraft 1.20.1's AbstractTexture (stubs/): a real GL texture name, made on first request. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture {
    protected int id = -1;

    /** load: fills the texture from resources. */
    public abstract void m_6704_(ResourceManager resourceManager) throws IOException;

    /** getId: the GL texture name, generated on the first call. */
    public int m_117963_() {
        if (id == -1) {
            id = GlStateManager._genTexture();
        }
        return id;
    }

    /** releaseId: deletes the GL texture; the next getId makes a new one. */
    public void m_117964_() {
        if (id != -1) {
            GlStateManager._deleteTexture(id);
            id = -1;
        }
    }
}
