/*
 * Captures the GL state the mod changes while drawing and writes it back afterwards. capture reads
 * everything with raw GL queries and checks Minecraft's record against the real unit-0 state. It
 * then leaves unit 0 active and without a sampler for the drawing that follows. restore sets each
 * value back, mostly through Gl, and replaces object names that no longer exist with 0. Call
 * capture before drawing and restore on the same instance afterwards.
 */
package com.dorvovo.shaderscompanion.client;

import static org.lwjgl.opengl.GL11C.*;
import static org.lwjgl.opengl.GL13C.*;
import static org.lwjgl.opengl.GL20C.*;
import static org.lwjgl.opengl.GL30C.*;
import static org.lwjgl.opengl.GL33C.*;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

/**
 * The GL state this mod changes while drawing, captured so that it can be put back afterwards.
 */
public record GlState(
        int drawFramebuffer,
        int readFramebuffer,
        int[] viewport,
        int[] scissorBox,
        int program,
        int activeTexture,
        int texture0,
        int sampler0,
        boolean depthTest,
        boolean cull,
        boolean blend,
        boolean scissor,
        int depthFunc,
        boolean depthMask,
        boolean[] colorMask,
        boolean stencilTest,
        int[] stencil
) {
    /**
     * Reads the current state, leaving unit 0 active with no sampler bound on it.
     */
    public static GlState capture() {
        // Both boxes are stored as x, y, width, height, the order restore passes them back in.
        int[] viewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, viewport);
        int[] scissorBox = new int[4];
        glGetIntegerv(GL_SCISSOR_BOX, scissorBox);

        // Unit 0 is selected by raw GL only to read its texture and sampler, then the original
        // unit is put back, so checkRecord sees the real state as it was.
        int activeTexture = glGetInteger(GL_ACTIVE_TEXTURE);
        glActiveTexture(GL_TEXTURE0);
        int texture0 = glGetInteger(GL_TEXTURE_BINDING_2D);
        int sampler0 = glGetInteger(GL_SAMPLER_BINDING);
        glActiveTexture(activeTexture);
        // Compare the real state with Minecraft's record before touching it.
        Gl.checkRecord(activeTexture, texture0);
        // Goes through Gl so that both the record and GL show unit 0; the captured activeTexture
        // is what restore returns to.
        Gl.activeTexture(GL_TEXTURE0);
        // Unit 0 is left without a sampler; restore puts the captured one back.
        if (sampler0 != 0) {
            GL33C.glBindSampler(0, 0);
        }

        // GL_COLOR_WRITEMASK gives four booleans, read as bytes from a stack buffer that is freed
        // when the try block ends; any non-zero byte counts as true.
        byte[] mask = new byte[4];
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer buffer = stack.malloc(4);
            glGetBooleanv(GL_COLOR_WRITEMASK, buffer);
            buffer.get(mask);
        }

        // The stencil array order is func, ref, value mask, fail, depth-fail, depth-pass, write
        // mask, and restore reads it by those indices.
        return new GlState(
                glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING),
                glGetInteger(GL_READ_FRAMEBUFFER_BINDING),
                viewport, scissorBox,
                glGetInteger(GL_CURRENT_PROGRAM),
                activeTexture,
                texture0,
                sampler0,
                glIsEnabled(GL_DEPTH_TEST),
                glIsEnabled(GL_CULL_FACE),
                glIsEnabled(GL_BLEND),
                glIsEnabled(GL_SCISSOR_TEST),
                glGetInteger(GL_DEPTH_FUNC),
                glGetBoolean(GL_DEPTH_WRITEMASK),
                new boolean[] {
                    mask[0] != 0, mask[1] != 0, mask[2] != 0, mask[3] != 0
                },
                glIsEnabled(GL_STENCIL_TEST),
                new int[] {
                    glGetInteger(GL_STENCIL_FUNC),
                    glGetInteger(GL_STENCIL_REF),
                    glGetInteger(GL_STENCIL_VALUE_MASK),
                    glGetInteger(GL_STENCIL_FAIL),
                    glGetInteger(GL_STENCIL_PASS_DEPTH_FAIL),
                    glGetInteger(GL_STENCIL_PASS_DEPTH_PASS),
                    glGetInteger(GL_STENCIL_WRITEMASK),
                });
    }

    /** Writes the captured state back; names deleted since the capture fall back to 0. */
    public void restore() {
        // Unbind the vertex array first and drop the buffer uploader's cached binding.
        Gl.bindVertexArray(0);
        GlCalls.invalidateBufferUploader();
        Gl.bindBuffer(GL_ARRAY_BUFFER, 0);

        // A program deleted since capture fails glIsProgram and is replaced by 0; a captured 0
        // skips the query.
        Gl.useProgram(program != 0 && glIsProgram(program) ? program : 0);
        // Unit 0 first, so the texture lands on unit 0, then the selector back to where it started.
        Gl.activeTexture(GL_TEXTURE0);
        Gl.bindTextureIfAlive(texture0);
        // Only touched when a sampler was captured, matching capture, which unbinds only in that
        // case; a deleted sampler becomes 0.
        if (sampler0 != 0) {
            GL33C.glBindSampler(0, glIsSampler(sampler0) ? sampler0 : 0);
        }
        Gl.activeTexture(activeTexture);
        // Each framebuffer is checked on its own, so a deleted draw target falls back to 0 while a
        // live read target is kept.
        Gl.bindFramebuffer(GL_DRAW_FRAMEBUFFER,
                drawFramebuffer != 0 && glIsFramebuffer(drawFramebuffer) ? drawFramebuffer : 0);
        Gl.bindFramebuffer(GL_READ_FRAMEBUFFER,
                readFramebuffer != 0 && glIsFramebuffer(readFramebuffer) ? readFramebuffer : 0);
        Gl.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        Gl.scissorBox(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
        if (scissor) {
            Gl.enableScissorTest();
        } else {
            Gl.disableScissorTest();
        }
        if (depthTest) {
            Gl.enableDepthTest();
        } else {
            Gl.disableDepthTest();
        }
        if (cull) {
            Gl.enableCull();
        } else {
            Gl.disableCull();
        }
        if (blend) {
            Gl.enableBlend();
        } else {
            Gl.disableBlend();
        }
        // These go back exactly as captured, with no existence check, since they are enums and
        // masks rather than object names.
        Gl.depthFunc(depthFunc);
        Gl.depthMask(depthMask);
        Gl.colorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
        // Unlike the other toggles here, the stencil-test toggle reaches GL directly rather than
        // through GlCalls.
        if (stencilTest) {
            Gl.enableStencilTest();
        } else {
            Gl.disableStencilTest();
        }
        // Indices follow the capture order: 0 to 2 for the function, 3 to 5 for the operations and
        // 6 for the write mask.
        Gl.stencilFunc(stencil[0], stencil[1], stencil[2]);
        Gl.stencilOp(stencil[3], stencil[4], stencil[5]);
        Gl.stencilMask(stencil[6]);
    }
}
