/*
 * Scopes a texture upload within a try-with-resources block. A factory records the texture bound
 * before it, and the constructor asks CompanionTexture to prepare pixel-transfer state. close
 * undoes both, plus any change to the unpack alignment. bind2D also binds the given 2D texture,
 * save2D and save3D only record the current binding, and stateOnly restores no binding.
 */
package com.dorvovo.shaderscompanion.client;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;

final class PixelTransfer implements AutoCloseable {

    private static final int ALIGNMENT = 4;

    private final int target;
    private final int previous;
    private final int[] buffers;
    /**
     * Set by unpackAlignment, so close resets the alignment only when it was changed.
     */
    private boolean alignmentChanged;

    private PixelTransfer(int target, int previous) {
        this.target = target;
        this.previous = previous;
        this.buffers = CompanionTexture.preparePixelTransfer();
    }

    static PixelTransfer bind2D(int textureId) {
        int previous = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        Gl.bindTexture(textureId);
        return new PixelTransfer(GL11C.GL_TEXTURE_2D, previous);
    }

    static PixelTransfer save2D() {
        return new PixelTransfer(GL11C.GL_TEXTURE_2D, GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D));
    }

    static PixelTransfer save3D() {
        return new PixelTransfer(GL12C.GL_TEXTURE_3D, GL11C.glGetInteger(GL12C.GL_TEXTURE_BINDING_3D));
    }

    static PixelTransfer stateOnly() {
        return new PixelTransfer(0, 0);
    }

    void unpackAlignment(int bytes) {
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, bytes);
        alignmentChanged = true;
    }

    @Override
    public void close() {
        if (alignmentChanged) {
            // 4 is the GL default unpack alignment.
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, ALIGNMENT);
        }
        CompanionTexture.restorePixelBuffers(buffers);
        if (target == GL11C.GL_TEXTURE_2D) {
            Gl.bindTextureIfAlive(previous);
        }
        else if (target == GL12C.GL_TEXTURE_3D) {
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, previous);
        }
    }
}
