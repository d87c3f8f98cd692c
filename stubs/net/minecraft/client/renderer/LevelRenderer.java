/* Stand-in for Minecraft 1.20.1's LevelRenderer (stubs/): the two rebuild requests the mod makes, and renderLevel,
   which the mod's LevelRendererMixin hooks and the launcher's frames call. The vanilla section renderer is not
   rebuilt: with Embeddium, a request goes to its renderer, which rebuilds the sections. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

public class LevelRenderer {
    /** allChanged: rebuild every loaded section. */
    public void m_109818_() {
        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();
        if (sodium != null) {
            sodium.reload();
        }
    }

    /** setSectionDirty. */
    public void m_109770_(int sectionX, int sectionY, int sectionZ) {
        // With Embeddium, its renderer rebuilds the section.
        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();
        if (sodium != null) {
            sodium.scheduleRebuildForChunk(sectionX, sectionY, sectionZ);
        }
    }

    /** The plains sky colour (0xRRGGBB), the fog colour of an overworld day. */
    private static final int SKY = 0x78A7FF;

    /**
     * renderLevel: one frame of the level. Of the vanilla work the sky colour and the entity pass are done here: the
     * fog colour (the plains sky darkened by the time of day) becomes the shader fog colour, the main target is
     * cleared to it, the terrain fog is set up (FogRenderer.setupFog), and each entity but the camera's own goes to
     * the entity render dispatcher (which has no renderers); the terrain and sky passes are not rebuilt.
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
        // The terrain fog, set up for the frame (Forge posts its RenderFog event there): out to the view distance.
        float renderDistance = mc.f_91066_.m_193772_() * 16.0F;
        BlockPos fogAt = camera.m_90588_();
        boolean thickFog = mc.f_91073_ != null && mc.f_91073_.m_104583_().m_5781_(fogAt.m_123341_(), fogAt.m_123343_())
                || mc.f_91065_.m_93090_().m_93715_();
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN, Math.max(renderDistance, 32.0F), thickFog, partialTick);
        // Embeddium's terrain setup (its mixin on this method): builds the sections the camera sees; then Iris's
        // shadow pass.
        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();
        if (sodium != null) {
            Vec3 eye = camera.m_90583_();
            sodium.setupTerrain(eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    new Matrix4f(projectionMatrix).mul(poseStack.m_85850_().m_252922_()), mc.f_91066_.m_193772_() * 16.0F);
        }
        // Iris begins the pack's frame: its frameCounter moves on, for the shadow pass and the programs.
        net.irisshaders.iris.uniforms.SystemTimeUniforms.COUNTER.beginFrame();
        net.irisshaders.iris.shadows.ShadowRenderer.renderShadows(camera, partialTick,
                new Matrix4f(projectionMatrix).mul(poseStack.m_85850_().m_252922_()));
        // Iris's part (its mixin on this method): the pack's programs sample its custom textures.
        net.irisshaders.iris.Iris.bindCustomTextures();
        // The entity pass: each entity but the camera's own in first person, placed relative to the camera.
        if (mc.f_91073_ != null && mc.entityRenderDispatcher != null) {
            Vec3 at = camera.m_90583_();
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity == camera.m_90592_() && !camera.m_90594_()) {
                    continue;
                }
                mc.entityRenderDispatcher.render(entity, Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()) - at.f_82479_,
                        Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) - at.f_82480_,
                        Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()) - at.f_82481_,
                        Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()), partialTick, poseStack,
                        mc.renderBuffers.m_110104_(), mc.entityRenderDispatcher.m_114394_(entity, partialTick));
            }
        }
    }
}
