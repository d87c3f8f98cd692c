/*
 * Keeps a GPU texture, registered with the texture manager under a fixed id, and refreshes it by
 * blitting from a CompanionTexture through two private framebuffers. copyFrom resizes the texture
 * to match the source, registers it on first use and creates the framebuffers once. It restores
 * the captured GL state after the copy. Each shared instance serves one fixed overlay.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.opengl.GL30C;

// A registered texture holding a blitted copy of a companion texture.
final class OverlayTexture extends AbstractTexture {
    static final OverlayTexture CUBE_PREVIEW = new OverlayTexture("overlay/cube_preview");
    static final OverlayTexture MIRROR = new OverlayTexture("overlay/mirror_albedo");

    final Identifier id;

    private boolean registered;
    private int width;
    private int height;
    /**
     * GL framebuffer names stay 0 until the first copy; both are generated together, so checking
     * readFramebuffer covers both.
     */
    private int readFramebuffer;
    private int drawFramebuffer;

    private OverlayTexture(String path) {
        this.id = Identifier.fromNamespaceAndPath("shaderscompanion", path);
    }

    boolean copyFrom(CompanionTexture source) {
        int w = source.width();
        int h = source.height();
        // An empty source leaves the current texture untouched and reports false.
        if (w <= 0 || h <= 0) return false;

        // Recreated whenever the source size changes.
        if (this.texture == null || w != this.width || h != this.height) {
            // Releases the previous texture before a replacement of the new size is created.
            close();
            GpuDevice device = RenderSystem.getDevice();
            this.texture = device.createTexture(() -> this.id.toString(),
                    5, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
            this.textureView = device.createTextureView(this.texture);
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            this.width = w;
            this.height = h;
        }

        // Registered only once; the texture manager keeps this object, and later recreations only
        // swap its texture fields.
        if (!this.registered) {
            this.registered = true;
            Minecraft.getInstance().getTextureManager().register(this.id, this);
        }

        if (this.readFramebuffer == 0) {
            this.readFramebuffer = GL30C.glGenFramebuffers();
            this.drawFramebuffer = GL30C.glGenFramebuffers();
        }

        // GL bindings are captured first and restored in finally, so the caller's framebuffers and
        // scissor state come back even if the blit fails.
        GlState state = GlState.capture();
        try {
            Gl.bindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, this.readFramebuffer);
            GL30C.glFramebufferTexture2D(GL30C.GL_READ_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
                    GL30C.GL_TEXTURE_2D, source.glId(), 0);
            Gl.bindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, this.drawFramebuffer);
            GL30C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
                    GL30C.GL_TEXTURE_2D, ((GlTexture) (Object) this.texture).glId(), 0);
            // A scissor test left on by earlier rendering would clip the blit.
            Gl.disableScissorTest();
            // A same-size blit with nearest filtering, so the color is copied 1:1.
            GL30C.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL30C.GL_COLOR_BUFFER_BIT, GL30C.GL_NEAREST);
        } finally {
            state.restore();
        }
        return true;
    }

}
