/*
 * Forwards each call to Minecraft's GlStateManager, RenderTarget, AbstractTexture or
 * BufferUploader with its arguments unchanged and no extra logic, so all dependence on those
 * classes sits in one place. Gl wraps most of these methods, adding a direct GL call after some of
 * them. Gl also reads private fields of STATE_MANAGER by reflection. GlState.restore calls
 * invalidateBufferUploader directly.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.client.renderer.texture.AbstractTexture;

/**
 * The only type in the mod that calls Minecraft's GL state manager and texture accessors. Everything
 * else calls {@link Gl}.
 */
final class GlCalls {
    /** The state manager class, read by reflection for its records. */
    static final Class<?> STATE_MANAGER = GlStateManager.class;

    private GlCalls() {
    }

    /** The name of the graphics backend. */
    static String backendName() {
        // A fixed string; nothing here queries the driver.
        return "OpenGL";
    }

    static int recordedActiveUnit() {
        // Gl.checkRecord compares this value directly with the real GL_ACTIVE_TEXTURE, treating a
        // negative value as unreadable.
        return GlStateManager._getActiveTexture();
    }

    /** The GL name of a texture. */
    static int textureId(AbstractTexture texture) {
        return texture.m_117963_();
    }

    static int colorTextureId(RenderTarget target) {
        return target.m_83975_();
    }

    static int depthTextureId(RenderTarget target) {
        return target.m_83980_();
    }

    static void invalidateBufferUploader() {
        // GlState.restore calls this right after unbinding the vertex array and before unbinding
        // the array buffer.
        BufferUploader.m_231208_();
    }

    static int genTexture() {
        // Gl.genTexture and Gl.deleteTexture forward here, so texture names are created and
        // deleted through the state manager.
        return GlStateManager._genTexture();
    }

    static void deleteTexture(int id) {
        GlStateManager._deleteTexture(id);
    }

    static void bindVertexArray(int array) {
        GlStateManager._glBindVertexArray(array);
    }

    static void bindBuffer(int target, int buffer) {
        GlStateManager._glBindBuffer(target, buffer);
    }

    static void pixelStore(int name, int value) {
        GlStateManager._pixelStore(name, value);
    }

    static void viewport(int x, int y, int width, int height) {
        GlStateManager._viewport(x, y, width, height);
    }

    static void scissorBox(int x, int y, int width, int height) {
        GlStateManager._scissorBox(x, y, width, height);
    }

    static void texParameter(int target, int name, int value) {
        GlStateManager._texParameter(target, name, value);
    }

    static void depthFunc(int func) {
        GlStateManager._depthFunc(func);
    }

    static void depthMask(boolean mask) {
        GlStateManager._depthMask(mask);
    }

    static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GlStateManager._colorMask(red, green, blue, alpha);
    }

    static void enableBlend() {
        GlStateManager._enableBlend();
    }

    static void disableBlend() {
        GlStateManager._disableBlend();
    }

    static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GlStateManager._blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    static void enableDepthTest() {
        GlStateManager._enableDepthTest();
    }

    static void disableDepthTest() {
        GlStateManager._disableDepthTest();
    }

    static void enableCull() {
        GlStateManager._enableCull();
    }

    static void disableCull() {
        GlStateManager._disableCull();
    }

    static void enableScissorTest() {
        GlStateManager._enableScissorTest();
    }

    static void disableScissorTest() {
        GlStateManager._disableScissorTest();
    }

    static void stencilFunc(int func, int ref, int mask) {
        GlStateManager._stencilFunc(func, ref, mask);
    }

    static void stencilOp(int fail, int depthFail, int pass) {
        GlStateManager._stencilOp(fail, depthFail, pass);
    }

    static void stencilMask(int mask) {
        GlStateManager._stencilMask(mask);
    }

    static void bindTexture(int id) {
        // Gl.bindTexture, activeTexture, useProgram and bindFramebuffer each repeat their call
        // straight to GL after this layer, so the real binding is set whatever the state manager
        // does with it.
        GlStateManager._bindTexture(id);
    }

    static void activeTexture(int unit) {
        GlStateManager._activeTexture(unit);
    }

    static void useProgram(int id) {
        GlStateManager._glUseProgram(id);
    }

    static void bindFramebuffer(int target, int id) {
        GlStateManager._glBindFramebuffer(target, id);
    }
}
