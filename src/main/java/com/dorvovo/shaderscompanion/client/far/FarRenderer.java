/*
 * Draws the far terrain on the GPU each frame. A compute pass picks what is visible and writes
 * indirect draw commands and counters. The terrain is then drawn twice, an opaque pass and a
 * translucent pass, into offscreen layers that share one depth texture. For the pack those layers
 * are handed on through FarTextures; otherwise overlay() composites them over the screen.
 * available() must succeed before anything is drawn. A ring of four slots keeps each frame's
 * counter copies, fences and timestamp queries apart, so readBack() can collect them frames later
 * without waiting. All state is static and only touched from the render thread.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.client.Config;
import com.dorvovo.shaderscompanion.client.FarTextures;
import com.dorvovo.shaderscompanion.client.Gl;
import com.dorvovo.shaderscompanion.client.GlState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.irisshaders.iris.uniforms.SystemTimeUniforms;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.ARBClipControl;
import org.lwjgl.opengl.ARBIndirectParameters;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.opengl.GL46C;
import org.lwjgl.opengl.GLCapabilities;

import static org.lwjgl.opengl.GL46C.*;

/** GPU far-terrain renderer: compute draw-list build, indirect draw, overlay composite. */
public final class FarRenderer {
	/** Near plane of the logarithmic depth the terrain shader writes. */
	private static final float NEAR = 0.5F;

	/** Regions the indirect commands are kept in: opaque and cutout for terrain, then the same for
	 *  translucent. */
	private static final int REGIONS = 4;

	/** Bytes per {@code DrawElementsIndirectCommand}. */
	private static final int COMMAND_BYTES = 5 * 4;

	/** Quads in the static index pattern. */
	private static final int PATTERN_QUADS = 1 << 16;

	/** How many frames' readbacks and queries are kept apart. */
	private static final int RING = 4;

	/** Query stamps per ring slot: selection start, selection end (the draw's start), draw end, and the
	 *  overlay's start and end. The overlay is stamped into the slot of the draw it follows. */
	private static final int STAMPS = 5;

	/** Frames kept for the checks' medians and maxima. */
	private static final int HISTORY = 240;

	/** Where the edge fade starts, as a fraction of the far range. */
	private static final float FADE_FROM = 0.9F;

	/** Frames the far terrain goes without drawing before its layers are released. */
	static final int IDLE_FRAMES = 10;

	/** Set by the checks: draw the debug view without the scene's depth behind it. */
	static boolean alone;

	/** Set by the checks: stop drawing. */
	private static boolean paused;

	/** Set by the checks: 1 turns rasterization off for the draw, 2 asks the selection for one quad a
	 *  command. */
	private static int probe;

	/**
	 * available() fills these once: checked makes later calls return the cached answer, and
	 * problem keeps the reason that status() reports.
	 */
	private static boolean checked;
	private static boolean available;
	private static String problem;

	/** Whether reverse Z through {@code glClipControl} is there (4.5, or {@code ARB_clip_control});
	 *  without it the depth is logarithmic. */
	static boolean clipControl;

	/** Whether the draw count is read from the GPU (4.6, or {@code ARB_indirect_parameters}) or fixed. */
	static boolean indirectCount;

	/** Which entry point is behind {@link #indirectCount}: the extension's or the core one. */
	static boolean arbIndirectCount;

	/**
	 * True only when the context lacks 4.5 but has the extension, so clipControl(int, int) calls
	 * the extension's entry point instead of the core one.
	 */
	private static boolean arbClipControl;

	/** The compute program that selects what to draw. */
	static int selectProgram;

	/** The terrain program twice, the second built with {@code CLIP} defined for the cutout commands. */
	private static final int[] terrainPrograms = new int[2];

	/**
	 * Linked in available() from the overlay vertex and fragment stages; it is the only program
	 * overlay() uses.
	 */
	private static int overlayProgram;

	/**
	 * Locations in SELECT_UNIFORMS order, looked up once the program is linked; a name the program
	 * lacks gets -1, and GL ignores uniform calls on -1.
	 */
	static int[] selectUniforms;

	/** Uniform locations per terrain program. */
	private static final int[][] terrainUniforms = new int[2][];

	/**
	 * Locations in OVERLAY_UNIFORMS order, filled in available() after the overlay program links.
	 */
	private static int[] overlayUniforms;

	/** Uniform names, in the order {@link #selectUniforms} indexes them. */
	static final String[] SELECT_UNIFORMS = {
		"u_CameraBlock", "u_CameraFrac", "u_K", "u_Far", "u_TopLevel", "u_ChunkRadius", "u_Planes",
		"u_RecordCount", "u_Region", "u_OneQuad", "u_FadeStart", "u_ShadowDirs", "u_Eye", "u_ViewRegions"
	};

	/** Uniform names, in the order {@link #terrainUniforms} indexes them. */
	static final String[] TERRAIN_UNIFORMS = {
		"u_ViewProjection", "u_CameraBlock", "u_CameraFrac", "u_StateCount", "u_BiomeCount",
		"u_Translucent", "u_ChunkRadius", "u_LogDepth", "u_Near", "u_Jitter", "u_ViewZ",
		"u_DepthMapping", "u_FarNear", "u_FadeStart", "u_FarRange", "u_FrameIndex", "u_PlantShade",
		"u_PlantFade", "u_WaterState", "u_SeaLevel", "u_WaterLower"
	};

	/** How much light a plant face keeps. */
	static final float PLANT_SHADE = 0.79F;

	/** Set by the checks to turn the water surface off. */
	static volatile boolean waterSurfaceOff;

	/** The level's sea level, 63 without a level. */
	static int seaLevel() {
		Minecraft mc = Minecraft.m_91087_();
		// Falls back to 63 while f_91073_ is null, so the terrain programs always receive a sea
		// level.
		return mc.f_91073_ != null ? mc.f_91073_.m_5736_() : 63;
	}

	/** The plant shade a check sets, NaN outside a check. */
	static float plantShadeForChecks = Float.NaN;

	/**
	 * Uniform names, in the order overlayUniforms indexes them and overlay() sets them.
	 */
	private static final String[] OVERLAY_UNIFORMS = {
		"u_InverseProjection", "u_ScreenSize", "u_Alone", "u_UseScene", "u_SunDir", "u_Daylight",
		"u_FarRange", "u_FogColor", "u_FogStart"
	};

	/**
	 * Units the overlay binds: the four far colour textures, the far depth, then the scene depth.
	 * It saves and restores the texture and sampler of each of these units.
	 */
	private static final int OVERLAY_UNITS = 6;

	/**
	 * Created lazily by buffers(). While it is null, render() draws nothing and the idle count
	 * does not advance.
	 */
	private static FarGpuBuffers buffers;
	/**
	 * The terrain vertex array: the static index pattern as its element buffer, and attribute 0
	 * fed one int per instance from the instance-ids buffer.
	 */
	static int vao;

	/** The instance-ids generation, plus one, that {@link #vao} points at. */
	private static int vaoInstanceIds;

	/**
	 * An attribute-less vertex array for the overlay's three-vertex draw, created on first use.
	 */
	private static int overlayVao;
	/**
	 * 0 before creation, -1 once it was found incomplete and dropped, otherwise the framebuffer
	 * name.
	 */
	private static int overlayFramebuffer;
	/**
	 * The main target's colour texture that overlayFramebuffer was last checked with; a different
	 * texture triggers a new completeness check.
	 */
	private static int overlayColor;
	/**
	 * One nearest-filtered sampler with comparison off, bound to every overlay unit. It is created
	 * once and kept across release().
	 */
	private static int sampler;

	/** The static index pattern every quad is drawn through. */
	private static int indices;

	/** The indirect commands the selection writes, one block per region. */
	private static int commands;

	/** Records {@link #commands} was sized for. */
	private static int commandRecords;

	/** Eight ints the selection writes: the draw count of each region, then nodes and quads drawn. */
	private static int counts;

	/**
	 * One 8-int copy of the counters per ring slot, so the CPU reads an older frame's numbers
	 * while the GPU writes new ones.
	 */
	private static final int[] readback = new int[RING];
	/**
	 * Nonzero while a slot's counter copy is in flight. readBack() deletes the fence once it
	 * signals, which frees the slot for the next copy.
	 */
	private static final long[] fences = new long[RING];
	/**
	 * STAMPS timestamp queries per slot, generated once in ensureCommands() and never deleted by
	 * release().
	 */
	private static final int[] queries =
			new int[RING * STAMPS];
	/**
	 * True from the draw's end stamp until readBack() has read the slot's timings. While it is
	 * set, draw() does not stamp into that slot again.
	 */
	private static final boolean[] drawPending = new boolean[RING];

	/** Set once a frame's overlay stamps have been written into its slot. */
	private static final boolean[] overlayStamped = new boolean[RING];

	/**
	 * The slot the next draw() uses. It advances by one for every drawn frame, whether or not that
	 * frame stamped.
	 */
	private static int slot;

	/**
	 * Framebuffer for the opaque pass, built in ensureLayer(). It is nonzero exactly when the
	 * layer exists.
	 */
	private static int opaqueFramebuffer;

	/** The framebuffer the translucent pass draws into; it shares {@link #depth} with the opaque one. */
	private static int translucentFramebuffer;
	/**
	 * A 32-bit float depth texture attached to both layer framebuffers and deleted with them.
	 */
	private static int depth;

	/** What the layer was built for, so a window resize rebuilds it. */
	private static int layerWidth;
	/**
	 * Zeroed by deleteLayer(), so the next ensureLayer() always rebuilds.
	 */
	private static int layerHeight;

	/** Set by the draw, consumed by {@link #overlay}. */
	private static boolean drewThisFrame;

	/** Frames since the far terrain last drew. */
	private static int idleFrames;

	/** The draw mode the frame was drawn for. */
	private static int drawnFor;

	/** The readback slot a frame's queries were issued into, -1 when that frame stamped none, so
	 *  {@link #overlay} stamps into the same slot. */
	private static int drawSlot = -1;

	/** The frame's projection and depth planes, kept for the overlay and the pack. */
	private static final Matrix4f projection = new Matrix4f();
	/**
	 * Set each drawn frame from farNear(float) and farFar(int). The overlay's inverse projection
	 * and the pack's textures read them.
	 */
	private static float farNear;
	/**
	 * Far plane for this frame's depth mapping; at least 1024.
	 */
	private static float farFar;
	/**
	 * The far range of the last drawn frame, which the overlay uses for its range and fog start.
	 */
	private static float overlayRange;

	/* The frame counter the pack's jitter was drawn with, and how often the pack's own counter agreed. */
	private static int frameCounter;
	/**
	 * Counted in overlay() for frames drawn for the pack: all of them in jitterFrames, and those
	 * whose counter had moved on in jitterMismatches.
	 */
	static long jitterFrames;
	static long jitterMismatches;

	/**
	 * Counts frames that did GL work: every drawn frame, plus not-drawn frames where FarTextures
	 * reported a write.
	 */
	private static long glFrames;

	/**
	 * -1 means no timing has been read yet, which ms(long) prints as n/a. release() resets them to
	 * -1.
	 */
	static long selectNanos = -1L;
	static long drawNanos = -1L;
	static long overlayNanos = -1L;
	/**
	 * Filled by readBack() from the counters of the latest slot whose copy has finished.
	 */
	static int nodesDrawn;
	static long quadsDrawn;
	static int commandsDrawn;
	/**
	 * Render-thread time spent in render(). Frames that return early leave it unchanged.
	 */
	static long cpuNanos;
	static long overlayCpuNanos;

	/** Per-frame numbers, as {selection nanos, draw nanos, overlay nanos, nodes, quads, render thread
	 *  nanos, terrain frame nanos}. */
	private static final long[][] history = new long[7][HISTORY];
	/**
	 * Frames written since historyForChecks() last reset it. Entries land at historyCount %
	 * HISTORY, so the row wraps after 240.
	 */
	private static int historyCount;

	/** Run once at the start of the next overlay, for the checks. */
	public static volatile Runnable overlayProbeForChecks;

	/** Run at {@link #render}'s start, for the checks. */
	public static volatile Runnable frameStartProbeForChecks;

	/**
	 * Holds only static state, so it is never instantiated.
	 */
	private FarRenderer() {}

	/**
	 * Does the check and the compilation on the first call only; every later call returns the
	 * cached flag. render() can also clear the flag after an error, and checked stays true, so the
	 * renderer stays off from then on.
	 */
	static boolean available() {
		if (checked) return available;
		checked = true;
		GLCapabilities caps = GL.getCapabilities();
		// Checked first, because the compute and storage-buffer programs below need 4.3.
		if (!Gl.hasGl43()) {
			problem = "needs OpenGL 4.3";
			ShadersCompanion.LOGGER.warn("Shaders Companion far terrain: off, it needs OpenGL 4.3 or "
					+ "its extensions (the context reports {})", Gl.versionString());
			return (available = false);
		}
		// The core version wins over the extension. The arb flags are true only when the core
		// function is missing but the extension is present.
		arbClipControl = !caps.OpenGL45 && caps.GL_ARB_clip_control;
		clipControl = caps.OpenGL45 || caps.GL_ARB_clip_control;
		arbIndirectCount = !caps.OpenGL46 && caps.GL_ARB_indirect_parameters;
		indirectCount = caps.OpenGL46 || caps.GL_ARB_indirect_parameters;

		long t0 = System.nanoTime();
		try {
			// Every program is built inside the try, so a missing file, a compile error or a link
			// error all land in the catch and turn the renderer off.
			selectProgram = link("far select", compile(GL_COMPUTE_SHADER, "far_select.csh"));
			/* Without clip control the terrain writes logarithmic depth. */
			String depthDefine = clipControl ? ""
					: "#define LOG_DEPTH\n";
			// i == 0 is the plain terrain program and i == 1 adds CLIP. Both get the
			// logarithmic-depth define when clip control is missing.
			for (int i = 0; i < 2; i++) {
				terrainPrograms[i] = link("far terrain", compile(GL_VERTEX_SHADER, "far_terrain.vsh"),
						compile(GL_FRAGMENT_SHADER, "far_terrain.fsh",
								depthDefine + (i == 1 ? "#define CLIP\n" : "")));
				terrainUniforms[i] = uniforms(terrainPrograms[i], TERRAIN_UNIFORMS);
			}
			overlayProgram = link("far overlay",
					compile(GL_VERTEX_SHADER, "far_overlay.vsh"),
					compile(GL_FRAGMENT_SHADER, "far_overlay.fsh"));
			// The shadow and extra-view programs are compiled here as well, so their failure also
			// leaves the far terrain off.
			FarShadow.compile();
			FarViews.compile();
		} catch (RuntimeException e) {
			ShadersCompanion.LOGGER.error("Shaders Companion far terrain: its programs failed;"
					+ " the debug view is off", e);
			problem = "its shaders failed (see the log)";
			return (available = false);
		}
		// Looked up only after every program has linked.
		selectUniforms = uniforms(selectProgram, SELECT_UNIFORMS);
		overlayUniforms = uniforms(overlayProgram, OVERLAY_UNIFORMS);
		available = true;
		ShadersCompanion.LOGGER.info("Shaders Companion far terrain: drawing with {}, {}; "
				+ "programs compiled in {} ms",
				clipControl ? "reverse Z (glClipControl)" : "logarithmic depth (no glClipControl)",
				indirectCount ? "the draw count read from the GPU (indirect parameters)"
						: "a fixed draw count (no indirect parameters)",
				(System.nanoTime() - t0) / 1_000_000);
		return true;
	}

	/**
	 * The same as the three-argument form with no defines.
	 */
	static int compile(int type, String name) {
		return compile(type, name, "");
	}

	/** The defines go in after the first line, the {@code #version}. */
	static int compile(int type, String name, String defines) {
		String source;
		// try-with-resources closes the stream on every path, including the missing-file throw.
		try (InputStream in = FarRenderer.class.getResourceAsStream("/assets/shaderscompanion/shaders/" + name)) {
			if (in == null) throw new IllegalStateException("missing shader " + name);
			source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("can't read shader " + name, e);
		}
		if (!defines.isEmpty()) {
			int line = source.indexOf('\n') + 1;
			source = source.substring(0, line) + defines + source.substring(line);
		}
		int id = glCreateShader(type);
		glShaderSource(id, source);
		glCompileShader(id);
		// The info log goes into the exception message, which available() logs.
		if (glGetShaderi(id, GL_COMPILE_STATUS) == GL_FALSE) {
			String log = glGetShaderInfoLog(id);
			glDeleteShader(id);
			throw new IllegalStateException(name + " failed to compile: " + log);
		}
		return id;
	}

	/** Links and frees the stages: a program keeps its own code, so the stages are not needed after. */
	static int link(String name, int... shaders) {
		// The stages are detached and deleted whether or not the link succeeds. A failed program
		// is deleted too, so nothing is left behind on failure.
		int program = glCreateProgram();
		for (int shader : shaders) {
			glAttachShader(program, shader);
		}
		glLinkProgram(program);
		for (int shader : shaders) {
			glDetachShader(program, shader);
			glDeleteShader(shader);
		}
		if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE) {
			String log = glGetProgramInfoLog(program);
			glDeleteProgram(program);
			throw new IllegalStateException(name + " program failed to link: " + log);
		}
		return program;
	}

	/**
	 * One glGetUniformLocation per name, in array order, so each caller indexes the result by its
	 * name list's positions.
	 */
	static int[] uniforms(int program, String[] names) {
		int[] out = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			out[i] = glGetUniformLocation(program, names[i]);
		}
		return out;
	}

	static String problem() {
		return problem;
	}

	/**
	 * Creates the GPU buffers on first call. The copy-write binding is read before and put back
	 * after, falling back to 0 when the saved name is no longer a buffer.
	 */
	static FarGpuBuffers buffers() {
		if (buffers == null) {
			int saved = GL11C.glGetInteger(GL_COPY_WRITE_BUFFER_BINDING);
			buffers = new FarGpuBuffers();
			GL15C.glBindBuffer(GL_COPY_WRITE_BUFFER,
					saved != 0 && GL15C.glIsBuffer(saved) ? saved : 0);
		}
		return buffers;
	}

	/** Whether the far terrain's GPU buffers exist. */
	static boolean hasBuffers() {
		return buffers != null;
	}

	/**
	 * Frees everything the far terrain holds on the GPU and resets the frame statistics. The
	 * programs, the queries and the sampler are kept, so a later render() can recreate the rest
	 * through its ensure methods.
	 */
	static void release() {
		if (buffers != null) {
			buffers.delete();
			buffers = null;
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
		// Pending fences and flags are cleared per slot, so no readback or query is read after its
		// buffers are gone.
		for (int i = 0; i < RING; i++) {
			if (fences[i] != 0L) {
				GL32C.glDeleteSync(fences[i]);
				fences[i] = 0L;
			}
			if (readback[i] != 0) {
				GL15C.glDeleteBuffers(readback[i]);
				readback[i] = 0;
			}
			drawPending[i] = false;
			overlayStamped[i] = false;
		}
		if (vao != 0) {
			GL30C.glDeleteVertexArrays(vao);
			GL15C.glDeleteBuffers(indices);
			// vaoInstanceIds goes back to 0, so the next ensureVao() points the instance attribute
			// again.
			vao = indices = vaoInstanceIds = 0;
		}
		if (overlayVao != 0) {
			GL30C.glDeleteVertexArrays(overlayVao);
			overlayVao = 0;
		}
		// Only a real name is deleted; -1 marks a dropped framebuffer. Both cases return to 0, so
		// the overlay framebuffer is tried again after a release.
		if (overlayFramebuffer > 0) {
			GL30C.glDeleteFramebuffers(overlayFramebuffer);
		}
		overlayFramebuffer = overlayColor = 0;
		deleteLayer();
		FarShadow.release();
		FarViews.release();
		FarTextures.release();
		// -1 makes status() print n/a until new timings are read.
		overlayNanos = selectNanos = drawNanos = -1L;
		nodesDrawn = 0;
		quadsDrawn = 0L;
		commandsDrawn = 0;
		drewThisFrame = false;
		idleFrames = 0;
	}

	/** Deletes the layer framebuffers and their depth texture. */
	private static void deleteLayer() {
		// Both framebuffers are always created together, so checking the opaque one is enough.
		// Zeroing the size makes ensureLayer() rebuild.
		if (opaqueFramebuffer != 0) {
			GL30C.glDeleteFramebuffers(new int[] {opaqueFramebuffer, translucentFramebuffer});
			GL11C.glDeleteTextures(depth);
			depth = translucentFramebuffer = opaqueFramebuffer = layerHeight = layerWidth = 0;
		}
	}

	/** Bytes of the indirect commands, the counters and the static index pattern. */
	static long commandBytes() {
		// Each record has 12 commands per region, four regions, 20 bytes each; for example, 1000
		// records take 1000*12*4*20 = 960,000 bytes. A fixed 160 is added while the counters
		// exist, plus 65536*6*4 = 1,572,864 bytes once the index pattern exists.
		return commandRecords * (long) NodeMesh.RANGES * REGIONS * COMMAND_BYTES +
				(counts != 0 ? 160 : 0) +
				(indices != 0 ? PATTERN_QUADS * 6L * Integer.BYTES : 0L);
	}

	/**
	 * The per-frame entry point. It either skips the frame and counts it as idle, or runs the
	 * selection and draw and hands the result to the pack or to overlay(). Any RuntimeException
	 * turns the far terrain off for good, and the captured GL state is always restored.
	 */
	public static void render(Camera camera, Matrix4f view) {
		// Cleared first, so overlay() composites only what this call drew.
		drewThisFrame = false;
		Runnable startProbe = frameStartProbeForChecks;
		if (startProbe != null) startProbe.run();
		int mode = FarTerrain.drawMode();
		FarResidency.View v = FarTerrain.frameView();
		// On a skipped frame the idle count advances only while buffers exist and drawing is not
		// paused. The == test releases the layers once, on exactly the tenth idle frame, not on
		// every frame after.
		if (mode == FarTerrain.MODE_NONE || !FarTerrain.gpuOn() || buffers == null || paused
				|| v == null) {
			notDrawn();
			if (buffers != null && !paused && ++idleFrames == IDLE_FRAMES) {
				releaseLayers();
			}
			return;
		}
		RenderTarget main = Minecraft.m_91087_().m_91385_();
		// A zero-sized main target is treated like any other skipped frame.
		if (main.f_83915_ <= 0 || main.f_83916_ <= 0) {
			notDrawn();
			if (buffers != null && !paused && ++idleFrames == IDLE_FRAMES) {
				releaseLayers();
			}
			return;
		}
		idleFrames = 0;
		long t0 = System.nanoTime();
		glFrames++;
		// Captured before any GL call, so the finally block puts back the bindings, clip control
		// and face state even after an exception.
		FarRenderer.Saved saved = FarRenderer.Saved.capture();
		try {
			// Runs before this frame's draw, so finished slots are freed and their numbers read
			// before draw() reuses a slot.
			readBack();
			ensureLayer(main.f_83915_, main.f_83916_);
			// buffers is non-null here, which ensureCommands() relies on for the record capacity.
			ensureCommands();

			// Modes 1 and 2 feed the pack; any other nonzero mode is left to overlay() as the
			// debug view.
			boolean forPack = mode == FarTerrain.MODE_PACK || mode == FarTerrain.MODE_PACK_STILL;
			// The pack's counter plus one, wrapped at 720720. Because 720720 = 16 * 45045, the
			// 16-step jitter index runs on without a jump at the wrap.
			frameCounter = (SystemTimeUniforms.COUNTER.getAsInt() + 1) % 720720;
			/* This frame's sub-pixel jitter, from a sequence of 16. */
			int index = frameCounter % 16;
			float jitterX = 0F;
			float jitterY = 0F;
			if (mode == FarTerrain.MODE_PACK) {
				// Only mode 1 jitters. Index 0 gives fract(0.5) = 0.5, so the offset is 0. Index 1
				// gives fract(1.2548776) = 0.2548776, so the offset is (0.5097552 - 1) / width =
				// -0.4902448 / 1920 on a 1920-wide target. Offsets stay within ±1/width in clip
				// space, which is half a pixel.
				jitterX = (fract(0.5F + index * 0.7548776F) * 2F - 1F) / (float) main.f_83915_;
				jitterY = (fract(0.5F + index * 0.56984025F) * 2F - 1F) / (float) main.f_83916_;
			}
			// Nonzero only in mode 1 with the edge-fade option on. For example, a far range of
			// 4096 starts the fade at 3686.4.
			float fadeStart = mode == FarTerrain.MODE_PACK && Config.FAR_EDGE_FADE.get()
					? v.farRange() * FADE_FROM : 0F;
			draw(camera, view, v, jitterX, jitterY, fadeStart, index);
			if (forPack) {
				// Shadows and the drawn textures are written only for the pack. They use the
				// projection and planes that draw() just stored.
				float[] shadow = FarShadow.frame(camera.m_90583_(), v, buffers, topLevel(v));
				FarTextures.writeDrawn(frameCounter, farNear, farFar, v.farRange(),
						chunkRadius(v.renderDistance()), projection.m00(), projection.m11(),
						jitterX, jitterY, layerWidth, layerHeight, shadow);
			} else {
				// A frame drawn for the debug view drops the shadow and marks the pack's textures
				// as not drawn.
				FarShadow.release();
				FarTextures.writeNotDrawn();
			}
			drewThisFrame = true;
			drawnFor = mode;
		} catch (RuntimeException e) {
			problem = "stopped after an error: " + e;
			available = false;
			ShadersCompanion.LOGGER.error("Shaders Companion far terrain: drawing stopped after an error", e);
			FarTextures.writeNotDrawn();
		} finally {
			saved.restore();
		}
		// Measured only for frames that reached the draw; the early returns skip it.
		cpuNanos = System.nanoTime() - t0;
	}

	/** Releases the layer, the far textures and the shadow once the far terrain has been idle. The meshes
	 *  on the GPU are not touched. */
	private static void releaseLayers() {
		// The deletions happen outside render()'s own capture, so the GL state around them is
		// saved and put back here.
		GlState saved = GlState.capture();
		try {
			deleteLayer();
			FarTextures.release();
			FarShadow.release();
		} finally {
			saved.restore();
		}
	}

	/** A frame the far terrain does not draw, writing the not-drawn state when it is pending. */
	private static void notDrawn() {
		// Does nothing unless FarTextures has a not-drawn write pending, so idle frames usually
		// touch no GL state.
		if (!FarTextures.notDrawnPending()) return;
		GlState saved = GlState.capture();
		try {
			if (FarTextures.writeNotDrawn()) glFrames++;
		} finally {
			saved.restore();
		}
	}

	/**
	 * Keeps the fractional part in [0, 1), negatives included: fract(1.2548776) = 0.2548776 and
	 * fract(-0.25) = 0.75.
	 */
	private static float fract(float x) {
		return x - (float) Math.floor(x);
	}

	/** The near plane the far depth is built with, rising with the view. */
	static float farNear(float chunkRadius) {
		// For example, render distance 12 gives chunkRadius 176, so 22. Any radius below 16 gives
		// the floor of 2.
		return Math.max(2F, chunkRadius / 8F);
	}

	/** The far plane, shared for the same reason. */
	static float farFar(int farRange) {
		// For example, a far range of 4096 gives 16384; any range up to 256 gives 1024.
		return Math.max(1024F, (float) farRange * 4F);
	}

	/**
	 * Runs the selection, then the four indirect draws into the layer, then issues the ring slot's
	 * timestamps and counter copy. It stores the frame's projection and depth planes for overlay()
	 * and the pack.
	 */
	private static void draw(Camera camera, Matrix4f view, FarResidency.View v,
			float jitterX, float jitterY, float fadeStart, int frameIndex) {
		Vec3 position = camera.m_90583_();
		// The camera is passed as a floored block position plus a fraction in [0, 1), so
		// single-precision floats never have to hold large world coordinates.
		int bx = Mth.m_14107_(position.f_82479_);
		int by = Mth.m_14107_(position.f_82480_);
		int bz = Mth.m_14107_(position.f_82481_);
		float fx = (float) (position.f_82479_ - bx);
		float fy = (float) (position.f_82480_ - by);
		float fz = (float) (position.f_82481_ - bz);

		// Kept in the static field, because overlay() inverts this frame's projection later.
		projection.set(RenderSystem.getProjectionMatrix());
		Matrix4f viewProjection = new Matrix4f(projection).mul(view);
		/* The layer's projection: reverse Z under clip control, otherwise one that leaves clip w in z for
		 * the logarithmic depth. */
		Matrix4f layerProjection = new Matrix4f(projection);
		// Reverse Z: clip z is the constant 0.5 and clip w the view distance, so depth = 0.5 /
		// distance. That is 1 at the 0.5 near plane, 0.005 at 100 blocks, and it tends to 0 with
		// no far plane.
		if (clipControl) {
			layerProjection.m02(0F).m12(0F).m22(0F).m32(0.5F);
		} else {
			// The z row copies the w row minus one, so clip z = w - 1; a point 100 ahead has w =
			// 100 and z = 99.
			layerProjection.m02(projection.m03()).m12(projection.m13()).m22(projection.m23())
					.m32(projection.m33() - 1F);
		}
		// JOML's mul stores into layerProjection itself, so the layer matrix is now projection
		// times view.
		Matrix4f layerViewProjection = layerProjection.mul(view);
		double k = v.k();
		int top = topLevel(v);
		float chunkRadius = chunkRadius(v.renderDistance());
		farNear = farNear(chunkRadius);
		farFar = farFar(v.farRange());
		overlayRange = v.farRange();

		FarGpuBuffers b = buffers;
		int s = slot;
		// A slot whose last stamps are still unread is not stamped again. That frame has no
		// timings, and drawSlot becomes -1.
		boolean stamp = !drawPending[s];
		if (stamp) GL33C.glQueryCounter(queries[s * STAMPS], GL_TIMESTAMP);

		/* Clear the counters, and without the GPU's draw count the commands as well. */
		GL15C.glBindBuffer(GL_COPY_WRITE_BUFFER, counts);
		// The counters are zeroed every frame, before the dispatch that fills them.
		GL15C.glBufferSubData(GL_COPY_WRITE_BUFFER, 0, new int[8]);
		// With a fixed draw count, all max commands of every region are issued. Clearing the
		// buffer to zeros makes the unused ones zero-count commands that draw nothing.
		if (!indirectCount) {
			GL15C.glBindBuffer(GL_COPY_WRITE_BUFFER, commands);
			GL43C.glClearBufferData(GL_COPY_WRITE_BUFFER, GL_R32UI, GL_RED_INTEGER,
					GL_UNSIGNED_INT, (ByteBuffer) null);
		}

		Gl.useProgram(selectProgram);
		int[] u = selectUniforms;
		glUniform3i(u[0], bx, by, bz);
		glUniform3f(u[1], fx, fy, fz);
		glUniform1f(u[2], (float) k);
		glUniform1f(u[3], v.farRange());
		glUniform1i(u[4], top);
		glUniform1f(u[5], chunkRadius);
		glUniform4fv(u[6], frustumPlanes(viewProjection, null));
		glUniform1i(u[7], b.recordHigh);
		// Commands per region. The selection needs it to place region n's commands at n * max.
		glUniform1i(u[8], commandRecords * NodeMesh.RANGES);
		glUniform1i(u[9], probe == 2 ? 1 : 0);
		glUniform1f(u[10], fadeStart);
		/* No shadow directions and no extra views for the main selection. */
		glUniform1i(u[11], 0);
		glUniform3f(u[12], 0F, 0F, 0F);
		glUniform1i(u[13], 0);
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, b.records);
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 2, commands);
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 3, counts);
		// One workgroup per 64 records, rounded up; for example, 130 records dispatch 3 groups. No
		// dispatch is issued when there are no records.
		if (b.recordHigh > 0) glDispatchCompute((b.recordHigh + 63) / 64, 1, 1);
		// The commands are read as indirect arguments, the counters are copied, and both are read
		// as storage, so all three barrier bits are needed before the draws.
		glMemoryBarrier(GL_COMMAND_BARRIER_BIT | GL_BUFFER_UPDATE_BARRIER_BIT | GL_SHADER_STORAGE_BARRIER_BIT);
		if (stamp) GL33C.glQueryCounter(queries[s * STAMPS + 1], GL_TIMESTAMP);

		Gl.bindFramebuffer(GL_FRAMEBUFFER, opaqueFramebuffer);
		GlStateManager._viewport(0, 0, layerWidth, layerHeight);
		GlStateManager._disableScissorTest();
		glDisable(GL_STENCIL_TEST);
		GlStateManager._disableBlend();
		GlStateManager._colorMask(true, true, true, true);
		GlStateManager._depthMask(true);
		// Clip control is switched only for the layer; Saved.restore() puts the caller's mode
		// back.
		if (clipControl) clipControl(GL_LOWER_LEFT, GL_ZERO_TO_ONE);
		float[] zero = {0F, 0F, 0F, 0F};
		GL30C.glClearBufferfv(GL_COLOR, 0, zero);
		GL30C.glClearBufferfv(GL_COLOR, 1, zero);
		// Target 2 is cleared to 1 in its first two channels. Each pass then writes only one of
		// them, per the masks below.
		GL30C.glClearBufferfv(GL_COLOR, 2, new float[] {1F, 1F, 0F, 0F});
		// Cleared to the far end of each mapping: 0 with reverse Z and GREATER, 1 with LESS.
		GL30C.glClearBufferfv(GL_DEPTH, 0, new float[] {clipControl ? 0F : 1F});
		GlStateManager._enableDepthTest();
		GlStateManager._depthFunc(clipControl ? GL_GREATER : GL_LESS);
		GlStateManager._enableCull();
		glCullFace(GL_BACK);
		glFrontFace(GL_CCW);

		// Called after buffers exist, because the instance attribute reads buffers.instanceIds.
		ensureVao();
		GlStateManager._glBindVertexArray(vao);
		// Bindings 0, 4, 5 and 6 join 1 to 3 from the selection, so the terrain reads the records
		// and commands under the same indices.
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 0, b.geometry);
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 4, b.colours);
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 5, b.info);
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 6, b.biomes);
		glBindBuffer(GL_DRAW_INDIRECT_BUFFER, commands);
		if (indirectCount) {
			glBindBuffer(GL_PARAMETER_BUFFER, counts);
		}

		float[] matrix = layerViewProjection.get(new float[16]);
		// 1 / log2(farFar / NEAR). For example, a far range of 4096 gives log2(16384 / 0.5) = 15,
		// so about 0.0667.
		float logDepth = (float) (1.0 / (Math.log(
				Math.max((double) v.farRange() * 4.0, 1024.0) / NEAR) / Math.log(2.0)));
		// Both programs get identical uniforms here. Only u_Translucent differs, and it is set per
		// pass below.
		for (int i = 0; i < 2; i++) {
			Gl.useProgram(terrainPrograms[i]);
			int[] t = terrainUniforms[i];
			glUniformMatrix4fv(t[0], false, matrix);
			glUniform3i(t[1], bx, by, bz);
			glUniform3f(t[2], fx, fy, fz);
			glUniform1i(t[3], b.stateCount);
			glUniform1i(t[4], b.biomeCount);
			glUniform1f(t[6], chunkRadius);
			glUniform1f(t[7], logDepth);
			glUniform1f(t[8], NEAR);
			glUniform2f(t[9], jitterX, jitterY);
			glUniform4f(t[10], view.m02(), view.m12(), view.m22(), view.m32());
			// The usual OpenGL perspective depth terms for farNear and farFar. With n = 22 and f =
			// 16384 they are about 1.0027 and 44.06.
			glUniform2f(t[11], (farFar + farNear) / (farFar - farNear),
					2F * farFar * farNear / (farFar - farNear));
			glUniform1f(t[12], farNear);
			glUniform1f(t[13], fadeStart);
			glUniform1f(t[14], v.farRange());
			glUniform1i(t[15], frameIndex);
			glUniform1f(t[16], Float.isNaN(plantShadeForChecks)
					? PLANT_SHADE : plantShadeForChecks);
			// Two distances derived from k: k * 1.25, then the larger of that plus one and 2k -
			// 32. With k = 64 they are 80 and 96; with k = 16, 20 and 21. The second always
			// exceeds the first by at least 1.
			glUniform2f(t[17], (float) (k * 1.25),
					(float) Math.max(k * 1.25 + 1.0, k * 2.0 - 32.0));
			glUniform1i(t[18], StateColors.waterState());
			glUniform1i(t[19], seaLevel());
			glUniform1f(t[20], waterSurfaceOff ? 0F : 1F);
		}
		int max = commandRecords * NodeMesh.RANGES;
		// Rasterization is turned off only when it was on, so the disable afterwards never changes
		// a discard the caller had set.
		boolean discard = probe == 1 && !GL11C.glIsEnabled(GL_RASTERIZER_DISCARD);
		if (discard) GL11C.glEnable(GL_RASTERIZER_DISCARD);
		/* Target 2 takes one channel from the opaque pass and another from the translucent one. */
		GL30C.glColorMaski(2, true, false, false, false);
		// Region = pass * 2 + variant: 0 opaque plain, 1 opaque with CLIP, 2 translucent plain, 3
		// translucent with CLIP. Each region starts region * max * 20 bytes into the commands, and
		// its GPU draw count is the int at region * 4 in the counters.
		for (int pass = 0; pass < 2; pass++) {
			if (pass == 1) {
				// Only the colour targets are cleared, so the translucent pass depth-tests against
				// the opaque pass's depth in the shared texture.
				Gl.bindFramebuffer(GL_FRAMEBUFFER, translucentFramebuffer);
				GL30C.glClearBufferfv(GL_COLOR, 0, zero);
				GL30C.glClearBufferfv(GL_COLOR, 1, zero);
				GL30C.glColorMaski(2, false, true, false, false);
			}
			for (int variant = 0; variant < 2; variant++) {
				int region = pass * 2 + variant;
				Gl.useProgram(terrainPrograms[variant]);
				GL20C.glUniform1i(terrainUniforms[variant][5], pass);
				long offset = (long) region * max * COMMAND_BYTES;
				// A fixed count issues all max commands, relying on the cleared ones being empty.
				// The count forms read the region's count from the parameter buffer, with max as
				// the upper bound.
				if (!indirectCount) {
					GL43C.glMultiDrawElementsIndirect(GL_TRIANGLES, GL_UNSIGNED_INT, offset, max,
							COMMAND_BYTES);
				} else if (arbIndirectCount) {
					ARBIndirectParameters.glMultiDrawElementsIndirectCountARB(
							GL_TRIANGLES, GL_UNSIGNED_INT, offset, (long) region * Integer.BYTES,
							max, COMMAND_BYTES);
				} else {
					GL46C.glMultiDrawElementsIndirectCount(GL_TRIANGLES, GL_UNSIGNED_INT, offset,
							(long) region * Integer.BYTES, max, COMMAND_BYTES);
				}
			}
		}
		if (discard) GL11C.glDisable(GL_RASTERIZER_DISCARD);
		// glColorMask sets every draw buffer, undoing the per-target masks on target 2.
		GL11C.glColorMask(true, true, true, true);
		// The end stamp marks the slot pending and clears its overlay flag; overlay() may then
		// stamp into the same slot through drawSlot.
		if (stamp) {
			GL33C.glQueryCounter(queries[s * STAMPS + 2], GL_TIMESTAMP);
			drawPending[s] = true;
			overlayStamped[s] = false;
			drawSlot = s;
		} else {
			drawSlot = -1;
		}

		/* The counters are copied into the slot's readback, unless the slot's last copy is still unread. */
		if (fences[s] == 0L) {
			GL15C.glBindBuffer(GL_COPY_READ_BUFFER, counts);
			GL15C.glBindBuffer(GL_COPY_WRITE_BUFFER, readback[s]);
			GL31C.glCopyBufferSubData(GL_COPY_READ_BUFFER, GL_COPY_WRITE_BUFFER, 0, 0, 8 * Integer.BYTES);
			fences[s] = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
		}
		// The slot advances on every drawn frame, so four frames pass before a slot's queries and
		// readback are reused.
		slot = (s + 1) % RING;
	}

	/** The frustum's planes but the far one, and a sixth: {@code cut} when given, otherwise a plane that
	 *  passes everything. */
	static float[] frustumPlanes(Matrix4f matrix, float[] cut) {
		float[] planes = new float[24];
		Vector4f plane = new Vector4f();
		for (int i = 0; i < 5; i++) {
			matrix.frustumPlane(i, plane);
			planes[i * 4] = plane.x;
			planes[i * 4 + 1] = plane.y;
			planes[i * 4 + 2] = plane.z;
			planes[i * 4 + 3] = plane.w;
		}
		if (cut != null) System.arraycopy(cut, 0, planes, 20, 4);
		else planes[23] = 1F;
		return planes;
	}

	/**
	 * Goes through the extension's entry point only when that is the one available() found.
	 */
	static void clipControl(int origin, int mode) {
		if (arbClipControl) ARBClipControl.glClipControl(origin, mode);
		else GL45C.glClipControl(origin, mode);
	}

	/**
	 * For example, render distance 12 gives 11 * 16 = 176 blocks; a distance of 0 or 1 gives 0.
	 */
	static float chunkRadius(int renderDistance) {
		return Math.max(0, renderDistance - 1) * 16F;
	}

	/** The highest level whose start, {@code k * 2^level}, is inside the far range. */
	static int topLevel(FarResidency.View v) {
		double k = v.k();
		int top = 0;
		for (int level = 1; level < Node.LEVELS; level++) {
			if (k * (1 << level) < v.farRange()) top = level;
		}
		return top;
	}

	/**
	 * Rebuilds only when the layer is missing or the target size changed. FarTextures is sized
	 * first, because both framebuffers attach its textures.
	 */
	private static void ensureLayer(int width, int height) {
		if (opaqueFramebuffer != 0 && width == layerWidth && height == layerHeight) return;
		deleteLayer();
		FarTextures.ensureSize(width, height);
		depth = texture(GL_DEPTH_COMPONENT32F, width, height);
		/* One depth texture for both, so the translucent pass tests against the opaque one. */
		opaqueFramebuffer = framebuffer(FarTextures.albedo(), FarTextures.data(), "opaque");
		translucentFramebuffer =
				framebuffer(FarTextures.translucentAlbedo(), FarTextures.translucentData(), "translucent");
		layerWidth = width;
		layerHeight = height;
	}

	/**
	 * Attaches albedo, data and FarTextures' depth texture as colours 0 to 2, with the shared
	 * depth texture as the depth buffer. An incomplete framebuffer throws, which render() turns
	 * into the renderer stopping.
	 */
	private static int framebuffer(int albedo, int data, String name) {
		int id = GL30C.glGenFramebuffers();
		Gl.bindFramebuffer(GL_FRAMEBUFFER, id);
		GL30C.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, albedo, 0);
		GL30C.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT1, GL_TEXTURE_2D, data, 0);
		GL30C.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT2, GL_TEXTURE_2D,
				FarTextures.depth(), 0);
		GL30C.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, depth, 0);
		glDrawBuffers(new int[] {GL_COLOR_ATTACHMENT0, GL_COLOR_ATTACHMENT1, GL_COLOR_ATTACHMENT2});
		int status = GL30C.glCheckFramebufferStatus(GL_FRAMEBUFFER);
		if (status != GL_FRAMEBUFFER_COMPLETE) {
			throw new IllegalStateException("far %s layer framebuffer incomplete: 0x%s".formatted(
					name, Integer.toHexString(status)));
		}
		return id;
	}

	/**
	 * A single-level texture with immutable storage, nearest filtering and clamped edges, so each
	 * pixel reads back exactly as written.
	 */
	private static int texture(int format, int width, int height) {
		int id = GL11C.glGenTextures();
		GL11C.glBindTexture(GL_TEXTURE_2D, id);
		GL42C.glTexStorage2D(GL_TEXTURE_2D, 1, format, width, height);
		GL11C.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		GL11C.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		GL11C.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		GL11C.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		GL11C.glBindTexture(GL_TEXTURE_2D, 0);
		return id;
	}

	/**
	 * The counters and the four readbacks are created together, once. The command buffer is
	 * recreated with fresh contents whenever the record capacity changes; for example, 500 records
	 * take 500*12*4*20 = 480,000 bytes.
	 */
	private static void ensureCommands() {
		if (counts == 0) {
			counts = GL15C.glGenBuffers();
			GL15C.glBindBuffer(GL_COPY_WRITE_BUFFER, counts);
			GL15C.glBufferData(GL_COPY_WRITE_BUFFER, 8L * Integer.BYTES, GL_DYNAMIC_DRAW);
			/* One readback per ring slot. */
			for (int i = 0; i < RING; i++) {
				readback[i] = GL15C.glGenBuffers();
				GL15C.glBindBuffer(GL_COPY_WRITE_BUFFER, readback[i]);
				GL15C.glBufferData(GL_COPY_WRITE_BUFFER, 8L * Integer.BYTES,
						GL_STREAM_READ);
			}
			// The queries are generated only once; release() keeps them, and this check stops them
			// being generated again.
			if (queries[0] == 0) GL15C.glGenQueries(queries);
		}
		int records = buffers.recordCapacity;
		if (commands == 0 || commandRecords != records) {
			if (commands != 0) GL15C.glDeleteBuffers(commands);
			commands = GL15C.glGenBuffers();
			GL15C.glBindBuffer(GL_COPY_WRITE_BUFFER, commands);
			GL15C.glBufferData(GL_COPY_WRITE_BUFFER,
					records * (long) NodeMesh.RANGES * REGIONS * COMMAND_BYTES, GL_DYNAMIC_DRAW);
			commandRecords = records;
		}
	}

	/**
	 * Builds the vertex array and index pattern once, then points instance attribute 0 at the
	 * current instance-ids buffer whenever its generation changes.
	 */
	static void ensureVao() {
		if (vao == 0) {
			vao = GL30C.glGenVertexArrays();

			/* Two triangles per quad over four vertices each. */
			int[] pattern = new int[PATTERN_QUADS * 6];
			// Quad q uses vertices 4q to 4q+3; for example, quad 1 gives 4,5,6 and 4,6,7. The
			// 65536 quads cover 262144 vertices with 393216 indices.
			for (int q = 0; q < PATTERN_QUADS; q++) {
				pattern[q * 6] = q * 4;
				pattern[q * 6 + 1] = q * 4 + 1;
				pattern[q * 6 + 2] = q * 4 + 2;
				pattern[q * 6 + 3] = q * 4;
				pattern[q * 6 + 4] = q * 4 + 2;
				pattern[q * 6 + 5] = q * 4 + 3;
			}
			indices = GL15C.glGenBuffers();
			GlStateManager._glBindVertexArray(vao);
			GL15C.glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indices);
			GL15C.glBufferData(GL_ELEMENT_ARRAY_BUFFER, pattern, GL_STATIC_DRAW);
			// 0 never matches a generation plus one, so a new vertex array always gets its
			// instance attribute set below.
			vaoInstanceIds = 0;
		}
		/* Re-point the instance attribute whenever the instance-ids buffer has a new generation. */
		if (vaoInstanceIds != buffers.instanceIdsGeneration + 1) {
			GlStateManager._glBindVertexArray(vao);
			GL15C.glBindBuffer(GL_ARRAY_BUFFER, buffers.instanceIds);
			glEnableVertexAttribArray(0);
			// One int per instance, read as an integer attribute with divisor 1, so each drawn
			// instance gets its own id.
			glVertexAttribIPointer(0, 1, GL_INT, 4, 0L);
			Gl.vertexAttribDivisor(0, 1);
			vaoInstanceIds = buffers.instanceIdsGeneration + 1;
		}
	}

	/**
	 * Polls every slot with a zero timeout and never waits. Counter copies and timestamps are read
	 * only once the GPU has finished them. When several slots are ready in one call, the
	 * highest-indexed slot's counters are the ones kept.
	 */
	private static void readBack() {
		FarShadow.readBack();
		for (int i = 0; i < RING; i++) {
			if (fences[i] != 0L) {
				int status = glClientWaitSync(fences[i], 0, 0L);
				if (status == GL_ALREADY_SIGNALED || status == GL_CONDITION_SATISFIED) {
					int[] c = new int[8];
					GL15C.glBindBuffer(GL_COPY_READ_BUFFER, readback[i]);
					GL15C.glGetBufferSubData(GL_COPY_READ_BUFFER, 0, c);
					glDeleteSync(fences[i]);
					fences[i] = 0L;
					// c[0] to c[3] are the four regions' draw counts, c[4] the nodes and c[5] the
					// quads, read as unsigned.
					commandsDrawn = c[0] + c[1] + c[2] + c[3];
					nodesDrawn = c[4];
					quadsDrawn = Integer.toUnsignedLong(c[5]);
				}
			}
			/* A slot's timings are read once its last stamp, the overlay's when it has one, is there. */
			int last = i * STAMPS + (overlayStamped[i] ? 4 : 2);
			if (drawPending[i]
					&& GL15C.glGetQueryObjecti(queries[last],
					GL_QUERY_RESULT_AVAILABLE) != 0) {
				long t0 = GL33C.glGetQueryObjecti64(queries[i * STAMPS], GL_QUERY_RESULT);
				long t1 = GL33C.glGetQueryObjecti64(queries[i * STAMPS + 1], GL_QUERY_RESULT);
				long t2 = GL33C.glGetQueryObjecti64(queries[i * STAMPS + 2], GL_QUERY_RESULT);
				// GL timestamps are in nanoseconds: stamp 1 closes the selection and opens the
				// draw.
				selectNanos = t1 - t0;
				drawNanos = t2 - t1;
				if (overlayStamped[i]) {
					overlayNanos = GL33C.glGetQueryObjecti64(queries[i * STAMPS + 4], GL_QUERY_RESULT)
							- GL33C.glGetQueryObjecti64(queries[i * STAMPS + 3], GL_QUERY_RESULT);
				}
				drawPending[i] = false;
				overlayStamped[i] = false;
				// When this slot had no overlay stamp, the row records whatever overlayNanos held
				// before.
				int at = historyCount % HISTORY;
				history[0][at] = selectNanos;
				history[1][at] = drawNanos;
				history[2][at] = overlayNanos;
				history[3][at] = nodesDrawn;
				history[4][at] = quadsDrawn;
				history[5][at] = cpuNanos;
				history[6][at] = FarTerrain.terrainFrameNanos();
				historyCount++;
			}
		}
	}

	/** Composites the far layers over the screen for the debug view, when the frame was drawn and not for
	 *  the pack. For a frame drawn for the pack it counts whether the pack's frame counter matched the one
	 *  the jitter was drawn with. The sampler, texture and vertex array bindings are put back after. */
	public static void overlay() {
		if (!drewThisFrame) return;
		drewThisFrame = false;
		// Pack frames only count the jitter check: a mismatch means the pack's counter differs
		// from the one the jitter was drawn with.
		if (drawnFor == FarTerrain.MODE_PACK || drawnFor == FarTerrain.MODE_PACK_STILL) {
			jitterFrames++;
			if (SystemTimeUniforms.COUNTER.getAsInt() != frameCounter) jitterMismatches++;
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		RenderTarget main = mc.m_91385_();

		/* Only at the size the layer was drawn at. */
		if (main.f_83915_ != layerWidth || main.f_83916_ != layerHeight) return;

		// Cleared before running, so the probe runs for one overlay only.
		Runnable probe = overlayProbeForChecks;
		if (probe != null) {
			overlayProbeForChecks = null;
			probe.run();
		}
		long t0 = System.nanoTime();
		// -1 when this frame's draw did not stamp, in which case the overlay issues no stamps
		// either.
		int s = drawSlot;
		GlState saved = GlState.capture();
		int vaoBefore = GL11C.glGetInteger(GL_VERTEX_ARRAY_BINDING);
		int[] textures = new int[OVERLAY_UNITS];
		int[] samplers = new int[OVERLAY_UNITS];
		try {
			// The texture and sampler of all six units are recorded before any are changed, for
			// the finally block.
			for (int unit = 0; unit < OVERLAY_UNITS; unit++) {
				glActiveTexture(GL_TEXTURE0 + unit);
				textures[unit] = GL11C.glGetInteger(GL_TEXTURE_BINDING_2D);
				samplers[unit] = GL11C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
			}
			Gl.activeTexture(GL_TEXTURE0);

			if (s >= 0) GL33C.glQueryCounter(queries[s * STAMPS + 3], GL_TIMESTAMP);

			// Created once and never deleted here; all six units share it.
			if (sampler == 0) {
				sampler = GL33C.glGenSamplers();
				GL33C.glSamplerParameteri(sampler, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
				GL33C.glSamplerParameteri(sampler, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
				GL33C.glSamplerParameteri(sampler, GL_TEXTURE_COMPARE_MODE, GL_NONE);
			}
			// No attributes are set on it, so the three vertices take their positions from the
			// program alone.
			if (overlayVao == 0) overlayVao = GL30C.glGenVertexArrays();

			/* The scene's depth, unless the debug view is shown alone. */
			int sceneDepth = alone ? 0 : main.m_83980_();
			int[] bind = {FarTextures.albedo(), FarTextures.data(),
					FarTextures.translucentAlbedo(), FarTextures.translucentData(),
					FarTextures.depth(), sceneDepth};
			for (int unit = 0; unit < OVERLAY_UNITS; unit++) {
				Gl.activeTexture(GL_TEXTURE0 + unit);
				Gl.bindTexture(bind[unit]);
				GL33C.glBindSampler(unit, sampler);
			}
			Gl.activeTexture(GL_TEXTURE0);
			/* While the scene's depth is sampled, draw through a framebuffer that has only the colour. */
			Gl.bindFramebuffer(GL_FRAMEBUFFER,
					sceneDepth != 0 ? overlayFramebuffer(main) : main.f_83920_);
			GlStateManager._viewport(0, 0, main.f_83915_, main.f_83916_);
			GlStateManager._disableScissorTest();
			GlStateManager._disableDepthTest();
			GlStateManager._depthMask(false);
			GlStateManager._disableCull();
			GlStateManager._disableBlend();
			glDisable(GL_STENCIL_TEST);
			GlStateManager._colorMask(true, true, true, true);

			Gl.useProgram(overlayProgram);
			int[] u = overlayUniforms;
			/* The inverse projection, with its depth row set for the far depth planes. */
			Matrix4f inverse = new Matrix4f(projection).invert();
			// The depth row is rebuilt for farNear and farFar, so depths from the far layer
			// unproject correctly. With n = 22 and f = 16384 the two entries are about -0.0227 and
			// 0.0228.
			inverse.m23(-(farFar - farNear) / (2F * farFar * farNear))
					.m33((farFar + farNear) / (2F * farFar * farNear));
			glUniformMatrix4fv(u[0], false, inverse.get(new float[16]));
			glUniform2f(u[1], main.f_83915_, main.f_83916_);
			glUniform1i(u[2], alone ? 1 : 0);
			glUniform1i(u[3], sceneDepth != 0 ? 1 : 0);
			float partial = mc.m_91296_();
			float sunAngle = mc.f_91073_ == null ? 0F : mc.f_91073_.m_46490_(partial);
			glUniform3f(u[4], -Mth.m_14031_(sunAngle), Mth.m_14089_(sunAngle), 0F);
			// (x - 0.2) / 0.8 clamped to [0, 1]: 0.6 gives 0.5, and anything at or below 0.2 gives
			// 0. It is 1 while f_91073_ is null.
			float daylight = mc.f_91073_ == null ? 1F
					: Mth.m_14036_((mc.f_91073_.m_104805_(partial) - 0.2F) / 0.8F, 0F, 1F);
			glUniform1f(u[5], daylight);
			glUniform1f(u[6], overlayRange);
			// The fog colour is clamped to [0, 1] before upload.
			float[] fogColor = RenderSystem.getShaderFogColor();
			glUniform3f(u[7], Mth.m_14036_(fogColor[0], 0F, 1F), Mth.m_14036_(fogColor[1], 0F, 1F),
					Mth.m_14036_(fogColor[2], 0F, 1F));
			// Fog starts at a quarter of the far range, for example 1024 of 4096.
			glUniform1f(u[8], overlayRange * 0.25F);

			GlStateManager._glBindVertexArray(overlayVao);
			GL11C.glDrawArrays(GL_TRIANGLES, 0, 3);

			// Setting overlayStamped makes readBack() wait for stamp 4 and read the overlay's
			// time.
			if (s >= 0) {
				GL33C.glQueryCounter(queries[s * STAMPS + 4], GL_TIMESTAMP);
				overlayStamped[s] = true;
			}
		} finally {
			// Units are restored from 5 down to 0, so unit 0 is active last. A sampler that no
			// longer exists is rebound as 0. Unit 0's texture is left to saved.restore().
			for (int unit = OVERLAY_UNITS - 1; unit >= 0; unit--) {
				GL33C.glBindSampler(unit, samplers[unit] == 0 || !GL33C.glIsSampler(samplers[unit])
						? 0 : samplers[unit]);
				/* Unit 0 is left to the saved state. */
				if (unit > 0) {
					Gl.activeTexture(GL_TEXTURE0 + unit);
					Gl.bindTextureIfAlive(textures[unit]);
				}
			}
			saved.restore();
			// The vertex array is put back last, falling back to 0 when the saved one has been
			// deleted.
			GlStateManager._glBindVertexArray(vaoBefore != 0 && GL30C.glIsVertexArray(vaoBefore)
					? vaoBefore : 0);
		}
		overlayCpuNanos = System.nanoTime() - t0;
	}

	/** A framebuffer over the main target's colour alone, checked whenever that colour texture changes.
	 *  Where it is incomplete it is dropped for good and the main target's own framebuffer is used. */
	private static int overlayFramebuffer(RenderTarget main) {
		// -1 marks a framebuffer dropped as incomplete, so the main target's own framebuffer is
		// used from then on.
		if (overlayFramebuffer < 0) return main.f_83920_;
		if (overlayFramebuffer == 0) {
			overlayFramebuffer = GL30C.glGenFramebuffers();
			overlayColor = 0;
		}
		Gl.bindFramebuffer(GL_FRAMEBUFFER, overlayFramebuffer);
		int color = main.m_83975_();
		// The colour is attached on every call. Completeness is checked only when the texture
		// differs from the last one checked.
		GL30C.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, color, 0);
		if (color != overlayColor) {
			glDrawBuffers(GL_COLOR_ATTACHMENT0);
			int status = GL30C.glCheckFramebufferStatus(GL_FRAMEBUFFER);
			if (status != GL_FRAMEBUFFER_COMPLETE) {
				ShadersCompanion.LOGGER.warn("Shaders Companion far terrain: the debug view's framebuffer is incomplete (0x{}); drawing it into the screen's own", Integer.toHexString(status));
				GL30C.glDeleteFramebuffers(overlayFramebuffer);
				overlayFramebuffer = -1;
				return main.f_83920_;
			}
			overlayColor = color;
		}
		return overlayFramebuffer;
	}

	/** One line saying where the far terrain stands, for the log and the checks. */
	static String status() {
		if (problem != null) return "the far terrain can't draw: " + problem;
		FarGpuBuffers b = buffers;
		if (b == null) return "nothing on the GPU yet";
		boolean forPack = drawnFor == FarTerrain.MODE_PACK || drawnFor == FarTerrain.MODE_PACK_STILL;
		// Pack frames do no overlay, so their overlay time is left out.
		String overlay =
				forPack ? ""
						: String.format(", overlay %s", ms(overlayNanos));
		String jitter =
				jitterFrames == 0L ? ""
						: String.format("; the frame counter was Oculus's in %d of %d frames "
								+ "drawn for the pack", jitterFrames - jitterMismatches, jitterFrames);
		return String.format(
				"%d meshes on the GPU (%.1f MB of %.0f MB%s), %d drawn (%d quads, %d draws), "
						+ "GPU %s (selection %s, draw %s%s), uploads %.1f MB a second%s, "
						+ "render thread %.0f us a frame for the draw%s%s%s%s",
				b.meshesOnGpu(), b.geometryBytesUsed() / 1048576.0, b.geometryBytes / 1048576.0,
				b.dirtyCount() > 0 ? ", " + b.dirtyCount() + " waiting to upload" : "",
				nodesDrawn, quadsDrawn, commandsDrawn,
				ms(selectNanos < 0 ? -1L : selectNanos + drawNanos), ms(selectNanos), ms(drawNanos),
				overlay, b.lastSecondBytes / 1048576.0,
				b.noRoom > 0 ? ", " + b.noRoom + " meshes waiting for room in farGpuMb" : "",
				cpuNanos / 1000.0, forPack ? "" : String.format(", %.0f for the overlay",
						overlayCpuNanos / 1000.0), jitter, alone ? "; shown alone" : "",
				FarShadow.status());
	}

	/**
	 * For example, 1,500,000 nanoseconds prints as "1.50 ms"; any negative value prints as n/a.
	 */
	private static String ms(long nanos) {
		return nanos < 0L ? "n/a" : String.format("%.2f ms", nanos / 1.0e6);
	}

	/**
	 * 1 turns rasterization off for the draws, 2 asks the selection for one quad per command, and
	 * any other value does neither.
	 */
	public static void probeForChecks(int which) {
		probe = which;
	}

	public static void pauseForChecks(boolean pause) {
		paused = pause;
	}

	public static void plantShadeForChecks(float factor) {
		plantShadeForChecks = factor;
	}

	public static void aloneForChecks(boolean show) {
		alone = show;
	}

	/** Frames added to the timing history since it was last read. */
	public static int framesForChecks() {
		return historyCount;
	}

	/** Median and maximum of each history row over the last {@link #HISTORY} frames at most, then how many
	 *  frames that was. Reading it starts the count again. */
	public static long[] historyForChecks() {
		// After a reset, writes start again at index 0. So the first n entries are exactly the
		// frames since the last read, or the whole ring once it has wrapped.
		int n = Math.min(historyCount, HISTORY);
		long[] out = new long[15];
		for (int k = 0; k < 7; k++) {
			long[] values = Arrays.copyOf(history[k], n);
			Arrays.sort(values);
			// The upper median for an even count: with n = 4, sorted index 2. out holds median and
			// maximum pairs for the seven rows, then n at index 14.
			out[k * 2] = n == 0 ? 0L : values[n / 2];
			out[k * 2 + 1] = n == 0 ? 0L : values[n - 1];
		}
		out[14] = n;
		historyCount = 0;
		return out;
	}

	/** {frames drawn for the pack, frames whose counter did not match}. */
	public static long[] jitterForChecks() {
		return new long[] {jitterFrames, jitterMismatches};
	}

	public static long glFramesForChecks() {
		return glFrames;
	}

	/** {far near plane, far plane, frame counter}. */
	public static float[] depthPlanesForChecks() {
		// Returned as floats, so the frame counter travels in a float as well.
		return new float[] {farNear, farFar, frameCounter};
	}

	/** {geometry bytes, geometry bytes used, all far-terrain bytes held}. */
	public static long[] memoryForChecks() {
		FarGpuBuffers b = buffers;
		// Three zeros while nothing is on the GPU.
		if (b == null) return new long[3];
		return new long[] {b.geometryBytes, b.geometryBytesUsed(),
			b.bytesAllocated() + commandBytes() + layerBytes() + FarShadow.bytes()};
	}

	public static long[] shadowNumbersForChecks() {
		return FarShadow.numbersForChecks();
	}

	/** Bytes of the far textures and the layer's depth texture. */
	static long layerBytes() {
		// Four bytes a pixel for the 32-bit float depth; for example, 1920 * 1080 * 4 = 8,294,400
		// bytes.
		return FarTextures.layerBytes() + (long) layerWidth * layerHeight * 4L;
	}

	/** The GL state the draw changes, so it can be put back. */
	record Saved(GlState state, int vao, int arrayBuffer, int copyRead, int copyWrite,
			int drawIndirect, int parameter, int storage, int[] storageIndexed,
			long[] storageStart, long[] storageSize, int clipOrigin, int clipDepth,
			int cullFace, int frontFace) {

		/**
		 * Reads the seven storage binding points with their ranges, along with every other binding
		 * draw() changes. The parameter binding and the clip mode are queried only where the
		 * context has them; otherwise they are stored as 0.
		 */
		static Saved capture() {
			GlState state = GlState.capture();
			int[] indexed = new int[7];
			long[] start = new long[7];
			long[] size = new long[7];
			for (int i = 0; i < 7; i++) {
				indexed[i] = GL30C.glGetIntegeri(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING, i);
				start[i] = GL32C.glGetInteger64i(GL43C.GL_SHADER_STORAGE_BUFFER_START, i);
				size[i] = GL32C.glGetInteger64i(GL43C.GL_SHADER_STORAGE_BUFFER_SIZE, i);
			}
			return new Saved(state, GL11C.glGetInteger(GL_VERTEX_ARRAY_BINDING),
					GL11C.glGetInteger(GL_ARRAY_BUFFER_BINDING),
					GL11C.glGetInteger(GL_COPY_READ_BUFFER_BINDING),
					GL11C.glGetInteger(GL_COPY_WRITE_BUFFER_BINDING),
					GL11C.glGetInteger(GL_DRAW_INDIRECT_BUFFER_BINDING),
					indirectCount ? GL11C.glGetInteger(GL_PARAMETER_BUFFER_BINDING) : 0,
					GL11C.glGetInteger(GL43C.GL_SHADER_STORAGE_BUFFER_BINDING), indexed,
					start, size,
					clipControl ? GL11C.glGetInteger(GL_CLIP_ORIGIN) : 0,
					clipControl ? GL11C.glGetInteger(GL_CLIP_DEPTH_MODE) : 0,
					GL11C.glGetInteger(GL_CULL_FACE_MODE), GL11C.glGetInteger(GL_FRONT_FACE));
		}

		void restore() {
			// A clipOrigin of 0 means clip control was not captured, so nothing is set back.
			if (clipControl && clipOrigin != 0) clipControl(clipOrigin, clipDepth);
			glCullFace(cullFace);
			glFrontFace(frontFace);
			/* A ranged binding is put back with its range, anything else by its base. */
			for (int i = 0; i < 7; i++) {
				int buffer = alive(storageIndexed[i]);
				// A binding with a nonzero size was bound with a range, so it is restored with
				// that range. Base bindings report size 0 and are restored by base.
				if (buffer != 0 && storageSize[i] > 0L) {
					GL30C.glBindBufferRange(GL43C.GL_SHADER_STORAGE_BUFFER, i, buffer,
							storageStart[i], storageSize[i]);
				} else {
					GL30C.glBindBufferBase(GL43C.GL_SHADER_STORAGE_BUFFER, i, buffer);
				}
			}
			GL15C.glBindBuffer(GL43C.GL_SHADER_STORAGE_BUFFER, alive(storage));
			GL15C.glBindBuffer(GL_DRAW_INDIRECT_BUFFER, alive(drawIndirect));
			if (indirectCount) {
				GL15C.glBindBuffer(GL_PARAMETER_BUFFER, alive(parameter));
			}
			GL15C.glBindBuffer(GL_COPY_READ_BUFFER, alive(copyRead));
			GL15C.glBindBuffer(GL_COPY_WRITE_BUFFER, alive(copyWrite));
			// The mask is set both in GlStateManager's cache and directly in GL, so the two agree
			// before the saved state is put back.
			GlStateManager._colorMask(true, true, true, true);
			GL11C.glColorMask(true, true, true, true);
			state.restore();
			GlStateManager._glBindVertexArray(vao != 0 && GL30C.glIsVertexArray(vao) ? vao : 0);
			GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, alive(arrayBuffer));
		}

		/** The buffer if it still exists, otherwise 0. */
		private static int alive(int buffer) {
			// Stops a binding from being restored to a buffer deleted in the meantime.
			return buffer != 0 && GL15C.glIsBuffer(buffer) ? buffer : 0;
		}
	}
}
