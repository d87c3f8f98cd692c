/*
 * Runs the mod's frame work around 1.20.1's level render. At the start of renderLevel,
 * FrameHook.before gets the camera, the partial tick, the view matrix on top of the pose stack, the
 * projection and the shader fog colour RenderSystem holds as the render starts; at its end,
 * FrameHook.after gets the camera and partial tick.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.dorvovo.shaderscompanion.client.FrameHook;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Calls {@link FrameHook} before and after each level render. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void shaderscompanion$frameStart(PoseStack poseStack, float partialTick, long finishNanoTime,
            boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
            Matrix4f projection, CallbackInfo ci) {
        float[] fog = RenderSystem.getShaderFogColor();
        // FrameHook copies the view for each renderer, so the pose stack's own matrix is passed.
        FrameHook.before(camera, partialTick, poseStack.m_85850_().m_252922_(), projection,
                new Vector4f(fog[0], fog[1], fog[2], fog[3]));
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void shaderscompanion$frameEnd(PoseStack poseStack, float partialTick, long finishNanoTime,
            boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
            Matrix4f projection, CallbackInfo ci) {
        FrameHook.after(camera, partialTick);
    }
}
