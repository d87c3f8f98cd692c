/*
 * Keeps a cube of four by four by four sections around the camera's section baked into two RGBA8
 * 3D textures by a compute shader. The shader reads the lattice's cell and shape textures and
 * writes the open textures through image units. Each frame, update walks the sections nearest
 * first and re-bakes at most four whose neighbourhood stamp has changed. It saves the caller's
 * program, texture and image bindings before dispatching and puts them back afterwards. Sections
 * map to texture slots by coordinate modulo four, so the window can move without copying. A ring
 * of timestamp queries measures the GPU time of a frame's bakes without stalling.
 */
package com.dorvovo.shaderscompanion.client;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import java.nio.IntBuffer;
import java.util.Arrays;

import net.minecraft.core.SectionPos;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL44C;

/**
 * The lattice's openness field on the GPU: two 3D textures written by a compute shader that reads
 * {@link Lattice}'s cell and shape textures. Sections around the centre are baked nearest first, a few per frame,
 * and a section is only baked again when its {@link Lattice#neighbourhoodStamp} changes.
 */
final class LatticeField {

    static final int MAGIC = 0x1093;

    static final int PROTOCOL = 1;
    /**
     * Each open texture is allocated at WIDTH * 2 texels on every axis.
     */
    static final int WIDTH = 64;
    /**
     * Passed to the shader as PROBES - 1 in u_ProbeMask, which forms a valid mask only while
     * PROBES is a power of two.
     */
    static final int PROBES = 128;
    /** Passed to the shader as {@code u_Reach}. */
    static final float REACH = 1.0f;

    /** Sections per axis of the baked window. */
    private static final int SECTIONS = 4;

    /** Sections baked per frame at most. */
    private static final int SECTIONS_PER_FRAME = 4;

    /** Names of the two open textures. */
    static final String OPEN_A = "lattice_open_a";
    static final String OPEN_B = "lattice_open_b";

    /**
     * Stamps and keys are compared only for equality, so this value must be one the stamp and key
     * sources do not use for a ready section.
     */
    private static final long NONE = Long.MIN_VALUE; // stamp of a section not ready to bake, key of an empty slot

    private static boolean available;
    /**
     * Set before the first check runs, so a failed check is never retried and available keeps its
     * first answer.
     */
    private static boolean checked;
    private static int program;
    private static int openA;
    private static int openB;

    /**
     * Uniform locations, looked up once after the program links and reused for every dispatch.
     */
    private static int uSectionMin;
    private static int uLatticeMin;
    private static int uLatticeSize;
    private static int uLog2Width;
    private static int uProbeMask;
    private static int uTag;
    private static int uReach;

    /** The section key baked into each slot. */
    private static final long[] slotSection = new long[SECTIONS * SECTIONS * SECTIONS];
    /** The {@link Lattice#neighbourhoodStamp} each slot was baked under. */
    private static final long[] slotStamp = new long[SECTIONS * SECTIONS * SECTIONS];
    /** The sections around the centre in increasing distance, so re-bakes spend themselves on the near field. */
    private static final int[] offsets = nearestFirst(SECTIONS / 2, SECTIONS / 2, SECTIONS / 2);

    /** Timestamp query pairs used in rotation; a pair is only read once its result is available. */
    private static final int[] queries = new int[8];
    /**
     * One flag per query pair; a set flag means both timestamps were issued and the result has not
     * yet been read.
     */
    private static final boolean[] pending = new boolean[SECTIONS_PER_FRAME];
    private static int nextQuery;
    private static long gpuNanos = -1;

    /** Last frame's refresh, for the status line: sections baked, sections waiting, sections current. */
    static int baked;
    static int waiting;
    static int ready;

    /** Why the field is off, or null. */
    static String problem;

    private LatticeField() {
    }

    static int openA() {
        return openA;
    }

    static int openB() {
        return openB;
    }

    /**
     * Whether the field can be baked. On the first call this checks for compute shaders and texture clears, builds
     * the shader and allocates the textures; any failure leaves a line in the log and the field off.
     */
    static boolean available() {
        // Everything below runs once, on the thread that owns the GL context.
        if (!checked) {
            checked = true;
            if (!Gl.hasGl43() || !Gl.hasClearTexImage()) {
                problem = "needs OpenGL 4.4";
                ShadersCompanion.LOGGER.warn(
                        "Shaders Companion: the lattice's openness field is off: it needs OpenGL 4.4 or its extensions"
                                + " (the context reports {})", Gl.versionString());
                available = false;
                return false;
            }
            try {
                program = Shaders.link("lattice_open",
                        new int[]{Shaders.compile(GL43C.GL_COMPUTE_SHADER, "lattice_open.csh")});
            } catch (RuntimeException e) {
                ShadersCompanion.LOGGER.error("Shaders Companion: the lattice's openness field is off", e);
                problem = "its shader failed (see the log)";
                available = false;
                return false;
            }

            // A uniform the shader does not use yields -1 here, and setting -1 is ignored by
            // OpenGL rather than raising an error.
            uSectionMin = GL20C.glGetUniformLocation(program, "u_SectionMin");
            uLatticeMin = GL20C.glGetUniformLocation(program, "u_LatticeMin");
            uLatticeSize = GL20C.glGetUniformLocation(program, "u_LatticeSize");
            uLog2Width = GL20C.glGetUniformLocation(program, "u_Log2Width");
            uProbeMask = GL20C.glGetUniformLocation(program, "u_ProbeMask");
            uTag = GL20C.glGetUniformLocation(program, "u_Tag");
            uReach = GL20C.glGetUniformLocation(program, "u_Reach");

            GL15C.glGenQueries(queries);
            available = true;
            // Allocates and clears the textures now that available is true; reset returns early
            // while it is false.
            reset();
        }
        return available;
    }

    private static int allocate() {
        int texture = GL11C.glGenTextures();
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, texture);
        // One mip level, immutable storage; nearest filtering on both filters.
        GL42C.glTexStorage3D(GL12C.GL_TEXTURE_3D, 1, GL11C.GL_RGBA8, WIDTH * 2, WIDTH * 2, WIDTH * 2);
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        return texture;
    }

    /**
     * Allocates the textures on first use, clears both to zero and forgets every baked slot, so each section is
     * baked again over the following frames.
     */
    static void reset() {
        if (!available) {
            return;
        }
        if (openA == 0) {
            // allocate binds each new texture to the active unit, so the caller's 3D binding is
            // read first and put back after.
            int previous = GL11C.glGetInteger(GL12C.GL_TEXTURE_BINDING_3D);
            openA = allocate();
            openB = allocate();
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, previous);
        }
        // A null data pointer makes glClearTexImage fill every texel with zero, so never-baked
        // texels read as zero in every channel.
        GL44C.glClearTexImage(openA, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (IntBuffer) null);
        GL44C.glClearTexImage(openB, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (IntBuffer) null);
        // Marking every slot empty makes the key test in update fail for all sections, so the next
        // frames re-bake them all, four at a time.
        Arrays.fill(slotSection, NONE);
        Arrays.fill(slotStamp, 0L);
    }

    static void release() {
        // Zeroing the handles lets a later reset allocate fresh textures.
        if (openA != 0) {
            Gl.deleteTexture(openA);
            Gl.deleteTexture(openB);
            openA = 0;
            openB = 0;
        }
    }

    /** The section the window is centred on for a camera block coordinate, rounded to the nearest section edge. */
    static int centre(int cameraBlock) {
        // Adding half a section before dividing picks the section whose lower edge is nearest:
        // block 23 gives 31 / 16 = 1, block 24 gives 32 / 16 = 2, block -9 gives floorDiv(-1, 16)
        // = -1.
        return Math.floorDiv(cameraBlock + 8, 16);
    }

    static int windowMin(int centre) {
        // The window spans sections centre - 2 to centre + 1, matching the offsets, so centre 2
        // gives a minimum block of 0.
        return (centre - SECTIONS / 2) * 16;
    }

    /**
     * Re-bakes the nearest sections whose stamp has changed since their slot was baked, up to
     * {@link #SECTIONS_PER_FRAME} a frame.
     */
    static void update(int centreX, int centreY, int centreZ, int cameraX, int cameraY, int cameraZ) {
        // Counters are cleared even when the field is off, so the status line never shows a stale
        // frame.
        baked = waiting = ready = 0;
        if (!available()) {
            return;
        }
        // Collect finished timings before this frame issues new queries, freeing their pairs for
        // reuse.
        readTimer();

        int count = 0;
        // The GL state is bound lazily, so a frame with nothing to bake changes no bindings and
        // issues no queries.
        int[] saved = null;
        for (int i = 0; i < offsets.length; i += 3) {
            // Offsets run from -2 to 1 on each axis, so the four sections on an axis cover every
            // residue modulo four once; x = -1 maps to slot column 3 and x = 3 would too, but
            // never in the same window.
            int x = centreX + offsets[i];
            int y = centreY + offsets[i + 1];
            int z = centreZ + offsets[i + 2];

            // Each section owns one slot of a SECTIONS^3 torus.
            int slot = (Math.floorMod(y, SECTIONS) * SECTIONS
                    + Math.floorMod(z, SECTIONS)) * SECTIONS
                    + Math.floorMod(x, SECTIONS);

            long stamp = Lattice.neighbourhoodStamp(x, y, z, cameraX, cameraY, cameraZ);
            long key = SectionPos.m_123209_(x, y, z);
            // A section that cannot be baked yet counts as waiting and keeps whatever its slot
            // holds.
            if (stamp == NONE) {
                waiting++;
                continue;
            }
            // Both the key and the stamp must match; the key catches a slot now owned by a
            // different section after the window moves.
            if (slotSection[slot] == key && slotStamp[slot] == stamp) {
                ready++;
                continue;
            }
            // Over budget, a stale section counts as waiting; because offsets are nearest first,
            // the sections deferred are always the farthest ones.
            if (count >= SECTIONS_PER_FRAME) {
                waiting++;
                continue;
            }
            if (saved == null) {
                saved = bind();
            }
            // One bit per axis from the section coordinate, written into the tag channel.
            int parity = x * 32 >> 7 & 1 | (y * 32 >> 7 & 1) << 1 | (z * 32 >> 7 & 1) << 2;
            GL20C.glUniform3i(uSectionMin, x * 16, y * 16, z * 16);
            // The parity bits come from bit 2 of each section coordinate: x = 4 gives 128 >> 7 =
            // 1, x = 3 gives 96 >> 7 = 0. Adding one keeps the tag from 1 / 255 to 8 / 255, never
            // the cleared value zero.
            GL20C.glUniform1f(uTag, (parity + 1) / 255.0f);
            GL43C.glDispatchCompute(4, 4, 4);

            slotSection[slot] = key;
            slotStamp[slot] = stamp;
            ready++;
            count++;
        }

        if (saved != null) {
            // Makes the image writes visible to later image loads and texture fetches before
            // anything samples the open textures.
            GL42C.glMemoryBarrier(GL42C.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT
                    | GL42C.GL_TEXTURE_FETCH_BARRIER_BIT);
            endTimer();
            restore(saved);
        }
        baked = count;
    }

    private static int[] bind() {
        // Layout: 0 the program, 1 the active unit, 2 and 3 the 3D texture on units 0 and 1, then
        // six image-binding values per unit starting at 5 and 11.
        int[] saved = new int[17];
        saved[0] = GL11C.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        saved[1] = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        for (int unit = 0; unit < 2; unit++) {
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit);
            saved[2 + unit] = GL11C.glGetInteger(GL12C.GL_TEXTURE_BINDING_3D);
            // Texture unit 0 gets the cell texture and unit 1 the shape texture, while image units
            // 0 and 1 get openA and openB for writing.
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D,
                    unit == 0 ? Lattice.cellsTexture() : Lattice.shapeTexture());
            int base = 5 + unit * 6;
            saved[base] = GL30C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_NAME, unit);
            saved[base + 1] = GL30C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_LEVEL, unit);
            saved[base + 2] = GL30C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_LAYERED, unit);
            saved[base + 3] = GL30C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_LAYER, unit);
            saved[base + 4] = GL30C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_ACCESS, unit);
            saved[base + 5] = GL30C.glGetIntegeri(GL42C.GL_IMAGE_BINDING_FORMAT, unit);
            // Layered binding writes the whole 3D texture rather than one slice.
            GL42C.glBindImageTexture(unit, unit == 0 ? openA : openB, 0, true, 0,
                    GL15C.GL_WRITE_ONLY, GL30C.GL_RGBA8);
        }
        GL20C.glUseProgram(program);
        GL20C.glUniform3i(uLatticeMin, Lattice.windowMinX(), Lattice.windowMinY(), Lattice.windowMinZ());
        // u_Log2Width is correct only when Lattice.width() is a power of two, since it counts
        // trailing zeros.
        GL20C.glUniform3i(uLatticeSize, Lattice.width(), Lattice.HEIGHT, Lattice.width());
        GL20C.glUniform1i(uLog2Width, Integer.numberOfTrailingZeros(Lattice.width()));
        GL20C.glUniform1i(uProbeMask, PROBES - 1);
        GL20C.glUniform1f(uReach, REACH);
        // The start stamp goes after the state setup so the timing covers only the dispatches.
        startTimer();
        return saved;
    }

    private static void restore(int[] saved) {
        for (int unit = 0; unit < 2; unit++) {
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + unit);
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, saved[2 + unit]);
            int base = 5 + unit * 6;
            // A unit that had no image bound is reset to texture 0 rather than left pointing at
            // openA or openB.
            if (saved[base] != 0) {
                GL42C.glBindImageTexture(unit, saved[base], saved[base + 1], saved[base + 2] != 0,
                        saved[base + 3], saved[base + 4], saved[base + 5]);
            } else {
                GL42C.glBindImageTexture(unit, 0, 0, false, 0, GL15C.GL_READ_ONLY, GL30C.GL_RGBA8);
            }
        }
        // The active unit is restored last because the loop above changed it.
        GL13C.glActiveTexture(saved[1]);
        GL20C.glUseProgram(saved[0]);
    }

    private static void startTimer() {
        // If the pair in turn is still pending, this frame is not timed at all, and endTimer skips
        // the same pair.
        if (!pending[nextQuery]) {
            GL33C.glQueryCounter(queries[nextQuery * 2], GL33C.GL_TIMESTAMP);
        }
    }

    private static void endTimer() {
        if (!pending[nextQuery]) {
            GL33C.glQueryCounter(queries[nextQuery * 2 + 1], GL33C.GL_TIMESTAMP);
            pending[nextQuery] = true;
            // Only a completed pair advances the ring, so start and end always use the same pair.
            nextQuery = (nextQuery + 1) % pending.length;
        }
    }

    private static void readTimer() {
        // Checks availability first so reading a result never blocks; each pair found done
        // overwrites gpuNanos in index order.
        for (int i = 0; i < pending.length; i++) {
            if (pending[i] && GL15C.glGetQueryObjecti(queries[i * 2 + 1], GL15C.GL_QUERY_RESULT_AVAILABLE)
                    != 0) {
                gpuNanos = GL33C.glGetQueryObjectui64(queries[i * 2 + 1], GL15C.GL_QUERY_RESULT)
                        - GL33C.glGetQueryObjectui64(queries[i * 2], GL15C.GL_QUERY_RESULT);
                pending[i] = false;
            }
        }
    }

    static String status() {
        if (!available) {
            return "openness off (" + (problem == null ? "not started" : problem) + ")";
        }
        // For example "openness 60 of 64 sections (4 waiting), 4 baked last frame (last bake 0.12
        // ms GPU)"; the timing part is omitted until a query has been read.
        return String.format("openness %d of %d sections%s, %d baked last frame%s",
                ready, offsets.length / 3, waiting > 0 ? " (" + waiting + " waiting)" : "", baked,
                gpuNanos < 0 ? "" : String.format(" (last bake %.2f ms GPU)", gpuNanos / 1_000_000.0));
    }

    /** Offsets from {@code -half} inclusive to {@code half} exclusive on each axis, nearest first, as x, y, z triples. */
    static int[] nearestFirst(int halfX, int halfY, int halfZ) {
        // The cube has 2 * half cells per axis, so 2, 2, 2 gives 64 offsets.
        Integer[] order = new Integer[8 * halfX * halfY * halfZ];
        int[] raw = new int[order.length * 3];
        int n = 0;
        for (int y = -halfY; y < halfY; y++) {
            for (int z = -halfZ; z < halfZ; z++) {
                for (int x = -halfX; x < halfX; x++) {
                    raw[n * 3] = x;
                    raw[n * 3 + 1] = y;
                    raw[n * 3 + 2] = z;
                    order[n] = n;
                    n++;
                }
            }
        }
        // Arrays.sort on objects is stable, so offsets at equal distance keep the y, z, x scan
        // order.
        Arrays.sort(order, (a, b) -> Integer.compare(distance(raw, a), distance(raw, b)));
        int[] sorted = new int[raw.length];
        for (int i = 0; i < order.length; i++) {
            System.arraycopy(raw, order[i] * 3, sorted, i * 3, 3);
        }
        return sorted;
    }

    private static int distance(int[] raw, int i) {
        // Squared distance to the offset's centre, doubled so it stays in integers.
        int x = raw[i * 3] * 2 + 1;
        int y = raw[i * 3 + 1] * 2 + 1;
        int z = raw[i * 3 + 2] * 2 + 1;
        return x * x + y * y + z * z;
    }
}
