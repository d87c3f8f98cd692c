/*
 * Wraps the GL calls this mod makes so that most state changes go through Minecraft's
 * GlStateManager record via GlCalls, keeping that record and the real context in agreement.
 * Texture, active unit, program and framebuffer bindings are sent both to the record and straight
 * to GL, while stencil calls go only to GL. It also answers capability questions and extracts GL
 * texture names from Minecraft texture objects. checkRecord, called during GlState.capture, reads
 * the private record through reflection that is looked up once and cached in the static fields,
 * then counts and logs any disagreement with the live state.
 */
package com.dorvovo.shaderscompanion.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.dorvovo.shaderscompanion.ShadersCompanion;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;

public final class Gl {
    /**
     * Element objects copied out of GlStateManager's TEXTURES array, or null when the lookup
     * failed; element 0 is compared against the unit 0 binding.
     */
    private static Object[] textureRecords;
    /**
     * The last non-static int field found on the elements' class, read as the recorded binding.
     */
    private static Field recordedBinding;
    /**
     * Set on the first lookup attempt whether it succeeds or not, so a failed lookup is never
     * retried.
     */
    private static boolean recordsLookedUp;
    private static Field recordedActiveUnit;
    private static boolean activeUnitLookedUp;
    private static boolean unitMismatchLogged;
    private static boolean textureMismatchLogged;
    /**
     * Rises by one for each disagreement found, across all captures, while the log messages appear
     * only once per kind.
     */
    static int mismatches;

    private Gl() {
    }

    public static boolean hasGl43() {
        GLCapabilities caps = GL.getCapabilities();
        // Because && binds tighter than ||, this accepts the core 4.3 flag on its own, or else
        // every listed entry point plus the SSBO extension together with either divisor entry
        // point.
        return caps.OpenGL43
                || (caps.glDispatchCompute != 0
                && caps.glMemoryBarrier != 0
                && caps.glMultiDrawElementsIndirect != 0
                && caps.glClearBufferData != 0
                && caps.glClearBufferSubData != 0
                && caps.glBindImageTexture != 0
                && caps.glTexStorage2D != 0
                && caps.glTexStorage3D != 0
                && caps.glQueryCounter != 0
                && caps.glGenSamplers != 0
                && caps.GL_ARB_shader_storage_buffer_object)
                && (caps.glVertexAttribDivisor != 0 || caps.glVertexAttribDivisorARB != 0);
    }

    public static String versionString() {
        String version = GL11C.glGetString(GL11C.GL_VERSION);
        return version == null ? "unknown" : version;
    }

    public static void vertexAttribDivisor(int index, int divisor) {
        // Prefers the core entry point and falls back to the ARB one when the core pointer is
        // absent.
        if (GL.getCapabilities().glVertexAttribDivisor != 0) {
            GL33C.glVertexAttribDivisor(index, divisor);
        } else {
            ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
        }
    }

    public static boolean hasClearTexImage() {
        GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL44 || caps.GL_ARB_clear_texture;
    }

    public static int textureId(AbstractTexture texture) {
        // Returns 0 rather than propagating when getTexture throws IllegalStateException.
        // GlCalls.textureId also gives 0 for a closed or non-GL texture, so 0 always means no
        // usable name.
        try {
            return GlCalls.textureId(texture.getTexture());
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public static int colorTextureId(RenderTarget target) {
        return GlCalls.textureId(target.getColorTexture());
    }

    public static int depthTextureId(RenderTarget target) {
        return GlCalls.textureId(target.getDepthTexture());
    }

    // -- recorded wrappers: these go through Minecraft's state manager, so its state record
    // follows the GL state --

    public static void bindVertexArray(int array) {
        GlCalls.bindVertexArray(array);
    }

    public static void bindBuffer(int target, int buffer) {
        GlCalls.bindBuffer(target, buffer);
    }

    public static void pixelStore(int name, int value) {
        GlCalls.pixelStore(name, value);
    }

    public static void viewport(int x, int y, int width, int height) {
        GlCalls.viewport(x, y, width, height);
    }

    public static void scissorBox(int x, int y, int width, int height) {
        GlCalls.scissorBox(x, y, width, height);
    }

    public static void texParameter(int target, int name, int value) {
        GlCalls.texParameter(target, name, value);
    }

    public static void depthFunc(int func) {
        GlCalls.depthFunc(func);
    }

    public static void depthMask(boolean mask) {
        GlCalls.depthMask(mask);
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        // Packs the four flags into GlCalls' bit set: red and alpha only, for example, gives 1 | 8
        // = 9.
        GlCalls.colorMask((red ? 1 : 0) | (green ? 2 : 0) | (blue ? 4 : 0) | (alpha ? 8 : 0));
    }

    public static int genTexture() {
        return GlCalls.genTexture();
    }

    public static void deleteTexture(int id) {
        GlCalls.deleteTexture(id);
    }

    public static void enableBlend() {
        GlCalls.enableBlend();
    }

    public static void disableBlend() {
        GlCalls.disableBlend();
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GlCalls.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void enableDepthTest() {
        GlCalls.enableDepthTest();
    }

    public static void disableDepthTest() {
        GlCalls.disableDepthTest();
    }

    public static void enableCull() {
        GlCalls.enableCull();
    }

    public static void disableCull() {
        GlCalls.disableCull();
    }

    public static void enableScissorTest() {
        GlCalls.enableScissorTest();
    }

    public static void disableScissorTest() {
        GlCalls.disableScissorTest();
    }

    public static void enableStencilTest() {
        // The stencil calls go straight to GL and bypass the GlStateManager record used by the
        // other wrappers.
        GL11C.glEnable(GL11C.GL_STENCIL_TEST);
    }

    public static void disableStencilTest() {
        GL11C.glDisable(GL11C.GL_STENCIL_TEST);
    }

    public static void stencilFunc(int func, int ref, int mask) {
        GL11C.glStencilFunc(func, ref, mask);
    }

    public static void stencilOp(int fail, int depthFail, int pass) {
        GL11C.glStencilOp(fail, depthFail, pass);
    }

    public static void stencilMask(int mask) {
        GL11C.glStencilMask(mask);
    }

    public static void bindTexture(int id) {
        // The recorded call comes first and the raw call second, so the live binding ends up at id
        // whatever the record held beforehand; activeTexture, useProgram and bindFramebuffer
        // follow the same pattern.
        GlCalls.bindTexture(id);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, id);
    }

    /**
     * Bind a texture only if it is still a GL texture object; otherwise bind 0.
     */
    public static void bindTextureIfAlive(int id) {
        // glIsTexture rejects a name that has since been deleted, so a stale id captured earlier
        // is bound as 0 instead.
        bindTexture(id != 0 && GL11C.glIsTexture(id) ? id : 0);
    }

    public static void activeTexture(int unit) {
        GlCalls.activeTexture(unit);
        GL13C.glActiveTexture(unit);
    }

    public static void useProgram(int id) {
        GlCalls.useProgram(id);
        GL20C.glUseProgram(id);
    }

    public static void bindFramebuffer(int target, int id) {
        GlCalls.bindFramebuffer(target, id);
        GL30C.glBindFramebuffer(target, id);
    }

    /**
     * Compare Minecraft's GL state record against the real GL state at the point of capture. The
     * record is private and read by reflection, so if it cannot be found the check is skipped.
     */
    static void checkRecord(int activeUnit, int texture0) {
        // A negative result means the record could not be read, and that half of the check is
        // skipped.
        int recordedUnit = recordedActiveUnit();
        if (recordedUnit >= 0 && recordedUnit != activeUnit) {
            mismatches++;
            if (!unitMismatchLogged) {
                unitMismatchLogged = true;
                // Units are logged as offsets from GL_TEXTURE0, so GL_TEXTURE0 + 3 appears as 3.
                ShadersCompanion.LOGGER.warn(
                        "Shaders Companion: texture unit {} was active while Minecraft's record said unit {}. "
                                + "Another mod changed it with a direct GL call; this mod draws with the real state "
                                + "and leaves both in step.", activeUnit - GL13C.GL_TEXTURE0, recordedUnit - GL13C.GL_TEXTURE0);
            }
        }
        int recorded = recordedTexture0();
        if (recorded >= 0 && recorded != texture0) {
            mismatches++;
            if (!textureMismatchLogged) {
                textureMismatchLogged = true;
                ShadersCompanion.LOGGER.warn(
                        "Shaders Companion: texture {} was bound on unit 0 while Minecraft's record said {}. "
                                + "Another mod bound or deleted a texture with a direct GL call; this mod draws with "
                                + "the real state and leaves both in step.", texture0, recorded);
            }
        }
    }

    private static int recordedActiveUnit() {
        if (!activeUnitLookedUp) {
            activeUnitLookedUp = true;
            try {
                // Looked up once; any reflection failure leaves the field null, and every later
                // call returns -1.
                Field field = GlCalls.STATE_MANAGER.getDeclaredField("activeTexture");
                field.setAccessible(true);
                recordedActiveUnit = field;
            } catch (RuntimeException | ReflectiveOperationException ignored) {
                recordedActiveUnit = null;
            }
        }
        if (recordedActiveUnit == null) {
            return -1;
        }
        try {
            // The record holds a unit index, so GL_TEXTURE0 is added to make it comparable with
            // the GL_ACTIVE_TEXTURE value; getInt(null) reads a static field.
            return GL13C.GL_TEXTURE0 + recordedActiveUnit.getInt(null);
        } catch (IllegalAccessException e) {
            return -1;
        }
    }

    private static int recordedTexture0() {
        if (!recordsLookedUp) {
            recordsLookedUp = true;
            try {
                Field textures = GlCalls.STATE_MANAGER.getDeclaredField("TEXTURES");
                textures.setAccessible(true);
                Object array = textures.get(null);
                // java.lang.reflect.Array copies the elements without the code needing to know the
                // array's element class.
                Object[] records = new Object[Array.getLength(array)];
                for (int i = 0; i < records.length; i++) {
                    records[i] = Array.get(array, i);
                }
                Field binding = null;
                // If several non-static int fields exist, the last one returned by
                // getDeclaredFields is kept.
                for (Field field : records[0].getClass().getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                        binding = field;
                    }
                }
                // With no such field, binding is null and this throws NullPointerException, and an
                // empty array throws at records[0]. Both are caught below as RuntimeException and
                // disable the check for good.
                binding.setAccessible(true);
                recordedBinding = binding;
                textureRecords = records;
            } catch (RuntimeException | ReflectiveOperationException ignored) {
                textureRecords = null;
            }
        }
        if (textureRecords == null) {
            return -1;
        }
        try {
            // Only the field lookup is cached, so each call reads the current value of the unit 0
            // entry.
            return recordedBinding.getInt(textureRecords[0]);
        } catch (IllegalAccessException e) {
            return -1;
        }
    }
}
