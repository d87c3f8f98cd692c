/*
 * Measures GPU time between begin and end by writing timestamp queries into a ring of four
 * start/end pairs, and reads finished pairs only at a later begin, so no read waits on the GPU.
 * end does nothing unless a begin just started a pair.
 */
package com.dorvovo.shaderscompanion.client;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;

/** GPU-side timing via GL_TIMESTAMP queries written around the timed work; results come back a few
 * frames late from a ring of query objects. */
final class GpuTimer {
    private static final int COUNT = 4;
    private static final int[] queries = new int[COUNT * 2];
    private static final boolean[] pending = new boolean[COUNT];
    private static int next;
    private static int running = -1;

    /** GPU nanoseconds of the last {@link #begin}/{@link #end} pair observed, or -1. */
    static long nanos = -1;

    private GpuTimer() {}

    static void begin() {
        // Queries are generated on the first begin, which needs a current GL context; a zero first
        // name means not yet generated.
        if (queries[0] == 0) GL15C.glGenQueries(queries);
        for (int k = 0; k < COUNT; k++) {
            int i = (next + k) % COUNT;
            if (pending[i] && GL15C.glGetQueryObjecti(queries[i * 2 + 1], GL15C.GL_QUERY_RESULT_AVAILABLE) != 0) {
                // End minus start timestamp; when several pairs finish together, nanos keeps the
                // last one read in ring order.
                nanos = GL33C.glGetQueryObjectui64(queries[i * 2 + 1], GL15C.GL_QUERY_RESULT)
                        - GL33C.glGetQueryObjectui64(queries[i * 2], GL15C.GL_QUERY_RESULT);
                pending[i] = false;
            }
        }
        if (pending[next]) return; // ring full: drop this sample rather than stall
        GL33C.glQueryCounter(queries[next * 2], GL33C.GL_TIMESTAMP);
        running = next;
    }

    static void end() {
        if (running < 0) return;
        GL33C.glQueryCounter(queries[running * 2 + 1], GL33C.GL_TIMESTAMP);
        pending[running] = true;
        next = (running + 1) % COUNT;
        running = -1;
    }
}
