/*
 * Draws far terrain into the extra views a shader pack reads, such as cube faces and mirror
 * planes. For each view a compute selection pass writes indirect draw commands and counters into
 * that view's own slice, and later draws are issued from that slice. Calls must run in order:
 * beginFrame, then select for each view, then draw for each selected slice, then endFrame. The
 * per-frame statics such as the camera split and the slice copies are valid only in that window.
 * endFrame copies the counters into one of RING staging buffers behind a fence; a later beginFrame
 * polls these without waiting, grows command capacity after an overflow, and feeds the histories
 * that status and numbersForChecks report. The first runtime exception sets problem, after which
 * wanted() is false and nothing draws.
 */
package com.dorvovo.shaderscompanion.client.far;

import static org.lwjgl.opengl.ARBIndirectParameters.GL_PARAMETER_BUFFER_ARB;
import static org.lwjgl.opengl.GL46C.*;

import com.mojang.blaze3d.platform.GlStateManager;
import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.client.Config;
import com.dorvovo.shaderscompanion.client.Gl;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.opengl.ARBIndirectParameters;
import org.lwjgl.opengl.GL46C;

/**
 * Far terrain in the cube map and mirror views.
 *
 * <p>Every view selects its own slice of indirect draw commands on the GPU and then draws from it.
 * Each frame's counters are copied into a staging buffer behind a fence and read back once the GPU
 * has finished with them, and timestamp queries split every view into its selection and its opaque
 * and translucent draws.
 */
public final class FarViews {
  private FarViews() {
  }

  /**
   * One indirect elements command is five 32-bit ints, so 20 bytes is both its size and the stride
   * passed to the multi-draw calls.
   */
  private static final int COMMAND_BYTES = 20;
  /**
   * Each view's counters start this many bytes apart. select zeroes and binds only the first 32
   * bytes. readBack reads int 0 and int 1 as the opaque and translucent command counts and ints 4
   * and 5 as nodes and quads.
   */
  private static final int COUNTER_STRIDE = 256;
  private static final int MAX_VIEWS = 10;
  /**
   * Number of frames whose counters and timestamps can be in flight before they are read back.
   */
  private static final int RING = 4;
  /**
   * Stamps 0 and 1 bracket the selection, 2 and 3 the opaque draw, and 4 and 5 the translucent
   * draw.
   */
  private static final int STAMPS = 6;

  private static final int HISTORY = 240;
  // commands start at three times the records and grow to twelve after a view overflows
  private static final int FIRST_SHARE = 3;

  private static int program;
  private static int[] uniforms;

  /**
   * draw indexes the locations by position, so this order must match t[0] to t[16] there.
   */
  private static final String[] UNIFORMS = {
      "u_ViewProjection", "u_CameraBlock", "u_CameraFrac", "u_StateCount", "u_BiomeCount",
      "u_Translucent", "u_PlantShade", "u_PlantFade", "u_ClipPlane", "u_WaterState", "u_WaterCut",
      "u_ChunkRadius", "u_Origin", "u_LogDepth", "u_Near", "u_SeaLevel", "u_WaterLower"};

  // whether the shader pack reads the cube or the mirror view
  private static boolean viewsRead;
  // Why nothing draws, null while nothing failed. Set once on an exception.
  private static String problem;

  /**
   * Holds slices times two halves times capacity commands; it is replaced whenever capacity or
   * slices change.
   */
  private static int commands;
  private static int counts;
  private static int slices;
  // commands one half of a slice (opaque or translucent) can hold
  private static int capacity;
  /**
   * Multiplier on the record capacity; it only rises, from 3 to 12, and release resets it.
   */
  private static int share = FIRST_SHARE;
  private static boolean overflowLogged;
  // staging for the count readback, one buffer per ring slot, each behind its own fence
  private static final int[] readback = new int[RING];
  /**
   * 0 marks a slot whose staging buffer is free; endFrame copies into a slot only when its fence
   * is 0.
   */
  private static final long[] fences = new long[RING];
  private static final int[] readbackViews = new int[RING];
  // timestamp queries, STAMPS per view per ring slot
  private static final int[] queries = new int[STAMPS * MAX_VIEWS * RING];

  // per ring slot and view, one bit for each stamp that was issued
  private static final int[][] issued = new int[RING][MAX_VIEWS];
  // whether each timed view was a mirror view
  private static final boolean[][] mirrorView = new boolean[RING][MAX_VIEWS];
  /**
   * While a slot's stamps are unread, beginFrame does not time a frame in that slot, so its
   * queries are not overwritten before readBack uses them.
   */
  private static final boolean[] stampsPending = new boolean[RING];
  private static final int[] stampViews = new int[RING];
  /**
   * Current ring slot, advanced once per frame by endFrame.
   */
  private static int ring;

  // per frame state, valid only inside beginFrame and endFrame
  private static boolean active;
  private static boolean drewThisFrame;

  private static FarRenderer.Saved saved;
  private static boolean clipBefore;
  private static boolean stampThisFrame;

  /**
   * Slices selected so far this frame, and also the index the next select takes.
   */
  private static int used;
  // the frame's view, with its position split into a block and a fraction
  private static FarResidency.View view;
  /**
   * The block part; the fractions below are the position minus it, so the shaders get the camera
   * as a block and a small float remainder.
   */
  private static int bx;
  private static int by;
  private static int bz;
  private static float fx;
  private static float fy;
  private static float fz;
  // copies so each view's draw gets what its selection was handed
  private static final float[][] drawMatrices = new float[MAX_VIEWS][16];
  private static final float[][] cuts = new float[MAX_VIEWS][4];
  private static final boolean[] cutOn = new boolean[MAX_VIEWS];
  // 1 when the view's cut is the water level plane
  private static final float[] waterCuts = new float[MAX_VIEWS];
  private static final float[][] eyes = new float[MAX_VIEWS][3];

  // the last HISTORY frames' views, nodes and quads, for the checks
  private static final long[][] counted = new long[3][HISTORY];
  /**
   * Total frames counted since the last reset; the write index is this modulo HISTORY.
   */
  private static int countedFrames;
  // the last HISTORY frames' cube nanos, cube views, mirror nanos, mirror views and selection nanos
  private static final long[][] timed = new long[5][HISTORY];
  private static int timedFrames;

  private static long lastNodes;
  private static long lastQuads;
  private static int lastViews;
  /**
   * -1 means nothing has been timed yet, which perView shows as n/a.
   */
  private static long lastCubeNanos = -1;
  private static int lastCubeViews;
  private static long lastMirrorNanos = -1;
  private static int lastMirrorViews;

  static void compile() {
    // The shared terrain vertex shader is built with VIEW defined for these views.
    program = FarRenderer.link("far view",
        FarRenderer.compile(GL_VERTEX_SHADER, "far_terrain.vsh", "#define VIEW\n"),
        FarRenderer.compile(GL_FRAGMENT_SHADER, "far_view.fsh", ""));
    uniforms = FarRenderer.uniforms(program, UNIFORMS);
  }

  /** Records whether the shader pack reads the cube or the mirror view. */
  public static void viewsRead(boolean read) {
    viewsRead = read;
  }

  static boolean viewsRead() {
    return viewsRead;
  }

  /** Whether the views can draw far terrain at all. */
  public static boolean wanted() {
    return problem == null && FarTerrain.viewsDraw() && FarRenderer.hasBuffers()
        && FarRenderer.problem() == null;
  }

  /** The far range the views draw to, or 0 when no view will draw. */
  public static int range() {
    FarResidency.View view = FarTerrain.frameView();
    return wanted() && view != null ? view.farRange() : 0;
  }

  /**
   * Opens a frame of views: saves the GL state, reads back finished frames and makes sure the
   * buffers fit. Returns false when nothing should be built this frame.
   */
  public static boolean beginFrame(int maxViews) {
    // Reset before any early return so that select, draw and endFrame do nothing when the frame
    // does not open.
    active = false;
    drewThisFrame = false;
    used = 0;
    FarResidency.View v = FarTerrain.frameView();
    if (!wanted() || v == null || maxViews <= 0) {
      return false;
    }
    // Captured before anything can fail, because restore on the failure path needs it.
    saved = FarRenderer.Saved.capture();
    clipBefore = glIsEnabled(GL_CLIP_DISTANCE0);
    try {
      // readBack runs first so that an overflow it finds raises share, and the ensureBuffers call
      // just after regrows the commands in this same frame.
      readBack();
      ensureBuffers(Math.min(maxViews, MAX_VIEWS), FarRenderer.buffers().recordCapacity);
    } catch (RuntimeException e) {
      fail(e);
      restore();
      return false;
    }
    view = v;
    bx = Mth.m_14107_(v.x());
    by = Mth.m_14107_(v.y());
    bz = Mth.m_14107_(v.z());
    fx = (float) (v.x() - bx);
    fy = (float) (v.y() - by);
    fz = (float) (v.z() - bz);
    // A frame is timed only when this slot's previous stamps have been collected.
    stampThisFrame = !stampsPending[ring];
    active = true;
    return true;
  }

  /**
   * Selects one view: clears its counters (and its commands when there is no indirect count), runs
   * the selection pass, and draws nothing. Returns the view's slice, or -1 when it cannot be used.
   */
  public static int select(Matrix4f cull, Matrix4f drawMatrix, float eyeX, float eyeY, float eyeZ,
      float[] cut, boolean levelPlane, boolean mirror) {
    // Returns -1 once every slice is taken; slices can exceed this frame's maxViews because
    // ensureBuffers never shrinks it.
    if (!active || used >= slices) {
      return -1;
    }
    int s = used;
    try {
      FarGpuBuffers b = FarRenderer.buffers();
      // The matrix, cut and eye are copied because draw runs later and the caller's objects may
      // change in between.
      drawMatrix.get(drawMatrices[s]);
      cutOn[s] = cut != null;
      if (cut != null) {
        System.arraycopy(cut, 0, cuts[s], 0, 4);
      }
      waterCuts[s] = cut != null && levelPlane ? 1.0F : 0.0F;
      eyes[s][0] = eyeX;
      eyes[s][1] = eyeY;
      eyes[s][2] = eyeZ;
      // a timed frame starts this view's stamps afresh
      if (stampThisFrame) {
        // Clears the issued bits so that span and readBack never read a stamp left by an older
        // frame in this slot.
        issued[ring][s] = 0;
        mirrorView[ring][s] = mirror;
      }
      stamp(s, 0);
      // zero this view's counters
      glBindBuffer(GL_COPY_WRITE_BUFFER, counts);
      // Eight zero ints cover the 32 counter bytes bound to the selection pass below.
      glBufferSubData(GL_COPY_WRITE_BUFFER, (long) s * COUNTER_STRIDE, new int[8]);
      // without an indirect count every command of the slice is drawn, so unused ones must be zero
      if (!FarRenderer.indirectCount) {
        glBindBuffer(GL_COPY_WRITE_BUFFER, commands);
        glClearBufferSubData(GL_COPY_WRITE_BUFFER, GL_R32UI, sliceOffset(s), sliceBytes(),
            GL_RED_INTEGER, GL_UNSIGNED_INT, (ByteBuffer) null);
      }

      Gl.useProgram(FarRenderer.selectProgram);
      int[] u = FarRenderer.selectUniforms;
      glUniform3i(u[0], bx, by, bz);
      glUniform3f(u[1], fx, fy, fz);
      glUniform1f(u[2], (float) view.k());
      glUniform1f(u[3], view.farRange());
      glUniform1i(u[4], FarRenderer.topLevel(view));
      glUniform1f(u[5], FarRenderer.chunkRadius(view.renderDistance()));
      glUniform4fv(u[6], FarRenderer.frustumPlanes(cull, cut));
      // The per-half capacity is handed to the selection; a count it reports above this is what
      // readBack treats as an overflow.
      glUniform1i(u[7], b.recordHigh);
      glUniform1i(u[8], capacity);
      glUniform1i(u[9], 0);
      glUniform1f(u[10], 0.0F);
      glUniform1i(u[11], 0);
      glUniform3f(u[12], eyeX, eyeY, eyeZ);
      glUniform1i(u[13], 1);
      glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, b.records);
      glBindBufferRange(GL_SHADER_STORAGE_BUFFER, 2, commands, sliceOffset(s),
          sliceBytes());
      glBindBufferRange(GL_SHADER_STORAGE_BUFFER, 3, counts, (long) s * COUNTER_STRIDE, 32L);
      // One group per 64 records, rounded up: for example 100 records need 2 groups. With no
      // records the dispatch is skipped and the counters stay zero.
      if (b.recordHigh > 0) {
        glDispatchCompute((b.recordHigh + 63) / 64, 1, 1);
      }
      // Makes the compute writes visible to the indirect reads in draw, to the counter copy in
      // endFrame and to later shader storage reads.
      glMemoryBarrier(GL_COMMAND_BARRIER_BIT | GL_BUFFER_UPDATE_BARRIER_BIT
          | GL_SHADER_STORAGE_BARRIER_BIT);
      stamp(s, 1);
      // used advances only when selection succeeds, so a failed view leaves no slice behind.
      used = s + 1;
      return s;
    } catch (RuntimeException e) {
      fail(e);
      return -1;
    }
  }

  /**
   * Draws the opaque or translucent half of one selected slice, with the view's own matrix, cut
   * plane and eye.
   */
  public static void draw(int s, boolean translucent, float logDepth, float near) {
    // The problem check is needed because a failure in select sets problem but leaves the frame
    // active.
    if (!active || s < 0 || s >= used || problem != null) {
      return;
    }
    try {
      FarGpuBuffers b = FarRenderer.buffers();
      stamp(s, translucent ? 4 : 2);

      Gl.useProgram(program);
      int[] t = uniforms;
      double k = view.k();
      glUniformMatrix4fv(t[0], false, drawMatrices[s]);
      glUniform3i(t[1], bx, by, bz);
      glUniform3f(t[2], fx, fy, fz);
      glUniform1i(t[3], b.stateCount);
      glUniform1i(t[4], b.biomeCount);
      glUniform1i(t[5], translucent ? 1 : 0);
      // NaN means no value has been set for the checks, so the default 0.79 is used.
      glUniform1f(t[6], Float.isNaN(FarRenderer.plantShadeForChecks)
          ? FarRenderer.PLANT_SHADE : FarRenderer.plantShadeForChecks);
      // Plant fade starts at 1.25 k and ends at least one unit later. For k = 64: 80 and max(81,
      // 96) = 96. For k = 16: 20 and max(21, 0) = 21.
      glUniform2f(t[7], (float) (k * 1.25), (float) Math.max(k * 1.25 + 1.0, k * 2.0 - 32.0));
      if (cutOn[s]) {
        glUniform4f(t[8], cuts[s][0], cuts[s][1], cuts[s][2], cuts[s][3]);
      } else {
        // no cut: a plane that keeps everything
        glUniform4f(t[8], 0.0F, 0.0F, 0.0F, 1.0F);
      }
      glUniform1i(t[9], StateColors.waterState());
      glUniform1f(t[10], waterCuts[s]);
      glUniform1f(t[11], FarRenderer.chunkRadius(view.renderDistance()));
      glUniform3f(t[12], eyes[s][0], eyes[s][1], eyes[s][2]);
      glUniform1f(t[13], logDepth);
      glUniform1f(t[14], near);
      glUniform1i(t[15], FarRenderer.seaLevel());
      glUniform1f(t[16], FarRenderer.waterSurfaceOff ? 0.0f : 1.0f);

      // Clip distance is turned on only for a cut view and turned off right after the draw, so the
      // next view starts without it.
      if (cutOn[s]) {
        glEnable(GL_CLIP_DISTANCE0);
      }
      FarRenderer.ensureVao();
      GlStateManager._glBindVertexArray(FarRenderer.vao);
      glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 0, b.geometry);
      glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, b.records);
      glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 4, b.colours);
      glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 5, b.info);
      glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 6, b.biomes);
      glBindBuffer(GL_DRAW_INDIRECT_BUFFER, commands);
      if (FarRenderer.indirectCount) {
        glBindBuffer(GL_PARAMETER_BUFFER_ARB, counts);
      }
      // The translucent half starts capacity commands into the slice. With capacity 4096, slice 2
      // starts at 2·2·4096·20 = 327680 bytes and its translucent half 81920 bytes later.
      long offset = sliceOffset(s) + (translucent ? (long) capacity * COMMAND_BYTES : 0L);
      // Int 0 of the view's counters is the opaque count and int 1 is the translucent count.
      long countOffset = (long) s * COUNTER_STRIDE + (translucent ? 4L : 0L);
      if (!FarRenderer.indirectCount) {
        // With no count buffer, all capacity commands are drawn; this relies on select having
        // zeroed the unused ones.
        glMultiDrawElementsIndirect(GL_TRIANGLES, GL_UNSIGNED_INT, offset,
            capacity, COMMAND_BYTES);
      } else if (FarRenderer.arbIndirectCount) {
        ARBIndirectParameters.glMultiDrawElementsIndirectCountARB(GL_TRIANGLES,
            GL_UNSIGNED_INT, offset, countOffset, capacity, COMMAND_BYTES);
      } else {
        GL46C.glMultiDrawElementsIndirectCount(GL_TRIANGLES, GL_UNSIGNED_INT, offset,
            countOffset, capacity, COMMAND_BYTES);
      }
      if (cutOn[s]) {
        glDisable(GL_CLIP_DISTANCE0);
      }
      stamp(s, translucent ? 5 : 3);
    } catch (RuntimeException e) {
      fail(e);
    }
  }

  /**
   * Copies the frame's counters behind a fence, marks its stamps pending, advances the ring and
   * restores the GL state, also after an exception.
   */
  public static void endFrame() {
    if (!active) {
      return;
    }
    try {
      // A slot whose fence is still unread keeps its staging buffer, and this frame's counts are
      // not recorded.
      if (used > 0 && fences[ring] == 0L) {
        glBindBuffer(GL_COPY_READ_BUFFER, counts);
        glBindBuffer(GL_COPY_WRITE_BUFFER, readback[ring]);
        glCopyBufferSubData(GL_COPY_READ_BUFFER, GL_COPY_WRITE_BUFFER, 0, 0,
            (long) used * COUNTER_STRIDE);
        // readBack polls this fence and reads the staging buffer only once the GPU has passed it.
        fences[ring] = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        readbackViews[ring] = used;
      }
      if (stampThisFrame && used > 0) {
        stampsPending[ring] = true;
        stampViews[ring] = used;
      }
      ring = (ring + 1) % RING;
      drewThisFrame = used > 0;
    } catch (RuntimeException e) {
      fail(e);
    } finally {
      // Runs also after an exception, so the GL state captured in beginFrame always comes back.
      restore();
    }
  }

  /**
   * Puts clip distance 0 back as beginFrame found it, restores the captured state, and clears
   * active so that stray select or draw calls do nothing.
   */
  private static void restore() {
    if (clipBefore) {
      glEnable(GL_CLIP_DISTANCE0);
    } else {
      glDisable(GL_CLIP_DISTANCE0);
    }
    saved.restore();
    saved = null;
    active = false;
  }

  /** Whether the last frame selected any view. */
  public static boolean drewThisFrame() {
    return drewThisFrame;
  }

  /** Writes a GPU timestamp for one of a view's stages when this frame is timed. */
  private static void stamp(int s, int which) {
    if (stampThisFrame) {
      // Queries are laid out by slot, then view, then stamp: ring 2, view 3, stamp 4 is
      // (2·10+3)·6+4 = 142. The last index is 239, which fits the 240 queries.
      glQueryCounter(queries[(ring * MAX_VIEWS + s) * STAMPS + which],
          GL_TIMESTAMP);
      issued[ring][s] |= 1 << which;
    }
  }

  private static long sliceOffset(int s) {
    return (long) s * sliceBytes();
  }

  private static long sliceBytes() {
    // A slice is two halves, opaque then translucent, of capacity commands each.
    return (long) 2 * capacity * COMMAND_BYTES;
  }

  private static void fail(RuntimeException e) {
    // Only the first error is kept and logged.
    if (problem == null) {
      problem = "stopped after an error: " + e;
      ShadersCompanion.LOGGER.error("Shaders Companion far terrain in the views: stopped after an error", e);
    }
  }

  private static void ensureBuffers(int views, int records) {
    // counts, the staging buffers and the queries are sized for MAX_VIEWS, so they are created
    // once and never regrown.
    if (counts == 0) {
      counts = glGenBuffers();
      glBindBuffer(GL_COPY_WRITE_BUFFER, counts);
      glBufferData(GL_COPY_WRITE_BUFFER, (long) COUNTER_STRIDE * MAX_VIEWS,
          GL_DYNAMIC_DRAW);
      for (int i = 0; i < RING; i++) {
        readback[i] = glGenBuffers();
        glBindBuffer(GL_COPY_WRITE_BUFFER, readback[i]);
        glBufferData(GL_COPY_WRITE_BUFFER, (long) COUNTER_STRIDE * MAX_VIEWS,
            GL_STREAM_READ);
      }
      if (queries[0] == 0) {
        glGenQueries(queries);
      }
    }
    // At least 4096, rounded up to a multiple of 64: 2000 records at share 3 give 6000, which
    // becomes 6016; at share 12 they give 24000.
    int wanted = ((Math.max(4096, records * share) + 63) / 64) * 64;
    // The slice count only grows.
    int wantedSlices = Math.max(slices, views);
    if (commands != 0 && wanted == capacity && wantedSlices == slices) {
      return;
    }
    if (commands != 0) {
      // The old commands are dropped, because every view selects its commands afresh.
      glDeleteBuffers(commands);
    }
    commands = glGenBuffers();
    capacity = wanted;
    slices = wantedSlices;
    glBindBuffer(GL_COPY_WRITE_BUFFER, commands);
    glBufferData(GL_COPY_WRITE_BUFFER, (long) slices * sliceBytes(),
        GL_DYNAMIC_DRAW);
  }

  /** Collects the counts and timestamps of every ring slot the GPU has finished, without waiting. */
  private static void readBack() {
    for (int i = 0; i < RING; i++) {
      if (fences[i] != 0L) {
        // A timeout of 0 polls without blocking; any other status leaves the slot for a later
        // frame.
        int status = glClientWaitSync(fences[i], 0, 0L);
        if (status == GL_ALREADY_SIGNALED || status == GL_CONDITION_SATISFIED) {
          int views = readbackViews[i];
          // Reads 64 ints per view, one full counter stride each.
          int[] c = new int[views * COUNTER_STRIDE / 4];
          glBindBuffer(GL_COPY_READ_BUFFER, readback[i]);
          glGetBufferSubData(GL_COPY_READ_BUFFER, 0L, c);
          glDeleteSync(fences[i]);
          fences[i] = 0L;
          long nodes = 0;
          long quads = 0;
          boolean overflow = false;
          for (int v = 0; v < views; v++) {
            int at = v * COUNTER_STRIDE / 4;
            // a count past the capacity means the view had more commands than its slice holds
            overflow |= Integer.toUnsignedLong(c[at]) > (long) capacity
                || Integer.toUnsignedLong(c[at + 1]) > (long) capacity;
            nodes += Integer.toUnsignedLong(c[at + 4]);
            quads += Integer.toUnsignedLong(c[at + 5]);
          }
          lastNodes = nodes;
          lastQuads = quads;
          lastViews = views;
          int at = countedFrames % HISTORY;
          counted[0][at] = views;
          counted[1][at] = nodes;
          counted[2][at] = quads;
          countedFrames++;
          // share rises once to 12, and the ensureBuffers call in the same beginFrame grows
          // capacity; the message is logged only once.
          if (overflow && share < NodeMesh.RANGES) {
            share = NodeMesh.RANGES;
            if (!overflowLogged) {
              overflowLogged = true;
              ShadersCompanion.LOGGER.info("Shaders Companion far terrain in the views: a view selected more than {} commands; its regions now hold every range of every record", capacity);
            }
          }
        }
      }
      if (stampsPending[i]) {
        boolean ready = true;
        for (int v = 0; v < stampViews[i] && ready; v++) {
          // Only the view's highest issued stamp is checked; a view with no bits set gives -1 and
          // counts as ready.
          int last = 31 - Integer.numberOfLeadingZeros(issued[i][v]);
          ready = last < 0
              || glGetQueryObjecti(queries[(i * MAX_VIEWS + v) * STAMPS + last],
                  GL_QUERY_RESULT_AVAILABLE) != 0;
        }
        if (ready) {
          long cube = 0;
          long mirror = 0;
          long selection = 0;
          int cubes = 0;
          int mirrors = 0;
          for (int v = 0; v < stampViews[i]; v++) {
            long select = span(i, v, 0, 1);
            // A view's time is its selection plus its opaque and translucent draws; a pair that
            // was not issued adds 0.
            long nanos = select + span(i, v, 2, 3) + span(i, v, 4, 5);
            selection += select;
            if (mirrorView[i][v]) {
              mirror += nanos;
              mirrors++;
            } else {
              cube += nanos;
              cubes++;
            }
          }
          // Clearing this lets beginFrame time this slot again.
          stampsPending[i] = false;
          lastCubeNanos = cube;
          lastCubeViews = cubes;
          lastMirrorNanos = mirror;
          lastMirrorViews = mirrors;
          int at = timedFrames % HISTORY;
          timed[0][at] = cube;
          timed[1][at] = cubes;
          timed[2][at] = mirror;
          timed[3][at] = mirrors;
          timed[4][at] = selection;
          timedFrames++;
        }
      }
    }
  }

  private static long span(int slot, int v, int from, int to) {
    int mask = issued[slot][v];
    // Returns 0 unless both stamps were issued, for example when a view never drew its translucent
    // half.
    if ((mask >> from & 1) == 0 || (mask >> to & 1) == 0) {
      return 0;
    }
    int base = (slot * MAX_VIEWS + v) * STAMPS;
    return glGetQueryObjecti64(queries[base + to], GL_QUERY_RESULT)
        - glGetQueryObjecti64(queries[base + from], GL_QUERY_RESULT);
  }

  /**
   * Setting counts back to 0 makes the next ensureBuffers recreate the counters and the staging
   * buffers, and the reset share means capacity starts again at three times the records.
   */
  static void release() {
    if (commands != 0) {
      glDeleteBuffers(commands);
      commands = 0;
    }
    if (counts != 0) {
      glDeleteBuffers(counts);
      counts = 0;
    }
    for (int i = 0; i < RING; i++) {
      if (fences[i] != 0L) {
        glDeleteSync(fences[i]);
        fences[i] = 0L;
      }
      if (readback[i] != 0) {
        glDeleteBuffers(readback[i]);
        readback[i] = 0;
      }
      stampsPending[i] = false;
    }
    slices = 0;
    capacity = 0;
    share = FIRST_SHARE;
    drewThisFrame = false;
    lastViews = 0;
  }

  static long bytes() {
    // The counters and the RING staging buffers are each 10 × 256 bytes, so 5 × 2560 = 12800 bytes
    // on top of the commands.
    return (commands != 0 ? (long) slices * sliceBytes() : 0L)
        + (counts != 0 ? (long) (RING + 1) * COUNTER_STRIDE * MAX_VIEWS : 0L);
  }

  static String status() {
    // A failure is reported first, then the config switch, then whether the pack reads any view.
    if (problem != null) {
      return "can't draw: " + problem;
    }
    if (!Config.FAR_TERRAIN_IN_VIEWS.get()) {
      return "off (farTerrainInViews)";
    }
    if (!viewsRead) {
      return "the shader pack reads neither the cube nor the mirror view";
    }
    return String.format(
        "%d views a frame, %d nodes and %d quads drawn; GPU %s a cube face (%d drawn), %s a mirror plane (%d drawn); commands %d a region, %d slices, %.1f MB",
        lastViews, lastNodes, lastQuads, perView(lastCubeNanos, lastCubeViews), lastCubeViews,
        perView(lastMirrorNanos, lastMirrorViews), lastMirrorViews, capacity, slices,
        bytes() / (1024.0 * 1024.0));
  }

  private static String perView(long nanos, int views) {
    // Time per view in milliseconds: 3,000,000 ns over 6 views gives 0.50 ms. No timing yet (-1)
    // or no views gives n/a.
    return nanos >= 0 && views != 0 ? String.format("%.2f ms", nanos / 1e6 / views) : "n/a";
  }

  /** Recent medians for the checks: cube nanos, cube views, mirror nanos, mirror views and selection
   *  nanos, then the frames timed; views, nodes and quads, then the frames counted; the command
   *  capacity; 1 after a failure. Clears both histories. */
  public static long[] numbersForChecks() {
    long[] out = new long[12];
    // After a reset, writing starts again at index 0, so the first n entries are always the latest
    // frames.
    int n = Math.min(timedFrames, HISTORY);
    for (int k = 0; k < 5; k++) {
      out[k] = median(timed[k], n);
    }
    out[5] = n;
    int m = Math.min(countedFrames, HISTORY);
    for (int k = 0; k < 3; k++) {
      out[6 + k] = median(counted[k], m);
    }
    out[9] = m;
    out[10] = capacity;
    out[11] = problem == null ? 0 : 1;
    // start new histories
    timedFrames = 0;
    countedFrames = 0;
    return out;
  }

  /**
   * -1 when empty; for an even n it takes the upper middle, so for n = 4 it takes sorted[2].
   */
  private static long median(long[] values, int n) {
    if (n == 0) {
      return -1;
    }
    long[] sorted = Arrays.copyOf(values, n);
    Arrays.sort(sorted);
    return sorted[n / 2];
  }
}
