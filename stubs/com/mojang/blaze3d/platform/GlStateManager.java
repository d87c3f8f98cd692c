/* Stand-in for Minecraft 1.20.1's GlStateManager (stubs/): only the members the mod calls, each calling LWJGL's GL directly. */
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

/**
 * Passes each call straight to LWJGL's GL. Minecraft's version checks for the render thread and
 * skips binds and toggles that match its cached state; this stub does neither.
 */
public class GlStateManager {
    // The record the mod's Gl.checkRecord reads by reflection: the active unit as an index and,
    // per unit, the last texture bound through here (its last int field).
    private static int activeTexture;
    private static final TextureState[] TEXTURES = new TextureState[12];

    static {
        for (int i = 0; i < TEXTURES.length; i++) {
            TEXTURES[i] = new TextureState();
        }
    }

    private GlStateManager() {
    }

    /**
     * This calls GL even when the unit is already active, where Minecraft skips the call.
     */
    public static void _activeTexture(int unit) {
        activeTexture = unit - GL13C.GL_TEXTURE0;
        GL13C.glActiveTexture(unit);
    }

    /** The recorded active unit as an enum, GL_TEXTURE0 + index. */
    public static int _getActiveTexture() {
        return GL13C.GL_TEXTURE0 + activeTexture;
    }

    /**
     * This binds even when the id already matches the record, where Minecraft skips the call.
     */
    public static void _bindTexture(int id) {
        if (activeTexture >= 0 && activeTexture < TEXTURES.length) {
            TEXTURES[activeTexture].binding = id;
        }
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, id);
    }

    public static int _genTexture() {
        return GL11C.glGenTextures();
    }

    public static void _deleteTexture(int id) {
        GL11C.glDeleteTextures(id);
        // GL unbinds a deleted texture from every unit; the record follows.
        for (TextureState state : TEXTURES) {
            if (state.binding == id) {
                state.binding = 0;
            }
        }
    }

    public static void _texParameter(int target, int name, int value) {
        GL11C.glTexParameteri(target, name, value);
    }

    public static void _pixelStore(int name, int value) {
        GL11C.glPixelStorei(name, value);
    }

    public static void _glBindBuffer(int target, int buffer) {
        GL15C.glBindBuffer(target, buffer);
    }

    public static void _glBindVertexArray(int array) {
        GL30C.glBindVertexArray(array);
    }

    public static void _glBindFramebuffer(int target, int id) {
        GL30C.glBindFramebuffer(target, id);
    }

    public static void _glUseProgram(int id) {
        GL20C.glUseProgram(id);
    }

    public static void _viewport(int x, int y, int width, int height) {
        GL11C.glViewport(x, y, width, height);
    }

    public static void _scissorBox(int x, int y, int width, int height) {
        GL11C.glScissor(x, y, width, height);
    }

    public static void _enableScissorTest() {
        GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
    }

    public static void _disableScissorTest() {
        GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
    }

    public static void _enableBlend() {
        GL11C.glEnable(GL11C.GL_BLEND);
    }

    public static void _disableBlend() {
        GL11C.glDisable(GL11C.GL_BLEND);
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL14C.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void _enableDepthTest() {
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
    }

    public static void _disableDepthTest() {
        GL11C.glDisable(GL11C.GL_DEPTH_TEST);
    }

    public static void _depthFunc(int func) {
        GL11C.glDepthFunc(func);
    }

    public static void _depthMask(boolean mask) {
        GL11C.glDepthMask(mask);
    }

    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GL11C.glColorMask(red, green, blue, alpha);
    }

    public static void _enableCull() {
        GL11C.glEnable(GL11C.GL_CULL_FACE);
    }

    public static void _disableCull() {
        GL11C.glDisable(GL11C.GL_CULL_FACE);
    }

    public static void _stencilFunc(int func, int ref, int mask) {
        GL11C.glStencilFunc(func, ref, mask);
    }

    public static void _stencilOp(int fail, int depthFail, int pass) {
        GL11C.glStencilOp(fail, depthFail, pass);
    }

    public static void _stencilMask(int mask) {
        GL11C.glStencilMask(mask);
    }

    private static final class TextureState {
        int binding;
    }
}
