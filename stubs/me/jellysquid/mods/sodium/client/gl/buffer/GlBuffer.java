/* Stand-in for Embeddium's (Sodium 0.5 API) GlBuffer (stubs/): only the members the mod calls.
   Wraps one GL buffer object name. */
package me.jellysquid.mods.sodium.client.gl.buffer;

import org.lwjgl.opengl.GL15C;

public class GlBuffer {
    private final int handle;

    /** Creates a GL buffer object; needs a current GL context. */
    public GlBuffer() {
        this.handle = GL15C.glGenBuffers();
    }

    public int handle() {
        return handle;
    }

    public void delete() {
        GL15C.glDeleteBuffers(handle);
    }
}
