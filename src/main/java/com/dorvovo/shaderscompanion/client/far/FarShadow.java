/*
 * Renders the far terrain's shadow depth into a two-square atlas and returns the matrices a shader
 * needs to sample it. Each frame, frame() checks the light basis and map settings, picks at most
 * one cascade that is due, and draw() runs the GPU select pass that compacts records into indirect
 * commands before drawing them depth-only into that cascade's square. Per-cascade state written by
 * draw() (light rows, camera, offsets, extent, depth) is what later frame() calls compare against
 * and what info() turns into sampling matrices. readBack() polls a four-slot ring of fences and
 * timestamp queries without blocking, feeding the counters that status() and numbersForChecks()
 * report.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.mojang.blaze3d.platform.GlStateManager;
import com.dorvovo.shaderscompanion.client.Config;
import com.dorvovo.shaderscompanion.client.FarTextures;
import com.dorvovo.shaderscompanion.client.Gl;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.ARBIndirectParameters;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.opengl.GL46C;

/**
 * Draws the far terrain into a shadow map atlas of two cascades side by side.
 * A cascade is redrawn only when the camera has moved far enough, the light
 * has turned, or new meshes were uploaded.
 */
final class FarShadow {
  /** Cascades in use. */
  static final int CASCADES = 2;
  /** Blocks around the camera that cascade 0 covers at most. */
  private static final double NEAR_REACH = 512.0;
  /** Share of a cascade's reach the camera may travel before that cascade is redrawn; also the margin added around its square. */
  private static final double MOVE_SHARE = 0.125;
  /** Light turn past which both cascades are thrown away and redrawn. */
  private static final double FLIP = Math.toRadians(10);
  /** Nominal shadow-caster height over the cascade footprint, for the texel-motion angle test. */
  private static final double CASTER_HEIGHT = 64.0;
  /** Frames per cascade that must pass after a draw before new uploads alone trigger a redraw. */
  private static final int[] UPLOAD_FRAMES = new int[] {30, 120};
  /** In-flight readback ring. */
  private static final int RING = 4;
  /** Timestamp queries per slot: before the select, after the select, after the draw. */
  private static final int STAMPS = 3;
  /** Draw times kept per cascade for the median and maximum. */
  private static final int HISTORY = 240;

  /**
   * Linked by compile(); used in draw(), so compile() has to run before the first frame() that
   * draws.
   */
  private static int program;
  private static int[] uniforms;
  /**
   * Order matters: draw() sets uniforms[0] to the projection, [1] to the camera block and [2] to
   * the camera fraction.
   */
  private static final String[] UNIFORMS = {"u_LightProjection", "u_CameraBlock", "u_CameraFrac"};

  /** The depth-only framebuffer over FarTextures' shadow texture, (2·size)×size: cascade c draws into the square at x = c·size. */
  private static int framebuffer, framebufferSize;
  /** Compacted draw commands and the counters the select writes. */
  private static int commands, commandRecords, counts;
  /** Readback copies of the counters, ringed with their fences and timing queries. */
  private static final int[] readback = new int[RING];
  /**
   * Ring slots are indexed by slot; a nonzero fence means that slot's counter copy has not been
   * read back yet.
   */
  private static final long[] fences = new long[RING];
  /**
   * Slot i owns queries i*STAMPS to i*STAMPS+2, for example slot 2 owns queries 6, 7 and 8.
   */
  private static final int[] queries = new int[RING * STAMPS];
  /**
   * True while a slot's timestamps are issued but not yet read, which stops draw() from reusing
   * its queries.
   */
  private static final boolean[] pending = new boolean[RING];
  /** Which cascade each ring slot's timing queries belong to. */
  private static final int[] slotCascade = new int[RING];
  /** Which cascade each ring slot's count fence belongs to. */
  private static final int[] fenceCascade = new int[RING];
  /**
   * Next ring slot; draw() advances it after every draw, wrapping 3 back to 0.
   */
  private static int slot;

  /** Per cascade: whether the map has been drawn and is still usable. */
  private static final boolean[] valid = new boolean[CASCADES];
  /** Per cascade: the light basis, camera position and projection the map was drawn with. */
  private static final double[][] rows = new double[CASCADES][9];
  /**
   * Camera world position at the cascade's last draw, compared with the current camera for the
   * movement test.
   */
  private static final double[][] cameraAt = new double[CASCADES][3];
  /**
   * Light-space offsets that snap the cascade to its texel grid, each within half a texel of zero.
   */
  private static final double[] offsetX = new double[CASCADES], offsetY = new double[CASCADES];
  private static final double[] extent = new double[CASCADES], depthHalf = new double[CASCADES];
  /**
   * Frame counter value at the cascade's last draw; it gives the age used to pick the stalest due
   * cascade and the upload cooldown.
   */
  private static final long[] drawnFrame = new long[CASCADES];
  /** Buffer upload count at each cascade's last draw. */
  private static final long[] uploadsAt = new long[CASCADES];
  /**
   * Starting at -1 makes the first frame() see a generation change and invalidate both cascades.
   */
  private static int mapSize, mapRange, buffersGeneration = -1;
  private static long frame;

  /** Diagnostics: draws per cascade, the last draw time in nanoseconds and the last quad count read back. */
  static final long[] redraws = new long[CASCADES];
  /**
   * -1 means no timing has been read yet, which ms() prints as "n/a".
   */
  static final long[] lastNanos = new long[] {-1, -1};
  static final long[] lastQuads = new long[CASCADES];
  /**
   * Circular per cascade: readBack writes at historyCount % HISTORY, so after 240 timings the
   * oldest is overwritten.
   */
  private static final long[][] history = new long[CASCADES][HISTORY];
  private static final int[] historyCount = new int[CASCADES];
  /**
   * Frames counted by frame() and frames that redrew a cascade, both since the last
   * numbersForChecks() call.
   */
  private static long framesSince, redrawFramesSince;
  /** Why the most recent redraw happened, or why no map is in use. */
  private static String why = "";

  private FarShadow() {}

  /** Compiles and links the shadow raster program and looks up its uniforms. */
  static void compile() {
    program = FarRenderer.link("far shadow",
        FarRenderer.compile(GL20C.GL_VERTEX_SHADER, "far_shadow.vsh"),
        FarRenderer.compile(GL20C.GL_FRAGMENT_SHADER, "far_shadow.fsh"));
    uniforms = FarRenderer.uniforms(program, UNIFORMS);
  }

  /**
   * Per-frame driver. Redraws at most one cascade, the stalest one that is
   * due, and returns the shader parameters once both cascades are drawn, or
   * null while either is missing or the map is unwanted.
   */
  static float[] frame(Vec3 camera, FarResidency.View view, FarGpuBuffers buffers, int top) {
    // The counter advances even when the map is unwanted or cannot be built, so cascade ages and
    // upload cooldowns keep running.
    frame++;
    if (!FarTextures.shadowWanted()) {
      release();
      return null;
    }
    Matrix4f mv = ShadowRenderer.MODELVIEW;
    // Iris fills this matrix during its own shadow pass; until that has run there is no light
    // direction.
    if (mv == null) {
      why = "no shadow pass has run yet";
      return null;
    }

    // The rotation rows of Iris's shadow model-view, normalized; its translation is not used.
    double[] light = new double[] {mv.m00(), mv.m10(), mv.m20(), mv.m01(), mv.m11(), mv.m21(), mv.m02(), mv.m12(), mv.m22()};
    // Each row is scaled to unit length on its own, so the light x, y and depth axes are unit
    // vectors; a row shorter than 1e-6 stops the frame instead of dividing by nearly zero.
    for (int r = 0; r < 3; r++) {
      double length = Math.sqrt(light[r * 3] * light[r * 3] + light[r * 3 + 1] * light[r * 3 + 1] + light[r * 3 + 2] * light[r * 3 + 2]);
      if (length < 1e-6) {
        why = "the shadow pass's light is degenerate";
        return null;
      }
      for (int i = 0; i < 3; i++) {
        light[r * 3 + i] /= length;
      }
    }

    int size = Config.FAR_SHADOW_SIZE.get();
    int range = view.farRange();
    // Any of these changing invalidates both maps, so both are redrawn over the next two frames,
    // one per frame.
    if (size != mapSize || range != mapRange || buffers.generation != buffersGeneration) {
      mapSize = size;
      mapRange = range;
      buffersGeneration = buffers.generation;
      valid[0] = valid[1] = false; // A new size, range or buffer set makes both maps meaningless.
    }
    // Both must run before the due test and draw(): ensureTarget can invalidate both cascades, and
    // draw() needs the framebuffer, command buffer and counters.
    ensureTarget(size);
    ensureCommands(buffers);
    framesSince++;

    // Vertical component of the light axis, floored at 0.05, so a light near the horizon does not
    // make the turn threshold collapse toward zero.
    double sinElevation = Math.max(Math.abs(light[7]), 0.05);
    // The stalest cascade that is due.
    int due = -1;
    long dueAge = -1;
    for (int c = 0; c < CASCADES; c++) {
      // Example: range 1024 and size 2048 give reach 512 for cascade 0 and a texel of
      // 2·512·1.125/2048 = 0.5625 blocks.
      double reach = reach(c, range);
      double texel = 2.0 * reach * (1.0 + MOVE_SHARE) / size;
      boolean draw;
      String reason;
      if (!valid[c]) {
        draw = true;
        reason = "new";
      } else {
        // Cosine of the angle between the depth axis the cascade was drawn with and the current
        // one, clamped below because rounding past ±1 would make acos return NaN.
        double dot = rows[c][6] * light[6] + rows[c][7] * light[7] + rows[c][8] * light[8];
        double turn = Math.acos(Math.max(-1.0, Math.min(1.0, dot)));
        if (turn > FLIP) {
          valid[0] = valid[1] = false;
          // Setting c to -1 lets the loop's c++ restart at 0; with both cascades now invalid this
          // branch is not reached again, so the restart happens at most once per frame.
          c = -1; // Start over with both cascades invalidated.
          continue;
        }
        double dx = camera.f_82479_ - cameraAt[c][0];
        double dy = camera.f_82480_ - cameraAt[c][1];
        double dz = camera.f_82481_ - cameraAt[c][2];
        double moved = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // New uploads count only once the cascade's cooldown since its last draw has passed.
        boolean uploaded = buffers.uploads != uploadsAt[c] && frame - drawnFrame[c] >= UPLOAD_FRAMES[c];
        // Example from above with a vertical light: cascade 0 redraws after 512·0.125 = 64 blocks
        // of travel or a turn over 0.5·0.5625·1/64 ≈ 0.0044 radians.
        draw = moved > reach * MOVE_SHARE || turn > 0.5 * texel * sinElevation / CASTER_HEIGHT || uploaded;
        // Movement takes priority in the reported reason, then uploads when the light test alone
        // would not fire, then the light.
        reason = moved > reach * MOVE_SHARE ? "moved" : uploaded && turn <= 0.5 * texel * sinElevation / CASTER_HEIGHT ? "meshes" : "light";
      }
      // Invalid cascades get the largest age so they always win; with strict > a tie keeps the
      // lower index, so after a full invalidation cascade 0 is drawn first.
      long age = valid[c] ? frame - drawnFrame[c] : Long.MAX_VALUE;
      if (draw && age > dueAge) {
        due = c;
        dueAge = age;
        why = reason;
      }
    }
    if (due >= 0) {
      draw(due, camera, light, view, buffers, top, size, range);
      redrawFramesSince++;
    }
    // Because only one cascade is drawn per frame, after an invalidation this returns null for at
    // least one frame.
    if (!valid[0] || !valid[1]) return null;
    return info(camera, size);
  }

  /** Cascade 0 covers at most NEAR_REACH blocks, cascade 1 the whole range. */
  private static double reach(int cascade, int range) {
    // Example: range 300 gives both cascades a reach of 300; range 2048 gives 512 and 2048.
    return cascade == 0 ? Math.min(NEAR_REACH, range) : range;
  }

  /** The shader's parameters: a flag, the size and each cascade's depth scale, then per cascade a 3×4 matrix from camera-relative position to map coordinates, then each cascade's texel size. */
  private static float[] info(Vec3 camera, int size) {
    // Layout: [0] flag, [1] size, [2..3] depth scales, [4..15] cascade 0 matrix, [16..27] cascade
    // 1 matrix, [28..29] texel sizes.
    float[] out = new float[FarTextures.SHADOW_INFO_FLOATS];
    out[0] = 1.0f;
    out[1] = size;
    out[2] = (float) (0.5 / depthHalf[0]);
    out[3] = (float) (0.5 / depthHalf[1]);
    for (int c = 0; c < CASCADES; c++) {
      double[] r = rows[c];
      // The current camera's shift since the cascade was drawn, folded into each row's constant so
      // a camera-relative position still lands on the stored map.
      double camX = camera.f_82479_ - cameraAt[c][0], camY = camera.f_82480_ - cameraAt[c][1], camZ = camera.f_82481_ - cameraAt[c][2];
      double e = extent[c], depth = depthHalf[c];
      int at = 4 + c * 3 * 4;
      double[] scale = {0.5 / e, 0.5 / e, -0.5 / depth};
      // Maps light-space x and y from [-e, e] to [0, 1] and depth from [depth, -depth] to [0, 1],
      // matching the sign flip in draw()'s projection.
      double[] constant = {0.5 + 0.5 * (r[0] * camX + r[1] * camY + r[2] * camZ + offsetX[c]) / e,
          0.5 + 0.5 * (r[3] * camX + r[4] * camY + r[5] * camZ + offsetY[c]) / e,
          0.5 - 0.5 * (r[6] * camX + r[7] * camY + r[8] * camZ) / depth};
      for (int row = 0; row < 3; row++) {
        out[at++] = (float) (r[row * 3] * scale[row]);
        out[at++] = (float) (r[row * 3 + 1] * scale[row]);
        out[at++] = (float) (r[row * 3 + 2] * scale[row]);
        out[at++] = (float) constant[row];
      }
      out[28 + c] = (float) (2 * e / size); // Texel size in blocks.
    }
    return out;
  }

  /** Compacts and draws one cascade. */
  private static void draw(int c, Vec3 camera, double[] l, FarResidency.View view, FarGpuBuffers buffers, int top, int size, int range) {
    double reach = reach(c, range);
    // The square is widened by MOVE_SHARE on each side, so the camera can travel up to
    // reach·MOVE_SHARE before the map's edge reaches the reach boundary.
    double e = reach * (1.0 + MOVE_SHARE);
    double texel = 2.0 * e / size;
    // Offsets that keep the map's texel grid anchored to the world as the camera moves.
    double lightX = l[0] * camera.f_82479_ + l[1] * camera.f_82480_ + l[2] * camera.f_82481_;
    double lightY = l[3] * camera.f_82479_ + l[4] * camera.f_82480_ + l[5] * camera.f_82481_;
    // Remainder after rounding to the nearest texel: with texel 0.5625 and lightX 100.3,
    // rint(178.31) = 178 gives 100.125, so ox = 0.175.
    double ox = lightX - Math.rint(lightX / texel) * texel;
    double oy = lightY - Math.rint(lightY / texel) * texel;
    // Half the depth range: the whole far range plus a margin.
    double depth = range * 1.05 + 384.0;
    // Recording the basis, camera and projection here is what frame() compares against on later
    // calls and what info() builds its matrices from.
    System.arraycopy(l, 0, rows[c], 0, 9);
    cameraAt[c][0] = camera.f_82479_;
    cameraAt[c][1] = camera.f_82480_;
    cameraAt[c][2] = camera.f_82481_;
    offsetX[c] = ox;
    offsetY[c] = oy;
    extent[c] = e;
    depthHalf[c] = depth;
    drawnFrame[c] = frame;
    uploadsAt[c] = buffers.uploads;

    // The camera is split into an integer block and a fraction, so the fraction sent as a float
    // stays below one block and keeps its precision far from the origin.
    int bx = Mth.m_14107_(camera.f_82479_), by = Mth.m_14107_(camera.f_82480_), bz = Mth.m_14107_(camera.f_82481_);
    float fx = (float) (camera.f_82479_ - bx), fy = (float) (camera.f_82480_ - by), fz = (float) (camera.f_82481_ - bz);

    // Timestamps are taken only when the slot's previous queries have been read.
    int slotIndex = slot;
    // If the slot's last timings are still unread, this draw is not timed rather than overwriting
    // queries in flight.
    boolean stamp = !pending[slotIndex];
    if (stamp) {
      GL33C.glQueryCounter(queries[slotIndex * STAMPS], GL33C.GL_TIMESTAMP);
    }

    // Reset the counters; without indirect count the whole command list is cleared too.
    GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, counts);
    // Eight zeroed counters; readBack later takes index 5 of this buffer's copy as the quad count.
    GL15C.glBufferSubData(GL31C.GL_COPY_WRITE_BUFFER, 0, new int[8]);
    // The command buffer holds recordCapacity·12 commands of 20 bytes each, and this is the
    // largest count the select may write and the draw may read.
    int max = commandRecords * NodeMesh.RANGES;
    if (!FarRenderer.indirectCount) {
      GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, commands);
      // With a fixed draw count every slot up to max is drawn, so slots the select does not fill
      // have to read as zero-count draws.
      GL43C.glClearBufferData(GL31C.GL_COPY_WRITE_BUFFER, GL30C.GL_R32UI, GL30C.GL_RED_INTEGER, GL11C.GL_UNSIGNED_INT, (ByteBuffer) null);
    }

    // Select: fill the command list with the records inside this cascade's light-space box.
    Gl.useProgram(FarRenderer.selectProgram);
    int[] s = FarRenderer.selectUniforms;
    GL20C.glUniform3i(s[0], bx, by, bz);
    GL20C.glUniform3f(s[1], fx, fy, fz);
    GL20C.glUniform1f(s[2], (float) view.k());
    GL20C.glUniform1f(s[3], range);
    GL20C.glUniform1i(s[4], top);
    GL20C.glUniform1f(s[5], 0.0f);
    // The four side planes of the cascade's square in light space; the last two always pass.
    float[] p = {(float) l[0], (float) l[1], (float) l[2], (float) (ox + e), (float) -l[0], (float) -l[1], (float) -l[2], (float) (e - ox),
        (float) l[3], (float) l[4], (float) l[5], (float) (oy + e), (float) -l[3], (float) -l[4], (float) -l[5], (float) (e - oy),
        0, 0, 0, 1, 0, 0, 0, 1};
    // Each plane keeps points whose light-space x or y plus the offset stays within [-e, e].
    GL20C.glUniform4fv(s[6], p);
    GL20C.glUniform1i(s[7], buffers.recordHigh);
    GL20C.glUniform1i(s[8], max);
    GL20C.glUniform1i(s[9], 0);
    GL20C.glUniform1f(s[10], 0.0f);
    GL20C.glUniform1i(s[11], backFaces(l));
    GL20C.glUniform3f(s[12], 0.0f, 0.0f, 0.0f);
    GL20C.glUniform1i(s[13], 0);

    GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, 1, buffers.records);
    GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, 2, commands);
    GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, 3, counts);
    if (buffers.recordHigh > 0) {
      // One workgroup per 64 records, rounded up: 100 records dispatch 2 groups; with no records
      // the dispatch is skipped.
      GL43C.glDispatchCompute((buffers.recordHigh + 63) / 64, 1, 1);
    }
    // The indirect draw reads the commands and counters, and the counter copy and later storage
    // reads depend on the select's writes being visible.
    GL42C.glMemoryBarrier(GL42C.GL_COMMAND_BARRIER_BIT | GL42C.GL_BUFFER_UPDATE_BARRIER_BIT | GL43C.GL_SHADER_STORAGE_BARRIER_BIT);

    if (stamp) {
      GL33C.glQueryCounter(queries[slotIndex * STAMPS + 1], GL33C.GL_TIMESTAMP);
    }

    // Draw the cascade into its square of the atlas.
    Gl.bindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer);
    // Cascade 1's square starts at x = size; the scissor also confines the depth clear below to
    // this square, so the other cascade's map survives.
    GlStateManager._viewport(c * size, 0, size, size);
    GlStateManager._enableScissorTest();
    GlStateManager._scissorBox(c * size, 0, size, size);
    GL11C.glDisable(GL11C.GL_STENCIL_TEST);
    GlStateManager._disableBlend();
    GlStateManager._disableCull();
    GlStateManager._depthMask(true);
    GlStateManager._enableDepthTest();
    GlStateManager._depthFunc(GL11C.GL_LESS);
    if (FarRenderer.clipControl) {
      FarRenderer.clipControl(GL45C.GL_LOWER_LEFT, GL45C.GL_ZERO_TO_ONE);
    }
    GL30C.glClearBufferfv(GL11C.GL_DEPTH, 0, new float[] {1.0f});

    Gl.useProgram(program);
    // Orthographic light projection for this cascade.
    float[] m = {(float) (l[0] / e), (float) (l[3] / e), (float) (-l[6] / depth), 0,
        (float) (l[1] / e), (float) (l[4] / e), (float) (-l[7] / depth), 0,
        (float) (l[2] / e), (float) (l[5] / e), (float) (-l[8] / depth), 0,
        (float) (ox / e), (float) (oy / e), 0, 1};
    GL20C.glUniformMatrix4fv(uniforms[0], false, m);
    GL20C.glUniform3i(uniforms[1], bx, by, bz);
    GL20C.glUniform3f(uniforms[2], fx, fy, fz);
    FarRenderer.ensureVao();
    GlStateManager._glBindVertexArray(FarRenderer.vao);
    GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, 0, buffers.geometry);
    GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, commands);
    if (FarRenderer.indirectCount) GL15C.glBindBuffer(ARBIndirectParameters.GL_PARAMETER_BUFFER_ARB, counts);
    // The previous depth-clamp state is saved and restored in the finally block; while clamping is
    // enabled, casters beyond the depth range write clamped depth instead of being clipped away.
    boolean clampBefore = GL11C.glIsEnabled(GL32C.GL_DEPTH_CLAMP);
    GL11C.glEnable(GL32C.GL_DEPTH_CLAMP);
    try {
      if (!FarRenderer.indirectCount) {
        // Twenty is the stride of one indirect command: five 32-bit values.
        GL43C.glMultiDrawElementsIndirect(GL11C.GL_TRIANGLES, GL11C.GL_UNSIGNED_INT, 0, max, 20);
      } else if (FarRenderer.arbIndirectCount) {
        ARBIndirectParameters.glMultiDrawElementsIndirectCountARB(GL11C.GL_TRIANGLES, GL11C.GL_UNSIGNED_INT, 0, 0, max, 20);
      } else {
        GL46C.glMultiDrawElementsIndirectCount(GL11C.GL_TRIANGLES, GL11C.GL_UNSIGNED_INT, 0, 0, max, 20);
      }
    } finally {
      if (!clampBefore) GL11C.glDisable(GL32C.GL_DEPTH_CLAMP);
    }

    if (stamp) {
      GL33C.glQueryCounter(queries[slotIndex * STAMPS + 2], GL33C.GL_TIMESTAMP);
      // The slot's timing now waits for readBack, and slotCascade records which cascade's history
      // it goes to.
      pending[slotIndex] = true;
      slotCascade[slotIndex] = c;
    }
    // Copy the counters for a later readback unless the slot's previous copy is still in flight.
    if (fences[slotIndex] == 0) {
      GL15C.glBindBuffer(GL43C.GL_COPY_READ_BUFFER, counts);
      GL15C.glBindBuffer(GL43C.GL_COPY_WRITE_BUFFER, readback[slotIndex]);
      GL31C.glCopyBufferSubData(GL43C.GL_COPY_READ_BUFFER, GL43C.GL_COPY_WRITE_BUFFER, 0, 0, 8 * Integer.BYTES);
      fences[slotIndex] = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
      fenceCascade[slotIndex] = c;
    }
    // The slot advances even when nothing was timed or copied, so a busy slot is skipped instead
    // of waited on.
    slot = (slotIndex + 1) % RING;
    valid[c] = true;
    redraws[c]++;
  }

  /** Bit mask of the face directions, in the order -Y, +Y, -Z, +Z, -X, +X, whose component along the light axis is clearly negative. */
  private static int backFaces(double[] l) {
    // Example: a light axis (0, 0.8, 0.6) gives signs {-0.8, 0.8, -0.6, 0.6, -0, 0}, so bits 0 and
    // 2 are set and the mask is 5.
    double[] s = {-l[7], l[7], -l[8], l[8], -l[6], l[6]};
    int mask = 0;
    for (int d = 0; d < 6; d++) {
      if (s[d] < -1e-4) mask |= 1 << d;
    }
    return mask;
  }

  private static void ensureTarget(int size) {
    // Runs every frame so the texture keeps the atlas shape; the framebuffer is only reattached
    // when the size differs.
    FarTextures.ensureShadowSize(size * CASCADES, size);
    if (framebuffer != 0 && framebufferSize == size) return;
    if (framebuffer == 0) framebuffer = GL30C.glGenFramebuffers();
    Gl.bindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer);
    // Depth only: no color buffers are drawn or read.
    GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, FarTextures.shadow(), 0);
    GL11C.glDrawBuffer(GL11C.GL_NONE);
    GL11C.glReadBuffer(GL11C.GL_NONE);
    int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
    if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
      throw new IllegalStateException("far shadow map framebuffer incomplete: 0x" + Integer.toHexString(status));
    }
    framebufferSize = size;
    // A new attachment holds no drawn maps, so both cascades must be redrawn.
    valid[0] = valid[1] = false;
  }

  private static void ensureCommands(FarGpuBuffers buffers) {
    if (counts == 0) {
      counts = GL15C.glGenBuffers();
      GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, counts);
      GL15C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, 8L * Integer.BYTES, GL15C.GL_DYNAMIC_DRAW);
      for (int i = 0; i < RING; i++) {
        readback[i] = GL15C.glGenBuffers();
        GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, readback[i]);
        GL15C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, 8L * Integer.BYTES, GL15C.GL_STREAM_READ);
      }
      // Queries are generated only once because release() does not touch them, while the buffers
      // are recreated after each release.
      if (queries[0] == 0) {
        GL15C.glGenQueries(queries);
      }
    }
    // The command list is sized from the record capacity, so a capacity change reallocates it and
    // the old contents are discarded.
    if (commands == 0 || commandRecords != buffers.recordCapacity) {
      if (commands != 0) {
        GL15C.glDeleteBuffers(commands);
      }
      commands = GL15C.glGenBuffers();
      GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, commands);
      GL15C.glBufferData(GL31C.GL_COPY_WRITE_BUFFER, buffers.recordCapacity * (long) NodeMesh.RANGES * 20L, GL15C.GL_DYNAMIC_DRAW);
      commandRecords = buffers.recordCapacity;
    }
  }

  /**
   * Reaps any readbacks that have landed and closes finished slot timings. The
   * counts are diagnostic only, so a fence mid-flight is simply retried on a
   * later call rather than blocked on.
   */
  static void readBack() {
    for (int i = 0; i < RING; i++) {
      if (fences[i] != 0) {
        // A timeout of zero only polls, so this never stalls on the GPU; an unsignaled fence is
        // checked again on a later call.
        int wait = GL32C.glClientWaitSync(fences[i], 0, 0);
        if (wait == GL32C.GL_ALREADY_SIGNALED || wait == GL32C.GL_CONDITION_SATISFIED) {
          int[] data = new int[8];
          GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, readback[i]);
          GL15C.glGetBufferSubData(GL31C.GL_COPY_READ_BUFFER, 0, data);
          GL32C.glDeleteSync(fences[i]);
          fences[i] = 0;
          lastQuads[fenceCascade[i]] = Integer.toUnsignedLong(data[5]);
        }
      }
      if (pending[i]
          && GL15C.glGetQueryObjecti(queries[i * STAMPS + 2], GL15C.GL_QUERY_RESULT_AVAILABLE) != 0) {
        long select = GL33C.glGetQueryObjecti64(queries[i * STAMPS], GL15C.GL_QUERY_RESULT);
        long end = GL33C.glGetQueryObjecti64(queries[i * STAMPS + 2], GL15C.GL_QUERY_RESULT);
        int c = slotCascade[i];
        // From the stamp before the select to the stamp after the draw, so the time covers select
        // and draw together.
        lastNanos[c] = end - select;
        history[c][historyCount[c]++ % HISTORY] = end - select;
        pending[i] = false;
      }
    }
  }

  /** Frees the map's GL objects, shrinks its texture and invalidates both cascades. */
  static void release() {
    // Nothing is allocated, so repeated calls while the map stays unwanted do no GL work.
    if (framebuffer == 0 && counts == 0) return;
    if (framebuffer != 0) {
      GL30C.glDeleteFramebuffers(framebuffer);
      framebuffer = 0;
      framebufferSize = 0;
    }
    if (commands != 0) {
      GL15C.glDeleteBuffers(commands);
      commands = 0;
      commandRecords = 0;
    }
    if (counts != 0) {
      GL15C.glDeleteBuffers(counts);
      counts = 0;
    }
    for (int i = 0; i < RING; i++) {
      if (fences[i] != 0) {
        GL32C.glDeleteSync(fences[i]);
        fences[i] = 0;
      }
      if (readback[i] != 0) {
        GL15C.glDeleteBuffers(readback[i]);
        readback[i] = 0;
      }
      pending[i] = false;
    }
    // The shadow texture is shrunk to 1×1 instead of deleted; the next frame() that wants the map
    // grows it back through ensureTarget.
    FarTextures.ensureShadowSize(1, 1);
    valid[0] = valid[1] = false;
    why = "not wanted";
  }

  /** GPU bytes held by the shadow map and its buffers. */
  static long bytes() {
    // The command list plus eight counters plus RING readback copies of eight counters each; none
    // of these are counted before the command list exists.
    return FarTextures.shadowBytes() + (commands != 0 ? commandRecords * (long) NodeMesh.RANGES * 20L + 8 * Integer.BYTES + RING * 8 * Integer.BYTES : 0);
  }

  /** The status line fragment: map size and per-cascade redraws, draw times and quad counts. */
  static String status() {
    // Empty until ensureTarget has built the framebuffer, or again after release().
    if (framebuffer == 0) return "";
    return String.format("; far shadow map %d x %d (%s), cascade 0 redrawn %d times (%s, %d quads), cascade 1 %d times (%s, %d quads), last for: %s",
        framebufferSize * CASCADES, framebufferSize, valid[0] && valid[1] ? "in use" : "not ready",
        redraws[0], ms(lastNanos[0]), lastQuads[0], redraws[1], ms(lastNanos[1]), lastQuads[1], why);
  }

  private static String ms(long nanos) {
    return nanos < 0 ? "n/a" : String.format("%.2f ms", nanos / 1_000_000.0);
  }

  /** Per cascade: draws timed since the last call, median and maximum draw time, last quad count; then frames since the last call, frames with a redraw, and whether both maps are in use. Resets the counters. */
  static long[] numbersForChecks() {
    long[] out = new long[11];
    for (int c = 0; c < CASCADES; c++) {
      // After wrapping, the whole history holds the latest 240 timings; before wrapping only the
      // first historyCount entries are filled.
      int n = Math.min(historyCount[c], HISTORY);
      long[] sorted = Arrays.copyOf(history[c], n);
      Arrays.sort(sorted);
      out[c * 4] = historyCount[c];
      // Upper median for even counts: four timings give sorted[2].
      out[c * 4 + 1] = n == 0 ? -1 : sorted[n / 2];
      out[c * 4 + 2] = n == 0 ? -1 : sorted[n - 1];
      out[c * 4 + 3] = lastQuads[c];
      historyCount[c] = 0; // Each call sees its own window.
    }
    out[8] = framesSince;
    out[9] = redrawFramesSince;
    out[10] = valid[0] && valid[1] ? 1 : 0;
    framesSince = redrawFramesSince = 0;
    return out;
  }
}
