/*
 * Keeps the set of far-terrain nodes resident around the camera, tracks a content version for
 * each, and feeds meshing jobs to the mesher nearest-first. camera() works the set out again when
 * the view moves or its ring settings change, and puts every node whose version has not been
 * meshed on a priority queue. pump() takes the finished meshes that meshed() left in a concurrent
 * queue, hands the mesher new jobs up to MAX_IN_FLIGHT, and writes results and drops to outbox for
 * the renderer. Store changes come in through changed(), which bumps the node and its six
 * neighbours. Per-level counters are kept in step with every status change for status(), lines()
 * and numbers().
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.util.Mth;

/** Which nodes ring the camera holds, which are out of date, and what order they get looked after in. */
final class FarResidency {
	record View(double x, double y, double z, int renderDistance, int windowHeight, double fovDegrees,
			int pixelsPerVoxel, int farRange, boolean keepInside) {
		/**
		 * Focal length in pixels divided by pixelsPerVoxel; recompute uses k times 2^level as the
		 * distance where a level takes over, e.g. height 1080, fov 70 and 2 pixels give 540 /
		 * 0.700 / 2 ≈ 385.6.
		 */
		double k() {
			return windowHeight / 2.0 / Math.tan(Math.toRadians(fovDegrees) / 2.0) / pixelsPerVoxel;
		}

		/**
		 * Compares every field except the position; a null other view gives false, so the first
		 * camera call always counts as a ring change.
		 */
		boolean sameRings(View o) {
			return o != null
					&& renderDistance == o.renderDistance
					&& windowHeight == o.windowHeight
					&& fovDegrees == o.fovDegrees
					&& pixelsPerVoxel == o.pixelsPerVoxel
					&& farRange == o.farRange
					&& keepInside == o.keepInside;
		}

		double distance(View o) {
			double dx = x - o.x;
			double dy = y - o.y;
			double dz = z - o.z;
			return Math.sqrt(dx * dx + dy * dy + dz * dz);
		}
	}

	/** Sent to the renderer when a node should not be drawn. */
	record Drop(long key) {
	}

	/**
	 * One resident node: its content version, which version its last job and its last applied
	 * result were built from, its queue flags, and its share of the per-level totals.
	 */
	private static final class Entry {
		final long key;
		final int level;
		long version;
		/**
		 * Both start at -1, which no version from a counter based at 2^40 can equal, so a new node
		 * always needs a mesh.
		 */
		long jobVersion = -1;
		long meshedVersion = -1;
		boolean queued;
		boolean inFlight;
		/**
		 * True while a mesh for this node has gone to outbox with no Drop after it.
		 */
		boolean sent;
		double distance;
		/**
		 * The recompute pass that last kept this node; any other value means it is dropped.
		 */
		int pass;

		byte status = WAITING;
		/**
		 * This node's share of the per-level sums; subtract takes it out before it is replaced or
		 * the node goes.
		 */
		int quads;
		int border;
		int dark;
		int translucent;
		int palette;
		long bytes;

		Entry(long key) {
			this.key = key;
			this.level = Node.keyLevel(key);
		}
	}

	/**
	 * Nearest box first; on equal distance the higher level comes first, so with the camera inside
	 * both, a level 2 node is meshed before a level 0 one.
	 */
	private static final Comparator<Entry> PRIORITY = (a, b) -> {
		int c = Double.compare(a.distance, b.distance);
		return c != 0 ? c : Integer.compare(b.level, a.level);
	};

	// How many jobs the mesher is given at once.
	static final int MAX_IN_FLIGHT = 4;
	// How far the camera has to move before the set is worked out again, and how far counts as a jump that starts a
	// new fill.
	private static final double MOVE_BLOCKS = 8.0;
	private static final double JUMP_BLOCKS = 256.0;
	// How much time the calling thread gives at a time to finding the meshing jobs it needs.
	private static final long PUMP_NANOS = 2_000_000;
	// Every residency's counter starts apart, so two nodes living in two worlds can never carry the same version.
	private static final AtomicLong BASES = new AtomicLong(1L << 40);

	// A resident node's status: waiting for a mesh, not stored, uniform air, or with geometry.
	static final byte WAITING = 0;
	static final byte ABSENT = 1;
	static final byte EMPTY = 2;
	static final byte MESHED = 3;

	final FarNodes store;
	private final FarMesher mesher;
	private final Runnable wake;

	/**
	 * Resident nodes by key; the only place an Entry counts as live, since queue and the mesher
	 * can still hold removed ones.
	 */
	private final Long2ObjectOpenHashMap<Entry> resident = new Long2ObjectOpenHashMap<>();
	/**
	 * Content version of each changed key; keys never changed read this residency's starting
	 * counter.
	 */
	private final Long2LongOpenHashMap stamps = new Long2LongOpenHashMap();
	/**
	 * Source of both node versions and stamps, so every new value is larger than all before it in
	 * this residency.
	 */
	private long counter;

	/**
	 * May hold entries that were removed or no longer need a mesh; pump skips them, and the queued
	 * flag keeps an entry in at most once.
	 */
	private final PriorityQueue<Entry> queue = new PriorityQueue<>(PRIORITY);
	/**
	 * Jobs submitted whose results pump has not yet taken from done.
	 */
	private int inFlight;
	private final ConcurrentLinkedQueue<NodeMesh> done = new ConcurrentLinkedQueue<>();
	/**
	 * Set by the first result after each pump so a burst of results runs wake once.
	 */
	private final AtomicBoolean wakePosted = new AtomicBoolean();

	/**
	 * NodeMesh and Drop objects in the order the renderer should apply them.
	 */
	final ConcurrentLinkedQueue<Object> outbox = new ConcurrentLinkedQueue<>();
	/**
	 * The view the set was last worked out for; null until the first camera call.
	 */
	private View setView;
	private int pass;
	private boolean closed;

	private long fillStart;
	private boolean filling;
	private int fillJobs;
	private long fillMesherCpuStart;
	private long fillWorkerCpuStart;
	/** How long the last fill of the set took, from when the camera jumped to when nothing was left to mesh. */
	volatile long lastFillNanos = -1;
	volatile int lastFillJobs;
	/** The processor time the mesher thread and the thread that ran the last fill each used. */
	volatile long lastFillMesherCpu;
	volatile long lastFillWorkerCpu;
	volatile int fills;

	/**
	 * Seven levels, 0 to 6; statusCount holds four statuses for each at level * 4 + status.
	 */
	private final int[] residentCount = new int[Node.LEVELS];
	private final int[] statusCount = new int[Node.LEVELS * 4];
	private final long[] quads = new long[Node.LEVELS];
	private final long[] borderQuads = new long[Node.LEVELS];
	private final long[] darkQuads = new long[Node.LEVELS];
	private final long[] translucentQuads = new long[Node.LEVELS];
	private final long[] paletteEntries = new long[Node.LEVELS];
	private final long[] bytes = new long[Node.LEVELS];

	/**
	 * Timings of every result taken in, stale ones included.
	 */
	private long meshes;
	private long meshNanos;
	private long meshMaxNanos;
	private long[] meshNanosPerLevel = new long[Node.LEVELS];
	private long[] meshesPerLevel = new long[Node.LEVELS];
	private long jobs;
	private long jobNanos;
	private long noJob;
	private long stale;
	private long recomputes;
	private long recomputeNanos;

	FarResidency(FarNodes store, FarMesher mesher, Runnable wake) {
		this.store = store;
		this.mesher = mesher;
		this.wake = wake;
		// Each residency claims its own block of 2^40 versions, e.g. the first starts at 2^40 and
		// the next at 2^41.
		this.counter = BASES.getAndAdd(1L << 40);
		this.stamps.defaultReturnValue(counter);

		// Replaces any listener the store had, so only the last residency made gets changes.
		store.changeListener = this::changed;
	}

	/**
	 * Works the set out again when the camera has gone far enough that the old one no longer covers it, and starts
	 * timing a new fill when it jumped.
	 */
	void camera(View view) {
		if (closed) {
			return;
		}

		boolean rings = view.sameRings(setView);
		// Moved too little for the set to need working out again.
		if (rings && setView.distance(view) < MOVE_BLOCKS) {
			return;
		}

		// A ring change, the first call included, or a move of 256 blocks or more restarts fill
		// timing; a move between 8 and 256 blocks works the set out again without it.
		boolean jump = !rings || setView.distance(view) >= JUMP_BLOCKS;
		setView = view;

		long start = System.nanoTime();
		// After a ring change every node is judged by the entry thresholds, so no old node is held
		// by the wider stay margins.
		recompute(view, !rings);
		recomputes++;
		recomputeNanos += System.nanoTime() - start;

		if (jump) {
			fillStart = System.nanoTime();
			filling = true;
			fillJobs = 0;
			fillMesherCpuStart = cpu(mesher.thread);
			fillWorkerCpuStart = cpu(Thread.currentThread());
		}
	}

	// -1 where the platform can not count a thread's processor time.
	private static long cpu(Thread thread) {
		return ManagementFactory.getThreadMXBean().getThreadCpuTime(thread.getId());
	}

	/**
	 * Visits every node box of each level within its reach, keeps those that pass the split, range
	 * and chunk-terrain tests, removes the rest and rebuilds the queue.
	 */
	private void recompute(View v, boolean fresh) {
		pass++;
		double k = v.k();
		double far = v.farRange;

		// The highest level whose split lies inside the far range, at least 0; with k 385.6 and
		// far 8192 level 4 splits at 6170 but level 5 at 12339, so top is 4.
		int top = 0;
		for (int level = 1; level < Node.LEVELS; level++) {
			if (k * (1 << level) < far) {
				top = level;
			}
		}

		// Nodes this close to the camera are left to the chunk terrain, unless they are kept inside.
		double enterRadius = v.keepInside ? 0 : FarRenderer.chunkRadius(v.renderDistance);
		// A node already resident is only dropped once it is inside this.
		double leaveRadius = Math.max(0.0, enterRadius - 16);

		for (int level = 0; level <= top; level++) {
			// Level 0 nodes are 32 blocks wide, level 6 nodes 2048.
			int size = 32 << level;
			// At least 16 blocks, else half a node: 16 at level 0, 128 at level 3.
			double enterMargin = Math.max(16, size / 2.0);
			// Nodes already resident stay out to a wider margin than new ones enter at.
			double stayMargin = enterMargin + size;
			// Inside this distance a node gives way to its children; level 0 has no children, so
			// it never splits.
			double split = level == 0 ? 0 : k * (1 << level);
			double parentSplit = k * (2 << level);
			double enterFar = far + enterMargin;
			double stayFar = far + stayMargin;
			// How far out a node of this level can be kept at all: the far range, or its parent's split and margin.
			double reach = level == top ? stayFar : Math.min(stayFar, parentSplit + stayMargin + 2.0 * size * Math.sqrt(3.0));
			double reach2 = reach * reach;

			// maxY is taken as exclusive: minY -64 and maxY 320 with 32-block nodes give rows -2
			// to 9.
			int y0 = Math.floorDiv(store.minY, size);
			int y1 = Math.floorDiv(store.maxY - 1, size);
			int nx0 = Math.floorDiv(Mth.m_14107_(v.x - reach), size);
			int nx1 = Math.floorDiv(Mth.m_14107_(v.x + reach), size);
			int nz0 = Math.floorDiv(Mth.m_14107_(v.z - reach), size);
			int nz1 = Math.floorDiv(Mth.m_14107_(v.z + reach), size);

			for (int nz = nz0; nz <= nz1; nz++) {
				double bz0 = nz * (double) size;
				double bz1 = bz0 + size;
				// Distance from the camera to the box along z, zero when the camera is within its
				// z span.
				double dz = Math.max(0.0, Math.max(bz0 - v.z, v.z - bz1));
				// floorDiv pairs negative indices too, so nodes -2 and -1 share the parent box
				// starting at -2 * size.
				double pz0 = Math.floorDiv(nz, 2) * (double) size * 2.0;
				double pdz = Math.max(0.0, Math.max(pz0 - v.z, v.z - (pz0 + size * 2)));
				// Distance to the box's farther z face, so fx and fz together reach the farthest
				// corner of the footprint.
				double fz = Math.max(Math.abs(v.z - bz0), Math.abs(v.z - bz1));

				for (int nx = nx0; nx <= nx1; nx++) {
					double bx0 = nx * (double) size;
					double bx1 = bx0 + size;
					double dx = Math.max(0.0, Math.max(bx0 - v.x, v.x - bx1));
					double horizontal2 = dx * dx + dz * dz;
					// Whole columns beyond reach are skipped before any height is looked at.
					if (horizontal2 > reach2) {
						continue;
					}
					double px0 = Math.floorDiv(nx, 2) * (double) size * 2.0;
					double pdx = Math.max(0.0, Math.max(px0 - v.x, v.x - (px0 + size * 2)));
					double fx = Math.max(Math.abs(v.x - bx0), Math.abs(v.x - bx1));
					double far2 = fx * fx + fz * fz;

					for (int ny = y0; ny <= y1; ny++) {
						double by0 = ny * (double) size;
						double by1 = by0 + size;
						double dy = Math.max(0.0, Math.max(by0 - v.y, v.y - by1));
						double min2 = horizontal2 + dy * dy;
						double min = Math.sqrt(min2);
						double py0 = Math.floorDiv(ny, 2) * (double) size * 2.0;
						double pdy = Math.max(0.0, Math.max(py0 - v.y, v.y - (py0 + size * 2)));
						double parentMin = Math.sqrt(pdx * pdx + pdy * pdy + pdz * pdz);

						// True only when the farthest corner of the footprint is inside the radius
						// and the box lies strictly within it vertically; a radius of 0 is never
						// inside.
						boolean insideEnter = far2 < enterRadius * enterRadius && by0 > v.y - enterRadius && by1 < v.y + enterRadius;
						boolean insideLeave = far2 < leaveRadius * leaveRadius && by0 > v.y - leaveRadius && by1 < v.y + leaveRadius;

						long key = Node.key(level, nx, ny, nz);
						Entry e = resident.get(key);

						// New nodes, or any node after a ring change, use the entry margin;
						// resident ones the wider stay margin, so a node on the boundary is not
						// dropped and added on each move; at level 1 that is 32 against 96 blocks.
						double margin = e == null || fresh ? enterMargin : stayMargin;
						// Kept where its parent is still split and its own split has been passed, within the far range
						// and outside the chunk terrain.
						boolean keep = (level == top || parentMin < parentSplit + margin) && (level == 0 || min >= split - margin);
						// With k 385.6 a new level 1 node also needs its parent box closer than
						// 1574.4 + 32 blocks and its own box at least 771.2 - 32 = 739.2 blocks
						// away.
						keep = keep && min < (e == null || fresh ? enterFar : stayFar);
						keep = keep && (e == null || fresh ? !insideEnter : !insideLeave);

						if (keep) {
							if (e == null) {
								// Gets a fresh version, which never equals meshedVersion -1, so
								// the queue rebuild below picks it up.
								e = new Entry(key);
								e.version = ++counter;
								resident.put(key, e);
								residentCount[level]++;
								statusCount[level * 4 + WAITING]++;
							}

							e.pass = pass;
							// Distance is refreshed so the rebuilt queue orders by the current
							// camera.
							e.distance = min;
						}
					}
				}
			}
		}

		// Keys are gathered first because the map can not be changed while its values are being
		// walked.
		LongArrayList gone = new LongArrayList();
		for (Entry e : resident.values()) {
			if (e.pass != pass) {
				gone.add(e.key);
			}
		}
		for (int i = 0; i < gone.size(); i++) {
			remove(resident.get(gone.getLong(i)));
		}

		// A PriorityQueue does not reorder when distances change, so it is rebuilt; nodes still at
		// the mesher stay out and are queued again by accept if their result comes back stale.
		queue.clear();
		for (Entry e : resident.values()) {
			e.queued = false;
			if (needsMesh(e)) {
				e.queued = true;
				queue.add(e);
			}
		}
	}

	private static boolean needsMesh(Entry e) {
		// ABSENT and EMPTY results set meshedVersion too, so those nodes stay out until bumped.
		return e.version != e.meshedVersion && !e.inFlight;
	}

	/** Takes a node back out, and tells the renderer to drop it if its mesh was sent. */
	private void remove(Entry e) {
		resident.remove(e.key);
		residentCount[e.level]--;
		// The node may still be on the queue or at the mesher; pump and accept find it gone
		// through resident.
		statusCount[e.level * 4 + e.status]--;
		subtract(e);
		if (e.sent) {
			outbox.add(new Drop(e.key));
			e.sent = false;
		}
	}

	/**
	 * Stamps the key with a new version for later jobs to read, then bumps the node and the six
	 * nodes at its level offset by FarMesher's STEP_X, STEP_Y and STEP_Z.
	 */
	private void changed(long key) {
		stamps.put(key, ++counter);
		bump(key);

		int level = Node.keyLevel(key);
		int x = Node.keyX(key);
		int y = Node.keyY(key);
		int z = Node.keyZ(key);

		for (int d = 0; d < 6; d++) {
			bump(Node.key(level, x + FarMesher.STEP_X[d], y + FarMesher.STEP_Y[d], z + FarMesher.STEP_Z[d]));
		}
	}

	/**
	 * Keys that are not resident are ignored; a node at the mesher is not queued here, because
	 * accept queues it when its result turns out older than its version.
	 */
	private void bump(long key) {
		Entry e = resident.get(key);
		if (e == null) {
			return;
		}

		e.version = ++counter;
		if (!e.queued && !e.inFlight) {
			e.queued = true;
			queue.add(e);
		}
	}

	/** The version of a node's content, for the mesher; nodes that never changed read the counter's start. */
	private long stamp(long key) {
		return stamps.get(key);
	}

	/** Called when the mesher has finished a job. */
	void meshed(NodeMesh mesh) {
		done.add(mesh);
		if (wakePosted.compareAndSet(false, true)) {
			wake.run();
		}
	}

	/**
	 * Zero when there are results to take or a job might be submitted, else MAX_VALUE so only a
	 * meshed() wake brings new work; stale queue entries can give zero with nothing to submit.
	 */
	long nanosUntilWork() {
		return done.isEmpty() && (inFlight >= MAX_IN_FLIGHT || queue.isEmpty()) ? Long.MAX_VALUE : 0;
	}

	/** Takes in finished meshes and hands the mesher new jobs. */
	void pump(long now) {
		if (closed) {
			return;
		}
		// Cleared before draining, so a result that arrives after this line posts a new wake
		// instead of waiting unseen.
		wakePosted.set(false);

		NodeMesh mesh;
		while ((mesh = done.poll()) != null) {
			// Every result frees a slot, stale ones included.
			inFlight--;
			accept(mesh);
		}

		// Looks for jobs to feed the mesher with until it has all it can take or the thread has been here long enough.
		long start = System.nanoTime();
		while (inFlight < MAX_IN_FLIGHT && !queue.isEmpty() && System.nanoTime() - start < PUMP_NANOS) {
			Entry e = queue.poll();
			e.queued = false;
			// Skips entries that were removed or replaced since they were queued, or that no
			// longer need a mesh.
			if (resident.get(e.key) != e || !needsMesh(e)) {
				continue;
			}

			long t0 = System.nanoTime();
			MeshJob job = MeshJob.make(store, e.key, e.version, this::stamp, mesher.pool);
			jobNanos += System.nanoTime() - t0;

			// No mesher work for these: the result is applied at once and the loop moves on.
			if (job == MeshJob.ABSENT || job == MeshJob.EMPTY) {
				noJob++;
				setResult(e, job == MeshJob.ABSENT ? ABSENT : EMPTY, null);
				continue;
			}

			job.sink = this;
			e.inFlight = true;
			// Recorded so accept can tell this job's result from an older one's.
			e.jobVersion = e.version;
			inFlight++;
			jobs++;
			fillJobs++;
			mesher.submit(job);
		}

		// The fill ends the first time a pump after a jump leaves nothing queued and nothing at
		// the mesher.
		if (filling && inFlight == 0 && queue.isEmpty()) {
			filling = false;
			lastFillNanos = System.nanoTime() - fillStart;
			lastFillJobs = fillJobs;
			lastFillMesherCpu = cpu(mesher.thread) - fillMesherCpuStart;
			lastFillWorkerCpu = cpu(Thread.currentThread()) - fillWorkerCpuStart;
			fills++;
			ShadersCompanion.LOGGER.info("Shaders Companion far terrain: {} resident nodes meshed in {} ms ({} jobs; the mesher's processor {} ms, the worker's {} ms)",
					resident.size(), lastFillNanos / 1_000_000, fillJobs, lastFillMesherCpu / 1_000_000, lastFillWorkerCpu / 1_000_000);
		}
	}

	private void accept(NodeMesh mesh) {
		meshes++;
		meshNanos += mesh.nanos;
		meshMaxNanos = Math.max(meshMaxNanos, mesh.nanos);
		meshNanosPerLevel[mesh.level] += mesh.nanos;
		meshesPerLevel[mesh.level]++;

		Entry e = resident.get(mesh.key);
		// The node has gone, or a newer job has been made for it since.
		if (e == null || e.jobVersion != mesh.version) {
			stale++;
			return;
		}
		// Only the result of the node's latest job frees it for a new one.
		e.inFlight = false;

		// The node changed while it was being meshed, so it goes back in the queue.
		if (e.version != mesh.version) {
			stale++;
			if (!e.queued) {
				e.queued = true;
				queue.add(e);
			}
			return;
		}

		setResult(e, mesh.empty() ? EMPTY : MESHED, mesh);
	}

	/**
	 * Moves the node's status count, takes out its old totals and records the version as meshed;
	 * an empty or missing mesh drops whatever was sent, while geometry is added to the totals and
	 * goes to outbox.
	 */
	private void setResult(Entry e, byte status, NodeMesh mesh) {
		statusCount[e.level * 4 + e.status]--;
		subtract(e);

		e.meshedVersion = e.version;
		e.status = status;
		statusCount[e.level * 4 + status]++;

		if (mesh == null || mesh.empty()) {
			if (e.sent) {
				outbox.add(new Drop(e.key));
				e.sent = false;
			}
			return;
		}

		e.quads = mesh.quadCount;
		e.border = mesh.borderQuads();
		e.dark = mesh.darkQuads;
		e.translucent = mesh.translucentQuads();
		e.palette = mesh.palette.length;
		e.bytes = mesh.bytes();
		quads[e.level] += e.quads;
		borderQuads[e.level] += e.border;
		darkQuads[e.level] += e.dark;
		translucentQuads[e.level] += e.translucent;
		paletteEntries[e.level] += e.palette;
		bytes[e.level] += e.bytes;

		outbox.add(mesh);
		e.sent = true;
	}

	private void subtract(Entry e) {
		quads[e.level] -= e.quads;
		borderQuads[e.level] -= e.border;
		darkQuads[e.level] -= e.dark;
		translucentQuads[e.level] -= e.translucent;
		paletteEntries[e.level] -= e.palette;
		bytes[e.level] -= e.bytes;
		// Zeroed so a later remove or setResult does not take the same amounts out twice.
		e.quads = 0;
		e.border = 0;
		e.dark = 0;
		e.translucent = 0;
		e.palette = 0;
		e.bytes = 0;
	}

	/**
	 * After this camera and pump return at once; done is cleared, but inFlight is left as it was.
	 */
	void close() {
		closed = true;
		if (store.changeListener != null) {
			store.changeListener = null;
		}
		mesher.forget(this);
		done.clear();
	}

	/**
	 * The waiting figure is the queue's size, which counts the entries pump will skip.
	 */
	String status() {
		int total = resident.size();
		long q = 0;
		long b = 0;
		int geometry = 0;
		for (int level = 0; level < Node.LEVELS; level++) {
			q += quads[level];
			b += bytes[level];
			geometry += statusCount[level * 4 + MESHED];
		}

		String fill = filling ? String.format(", filling for %.1f s", (System.nanoTime() - fillStart) / 1e9)
				: lastFillNanos >= 0 ? String.format(", filled in %.1f s", lastFillNanos / 1e9) : "";

		return String.format("%d resident nodes (%d waiting for a mesh, %d at the mesher), %d with geometry, %d quads (%.1f MB), %.0f us a node meshed%s",
				total, queue.size(), inFlight, geometry, q, b / 1048576.0, meshes == 0 ? 0 : meshNanos / 1000.0 / meshes, fill);
	}

	String[] lines() {
		List<String> lines = new ArrayList<>();

		View v = setView;
		long q = 0, b = 0, border = 0, dark = 0;
		int geometry = 0;
		for (int level = 0; level < Node.LEVELS; level++) {
			q += quads[level];
			b += bytes[level];
			border += borderQuads[level];
			dark += darkQuads[level];
			geometry += statusCount[level * 4 + MESHED];
		}

		lines.add(String.format("Far terrain: %d resident nodes, %d with geometry, %d quads (%d border, %d dark), %.1f MB of quads and palettes; far range %d, K %.0f, camera %.0f %.0f %.0f, render distance %d%s",
				resident.size(), geometry, q, border, dark, b / 1048576.0, v == null ? 0 : v.farRange, v == null ? 0.0 : v.k(),
				v == null ? 0.0 : v.x, v == null ? 0.0 : v.y, v == null ? 0.0 : v.z, v == null ? 0 : v.renderDistance,
				v != null && v.keepInside ? ", the chunk terrain's nodes kept for the far shadow map" : ""));

		for (int level = 0; level < Node.LEVELS; level++) {
			if (residentCount[level] == 0) {
				continue;
			}

			// A level's band runs from its split out to its parent's split, capped at the far
			// range; with k 385.6 level 2 covers 1542 to 3085 blocks.
			double inner = v == null ? 0.0 : level == 0 ? 0.0 : v.k() * (1 << level);
			double outer = v == null ? 0.0 : level == 6 ? v.farRange : Math.min(v.k() * (2 << level), v.farRange);
			lines.add(String.format("  level %d (%.0f to %.0f blocks): %d resident, %d not stored, %d empty, %d waiting, %d with geometry; %d quads (%d border, %d dark, %d translucent), %d palette entries, %.2f MB; %.0f us a node meshed (%d meshes)",
					level, inner, outer, residentCount[level], statusCount[level * 4 + ABSENT], statusCount[level * 4 + EMPTY],
					statusCount[level * 4 + WAITING], statusCount[level * 4 + MESHED], quads[level], borderQuads[level], darkQuads[level],
					translucentQuads[level], paletteEntries[level], bytes[level] / 1048576.0,
					meshesPerLevel[level] == 0 ? 0 : meshNanosPerLevel[level] / 1000.0 / meshesPerLevel[level], meshesPerLevel[level]));
		}

		lines.add(String.format("Meshing: %d meshes, %.0f us each on average, at most %.0f us; %d jobs made, %.0f us of the worker each; %d nodes needed no job (not stored or uniform air); %d stale results; the set worked out %d times, %.2f ms each; disk: %d blobs read for jobs, %.0f us each",
				meshes, meshes == 0 ? 0 : meshNanos / 1000.0 / meshes, meshMaxNanos / 1000.0, jobs, jobs == 0 ? 0 : jobNanos / 1000.0 / jobs,
				noJob, stale, recomputes, recomputes == 0 ? 0 : recomputeNanos / 1e6 / recomputes,
				store.disk == null ? 0 : store.disk.rawReads, store.disk == null || store.disk.rawReads == 0 ? 0 : store.disk.rawReadNanos / 1000.0 / store.disk.rawReads));

		if (lastFillNanos >= 0) {
			lines.add(String.format("Last fill: %.1f s, %d jobs; the mesher's processor %.1f s, the worker's %.1f s",
					lastFillNanos / 1e9, lastFillJobs, lastFillMesherCpu / 1e9, lastFillWorkerCpu / 1e9));
		}

		return lines.toArray(new String[0]);
	}

	/**
	 * Everything the lines say, in a fixed order. Per level: resident, with geometry, quads, border quads, bytes.
	 * Then: meshes, mesh nanos, max mesh nanos, jobs, job nanos, filling (1 or 0), the last fill's nanos, fills, the
	 * mesher's processor nanos for it, the worker's, and its jobs.
	 */
	long[] numbers() {
		// Five numbers for each of the seven levels fill 0 to 34, then eleven totals from 35.
		long[] out = new long[46];
		for (int level = 0; level < Node.LEVELS; level++) {
			out[level * 5] = residentCount[level];
			out[level * 5 + 1] = statusCount[level * 4 + MESHED];
			out[level * 5 + 2] = quads[level];
			out[level * 5 + 3] = borderQuads[level];
			out[level * 5 + 4] = bytes[level];
		}

		int at = 35;
		out[at] = meshes;
		out[at + 1] = meshNanos;
		out[at + 2] = meshMaxNanos;
		out[at + 3] = jobs;
		out[at + 4] = jobNanos;
		// With no view yet this reads as filling, so the first fill counts as under way before any
		// camera call.
		out[at + 5] = filling || setView == null ? 1 : 0;
		out[at + 6] = lastFillNanos;
		out[at + 7] = fills;
		out[at + 8] = lastFillMesherCpu;
		out[at + 9] = lastFillWorkerCpu;
		out[at + 10] = lastFillJobs;
		return out;
	}
}
