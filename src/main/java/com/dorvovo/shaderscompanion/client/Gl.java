/*
 * Gathers GL capability checks and the state-changing calls the renderer makes. Most calls go
 * through GlCalls; a few bindings also issue the raw GL call afterwards. checkRecord compares the
 * real active unit and unit-0 texture with Minecraft's record. It reads private fields by
 * reflection, looking each up once and caching it, and any lookup failure leaves that check off
 * from then on. The mismatch count and the two logged flags persist across calls, so each kind of
 * mismatch is warned about only once.
 */
package com.dorvovo.shaderscompanion.client;

import static org.lwjgl.system.MemoryUtil.NULL;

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

/**
 * GL helpers for the renderer; calls that touch Minecraft's state manager go through {@link GlCalls}.
 */
public final class Gl {
    private Gl() {
    }

    /**
     * Accepts core 4.3, or a driver that reports each listed entry point and the storage-buffer
     * extension on its own. The divisor may come from core or from the ARB extension, the same
     * choice vertexAttribDivisor makes.
     */
    public static boolean hasGl43() {
        GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL43
                || (caps.glDispatchCompute != NULL
                && caps.glMemoryBarrier != NULL
                && caps.glMultiDrawElementsIndirect != NULL
                && caps.glClearBufferData != NULL
                && caps.glClearBufferSubData != NULL
                && caps.glBindImageTexture != NULL
                && caps.glTexStorage2D != NULL
                && caps.glTexStorage3D != NULL
                && caps.glQueryCounter != NULL
                && caps.glGenSamplers != NULL
                && caps.GL_ARB_shader_storage_buffer_object
                && (caps.glVertexAttribDivisor != NULL || caps.glVertexAttribDivisorARB != NULL));
    }

    public static String versionString() {
        String version = GL11C.glGetString(GL11C.GL_VERSION);
        // Callers never receive null.
        return version == null ? "unknown" : version;
    }

    public static void vertexAttribDivisor(int index, int divisor) {
        // Prefers the core function when its pointer exists and falls back to the ARB one; hasGl43
        // already requires one of the two.
        if (GL.getCapabilities().glVertexAttribDivisor != NULL) {
            GL33C.glVertexAttribDivisor(index, divisor);
        } else {
            ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
        }
    }

    /** Whether glClearTexImage is available, from GL 4.4 or the ARB extension. */
    public static boolean hasClearTexImage() {
        GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL44 || caps.GL_ARB_clear_texture;
    }

    /** The GL name of a Minecraft texture. */
    public static int textureId(AbstractTexture texture) {
        return GlCalls.textureId(texture);
    }

    public static int colorTextureId(RenderTarget target) {
        return GlCalls.colorTextureId(target);
    }

    public static int depthTextureId(RenderTarget target) {
        return GlCalls.depthTextureId(target);
    }

    /**
     * These plain wrappers only call through GlCalls; unlike bindTexture below, they make no extra
     * direct GL call.
     */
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
        GlCalls.colorMask(red, green, blue, alpha);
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
        // The stencil-test toggles go straight to GL rather than through GlCalls.
        GL11C.glEnable(GL11C.GL_STENCIL_TEST);
    }

    public static void disableStencilTest() {
        GL11C.glDisable(GL11C.GL_STENCIL_TEST);
    }

    public static void stencilFunc(int func, int ref, int mask) {
        GlCalls.stencilFunc(func, ref, mask);
    }

    public static void stencilOp(int fail, int depthFail, int pass) {
        GlCalls.stencilOp(fail, depthFail, pass);
    }

    public static void stencilMask(int mask) {
        GlCalls.stencilMask(mask);
    }

    // Through the state manager for its record, then directly, since the record may be stale.
    public static void bindTexture(int id) {
        GlCalls.bindTexture(id);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, id);
    }

    /** Binds the texture only if it is still alive, otherwise unbinds. */
    public static void bindTextureIfAlive(int id) {
        // Id 0 skips the glIsTexture query. A name that glIsTexture rejects, such as a deleted
        // one, is replaced by 0, so restoring a stale capture unbinds instead of binding that
        // name.
        bindTexture(id != 0 && GL11C.glIsTexture(id) ? id : 0);
    }

    /**
     * activeTexture, useProgram and bindFramebuffer follow the same two steps as bindTexture: the
     * record first, then GL directly, whatever the record held before.
     */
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
     * Compares the real active unit and unit-0 texture with Minecraft's record, counting every
     * mismatch and warning once for each kind.
     */
    static void checkRecord(int activeUnit, int texture0) {
        // Both sides are unit enums such as GL_TEXTURE0 + 2, and a negative record skips the
        // check. The log subtracts GL_TEXTURE0, so GL_TEXTURE0 + 2 against a record of GL_TEXTURE0
        // is reported as unit 2 against unit 0.
        int recordedUnit = GlCalls.recordedActiveUnit();
        if (recordedUnit >= 0 && recordedUnit != activeUnit) {
            // The count grows on every mismatch, while the warning fires only the first time; one
            // call can add 2 when both checks differ.
            mismatches++;
            if (!unitMismatchLogged) {
                unitMismatchLogged = true;
                ShadersCompanion.LOGGER.warn("Shaders Companion: texture unit {} was active while Minecraft's record"
                        + " said unit {}. Another mod changed it with a direct GL call; this mod draws with the real"
                        + " state and leaves both in step.", activeUnit - GL13C.GL_TEXTURE0, recordedUnit - GL13C.GL_TEXTURE0);
            }
        }
        // texture0 is the real unit-0 binding read by the caller; a -1 from recordedTexture0 skips
        // this check.
        int recorded = recordedTexture0();
        if (recorded >= 0 && recorded != texture0) {
            mismatches++;
            if (!textureMismatchLogged) {
                textureMismatchLogged = true;
                ShadersCompanion.LOGGER.warn("Shaders Companion: texture {} was bound on unit 0 while Minecraft's"
                        + " record said {}. Another mod bound or deleted a texture with a direct GL call; this mod"
                        + " draws with the real state and leaves both in step.", texture0, recorded);
            }
        }
    }

    /**
     * The lookup runs once. A missing field or failed access leaves recordedActiveUnit null, and
     * every call then returns -1. Otherwise the field value is treated as an index and turned into
     * an enum, so 3 becomes GL_TEXTURE0 + 3.
     */
    static int recordedActiveUnitField() {
        if (!activeUnitLookedUp) {
            activeUnitLookedUp = true;
            try {
                Field field = GlCalls.STATE_MANAGER.getDeclaredField("activeTexture");
                field.setAccessible(true);
                recordedActiveUnit = field;
            } catch (RuntimeException | ReflectiveOperationException e) {
                // Absence disables the check.
                recordedActiveUnit = null;
            }
        }
        if (recordedActiveUnit == null) {
            return -1;
        }
        try {
            return GL13C.GL_TEXTURE0 + recordedActiveUnit.getInt(null);
        } catch (IllegalAccessException e) {
            return -1;
        }
    }

    /** Minecraft's recorded texture on unit 0, or {@code -1} when it cannot be read. */
    private static int recordedTexture0() {
        // The flag is set before trying, so a failed lookup is never retried and the check stays
        // off.
        if (!recordsLookedUp) {
            recordsLookedUp = true;
            try {
                Field texturesField;
                try {
                    texturesField = GlCalls.STATE_MANAGER.getDeclaredField("TEXTURES");
                } catch (NoSuchFieldException e) {
                    // Otherwise take the last static array field.
                    texturesField = null;
                    // Scans in declaration order and keeps overwriting, so the last matching field
                    // wins. If none matches, texturesField stays null, the next call throws
                    // NullPointerException, and the catch turns the check off.
                    for (Field field : GlCalls.STATE_MANAGER.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) && field.getType().isArray()) {
                            texturesField = field;
                        }
                    }
                }
                texturesField.setAccessible(true);
                Object array = texturesField.get(null);
                // Copying through java.lang.reflect.Array works for any element type. Only element
                // references are copied, so the ints read later are current. An empty array makes
                // records[0] throw, which disables the check.
                Object[] records = new Object[Array.getLength(array)];
                for (int i = 0; i < records.length; i++) {
                    records[i] = Array.get(array, i);
                }
                // The last instance int field of a record is taken as its bound texture.
                Field binding = null;
                // Index 0 is the only record read later, so its class alone decides which field is
                // used.
                for (Field field : records[0].getClass().getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                        binding = field;
                    }
                }
                binding.setAccessible(true);
                recordedBinding = binding;
                textureRecords = records;
            } catch (RuntimeException | ReflectiveOperationException e) {
                textureRecords = null;
            }
        }
        if (textureRecords == null) {
            return -1;
        }
        try {
            // Read on every call from the cached record object, so it gives that field's current
            // value.
            return recordedBinding.getInt(textureRecords[0]);
        } catch (IllegalAccessException e) {
            return -1;
        }
    }

    /**
     * Lookup cache: the copied record references and the int field read from record 0;
     * textureRecords is null when the lookup failed.
     */
    private static Object[] textureRecords;
    private static Field recordedBinding;
    private static boolean recordsLookedUp;
    /**
     * Cached field for recordedActiveUnitField; null when it could not be found.
     */
    private static Field recordedActiveUnit;
    private static boolean activeUnitLookedUp;
    /**
     * Each kind of mismatch is logged once, while mismatches keeps counting.
     */
    private static boolean unitMismatchLogged;
    private static boolean textureMismatchLogged;
    /** Count of mismatches between Minecraft's record and the real state. */
    static int mismatches;
}
