/*
 * Finds up to four reflective planes per frame by casting a spread of rays over the view and
 * scoring the planes they hit. find is the per-frame entry point: step measures the frame time,
 * followTurn moves the weighted grid centre, castRays records one plane key per grid cell, and
 * choosePlanes turns the cell answers into fast and steady scores and assigns slots. checkLevel
 * should run before find, because it sets scoredLevel, which the sea-surface test in isWaterLevel
 * reads, and it clears stale state. All state is static and shared, so every method except
 * modelsChanged expects the calling thread.
 */
package com.dorvovo.shaderscompanion.client;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Finds the planes worth reflecting. Each frame a few rays are cast through a jittered grid over the
 * view; a ray's answer is the plane of a water surface or a translucent block face it hits, or a
 * remembered water level it reaches past the nearby terrain. Every plane keeps a fast and a steady
 * score, and those fill a small set of slots and decide when a challenger replaces the weakest one.
 */
final class MirrorPlaneSearch {

	private MirrorPlaneSearch() {
	}

	/**
	 * Sentinel for no plane in cells, slots and answers; it has the same value as the
	 * Long.MIN_VALUE literal the methods compare against.
	 */
	static final long NO_PLANE = Long.MIN_VALUE;
	/** Answer of a far-water ray whose water level lies beyond the far reach. */
	private static final long PAST_TERRAIN = 6L;
	/** Ray grid over the view. */
	private static final int GRID_X = 20;
	private static final int GRID_Y = 12;
	/**
	 * 20 columns by 12 rows; every per-cell array is indexed as row * GRID_X + column.
	 */
	private static final int CELLS = GRID_X * GRID_Y; // 240
	/** How far the grid reaches, in screen units, past the centre. */
	private static final float REACH = 1.3f;
	/** Cell centre spacing on each axis. */
	private static final float CELL_WIDTH = (2.0f / GRID_X) * REACH;
	/**
	 * Equals (2 / GRID_Y) * REACH, that is 2/12 × 1.3, the row spacing cellY produces.
	 */
	private static final float CELL_HEIGHT = 0.21666665f;
	/** Stride through the cells, so consecutive rays land far apart. */
	private static final int CELL_STRIDE = 37;

	/** Ray rate; the per-frame count follows the frame time. */
	private static final float RAYS_PER_SECOND = 7800.0f;
	/** Bounds on the per-frame ray count. */
	private static final int MIN_RAYS_PER_FRAME = 16;
	/**
	 * At 1/60 s a frame asks for 7800/60 = 130 rays, clamped to 64; at 144 fps about 54; only a
	 * frame shorter than about 2 ms drops to the floor of 16.
	 */
	private static final int MAX_RAYS_PER_FRAME = 64;
	/** Seconds ahead of the current turn rate the grid centre sits. */
	private static final float LOOKAHEAD_SECONDS = 0.2f;
	/** Reach of the near ray. Rays that miss look for water further out. */
	private static final double RAY_DISTANCE = 64.0;
	/** Cap on the far-water reach. */
	private static final double FAR_WATER_DISTANCE = 512.0;
	/** Step of the solid-block check along a far-water ray. */
	private static final double FAR_WATER_STEP = 16.0;

	/** Number of recent water surface levels remembered. */
	private static final int WATER_LEVELS = 6;

	/** Gaussian width of the cell weights around the grid centre. */
	private static final float CENTRE_SPREAD = 0.35f;
	/** Flat weight added to cells on screen. */
	private static final float EDGE_WEIGHT = 0.1f;
	/** Time constant of the fast scores. */
	private static final float SMOOTHING_SECONDS = 0.017f;
	/** Time constant of the grid centre's easing. */
	private static final float EASING_SECONDS = 0.0055f;
	/** Cap on the frame step, so a hitch does not snap the scores or the grid. */
	private static final float MAX_STEP_SECONDS = 0.1f;
	/** Weight of a past-terrain answer against a real hit. */
	private static final float PAST_TERRAIN_WEIGHT = 0.5f;
	/** Score a plane needs to be chosen. */
	private static final float MIN_SCORE = 0.01f;
	/** Time constant of the steady scores. */
	private static final float STEADY_SECONDS = 1.5f;
	/** Ratio, margin and delay for a steady challenger to take the weakest slot. */
	private static final float SWITCH_RATIO = 1.2f;
	private static final float SWITCH_MARGIN = 0.01f;
	private static final long SWITCH_DELAY_NANOS = 500_000_000L;
	/** Ratio, margin and delay for a fast challenger to take the weakest slot. */
	private static final float FAST_SWITCH_RATIO = 2.0f;
	private static final float FAST_SWITCH_MARGIN = 0.08f;
	private static final long FAST_SWITCH_DELAY_NANOS = 60_000_000L;
	/** How long a past-terrain answer counts, and how long a weakly scored slot plane survives unseen. */
	private static final long DROP_HOLD_NANOS = 500_000_000L;
	/** How long a held cell hit still counts towards a plane's covered area. */
	private static final long AREA_HOLD_NANOS = 500_000_000L;
	/** How long after its last hit a water plane can still be seen through past-terrain answers. */
	private static final long PAST_TERRAIN_HOLD_NANOS = 5_000_000_000L;
	/** Height the camera must have above a plane. */
	private static final double MIN_HEIGHT = 0.05;

	/** Fixed-seed randomness for the model render type queries. */
	private static final RandomSource RANDOM = RandomSource.m_216335_(42L);
	/** Number of times a challenger has replaced a slot's plane. */
	static int switches;

	// Per-cell answers: cellPlanes is the latest ray's plane, the held arrays keep a cell's last hit
	// and when it was.
	private static final long[] cellPlanes = new long[CELLS];
	private static final long[] cellHeldPlanes = new long[CELLS];
	private static final long[] cellHeldNanos = new long[CELLS];
	/** When a cell's ray last went past the terrain, how high it was at the far reach, and whether its
	 * latest ray did. */
	private static final long[] cellPastTerrainNanos = new long[CELLS];
	private static final double[] cellPastTerrainY = new double[CELLS];
	private static final boolean[] cellPastTerrainNow = new boolean[CELLS];
	/**
	 * One spare entry beyond WATER_LEVELS, so the sea surface and all six remembered levels fit at
	 * once.
	 */
	private static final long[] seenWaterLevels = new long[WATER_LEVELS + 1];
	/**
	 * Recomputed every frame by followTurn; each cell's share of a plane's fast score.
	 */
	private static final float[] cellWeights = new float[CELLS];
	/** Total weight of a grid centred on the screen, used to normalise the cell weights. */
	private static final float STILL_TOTAL;
	/** Eased grid centre, ahead of the turn. */
	private static float aheadX;
	private static float aheadY;
	/** Previous forward direction and when it was taken. */
	private static final Vector3f lastForward = new Vector3f();
	private static long lastForwardNanos;
	/**
	 * Plane key to fast score, an exponential average of the weight of the cells answering that
	 * plane.
	 */
	private static final Map<Long, Float> scores = new HashMap<>();
	private static final Map<Long, Float> steadyScores = new HashMap<>();
	/**
	 * Keyed by state identity; the loss of this cache after a model reload is handled by
	 * checkLevel.
	 */
	private static final Map<BlockState, Boolean> translucent = new IdentityHashMap<>();
	/**
	 * Volatile because modelsChanged may set it from another thread; only checkLevel reads and
	 * clears it.
	 */
	private static volatile boolean modelsChanged;
	/** Recent water surface levels, newest first. */
	private static final ArrayDeque<Double> waterLevels = new ArrayDeque<>();
	private static ClientLevel scoredLevel;
	/** Position in the grid's ray sequence. */
	private static int rayCursor;
	/**
	 * Zero means no frame has been measured yet, so step falls back to a 1/60 s step.
	 */
	private static long lastFindNanos;
	private static float lastStep;

	/** Chosen plane per slot and when it was chosen. */
	private static final long[] slotPlanes = new long[MirrorView.MAX_PLANES];
	private static final long[] slotSince = new long[MirrorView.MAX_PLANES];
	/** Last time the slot's plane was seen, through a hit or a past-terrain answer. */
	private static final long[] slotSeen = new long[MirrorView.MAX_PLANES];
	/** Last time a ray hit the slot's plane. */
	private static final long[] slotHit = new long[MirrorView.MAX_PLANES];
	/**
	 * The plane currently waiting out its switch delay, and since when; a new contender restarts
	 * the wait.
	 */
	private static long challenger = Long.MIN_VALUE;
	private static long challengerSince;

	/** Fast and steady score of each slot's plane. */
	private static final float[] slotShares = new float[MirrorView.MAX_PLANES];
	private static final float[] slotSteadyShares = new float[MirrorView.MAX_PLANES];
	/** The highest-scoring unchosen plane and its score. */
	private static long rival = Long.MIN_VALUE;
	private static float rivalShare;

	static {
		Arrays.fill(cellPlanes, Long.MIN_VALUE);
		Arrays.fill(cellHeldPlanes, Long.MIN_VALUE);
		Arrays.fill(slotPlanes, Long.MIN_VALUE);
		float total = 0.0f;
		// Sum of the cell weights with the centre at 0,0, so followTurn can scale the weights to
		// add up to 1 for a centred grid.
		for (int cell = 0; cell < CELLS; cell++) total += cellWeight(cell, 0.0f, 0.0f);
		STILL_TOTAL = total;
	}

	/** Resets on a new level, and drops the translucency cache after a model change. */
	static void checkLevel(ClientLevel level) {
		// Comparison is by identity, so a new ClientLevel instance, even of the same world, clears
		// everything.
		if (level != scoredLevel) {
			scoredLevel = level;
			translucent.clear();
			forget();
		}
		// Checked on the calling thread, so the cache is never cleared while isTranslucent is
		// filling it.
		if (modelsChanged) {
			modelsChanged = false;
			translucent.clear();
		}
	}

	/** Marks the translucency cache stale. May be called from other threads. */
	static void modelsChanged() {
		modelsChanged = true;
	}

	/** Drops all tracking (cells, scores, slots) so the next {@link #find} starts fresh. */
	static void forget() {
		// Clearing lastFindNanos and lastForwardNanos makes the next step use 1/60 s and the next
		// followTurn aim at the screen centre.
		Arrays.fill(cellPlanes, Long.MIN_VALUE);
		Arrays.fill(cellHeldPlanes, Long.MIN_VALUE);
		Arrays.fill(cellPastTerrainNanos, 0L);
		Arrays.fill(cellPastTerrainNow, false);
		waterLevels.clear();
		lastForwardNanos = 0L;
		lastFindNanos = 0L;
		scores.clear();
		steadyScores.clear();
		Arrays.fill(slotPlanes, Long.MIN_VALUE);
		Arrays.fill(slotShares, 0.0f);
		Arrays.fill(slotSteadyShares, 0.0f);
		challenger = Long.MIN_VALUE;
	}

	/**
	 * Casts the frame's rays, updates the scores and fills the first {@code slots} slots.
	 */
	static void find(Minecraft mc, Camera camera, Vec3 cameraPos, Matrix4f view, Matrix4f projection, int slots) {
		// Order matters: the step drives the easing, the ray count and the score smoothing, and
		// the weights set in followTurn are used by choosePlanes for this frame's answers.
		float seconds = step();
		followTurn(view, projection, seconds);
		// Rays follow the frame time so the grid is covered at about the same rate whatever the
		// frame rate.
		int rays = Math.max(MIN_RAYS_PER_FRAME, Math.min(MAX_RAYS_PER_FRAME, Math.round(RAYS_PER_SECOND * seconds)));
		castRays(mc, camera, cameraPos, view, projection, rays);
		choosePlanes(cameraPos, seconds, slots);
	}

	/**
	 * Long.MIN_VALUE when the slot is empty; decode with axis, side and coordinate.
	 */
	static long plane(int slot) {
		return slotPlanes[slot];
	}

	private static float step() {
		long now = System.nanoTime();
		// Clamped to 0..0.1 s, so a stall counts as at most 0.1 s and a clock that goes back
		// counts as zero.
		float seconds = lastFindNanos == 0L ? 1.0f / 60.0f
			: Math.max(0.0f, Math.min(MAX_STEP_SECONDS, (now - lastFindNanos) / 1.0e9f));
		lastFindNanos = now;
		return lastStep = seconds;
	}

	static float lastStep() {
		return lastStep;
	}

	static float planeAge(int slot) {
		// Seconds since the slot's current plane was chosen, or 0 for an empty slot.
		return slotPlanes[slot] == Long.MIN_VALUE ? 0.0f : (System.nanoTime() - slotSince[slot]) / 1.0e9f;
	}

	static float share(int slot) {
		return slotShares[slot];
	}

	static float heldShare(int slot) {
		// The larger of the fast and steady scores, so a plane whose fast score dips for a moment
		// still reads high.
		return Math.max(slotShares[slot], slotSteadyShares[slot]);
	}

	/** The best unchosen plane, as axis, coordinate and score, or empty if there is none. */
	static String describeRival() {
		// Example output: ", next y = 63.000 0.42", the axis letter picked from "xyz" by the key's
		// axis index.
		return rival == Long.MIN_VALUE ? ""
			: String.format(", next %s = %.3f %.2f", "xyz".charAt(axis(rival)), coordinate(rival), rivalShare);
	}

	/**
	 * Screen-space bounds of the cells that currently or recently answered the plane, widened by
	 * {@code marginCells} cells, as min x, min y, max x, max y. Returns false if no cell did.
	 */
	static boolean coveredArea(long key, float marginCells, float[] bounds) {
		// Starting min above max means an untouched box is detected at the end by minX > maxX.
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		long now = System.nanoTime();
		boolean waterLevel = isWaterLevel(key);
		for (int cell = 0; cell < CELLS; cell++) {
			if (cellPlanes[cell] == key
				|| cellHeldPlanes[cell] == key && now - cellHeldNanos[cell] < AREA_HOLD_NANOS
				// A water level also covers cells whose ray recently went past the terrain above it.
				|| waterLevel && pastTerrain(cell, key, now)) {
				minX = Math.min(minX, cellX(cell));
				minY = Math.min(minY, cellY(cell));
				maxX = Math.max(maxX, cellX(cell));
				maxY = Math.max(maxY, cellY(cell));
			}
		}
		// No cell answered, so the bounds array is left unchanged.
		if (minX > maxX) return false;
		// A cell is a region, not a centre: reach its near edge too, and margin past the far, so the
		// bounds enclose what was measured instead of sitting inside it.
		float marginX = (0.5f + marginCells) * CELL_WIDTH;
		float marginY = (0.5f + marginCells) * CELL_HEIGHT;
		bounds[0] = minX - marginX;
		bounds[1] = minY - marginY;
		bounds[2] = maxX + marginX;
		bounds[3] = maxY + marginY;
		return true;
	}

	// Plane keys: coordinate in 1/4096 block steps, face axis and side.
	private static long key(Direction.Axis planeAxis, int planeSide, double planeCoordinate) {
		// Layout: bit 0 side (1 for positive), bits 1 and 2 the axis ordinal, the rest the
		// coordinate times 4096. Upward Y at 63.0 gives 63 × 4096 = 258048, shifted to 2064384,
		// plus 2 plus 1, key 2064387. PAST_TERRAIN (6) decodes to axis 3, which no Direction.Axis
		// ordinal reaches, so it never matches a real key.
		return (Math.round(planeCoordinate * 4096.0) << 3)
			| ((long) planeAxis.ordinal() << 1) | (planeSide > 0 ? 1L : 0L);
	}

	static int axis(long key) {
		// Arithmetic shift keeps a negative coordinate's sign; the mask keeps only the two axis
		// bits.
		return (int) (key >> 1 & 3L);
	}

	static int side(long key) {
		return (key & 1L) != 0L ? 1 : -1;
	}

	static double coordinate(long key) {
		// Inverse of key: 2064387 >> 3 = 258048, and 258048 / 4096 = 63.0.
		return (key >> 3) / 4096.0;
	}

	/** Signed distance camera - plane along the facing, into the open half. */
	static double heightOf(long key, Vec3 cameraPos) {
		int axisIndex = axis(key);
		double cameraCoord = axisIndex == 0 ? cameraPos.f_82479_ : axisIndex == 1 ? cameraPos.f_82480_ : cameraPos.f_82481_;
		// Positive when the camera is on the side the plane faces. Upward plane at 63, camera at y
		// 70: 1 × (70 − 63) = 7; a downward plane at the same height gives −7 and is rejected by
		// the MIN_HEIGHT tests.
		return side(key) * (cameraCoord - coordinate(key));
	}

	private static float cellX(int cell) {
		// Cell centre in screen units. Column 0 gives (0.05 − 1) × 1.3 = −1.235 and column 19
		// gives +1.235, so columns 0, 1, 18 and 19 and rows 0 and 11 lie off screen.
		return ((cell % GRID_X + 0.5f) / GRID_X * 2.0f - 1.0f) * REACH;
	}

	private static float cellY(int cell) {
		return ((cell / GRID_X + 0.5f) / GRID_Y * 2.0f - 1.0f) * REACH;
	}

	/** A cell's weight: {@link #EDGE_WEIGHT} if it lies on screen, plus a Gaussian around the given centre. */
	private static float cellWeight(int cell, float centreX, float centreY) {
		float x = cellX(cell);
		float y = cellY(cell);
		float dx = x - centreX;
		float dy = y - centreY;
		// Off-screen border cells get no flat weight, only the Gaussian, so they count only when
		// the grid centre moves towards them.
		float onScreen = Math.abs(x) < 1.0f && Math.abs(y) < 1.0f ? EDGE_WEIGHT : 0.0f;
		return onScreen + (1.0f - EDGE_WEIGHT) * (float) Math.exp(-(dx * dx + dy * dy)
			/ (CENTRE_SPREAD * CENTRE_SPREAD));
	}

	/** Eases the grid centre towards where the view will point {@link #LOOKAHEAD_SECONDS} ahead at the
	 * current turn rate, and recomputes the cell weights. */
	private static void followTurn(Matrix4f view, Matrix4f projection, float stepSeconds) {
		// Inverse of the view matrix turns the camera's −Z axis into the world forward direction.
		Matrix4f toWorld = new Matrix4f(view).invert();
		Vector3f forward = toWorld.transformDirection(new Vector3f(0.0f, 0.0f, -1.0f)).normalize();
		long now = System.nanoTime();
		float targetX = 0.0f;
		float targetY = 0.0f;
		double seconds = (now - lastForwardNanos) / 1.0e9;
		// Without a previous sample, or when the gap is 0.25 s or more, the target stays at the
		// centre and the grid eases back there.
		if (lastForwardNanos != 0L && seconds > 0.0f && seconds < 0.25f) {
			// Extrapolates the direction: forward plus its change scaled from the sample gap to
			// 0.2 s. A gap of 1/60 s scales the change by 12.
			Vector3f ahead = new Vector3f(forward).sub(lastForward).mul((float) (LOOKAHEAD_SECONDS / seconds)).add(forward);
			Vector3f inView = view.transformDirection(ahead, new Vector3f());
			if (inView.z < -1.0e-3f) {
				// In front of the camera: perspective divide, then scale by the projection's m00
				// and m11 into screen units.
				targetX = -inView.x / inView.z * projection.m00();
				targetY = -inView.y / inView.z * projection.m11();
			} else {
				// Behind or beside the camera: no projection exists, so the target goes to REACH
				// in the direction of the turn.
				float length = (float) Math.sqrt(inView.x * inView.x + inView.y * inView.y);
				if (length > 1.0e-6f) {
					targetX = inView.x / length * REACH;
					targetY = inView.y / length * REACH;
				}
			}
			// Limits the target to ±1.15, inside the grid's ±1.3 reach, so the weight peak never
			// leaves the grid.
			float limit = 1.15f;
			targetX = Math.max(-limit, Math.min(limit, targetX));
			targetY = Math.max(-limit, Math.min(limit, targetY));
		}
		lastForward.set(forward);
		lastForwardNanos = now;

		// The grid centre eases towards the target by the fraction Smoothing.follow gives for this
		// step and time constant.
		float easing = Smoothing.follow(stepSeconds, EASING_SECONDS);
		aheadX += (targetX - aheadX) * easing;
		aheadY += (targetY - aheadY) * easing;
		// Dividing by STILL_TOTAL makes a centred grid's weights sum to 1; an off-centre grid sums
		// to a different total.
		for (int cell = 0; cell < CELLS; cell++) cellWeights[cell] = cellWeight(cell, aheadX, aheadY) / STILL_TOTAL;
	}

	/** Casts {@code rays} rays, walking the cells with a fixed stride and jittering each ray inside its
	 * cell by a per-cell hash shifted every sweep, and records each cell's answer. */
	private static void castRays(Minecraft mc, Camera camera, Vec3 cameraPos, Matrix4f view,
								 Matrix4f projection, int rays) {
		// The clip needs an entity; with neither a camera entity nor mc.f_91074_ no rays are cast
		// and cell answers keep their old values.
		Entity viewer = camera.m_90592_() != null ? camera.m_90592_() : mc.f_91074_;
		if (viewer == null) return;

		// Inverse view matrix used with w = 0 below, so only rotation applies and the ray starts
		// at cameraPos.
		Matrix4f toWorld = new Matrix4f(view).invert();
		float tanX = 1.0f / projection.m00();
		float tanY = 1.0f / projection.m11();
		Vector4f direction = new Vector4f();
		long now = System.nanoTime();
		double reach = farReach(mc);
		for (int cast = 0; cast < rays; cast++) {
			int sweep = rayCursor / CELLS;
			// 37 and 240 share no factor, so each run of 240 cursor values visits every cell once:
			// 0, 37, 74, 111 and so on.
			int cell = (rayCursor % CELLS) * CELL_STRIDE % CELLS;
			// Wraps at 240 × 1024, so sweep runs 0 to 1023 and the jitter sequence repeats after
			// that many sweeps.
			rayCursor = (rayCursor + 1) % (CELLS * 1024);
			// Jitter per cell, shifted by a low-discrepancy step each sweep.
			int hash = mix(cell + 1);
			// Low and high 16 bits of the cell hash give a fixed offset in [0, 1) on each axis;
			// the per-sweep step then moves it, so repeated sweeps sample different points in the
			// cell.
			float jx = fraction((hash & 0xffff) / 65536.0f + sweep * 0.7548777f);
			float jy = fraction((hash >>> 16) / 65536.0f + sweep * 0.5698403f);
			float x = ((cell % GRID_X + jx) / GRID_X * 2.0f - 1.0f) * REACH;
			float y = ((cell / GRID_X + jy) / GRID_Y * 2.0f - 1.0f) * REACH;
			// Screen units times the tangent half-angles, 1 / m00 and 1 / m11, give a camera-space
			// direction at z = −1, which the inverse view matrix rotates into the world.
			direction.set(x * tanX, y * tanY, -1.0f, 0.0f).mul(toWorld);
			Vec3 rayDir = new Vec3(direction.x, direction.y, direction.z).m_82541_();
			Vec3 end = cameraPos.m_82549_(rayDir.m_82490_(RAY_DISTANCE));

			// Stops at collider shapes and at water fluid, within RAY_DISTANCE.
			BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(cameraPos, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.WATER, viewer));
			// A miss looks for far water; a hit asks what plane the hit surface belongs to, which
			// may be none.
			long found = hit.m_6662_() == HitResult.Type.MISS
				? farWater(mc.f_91073_, cameraPos, rayDir, reach)
				: reflectingPlane(mc, hit);
			// A past-terrain answer is not a plane: the cell stores the time and the ray's height
			// at the far reach, and its plane becomes none.
			cellPastTerrainNow[cell] = found == PAST_TERRAIN;
			if (found == PAST_TERRAIN) {
				cellPastTerrainNanos[cell] = now;
				cellPastTerrainY[cell] = cameraPos.f_82480_ + rayDir.f_82480_ * reach;
				found = Long.MIN_VALUE;
			}
			cellPlanes[cell] = found;
			// Held planes change only on a real hit, so a later miss leaves the last hit visible
			// to coveredArea for AREA_HOLD_NANOS.
			if (found != Long.MIN_VALUE) {
				cellHeldPlanes[cell] = cellPlanes[cell];
				cellHeldNanos[cell] = now;
			}
		}
	}

	private static int mix(int h) {
		// Integer multiply-xorshift mixing of the cell number; callers offset the cell by 1 so
		// cell 0 does not hash to 0.
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h ^ h >>> 16;
	}

	private static float fraction(float value) {
		return value - (float) Math.floor(value);
	}

	/** Far-water ray reach: the render distance in blocks, capped at {@link #FAR_WATER_DISTANCE}. */
	private static double farReach(Minecraft mc) {
		// The value from m_193772_ times 16 blocks, capped at 512: a setting of 12 gives 192, and
		// 32 or more gives the cap.
		return Math.min(FAR_WATER_DISTANCE, mc.f_91066_.m_193772_() * FAR_WATER_STEP);
	}

	/** Whether the cell's ray recently went past the terrain while still above the plane. */
	private static boolean pastTerrain(int cell, long key, long now) {
		// A zero time means never; the height test keeps only rays still above the plane at the
		// far reach, which is where the surface would lie past the terrain.
		return cellPastTerrainNanos[cell] != 0L && now - cellPastTerrainNanos[cell] < DROP_HOLD_NANOS
			&& cellPastTerrainY[cell] > coordinate(key);
	}

	private static boolean contains(long[] keys, int count, long key) {
		for (int i = 0; i < count; i++) if (keys[i] == key) return true;
		return false;
	}

	/** Height of a water surface at the level's sea level. */
	private static double seaSurface(ClientLevel level) {
		// Height of a water surface whose block sits one below the level's m_5736_ value.
		return level.m_5736_() - 1 + 8.0 / 9.0;
	}

	/** Whether the key is an upward-facing plane at the sea surface or at a remembered water level. */
	private static boolean isWaterLevel(long key) {
		// Only upward-facing Y planes can be water levels.
		if (axis(key) != 1 || side(key) < 0) return false;
		if (scoredLevel != null && key == key(Direction.Axis.Y, 1, seaSurface(scoredLevel))) return true;
		for (double waterLevel : waterLevels) if (key == key(Direction.Axis.Y, 1, waterLevel)) return true;
		return false;
	}

	/**
	 * Follows a downward ray that missed the nearby terrain through the sea surface and the remembered
	 * water levels, highest first. A level where the ray meets water gives its plane; a solid block on
	 * the way gives none; a level beyond the far reach gives {@link #PAST_TERRAIN}.
	 */
	private static long farWater(ClientLevel level, Vec3 from, Vec3 rayDir, double reach) {
		// Rays that do not go down never reach a level below the camera.
		if (rayDir.f_82480_ >= 0.0) return Long.MIN_VALUE;
		// Nearly level rays may still report past terrain, but never a water plane.
		boolean grazing = rayDir.f_82480_ > -0.01;
		double seaSurface = seaSurface(level);
		// The near clip already covered the first 64 blocks; checked is shared by all levels so no
		// stretch is sampled twice.
		double checked = RAY_DISTANCE;
		double below = from.f_82480_;
		while (true) {
			// Next level is the highest of the sea surface and the remembered levels strictly
			// below the last one tried.
			double next = seaSurface < below ? seaSurface : Double.NEGATIVE_INFINITY;
			for (double waterLevel : waterLevels) if (waterLevel < below && waterLevel > next) next = waterLevel;
			// All levels tried without a hit.
			if (next == Double.NEGATIVE_INFINITY) return Long.MIN_VALUE;
			below = next;
			// Distance along the ray to that height. Camera at y 100, direction y −0.2, level 63:
			// t = 37 / 0.2 = 185.
			double t = (from.f_82480_ - next) / -rayDir.f_82480_;
			// The level lies beyond the far reach: if the sampled points up to the reach pass the
			// check, the answer is PAST_TERRAIN; otherwise none.
			if (t > reach) {
				for (; checked < reach; checked += FAR_WATER_STEP) {
					if (level.m_8055_(BlockPos.m_274446_(from.m_82549_(rayDir.m_82490_(checked)))).m_60815_()) return Long.MIN_VALUE;
				}
				return PAST_TERRAIN;
			}
			// Grazing rays stop here, so only the past-terrain branch above can answer for them.
			if (grazing) return Long.MIN_VALUE;
			// Levels within the near ray's distance were already answered by its clip.
			if (t <= RAY_DISTANCE) continue;
			// With the example t = 185, points at 64, 80, ... 176 along the ray are tested before
			// the surface block.
			for (; checked < t; checked += FAR_WATER_STEP) {
				if (level.m_8055_(BlockPos.m_274446_(from.m_82549_(rayDir.m_82490_(checked)))).m_60815_()) return Long.MIN_VALUE;
			}
			// 0.05 below the level, so the position lands in the block holding the water surface.
			BlockPos at = BlockPos.m_274561_(from.f_82479_ + rayDir.f_82479_ * t, next - 0.05,
				from.f_82481_ + rayDir.f_82481_ * t);
			// Water there gives the level's plane; a block that passes the check hides it;
			// otherwise the loop tries the next lower level.
			if (level.m_6425_(at).m_205070_(FluidTags.f_13131_)) return key(Direction.Axis.Y, 1, next);
			if (level.m_8055_(at).m_60815_()) return Long.MIN_VALUE;
		}
	}

	/** The plane a ray hit: the top of a water surface, or the hit face of a translucent block. */
	private static long reflectingPlane(Minecraft mc, BlockHitResult hit) {
		// Hit block, exact hit point and hit face, all read from the clip result.
		BlockPos pos = hit.m_82425_();
		Vec3 location = hit.m_82450_();
		Direction face = hit.m_82434_();

		// Water: the plane is its surface, if the ray hit it from above.
		FluidState fluid = mc.f_91073_.m_6425_(pos);
		if (!fluid.m_76178_() && fluid.m_205070_(FluidTags.f_13131_)) {
			// Block y plus the fluid's height at this position gives the surface.
			double surface = pos.m_123342_() + fluid.m_76155_(mc.f_91073_, pos);
			// Only a hit on the top face, within 0.001 of the surface, counts as a hit on the
			// surface from above; other water hits fall through to the translucency test.
			if (face == Direction.UP && Math.abs(location.f_82480_ - surface) < 0.001) {
				rememberWaterLevel(surface);
				return key(Direction.Axis.Y, 1, surface);
			}
		}

		BlockState state = mc.f_91073_.m_8055_(pos);
		// Hits on blocks without a translucent layer answer no plane.
		if (!isTranslucent(mc, state)) return Long.MIN_VALUE;
		Direction.Axis faceAxis = face.m_122434_();
		// Plane through the hit point on the face's axis; key turns any positive side value into 1
		// and the rest into the other side.
		return key(faceAxis, face.m_122421_().m_122540_(), location.m_82507_(faceAxis));
	}

	private static void rememberWaterLevel(double surface) {
		// The same surface hit again needs no change, which skips the deque search on most frames.
		if (!waterLevels.isEmpty() && waterLevels.peekFirst() == surface) return;
		waterLevels.remove(surface);
		waterLevels.addFirst(surface);
		// Removing the exact value first keeps each level once; the oldest falls off after six.
		if (waterLevels.size() > WATER_LEVELS) waterLevels.removeLast();
	}

	/** Whether the block's model renders in the translucent layer, cached per state. */
	private static boolean isTranslucent(Minecraft mc, BlockState state) {
		// Identity map, so each BlockState instance is queried once until checkLevel clears the
		// cache.
		Boolean known = translucent.get(state);
		if (known == null) {
			boolean value;
			try {
				value = mc.m_91289_().m_110910_(state).getRenderTypes(
					state, RANDOM, ModelData.EMPTY).contains(RenderType.m_110466_());
			} catch (RuntimeException e) {
				// A failing model query is cached as not translucent, so it is not retried until
				// the cache clears.
				value = false;
			}
			known = value;
			translucent.put(state, known);
		}
		return known;
	}

	/**
	 * Updates the scores from the cells' answers, drops slot planes that are gone or below the camera,
	 * fills empty slots with the best unchosen planes and lets a strong enough challenger replace the
	 * weakest slot after a delay.
	 */
	private static void choosePlanes(Vec3 cameraPos, float seconds, int slots) {
		long now = System.nanoTime();
		// Fast scores are an exponential average: each frame they decay by this fraction and every
		// answering cell adds its weight times it. A plane covering cells of total weight 0.3
		// settles at a score of 0.3.
		float smoothing = Smoothing.follow(seconds, SMOOTHING_SECONDS);
		scores.replaceAll((planeKey, value) -> value * (1.0f - smoothing));
		int seenLevels = 0;
		// Collects the distinct water levels hit in the last 0.5 s, up to the array's seven
		// entries, for the past-terrain share below.
		for (int cell = 0; cell < CELLS && seenLevels < seenWaterLevels.length; cell++) {
			long key = cellHeldPlanes[cell];
			if (key == Long.MIN_VALUE || now - cellHeldNanos[cell] >= AREA_HOLD_NANOS
				|| contains(seenWaterLevels, seenLevels, key) || !isWaterLevel(key)) continue;
			seenWaterLevels[seenLevels++] = key;
		}
		for (int cell = 0; cell < CELLS; cell++) {
			if (cellPlanes[cell] != Long.MIN_VALUE) {
				// A cell with a real plane adds to that plane only; a past-terrain cell adds half
				// its weight to each recent water level lying below its far height.
				scores.merge(cellPlanes[cell], cellWeights[cell] * smoothing, Float::sum);
			} else if (cellPastTerrainNow[cell]) for (int i = 0; i < seenLevels; i++)
				if (cellPastTerrainY[cell] > coordinate(seenWaterLevels[i]))
					scores.merge(seenWaterLevels[i], cellWeights[cell] * PAST_TERRAIN_WEIGHT * smoothing, Float::sum);
		}
		// Near-zero scores are dropped so the map holds only planes still being answered.
		scores.values().removeIf(value -> value < 0.0001f);
		float steadying = Smoothing.follow(seconds, STEADY_SECONDS);
		// Steady scores follow the fast ones with the longer time constant, falling towards zero
		// once a plane is no longer scored.
		steadyScores.replaceAll((planeKey, value) -> value + (scores.getOrDefault(planeKey, 0.0f) - value) * steadying);
		// A newly scored plane starts at its fast score times the steadying fraction rather than
		// at its full fast score.
		for (Map.Entry<Long, Float> entry : scores.entrySet()) steadyScores.putIfAbsent(entry.getKey(), entry.getValue() * steadying);
		steadyScores.values().removeIf(value -> value < 0.0001f);

		// Drop planes the camera is no longer above, or that score little and have gone unseen for a while.
		for (int slot = slots; slot < slotPlanes.length; slot++) slotPlanes[slot] = Long.MIN_VALUE;
		for (int slot = 0; slot < slots; slot++) {
			long plane = slotPlanes[slot];
			if (plane == Long.MIN_VALUE) continue;
			// For five seconds after its last direct hit, a water-level slot also stays seen
			// through past-terrain cells.
			boolean holdsPastTerrain = now - slotHit[slot] < PAST_TERRAIN_HOLD_NANOS && isWaterLevel(plane);
			for (int cell = 0; cell < CELLS; cell++) {
				if (cellPlanes[cell] == plane) {
					// A direct hit ends the scan; the past-terrain checks only matter when no cell
					// answers the plane.
					slotSeen[slot] = slotHit[slot] = now;
					break;
				}
				// A recently hit water plane also counts as seen through past-terrain answers.
				if (holdsPastTerrain && pastTerrain(cell, plane, now)) slotSeen[slot] = now;
			}
			float score = scores.getOrDefault(plane, 0.0f);
			// A plane is dropped as soon as the camera is within 0.05 of it or on its closed side,
			// but a low score alone (under 0.005) drops it only after 0.5 s unseen.
			if (heightOf(plane, cameraPos) <= MIN_HEIGHT || score < MIN_SCORE / 2.0f && now - slotSeen[slot] > DROP_HOLD_NANOS) slotPlanes[slot] = Long.MIN_VALUE;
		}

		// Empty slots take the best unchosen planes at once.
		long best = bestUnchosen(cameraPos);
		for (int slot = 0; slot < slots && best != Long.MIN_VALUE; slot++) {
			if (slotPlanes[slot] == Long.MIN_VALUE) {
				choose(slot, best, now);
				challenger = Long.MIN_VALUE;
				best = bestUnchosen(cameraPos);
			}
		}

		// A challenger replaces the weakest slot once it has stayed the contender for its delay: a fast
		// one by a wide margin on the fast score, otherwise a steady one on the steady score.
		int weakest = 0;
		long contender = Long.MIN_VALUE;
		long delay = 0L;
		if (best != Long.MIN_VALUE) {
			for (int slot = 1; slot < slots; slot++) {
				// The weakest slot is the one with the lowest steady score; empty or unscored
				// slots count as 0.
				if (steadyScores.getOrDefault(slotPlanes[slot], 0.0f) < steadyScores.getOrDefault(slotPlanes[weakest], 0.0f)) weakest = slot;
			}
			float weakestScore = steadyScores.getOrDefault(slotPlanes[weakest], 0.0f);
			// The weakest slot's current strength is the lower of its two scores, so a slot that
			// just lost its cells is easier to beat.
			float weakestNow = Math.min(weakestScore, scores.getOrDefault(slotPlanes[weakest], 0.0f));
			float fastScore = scores.getOrDefault(best, 0.0f);
			// Example: weakest steady 0.10 and fast 0.05 give 0.05; a challenger at 0.15 is over 2
			// × 0.05 and ahead by 0.10 > 0.08, so it waits only 60 ms.
			if (fastScore > weakestNow * FAST_SWITCH_RATIO && fastScore - weakestNow > FAST_SWITCH_MARGIN) {
				contender = best;
				delay = FAST_SWITCH_DELAY_NANOS;
			} else {
				// Otherwise a plane that is still currently scored (fast at least 0.01) may win on
				// steady score: over 1.2 times the weakest and ahead by more than 0.01, after 0.5
				// s.
				long steadiest = steadiestUnchosen(cameraPos);
				float steadyScore = steadyScores.getOrDefault(steadiest, 0.0f);
				if (steadiest != Long.MIN_VALUE && steadyScore > weakestScore * SWITCH_RATIO && steadyScore - weakestScore > SWITCH_MARGIN) {
					contender = steadiest;
					delay = SWITCH_DELAY_NANOS;
				}
			}
		}
		// The same contender must be picked every frame for its whole delay; a new contender
		// restarts the wait and no contender clears it. switches counts only these replacements,
		// not fills of empty slots.
		if (contender == Long.MIN_VALUE) challenger = Long.MIN_VALUE;
		else if (challenger != contender) { challenger = contender; challengerSince = now; }
		else if (now - challengerSince >= delay) { choose(weakest, contender, now); challenger = Long.MIN_VALUE; switches++; }

		// The highest-scoring unchosen plane.
		rival = Long.MIN_VALUE;
		rivalShare = 0.0f;
		for (Map.Entry<Long, Float> entry : scores.entrySet()) {
			if (entry.getValue() > rivalShare && !chosen(entry.getKey())) { rival = entry.getKey(); rivalShare = entry.getValue(); }
		}
		// Shares are filled for all four slots, so slots beyond the requested count read 0.
		for (int slot = 0; slot < slotPlanes.length; slot++) {
			slotShares[slot] = slotPlanes[slot] == Long.MIN_VALUE ? 0.0f
				: scores.getOrDefault(slotPlanes[slot], 0.0f);
			slotSteadyShares[slot] = slotPlanes[slot] == Long.MIN_VALUE ? 0.0f
				: steadyScores.getOrDefault(slotPlanes[slot], 0.0f);
		}
	}

	private static long bestUnchosen(Vec3 cameraPos) {
		long best = Long.MIN_VALUE;
		float bestScore = MIN_SCORE;
		for (Map.Entry<Long, Float> entry : scores.entrySet()) {
			// The first candidate needs at least MIN_SCORE, later ones must beat the current best,
			// so on a tie the first in HashMap order wins. Planes already in a slot or not below
			// the camera are skipped.
			if (entry.getValue() >= bestScore && (best == Long.MIN_VALUE || entry.getValue() > bestScore)
				&& !chosen(entry.getKey()) && heightOf(entry.getKey(), cameraPos) > MIN_HEIGHT) {
				best = entry.getKey();
				bestScore = entry.getValue();
			}
		}
		return best;
	}

	private static long steadiestUnchosen(Vec3 cameraPos) {
		long best = Long.MIN_VALUE;
		float bestScore = 0.0f;
		for (Map.Entry<Long, Float> entry : steadyScores.entrySet()) {
			// Also requires a current fast score of at least MIN_SCORE, so a plane whose steady
			// score lingers after it vanished cannot take a slot.
			if (entry.getValue() > bestScore && scores.getOrDefault(entry.getKey(), 0.0f) >= MIN_SCORE
				&& !chosen(entry.getKey()) && heightOf(entry.getKey(), cameraPos) > MIN_HEIGHT) {
				best = entry.getKey();
				bestScore = entry.getValue();
			}
		}
		return best;
	}

	/**
	 * Checks all four slots, including ones beyond the requested count.
	 */
	private static boolean chosen(long key) {
		for (long plane : slotPlanes) if (plane == key) return true;
		return false;
	}

	/**
	 * Seen and hit start at the choice time, so a new plane has the full drop and past-terrain
	 * holds before it can be dropped unseen.
	 */
	private static void choose(int slot, long plane, long now) {
		slotPlanes[slot] = plane;
		slotSince[slot] = now;
		slotSeen[slot] = slotHit[slot] = now;
	}
}
