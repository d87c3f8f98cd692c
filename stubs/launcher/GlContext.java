/*
 * Part of the launcher stand-in (stubs/): makes the window-less OpenGL 4.5 core context that the
 * game's window would give, on Mesa's llvmpipe through EGL's surfaceless platform.
 */
package launcher;

import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.egl.EGL10.*;
import static org.lwjgl.egl.EGL12.EGL_RENDERABLE_TYPE;
import static org.lwjgl.egl.EGL14.EGL_OPENGL_API;
import static org.lwjgl.egl.EGL12.eglBindAPI;
import static org.lwjgl.egl.EGL14.EGL_OPENGL_BIT;
import static org.lwjgl.egl.EGL15.EGL_CONTEXT_MAJOR_VERSION;
import static org.lwjgl.egl.EGL15.EGL_CONTEXT_MINOR_VERSION;
import static org.lwjgl.egl.EGL15.EGL_CONTEXT_OPENGL_CORE_PROFILE_BIT;
import static org.lwjgl.egl.EGL15.EGL_CONTEXT_OPENGL_PROFILE_MASK;

public final class GlContext {
    private static final int EGL_PLATFORM_SURFACELESS_MESA = 0x31DD;

    private GlContext() {
    }

    /** Makes a 4.5 core context current on this thread; returns the GL version string. */
    public static String makeCurrent() {
        // LWJGL's checked wrapper refuses the null native display that the surfaceless platform takes
        long display = JNI.callPPP(EGL_PLATFORM_SURFACELESS_MESA, 0L, 0L, EGL.getCapabilities().eglGetPlatformDisplay);
        if (display == EGL_NO_DISPLAY) throw new IllegalStateException("EGL: no surfaceless display");
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer major = stack.mallocInt(1), minor = stack.mallocInt(1);
            if (!eglInitialize(display, major, minor)) throw new IllegalStateException("EGL: initialize failed");
            EGL.createDisplayCapabilities(display, major.get(0), minor.get(0));
            PointerBuffer config = stack.mallocPointer(1);
            IntBuffer count = stack.mallocInt(1);
            IntBuffer want = stack.ints(EGL_SURFACE_TYPE, EGL_PBUFFER_BIT, EGL_RENDERABLE_TYPE, EGL_OPENGL_BIT,
                    EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_DEPTH_SIZE, 24, EGL_NONE);
            if (!eglChooseConfig(display, want, config, count) || count.get(0) == 0) {
                throw new IllegalStateException("EGL: no OpenGL config");
            }
            eglBindAPI(EGL_OPENGL_API);
            long context = eglCreateContext(display, config.get(0), EGL_NO_CONTEXT, stack.ints(
                    EGL_CONTEXT_MAJOR_VERSION, 4, EGL_CONTEXT_MINOR_VERSION, 5,
                    EGL_CONTEXT_OPENGL_PROFILE_MASK, EGL_CONTEXT_OPENGL_CORE_PROFILE_BIT, EGL_NONE));
            if (context == EGL_NO_CONTEXT) throw new IllegalStateException("EGL: no 4.5 core context");
            if (!eglMakeCurrent(display, EGL_NO_SURFACE, EGL_NO_SURFACE, context)) {
                throw new IllegalStateException("EGL: make current failed");
            }
        }
        GL.createCapabilities();
        return GL11C.glGetString(GL11C.GL_VERSION) + " / " + GL11C.glGetString(GL11C.GL_RENDERER);
    }
}
