/*
 * Keeps a wrapped window of world sections mirrored in three integer 3D textures, plus an info
 * record telling a shader pack where the window lies. Each frame, update checks the config, the
 * pack and demand, restarts on a new world or size, then walks the nearest-first offsets and
 * builds every stale or dirty slot until the time budget runs out, plus one refresh build. A build
 * fills three section-sized upload buffers from per-state descriptions cached by block state id,
 * adds near-fine detail from the ring of neighbouring cubes, hashes the result and uploads only
 * when it changed. All state is static and shared between these steps, and the GL calls need a
 * current context.
 */
package com.dorvovo.shaderscompanion.client;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.function.IntSupplier;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL44C;
import org.lwjgl.system.MemoryUtil;

/**
 * Mirrors the blocks around the camera into 3D textures a shader pack can sample: per cube the light
 * levels, fluid, material and class bits in one texture, a 4x4x4 collision mask in a second and the
 * detail flags in a third. The window wraps around the camera section by section, sections are rebuilt
 * nearest first within a per-frame time budget, and a small info texture tells the pack where the
 * window lies.
 */
public final class Lattice {
	/** The version of the info record layout. */
	static final int PROTOCOL = 1;

	/** Marks a valid info record. */
	static final int MAGIC = 4242;

	/** The lattice's height in blocks. */
	static final int HEIGHT = 128;

	/** The lattice texture names a shader pack might read. */
	static final String CELLS = "lattice_cells", SHAPE = "lattice_shape", DETAIL = "lattice_detail";

	/** Material bits of a cell word. */
	private static final int WATER = 1 << 12, LAVA = 1 << 13, SEE_THROUGH = 1 << 14, NO_COLLISION = 1 << 15;

	/** The material class index's place in a cell word. */
	private static final int CLASS_SHIFT = 16, CLASS_BITS = 0xFFF << CLASS_SHIFT;

	/** The bits of a cell word that come from the block state. */
	private static final int STATE_BITS = 0x0FFFFF00;

	/** The validity bit of a cell word. */
	private static final int VALID = 1 << 31;

	/** How much a box must overlap a sub-cube cell, in blocks, for the cell to be filled. */
	private static final double CELL_OVERLAP = 1D / (1 << 6);

	/** The slot value of a slot that holds no section. */
	private static final long NONE = 1L << 63;

	/** Whether the shader pack reads the lattice textures. */
	private static final TextureDemand demand = new TextureDemand(CompanionTexture.LATTICE);

	/** Whether the shader pack reads the open field textures. */
	private static final TextureDemand fieldDemand = new TextureDemand(CompanionTexture.LATTICE_FIELD);

	/**
	 * Texture names are 0 until start creates them. Size is the window width in blocks and
	 * sectionsXZ is size / 16. log2Size counts size's trailing zeros, so 256 gives 16 sections and
	 * 8.
	 */
	private static int cellsTexture, shapeTexture, detailTexture, size, log2Size, sectionsXZ;

	/**
	 * Eight sections make up HEIGHT's 128 blocks. Update puts the window's bottom four sections
	 * below the camera's section.
	 */
	private static final int SECTIONS_Y = 8;

	/** The section each slot holds, slots wrapping around the camera. */
	private static long[] slotSection;

	/**
	 * Set by the mark methods and cleared by build. While it is null, before the first start,
	 * marks are ignored.
	 */
	private static boolean[] slotDirty;

	/** Hashes of what each slot was last built from, all of it and just the shape bits. */
	private static long[] slotHash, slotShapeHash;

	/** Whether each slot's section held any fine detail when it was built. */
	private static boolean[] slotFine;

	/** The sections to build, as offsets from the camera's section, nearest first, three ints each. */
	private static int[] offsets;

	/** The offset whose section is rebuilt next to catch changes nothing marked. */
	private static int refreshCursor;

	/**
	 * The world the slots were built for. When it differs from the loaded world, or is null after
	 * forgetWorld or unlink, update calls start.
	 */
	private static ClientLevel level;

	/**
	 * Idle is set while the pack doesn't read the textures and makes the next active update mark
	 * every slot dirty. Once failed is set, nothing here clears it.
	 */
	private static boolean idle, failed;

	/** Whether the block models were reloaded since the last update. */
	private static volatile boolean modelsChanged;

	/** The active pack's block state ids, swapped when the packs reload. */
	private static Object2IntMap<BlockState> classIds;

	/** The minimum corner last written to the info texture, MIN_VALUE until written, and the field's centres. */
	private static int infoX = Integer.MIN_VALUE,
		infoY, infoZ,
		fieldCentreX, fieldCentreY, fieldCentreZ;

	/** Whether the last info record announced the field. */
	private static boolean infoField;

	/** Per block state id, the cached descriptions, grown as ids appear. */
	private static long[] stateShape = new long[0];

	/**
	 * Per id, stateBits holds the emission, fluid, see-through, no-collision and class bits
	 * already masked by STATE_BITS. stateDetail holds the word LatticeDetail.describe gave.
	 */
	private static int[] stateBits = new int[0], stateDetail = new int[0];

	/**
	 * Cleared when the models reload, so stateId describes each state again the next time it meets
	 * it.
	 */
	private static boolean[] stateKnown = new boolean[0];

	/**
	 * One section each, written by fill at index (z * 16 + y) * 16 + x, which is the x-fastest,
	 * then-y, then-z order glTexSubImage3D reads. The shape buffer holds two ints per cube.
	 */
	private static IntBuffer cellsUpload, shapeUpload, detailUpload;

	/** Sky light per column of a section that has no sky light data of its own. */
	private static final int[] columnSky = new int[16 * 16];

	/** The fine flags of a section's cubes and of the ring of cubes one block around it, 18 cubed. */
	private static final boolean[] fineAround = new boolean[18 * 18 * 18];

	/** The sections around the one built, index x + 3 * z + 9 * y counting from -1. */
	private static final LevelChunkSection[] sectionsAround = new LevelChunkSection[27];

	/** Whether any cube of the section last built holds fine detail. */
	private static boolean sectionFine;

	/**
	 * Reused for every position lookup. stateId hands it to describe, so its value only holds
	 * during that call.
	 */
	private static final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

	/** For the debug screen. */
	static String status = "not started";

	/**
	 * Per-frame counters for the status line, zeroed at the start of every update.
	 */
	private static int builtLastFrame, uploadedLastFrame;
	private static long nanosLastFrame;

	/** A running average of the time a section build takes. */
	private static double nanosPerSection;
	/**
	 * Sections the last update left unbuilt because the budget ran out.
	 */
	private static int waiting;

	/**
	 * Sections that were current or built in the last update. The fill log fires when this reaches
	 * every section.
	 */
	private static int filled;
	/**
	 * fillStart is nonzero only between start and the update whose filled count first covers the
	 * whole window.
	 */
	private static long statesKnown, fillStart;
	private static int fillFrames;
	private static long fillNanos;

	/**
	 * Only static members; never instantiated.
	 */
	private Lattice() {
	}

	/** Our texture for a name a shader pack reads, or null when the name isn't ours, counting each request. */
	public static IntSupplier textureForPack(String location) {
		// Each supplier reads the field when it is called, so it returns textures that start
		// recreated after the supplier was handed out. The number counted matches the one the
		// demand field was made with.
		if (CELLS.equals(location)) return () -> {
			CompanionTexture.countRequest(CompanionTexture.LATTICE);
			return cellsTexture;
		};
		if (SHAPE.equals(location)) return () -> {
			CompanionTexture.countRequest(CompanionTexture.LATTICE);
			return shapeTexture;
		};
		if (DETAIL.equals(location)) return () -> {
			CompanionTexture.countRequest(CompanionTexture.LATTICE);
			return detailTexture;
		};
		if ("lattice_detail_distance".equals(location))
			return () -> {
				CompanionTexture.countRequest(CompanionTexture.LATTICE);
				return LatticeDetail.atlas();
			};
		// The field is only updated inside update after the lattice demand passes, so the field
		// textures count under both numbers.
		if ("lattice_open_a".equals(location)) return () -> {
			CompanionTexture.countRequest(CompanionTexture.LATTICE_FIELD);
			CompanionTexture.countRequest(CompanionTexture.LATTICE);
			return LatticeField.openA();
		};
		if ("lattice_open_b".equals(location)) return () -> {
			CompanionTexture.countRequest(CompanionTexture.LATTICE_FIELD);
			CompanionTexture.countRequest(CompanionTexture.LATTICE);
			return LatticeField.openB();
		};
		// Names this class doesn't serve are left to other suppliers.
		return null;
	}

	/**
	 * The raw GL names, 0 while nothing is allocated.
	 */
	static int cellsTexture() {
		return cellsTexture;
	}
	
	static int shapeTexture() {
		return shapeTexture;
	}
	
	static int width() {
		return size;
	}

	/** The minimum corner of the window last written to the info texture. */
	static int windowMinX() {
		// These return MIN_VALUE until the first record is written, and 0 after unlink writes the
		// empty record.
		return infoX;
	}
	static int windowMinY() {
		return infoY;
	}
	static int windowMinZ() {
		return infoZ;
	}

	/**
	 * A stamp of the shapes in the 27 sections around a section, Long.MIN_VALUE when one of them inside
	 * the window isn't built and current, or when the section itself lies outside the window.
	 */
	static long neighbourhoodStamp(int x, int y, int z, int cameraX, int cameraY, int cameraZ) {
		// The 27 shape hashes are mixed in a fixed dy, dz, dx order, so the same shapes in the
		// same places give the same stamp.
		long stamp = -7046029254386353131L;
		for (int dy = -1; dy <= 1; dy++)
			for (int dz = -1; dz <= 1; dz++)
				for (int dx = -1; dx <= 1; dx++) {
					int nx = x + dx, ny = y + dy, nz = z + dz;
					long hash = 0L;
					// only sections inside the window are looked at, the others stamp as zero
					if (Math.abs(2 * (nx - cameraX) + 1) <= sectionsXZ && Math.abs(2 * (ny - cameraY) + 1) <= SECTIONS_Y &&
						Math.abs(2 * (nz - cameraZ) + 1) <= sectionsXZ) {
						int slot = slot(nx, ny, nz);
						// A neighbour whose slot holds another section, or is waiting for a
						// rebuild, can't vouch for its shapes.
						if (slotSection[slot] != SectionPos.m_123209_(nx, ny, nz) || slotDirty[slot])
							return Long.MIN_VALUE;
						hash = slotShapeHash[slot];
					} else if ((dx | dy | dz) == 0) {
						return Long.MIN_VALUE;
					}
					stamp = (stamp ^ hash) * 1099511628211L + 7146057691288625177L;
				}
		// A real stamp equal to MIN_VALUE is moved by one, so callers can treat MIN_VALUE as no
		// stamp.
		return stamp == Long.MIN_VALUE ? stamp + 1 : stamp; // MIN_VALUE means no stamp
	}

	/** A block changed, so its section and the sections its faces touch need a rebuild. */
	public static void markBlock(BlockPos blockPos) {
		// Neighbours are added only when the block lies on a section face. For example, block (16,
		// 31, 5) has x & 15 = 0 and y & 15 = 15, so it marks dx -1 to 0 and dy 0 to 1, four
		// sections. A corner block marks eight.
		int x = blockPos.m_123341_(), y = blockPos.m_123342_(), z = blockPos.m_123343_();
		for (int dy = (y & 15) == 0 ? -1 : 0; dy <= ((y & 15) == 15 ? 1 : 0); dy++)
			for (int dz = (z & 15) == 0 ? -1 : 0; dz <= ((z & 15) == 15 ? 1 : 0); dz++)
				for (int dx = (x & 15) == 0 ? -1 : 0; dx <= ((x & 15) == 15 ? 1 : 0); dx++)
					markSection((x >> 4) + dx, (y >> 4) + dy, (z >> 4) + dz);
	}

	/** A section changed and needs a rebuild. */
	public static void markSection(int x, int y, int z) {
		// The slot wraps, so a section outside the window marks the section sharing its slot,
		// which only costs that one an extra build.
		if (slotDirty != null) slotDirty[slot(x, y, z)] = true;
	}

	/** A chunk changed, so every section of its column needs a rebuild. */
	public static void markChunk(int x, int z) {
		if (slotDirty == null) return;
		// The eight y values cover every y slot, so the column's sections in the window are marked
		// whatever the camera's height.
		for (int y = 0; y < SECTIONS_Y; y++) slotDirty[slot(x, y, z)] = true;
	}

	/** The block models were reloaded, so every block state is described again. */
	public static void modelsChanged() {
		// Volatile, so a write from another thread is seen by the next update.
		modelsChanged = true;
	}

	/** The world was left, so the next update starts over. */
	public static void forgetWorld() {
		// The textures stay as they are. The next update finds level different from the loaded
		// world and start clears them.
		level = null;
	}

	/** Builds and uploads what the frame's budget allows, stopping for good after an error. */
	public static void update(Camera camera) {
		if (failed) return;
		try {
			updateUnguarded(Minecraft.m_91087_(), camera);
		} catch (Throwable t) {
			failed = true;
			status = "stopped after an error: " + t;
			ShadersCompanion.LOGGER.error("Shaders Companion stopped building the lattice after an error", t);
		}
	}

	private static void updateUnguarded(Minecraft mc, Camera camera) {
		builtLastFrame = uploadedLastFrame = 0;
		nanosLastFrame = 0L;
		// When off, unlink deletes the textures, so turning back on reaches start with
		// cellsTexture 0 and allocates them again.
		if (mc.f_91073_ == null || !Config.ENABLED.get() || !Config.LATTICE.get() || !IrisApi.getInstance()
			.isShaderPackInUse()) {
			demand.reset();
			unlink();
			status = mc.f_91073_ == null ? "no world loaded" : Config.ENABLED.get() && Config.LATTICE.get()
				? "no shader pack in use" : "turned off";
			return;
		}

		// The textures and slots are kept while the pack doesn't read them. Only building stops.
		if (!demand.update()) {
			idle = true;
			status = "the shader pack doesn't read it";
			return;
		}

		long start = System.nanoTime();
		// Floor, then >> 4, gives section coordinates that round down for negatives: block -1 is
		// in section -1, not 0.
		int blockX = Mth.m_14107_(camera.m_90583_().f_82479_),
			blockY = Mth.m_14107_(camera.m_90583_().f_82480_),
			blockZ = Mth.m_14107_(camera.m_90583_().f_82481_);
		int cameraX = blockX >> 4, cameraY = blockY >> 4, cameraZ = blockZ >> 4;
		// The unpack image height and skip images are zeroed so every 16x16x16 upload reads its
		// buffer as tightly packed images.
		try (PixelTransfer transfer = PixelTransfer.save3D()) {
			GL11C.glPixelStorei(GL12C.GL_UNPACK_IMAGE_HEIGHT, 0);
			GL11C.glPixelStorei(GL12C.GL_UNPACK_SKIP_IMAGES, 0);

			int wantedSize = Config.LATTICE_SIZE.get();
			if (level != mc.f_91073_ || wantedSize != size) {
				start(mc.f_91073_, wantedSize);
			} else if (idle) {
				// nothing was kept up to date while idle
				Arrays.fill(slotDirty, true);
			}
			idle = false;
			// A reload drops every cached description and marks every slot dirty, so each state is
			// described again as it is met.
			if (modelsChanged) {
				modelsChanged = false;
				Arrays.fill(stateKnown, false);
				statesKnown = 0;
				LatticeDetail.reset();
				Arrays.fill(slotDirty, true);
			}
			// Compared by reference, so reclass only runs when the map object itself changes.
			Object2IntMap<BlockState> ids = WorldRenderingSettings.INSTANCE.getBlockStateIds();
			if (ids != classIds) {
				classIds = ids;
				reclass();
			}

			// The config value times 1000 nanoseconds, so 2000 gives a 2 ms budget.
			long budget = Config.LATTICE_BUDGET.get() * 1_000L;
			waiting = filled = 0;
			// builds the missing and changed sections nearest first until the budget runs out
			for (int i = 0; i < offsets.length; i += 3) {
				int x = cameraX + offsets[i], y = cameraY + offsets[i + 1], z = cameraZ + offsets[i + 2];
				int slot = slot(x, y, z);
				if (slotSection[slot] == SectionPos.m_123209_(x, y, z) && !slotDirty[slot]) {filled++; continue;}
				// The budget is checked before each build, so the last build can overrun it. Once
				// over, the loop keeps counting current sections as filled and the rest as
				// waiting.
				if (System.nanoTime() - start > budget) {waiting++; continue;}
				build(slot, x, y, z, false);
				filled++;
			}
			// with budget left, one more section is rebuilt in turn to catch unmarked changes
			if (System.nanoTime() - start <= budget) {
				refreshCursor = (refreshCursor + 3) % offsets.length;
				int x = cameraX + offsets[refreshCursor], y = cameraY + offsets[refreshCursor + 1],
					z = cameraZ + offsets[refreshCursor + 2];
				build(slot(x, y, z), x, y, z, true);
			}
			LatticeDetail.update();

			// the window's minimum corner, rewritten to the info texture only when something moved
			int minX = (cameraX - sectionsXZ / 2) * 16, minY = (cameraY - SECTIONS_Y / 2) * 16,
				minZ = (cameraZ - sectionsXZ / 2) * 16;
			boolean field = fieldDemand.update() && LatticeField.available();
			int centreX = LatticeField.centre(blockX), centreY = LatticeField.centre(blockY),
				centreZ = LatticeField.centre(blockZ);
			// Writing only on a change keeps the texture upload off most frames. writeInfo also
			// stores the corner the accessors return.
			if (minX != infoX || minY != infoY || minZ != infoZ || field != infoField ||
				centreX != fieldCentreX || centreY != fieldCentreY || centreZ != fieldCentreZ)
				{
					infoField = field;
					fieldCentreX = centreX;
					fieldCentreY = centreY;
					fieldCentreZ = centreZ;
					writeInfo(MAGIC, minX, minY, minZ);
				}
			if (field) LatticeField.update(centreX, centreY, centreZ, cameraX, cameraY, cameraZ);
		}

		nanosLastFrame = System.nanoTime() - start;

		// logs once how long filling the whole window took
		int sections = offsets.length / 3;
		// The log fires on the first update after start in which every section is current, then
		// fillStart returns to 0.
		if (fillStart != 0L) {
			fillFrames++;
			fillNanos += nanosLastFrame;
			if (filled == sections) {
				ShadersCompanion.LOGGER.info(
					"Shaders Companion: the lattice read its {} sections in {} ms over {} frames ({} ms of processor time, {} block states)",
					sections, (System.nanoTime() - fillStart) / 1_000_000, fillFrames,
					"%.1f".formatted(fillNanos / 1e6), statesKnown);
				fillStart = 0L;
			}
		}

		// The memory figure counts 16 bytes per cube: 4 for cells, 8 for shape and 4 for detail. A
		// 256 window gives 256 * 128 * 256 * 16 bytes, or 128 MB.
		status = "%d x %d x %d blocks, %d of %d sections%s; built %d last frame (%.2f ms, %.0f us per section), %d uploaded; %d block states; %d MB"
			.formatted(size, HEIGHT, size, filled, sections,
				waiting > 0 ? " (" + waiting + " waiting)" : "", builtLastFrame,
				nanosLastFrame / 1e6, nanosPerSection / 1e3, uploadedLastFrame,
				statesKnown, (long) size * HEIGHT * size * 16L / (1 << 20)) + "; " + LatticeDetail.status() + (infoField ? "; " + LatticeField.status() : "");
	}

	/**
	 * For 16 sections, section (-1, 3, 17) gives x 15, z 1 and y 3, so slot (3 * 16 + 1) * 16 + 15
	 * = 799 of 2048. Sections a window apart share a slot, so when the camera moves, the slot left
	 * behind takes the section coming in. build places texels by the same moduli.
	 */
	private static int slot(int x, int y, int z) {
		// sections wrap into the slots by their coordinates modulo the window
		return (Math.floorMod(y, SECTIONS_Y) * sectionsXZ + Math.floorMod(z, sectionsXZ)) * sectionsXZ +
			Math.floorMod(x, sectionsXZ);
	}

	/**
	 * Runs on a new world or a new size. A size change replaces every slot array and reallocates
	 * texture storage.
	 */
	private static void start(ClientLevel world, int newSize) {
		level = world;
		if (newSize != size || cellsTexture == 0) {
			size = newSize;
			log2Size = Integer.numberOfTrailingZeros(size);
			sectionsXZ = size / 16;
			int slots = sectionsXZ * sectionsXZ * SECTIONS_Y;
			slotSection = new long[slots];
			slotDirty = new boolean[slots];
			slotHash = new long[slots];
			slotShapeHash = new long[slots];
			slotFine = new boolean[slots];
			// The offsets span half the window each way, nearest first, three ints per section.
			offsets = LatticeField.nearestFirst(sectionsXZ / 2, SECTIONS_Y / 2, sectionsXZ / 2);
			refreshCursor = 0;
			// The texture names are generated once. A later size change only reallocates their
			// storage through allocate.
			if (cellsTexture == 0) {
				cellsTexture = GL11C.glGenTextures();
				shapeTexture = GL11C.glGenTextures();
				detailTexture = GL11C.glGenTextures();
			}
			allocate(cellsTexture, GL30C.GL_R32UI, GL30C.GL_RED_INTEGER);
			// two words per cube, the 64 sub-cube bits
			allocate(shapeTexture, GL30C.GL_RG32UI, GL30C.GL_RG_INTEGER);
			allocate(detailTexture, GL30C.GL_R32UI, GL30C.GL_RED_INTEGER);
			// The upload buffers hold a single section, so a size change doesn't affect them.
			if (cellsUpload == null) {
				cellsUpload = MemoryUtil.memAllocInt(16 * 16 * 16);
				shapeUpload = MemoryUtil.memAllocInt(16 * 16 * 16 * 2);
				detailUpload = MemoryUtil.memAllocInt(16 * 16 * 16);
			}
		}
		// the textures may still hold the last world's sections
		clear(cellsTexture, GL30C.GL_RED_INTEGER, 1);
		clear(shapeTexture, GL30C.GL_RG_INTEGER, 2);
		clear(detailTexture, GL30C.GL_RED_INTEGER, 1);
		LatticeDetail.ensureLayers(1);
		// Every slot counts as holding no section and nothing is dirty, so the build loop treats
		// every slot as missing.
		Arrays.fill(slotSection, NONE);
		Arrays.fill(slotDirty, false);
		Arrays.fill(slotHash, 0);
		Arrays.fill(slotShapeHash, 0);
		Arrays.fill(slotFine, false);
		// Forces the next update to rewrite the info record.
		infoX = Integer.MIN_VALUE;
		LatticeField.reset();
		// Starts the timing that the fill log in update reports.
		fillStart = System.nanoTime();
		fillFrames = 0;
		fillNanos = 0L;
	}

	/**
	 * Storage is allocated without data. With nearest filtering and a single level, the integer
	 * texture is complete without mipmaps.
	 */
	private static void allocate(int texture, int internalFormat, int format) {
		GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, texture);
		GL12C.glTexImage3D(GL12C.GL_TEXTURE_3D, 0, internalFormat, size, HEIGHT, size, 0, format,
			GL11C.GL_UNSIGNED_INT, (IntBuffer) null);
		GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
		GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
		GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
	}

	/**
	 * With null data, glClearTexImage fills the texture with zeros. Otherwise one zeroed z slice
	 * at a time is uploaded, size * HEIGHT * components ints: a 256 window with two components
	 * needs 65536 ints per slice.
	 */
	private static void clear(int texture, int format, int components) {
		if (Gl.hasClearTexImage()) {
			GL44C.glClearTexImage(texture, 0, format, GL11C.GL_UNSIGNED_INT, (IntBuffer) null);
			return;
		}
		try (PixelTransfer transfer = PixelTransfer.save3D()) {
			IntBuffer zeros = MemoryUtil.memCallocInt(size * HEIGHT * components);
			try {
				GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, texture);
				for (int z = 0; z < size; z++)
					GL12C.glTexSubImage3D(GL12C.GL_TEXTURE_3D, 0, 0, 0, z, size, HEIGHT, 1, format,
						GL11C.GL_UNSIGNED_INT, zeros);
			} finally {
				MemoryUtil.memFree(zeros);
			}
		}
	}

	/**
	 * The zero-magic record is written only when a world was linked. Resetting the names to 0
	 * makes start allocate afresh.
	 */
	private static void unlink() {
		if (level != null) {level = null; writeInfo(0, 0, 0, 0);}
		if (cellsTexture != 0) {
			Gl.deleteTexture(cellsTexture); Gl.deleteTexture(shapeTexture); Gl.deleteTexture(detailTexture);
			cellsTexture = shapeTexture = detailTexture = 0;
			LatticeField.release();
			LatticeDetail.release();
		}
	}

	/** Writes the info record, magic 0 telling the pack there is no lattice. */
	private static void writeInfo(int magic, int minX, int minY, int minZ) {
		infoX = minX; infoY = minY; infoZ = minZ;
		try (PixelTransfer transfer = PixelTransfer.bind2D(CubeTextures.LATTICE_INFO.glId())) {
			// Five RGBA texels of four ints each.
			IntBuffer info = MemoryUtil.memAllocInt(5 * 4);
			try {
				// Texel 0 holds the magic, protocol, width and height, and texel 1 holds the
				// minimum corner. Texels 2 and 3 are the field's record and window corner, and
				// texel 4 is the detail atlas's record. With magic 0, both sub-records are also
				// marked absent.
				info.put(magic).put(PROTOCOL).put(size).put(HEIGHT)
					.put(minX).put(minY).put(minZ).put(0)
					// the field's record
					.put(magic != 0 && infoField ? LatticeField.MAGIC : 0)
					.put(LatticeField.PROTOCOL).put(LatticeField.WIDTH).put(4)
					.put(LatticeField.windowMin(fieldCentreX)).put(LatticeField.windowMin(fieldCentreY)).put(LatticeField.windowMin(fieldCentreZ)).put(0)
					// the detail atlas's record
					.put(magic != 0 && LatticeDetail.atlas() != 0 ? LatticeDetail.MAGIC : 0)
					.put(LatticeDetail.PROTOCOL).put(16).put(0).flip();
				GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, 5, 1, GL30C.GL_RGBA_INTEGER,
					GL11C.GL_INT, info);
			} finally {
				MemoryUtil.memFree(info);
			}
		}
	}

	private static void build(int slot, int sectionX, int sectionY, int sectionZ, boolean refresh) {
		long start = System.nanoTime();
		long key = SectionPos.m_123209_(sectionX, sectionY, sectionZ);
		// Both values are read before the slot is overwritten: whether the slot already held this
		// section, and whether that build had fine detail.
		boolean sameSection = slotSection[slot] == key, wasFine = sameSection && slotFine[slot];
		slotSection[slot] = key;
		slotDirty[slot] = false;

		// which copy of the window the section falls in along each axis, so a stale slot can be told apart
		int parity = ((sectionX << 4) >> log2Size & 1) | (((sectionY << 4) >> 7 & 1) << 1) |
			(((sectionZ << 4) >> log2Size & 1) << 2);
		// The tag goes into every cell and detail word. Unloaded and below-world cubes stay 0, so
		// their valid bit is clear.
		int tag = VALID | (parity << 28);
		sectionFine = false;
		fill(sectionX, sectionY, sectionZ, tag);
		slotFine[slot] = sectionFine;
		// the neighbours' near-fine flags depend on this section's fine detail
		if (sectionFine != wasFine) {
			for (int dy = -1; dy <= 1; dy++)
				for (int dz = -1; dz <= 1; dz++)
					for (int dx = -1; dx <= 1; dx++)
						if ((dx | dy | dz) != 0) markSection(sectionX + dx, sectionY + dy, sectionZ + dz);
		}
		// The shape hash is stored every build, since neighbourhoodStamp reads it even when no
		// upload happens.
		long hash = hash();
		slotShapeHash[slot] = shapeHash();
		// unchanged contents aren't uploaded again
		if (!refresh && !sameSection || hash != slotHash[slot]) {
			slotHash[slot] = hash;

			// The texel origin is the slot's coordinates times 16, using the same moduli as slot.
			int x = Math.floorMod(sectionX, sectionsXZ) * 16, y = Math.floorMod(sectionY, SECTIONS_Y) * 16,
				z = Math.floorMod(sectionZ, sectionsXZ) * 16;
			GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, cellsTexture);
			GL12C.glTexSubImage3D(GL12C.GL_TEXTURE_3D, 0, x, y, z, 16, 16, 16, GL30C.GL_RED_INTEGER,
				GL11C.GL_UNSIGNED_INT, cellsUpload);
			GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, shapeTexture);
			GL12C.glTexSubImage3D(GL12C.GL_TEXTURE_3D, 0, x, y, z, 16, 16, 16, GL30C.GL_RG_INTEGER,
				GL11C.GL_UNSIGNED_INT, shapeUpload);
			GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, detailTexture);
			GL12C.glTexSubImage3D(GL12C.GL_TEXTURE_3D, 0, x, y, z, 16, 16, 16, GL30C.GL_RED_INTEGER,
				GL11C.GL_UNSIGNED_INT, detailUpload);
			uploadedLastFrame++;
		}
		// Counts every build, refresh included, whether uploaded or not.
		builtLastFrame++;
		long nanos = System.nanoTime() - start;
		// the first measurement starts the average
		nanosPerSection = nanosPerSection == 0 ? nanos : nanosPerSection * 0.95 + nanos * 0.05;
	}

	private static void fill(int sectionX, int sectionY, int sectionZ, int tag) {
		// Resets position and limit so the uploads read every buffer from its start. The puts
		// below are absolute.
		cellsUpload.clear(); shapeUpload.clear(); detailUpload.clear();
		LevelChunk chunk = level.m_7726_().m_62227_(sectionX, sectionZ, false);
		int index = level.m_151566_(sectionY);
		if (chunk == null || index < 0) {
			// an unloaded chunk or below the world, left invalid
			for (int i = 0; i < 16 * 16 * 16; i++) {
				cellsUpload.put(i, 0);
				shapeUpload.put(2 * i, 0);
				shapeUpload.put(2 * i + 1, 0);
				detailUpload.put(i, 0);
			}
			return;
		}
		if (index >= level.m_151559_()) {
			// above the world, air with full sky light where the dimension has a sky
			int air = tag | (level.m_6042_().f_223549_() ? 15 << 4 : 0);
			for (int i = 0; i < 16 * 16 * 16; i++) {
				cellsUpload.put(i, air);
				shapeUpload.put(2 * i, 0);
				shapeUpload.put(2 * i + 1, 0);
				detailUpload.put(i, tag);
			}
			return;
		}
		LevelChunkSection section = chunk.m_183278_(index);
		SectionPos sectionPos = SectionPos.m_123173_(sectionX, sectionY, sectionZ);
		LayerLightEventListener blockListener = level.m_5518_().m_75814_(LightLayer.BLOCK),
			skyListener = level.m_5518_().m_75814_(LightLayer.SKY);
		DataLayer blockLight = blockListener.m_8079_(sectionPos), skyLight = skyListener.m_8079_(sectionPos);
		// without sky light data of its own, each column takes the light at the section's top
		if (skyLight == null) {
			for (int z = 0; z < 16; z++)
				for (int x = 0; x < 16; x++)
					columnSky[x + 16 * z] =
						skyListener.m_7768_(pos.m_122178_(sectionX * 16 + x, sectionY * 16 + 15, sectionZ * 16 + z));
		}
		// Door light adjusts values only for sections DoorLight reports.
		boolean doors = DoorLight.hasSection(SectionPos.m_123209_(sectionX, sectionY, sectionZ));
		// An all-air section skips every state lookup, leaving shape, bits and detail 0, but light
		// is still written.
		boolean onlyAir = section.m_188008_();
		BlockState lastState = null;
		int lastId = -1;
		int i = 0;
		for (int localZ = 0; localZ < 16; ++localZ) {
			for (int localY = 0; localY < 16; ++localY) {
				for (int localX = 0; localX < 16; ++localX, ++i) {
					long shape = 0L;
					int bits = 0, detail = 0;
					if (!onlyAir) {
						BlockState state = section.m_62982_(localX, localY, localZ);
						// neighbouring cubes often share a state, so the last lookup is reused
						if (state != lastState) {
							lastState = state;
							lastId = stateId(state, sectionX * 16 + localX, sectionY * 16 + localY, sectionZ * 16 + localZ);
						}
						shape = stateShape[lastId];
						bits = stateBits[lastId];
						detail = stateDetail[lastId];
					}
					// Missing block light data counts as 0.
					int block = blockLight == null ? 0 : blockLight.m_62560_(localX, localY, localZ);
					int sky = skyLight == null ? columnSky[localX + 16 * localZ] : skyLight.m_62560_(localX, localY, localZ);
					if (doors) {
						long at = BlockPos.m_121882_(sectionX * 16 + localX, sectionY * 16 + localY,
							sectionZ * 16 + localZ);
						block = DoorLight.light(LightLayer.BLOCK, at, block);
						sky = DoorLight.light(LightLayer.SKY, at, sky);
					}
					// Cell word: bits 0-3 block light, 4-7 sky, 8-11 emission, 12-15 water, lava,
					// see-through and no-collision, 16-27 class, 28-30 parity and 31 valid.
					int light = block | (sky << 4);
					cellsUpload.put(i, tag | light | bits);
					// The low half of the 64 sub-cube bits goes to red, the high half to green.
					shapeUpload.put(2 * i, (int) shape);
					shapeUpload.put(2 * i + 1, (int) (shape >>> 32));
					detailUpload.put(i, tag | detail);
				}
			}
		}
		// An all-air section gets no near-fine bits and keeps sectionFine false, even beside fine
		// neighbours.
		if (!onlyAir) markNearFine(sectionX, sectionY, sectionZ);
	}

	/**
	 * Sets the near-fine bit on every cube of the section within one block of a cube with fine detail,
	 * in this section or in a neighbouring one.
	 */
	private static void markNearFine(int sectionX, int sectionY, int sectionZ) {
		boolean any = false;
		for (int lz = 0; lz < 16; lz++)
			for (int ly = 0; ly < 16; ly++)
				for (int lx = 0; lx < 16; lx++) {
					// The section's own flags fill the centre of the 18-cube grid at offset +1.
					boolean fine = LatticeDetail.fine(detailUpload.get((lz * 16 + ly) * 16 + lx));
					fineAround[(lz + 1) * 18 * 18 + (ly + 1) * 18 + lx + 1] = fine;
					any |= fine;
				}
		// Set from the section's own cubes only, before the ring is read. This is the flag
		// slotFine keeps.
		sectionFine = any;

		// neighbours known to be built without fine detail needn't be read
		for (int doy = -1; doy <= 1; doy++)
			for (int doz = -1; doz <= 1; doz++)
				for (int dox = -1; dox <= 1; dox++) {
					int nx = sectionX + dox, ny = sectionY + doy, nz = sectionZ + doz;
					int neighbour = slot(nx, ny, nz);
					// A neighbour that is current, clean and built without fine detail stays null,
					// so its ring cubes count as not fine without being read.
					boolean knownPlain = (dox | doy | doz) != 0 && slotSection[neighbour] == SectionPos.m_123209_(nx, ny, nz) &&
						!slotDirty[neighbour] && !slotFine[neighbour];
					LevelChunk chunk = knownPlain ? null : level.m_7726_().m_62227_(nx, nz, false);
					int index = level.m_151566_(ny);
					sectionsAround[(doy + 1) * 9 + (doz + 1) * 3 + dox + 1] =
						chunk == null || index < 0 || index >= level.m_151559_() ?
							null : chunk.m_183278_(index);
				}
		// the ring of cubes around the section, stepping over the section's own cubes
		for (int lzN = -1; lzN <= 16; lzN++)
			for (int lyN = -1; lyN <= 16; lyN++) {
				// Rows outside the section in z or y are ring all along x. Inside rows step from x
				// = -1 straight to x = 16.
				boolean edge = lzN < 0 || lzN > 15 || lyN < 0 || lyN > 15;
				for (int lxN = -1; lxN <= 16; lxN += edge ? 1 : 17) {
					// >> 4 maps -1, 0-15 and 16 to -1, 0 and 1, and & 15 wraps into the
					// neighbour's local coordinates: -1 becomes 15 and 16 becomes 0.
					LevelChunkSection section = sectionsAround[((lyN >> 4) + 1) * 9 + ((lzN >> 4) + 1) * 3 + (lxN >> 4) + 1];
					boolean fine = false;
					if (section != null && !section.m_188008_()) {
						BlockState state = section.m_62982_(lxN & 15, lyN & 15, lzN & 15);
						// A neighbour's state seen for the first time is described here, at its
						// world position worked out from this section.
						fine = !state.m_60795_() && LatticeDetail.fine(stateDetail[stateId(state,
							sectionX * 16 + lxN, sectionY * 16 + lyN, sectionZ * 16 + lzN)]);
					}
					fineAround[(lzN + 1) * 18 * 18 + (lyN + 1) * 18 + lxN + 1] = fine;
					any |= fine;
				}
			}
		if (!any) return;
		// grows the fine flags by one cube along each axis in turn
		for (int axis = 0; axis < 3; axis++) {
			int step = axis == 0 ? 1 : axis == 1 ? 18 : 18 * 18;
			boolean[] from = fineAround.clone();
			for (int i = 0; i < from.length; i++) {
				int c = axis == 0 ? i % 18 : axis == 1 ? i / 18 % 18 : i / (18 * 18);
				fineAround[i] = from[i] || c > 0 && from[i - step] || c < 17 && from[i + step];
			}
		}
		// Only the inner 16 cubes take the bit. The ring was only input.
		for (int lz = 0; lz < 16; lz++)
			for (int ly = 0; ly < 16; ly++)
				for (int lx = 0; lx < 16; lx++)
					if (fineAround[(lz + 1) * 18 * 18 + (ly + 1) * 18 + lx + 1])
						{
						int i = (lz * 16 + ly) * 16 + lx;
						detailUpload.put(i, detailUpload.get(i) | DETAIL_FINE);
					}
	}

	/** A hash of everything a section build uploads. */
	private static long hash() {
		long hash = -7046029254386353131L;
		// Covers light, class, shape and detail words alike, so any visible change forces an
		// upload.
		for (int i = 0; i < 16 * 16 * 16; i++) hash = (hash ^ cellsUpload.get(i)) * 0x100000001B3L;
		for (int i = 0; i < 16 * 16 * 16 * 2; i++) hash = (hash ^ shapeUpload.get(i)) * 0x100000001B3L;
		for (int i = 0; i < 16 * 16 * 16; i++) hash = (hash ^ detailUpload.get(i)) * 0x100000001B3L;
		return hash;
	}

	/** A hash of a section build's shapes and its see-through and no-collision bits. */
	private static long shapeHash() {
		long hash = -4417276706812531889L;
		for (int i = 0; i < 16 * 16 * 16; i++) {
			// 0xC000 keeps only the see-through and no-collision bits, so light, fluid and class
			// changes leave the stamps unchanged.
			hash = (hash ^ (cellsUpload.get(i) & (SEE_THROUGH | NO_COLLISION))) * 0x100000001B3L;
			hash = (hash ^ shapeUpload.get(2 * i)) * 0x100000001B3L;
			hash = (hash ^ shapeUpload.get(2 * i + 1)) * 0x100000001B3L;
		}
		return hash;
	}

	/** The near-fine bit of a detail word. */
	private static final int DETAIL_FINE = 1 << 26;

	/** The state's id, describing the state the first time it is seen. */
	private static int stateId(BlockState state, int x, int y, int z) {
		int id = Block.f_49791_.m_7447_(state);
		// A negative id is folded into 0.
		if (id < 0) id = 0;
		if (id >= stateKnown.length)
			{
			// Grows to at least the registry's size and double the old length, so an empty cache
			// meeting id 5 in a registry of 20000 grows straight to 20000.
			int grown = Math.max(id + 1, Math.max(Block.f_49791_.m_13562_(), stateKnown.length * 2));
			stateShape = Arrays.copyOf(stateShape, grown);
			stateBits = Arrays.copyOf(stateBits, grown);
			stateDetail = Arrays.copyOf(stateDetail, grown);
			stateKnown = Arrays.copyOf(stateKnown, grown);
		}
		if (!stateKnown[id])
			{
			stateKnown[id] = true;
			statesKnown++;
			// Described once, at the first position the state is met, and reused for every later
			// cube with that state.
			describe(id, state, pos.m_122178_(x, y, z));
		}
		return id;
	}

	private static void describe(int id, BlockState state, BlockPos blockPos) {
		long shape;
		boolean collides;
		int detail;
		try {
			// The first shape is rasterised into the sub-cube bits, and the second only decides
			// whether the state collides.
			shape = cells(state.m_60651_(level, blockPos, CollisionContext.m_82749_()));
			collides = !state.m_60742_(level, blockPos, CollisionContext.m_82749_()).m_83281_();
			detail = LatticeDetail.describe(state, level, blockPos, collides);
		} catch (RuntimeException e) {
			// a block whose shape can't be read counts as a full cube when it is solid and as air otherwise
			shape = state.m_60815_() ? -1L : 0L;
			collides = shape != 0L;
			detail = shape != 0L ? (LatticeDetail.FULL | LatticeDetail.FIELD_EXACT) : 0;
		}
		int emission;
		try {
			// Clamped to 0-15 so it fits the four bits at shift 8.
			emission = Mth.m_14045_(state.getLightEmission(level, blockPos), 0, 15);
		} catch (RuntimeException e) {
			emission = Mth.m_14045_(state.m_60791_(), 0, 15);
		}
		FluidState fluid = state.m_60819_();
		int bits = emission << 8;
		// Water and lava are exclusive, with water checked first.
		if (fluid.m_205070_(FluidTags.f_13131_))
			bits |= WATER;
		else if (fluid.m_205070_(FluidTags.f_13132_))
			bits |= LAVA;
		// Doors never get the see-through bit.
		if (shape != 0L && !state.m_60815_() && !DoorLight.isDoor(state))
			bits |= SEE_THROUGH;
		if (shape != 0L && !collides)
			bits |= NO_COLLISION;
		bits |= Materials.classOf(classIds, state) << CLASS_SHIFT;
		stateShape[id] = shape;
		// The mask keeps bits 8 to 27, so a class index above 4095 loses its upper bits.
		stateBits[id] = bits & STATE_BITS;
		stateDetail[id] = detail;
	}

	/** The pack's classes changed, so the cached states get their new classes in place. */
	private static void reclass() {
		boolean changed = false;
		for (int id = 0; id < stateKnown.length; id++) {
			if (!stateKnown[id]) continue;
			var state = Block.f_49791_.m_7942_(id);
			// Every other bit is kept and only the class is replaced. A null state gets class 0.
			int bits = (stateBits[id] & ~CLASS_BITS) |
				(state == null ? 0 : Materials.classOf(classIds, state) << CLASS_SHIFT);
			changed |= bits != stateBits[id];
			stateBits[id] = bits;
		}
		// Slots are rebuilt only when some cached class actually changed.
		if (changed) Arrays.fill(slotDirty, true);
	}

	/** The shape rasterised onto the cube's 4x4x4 grid, bit {@code x + 4 * z + 16 * y}. */
	static long cells(VoxelShape shape) {
		if (shape.m_83281_()) return 0;
		// A one-element array, since the box lambda can only change captured state through an
		// object.
		long[] cells = {0};
		// Each box sets every cell it overlaps enough. A bottom slab, 0 to 1 by 0 to 0.5 by 0 to
		// 1, fills y rows 0 and 1, bits 0 to 31.
		shape.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> {
			for (int y = 0; y < 4; y++) {
				if (!overlaps(minY, maxY, y)) continue;
				for (int z = 0; z < 4; z++) {
					if (!overlaps(minZ, maxZ, z)) continue;
					for (int x = 0; x < 4; x++)
						if (overlaps(minX, maxX, x)) cells[0] |= 1L << (x + 4 * z + 16 * y);
				}
			}
		});
		return cells[0];
	}

	private static boolean overlaps(double min, double max, int cell) {
		// Touching or barely grazing a cell doesn't count. A box reaching 0.26 overlaps cell 1 by
		// only 0.01, under 1/64, so that cell stays empty.
		return Math.min(max, (cell + 1) * 0.25) - Math.max(min, cell * 0.25) > CELL_OVERLAP;
	}
}
