/* Stand-in for Minecraft 1.20.1's LevelRenderer (stubs/): the two rebuild requests the mod makes, and renderLevel,
   which the mod's LevelRendererMixin hooks and the launcher's frames call. The vanilla section renderer is not
   rebuilt, so a request is only recorded for whoever draws the terrain. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.SectionPos;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

public class LevelRenderer {
    /** Sections asked to be rebuilt, as SectionPos longs. */
    public final LongSet dirtySections = new LongOpenHashSet();
    /** Times every loaded section was asked to be rebuilt. */
    public int allChangedCount;

    /** allChanged: rebuild every loaded section. */
    public void m_109818_() {
        allChangedCount++;
    }

    /** setSectionDirty. */
    public void m_109770_(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(SectionPos.m_123209_(sectionX, sectionY, sectionZ));
    }

    /** The plains sky colour (0xRRGGBB), the fog colour of an overworld day. */
    private static final int SKY = 0x78A7FF;

    /**
     * renderLevel: one frame of the level. Of the vanilla work only the sky is done here: the fog colour (the
     * plains sky darkened by the time of day) becomes the shader fog colour, and the main target is cleared to it;
     * the terrain, entity and sky passes are not rebuilt.
     */
    public void renderLevel(PoseStack poseStack, float partialTick, long finishNanoTime, boolean renderBlockOutline,
                            Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projectionMatrix) {
        Minecraft mc = Minecraft.m_91087_();
        float darken = mc.f_91073_ == null ? 1.0F : mc.f_91073_.m_104805_(partialTick);
        float red = (SKY >> 16 & 255) / 255.0F * darken;
        float green = (SKY >> 8 & 255) / 255.0F * darken;
        float blue = (SKY & 255) / 255.0F * darken;
        RenderSystem.setShaderFogColor(red, green, blue, 1.0F);
        RenderTarget target = mc.m_91385_();
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, target.f_83920_);
        GlStateManager._viewport(0, 0, target.f_83915_, target.f_83916_);
        GlStateManager._depthMask(true);
        GL11C.glClearColor(red, green, blue, 1.0F);
        GL11C.glClearDepth(1.0);
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
    }
}
