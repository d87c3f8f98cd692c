/* Stand-in for Iris/Oculus's SystemTimeUniforms (stubs/): only the member the mod calls, the frame counter
   behind the pack's frameCounter uniform. */
package net.irisshaders.iris.uniforms;

import java.util.function.IntSupplier;

public final class SystemTimeUniforms {
    public static final FrameCounter COUNTER = new FrameCounter();

    private SystemTimeUniforms() {}

    /** Counts rendered frames; the level render calls beginFrame once per frame. Wraps at 720720. */
    public static final class FrameCounter implements IntSupplier {
        private int count;

        @Override
        public int getAsInt() {
            return count;
        }

        public void beginFrame() {
            count = (count + 1) % 720720;
        }
    }
}
