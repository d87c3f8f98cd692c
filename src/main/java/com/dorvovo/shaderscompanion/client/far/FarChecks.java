/*
 * Test hooks for the far terrain. Most calls write one static switch on FarTerrain, FarStore,
 * FarMesher, FarNodes, FarRenderer or SkyRepair, or read counters back as plain arrays. Some
 * counters are zeroed after they are read, so a test can time one stretch at a time. Checks that
 * need the store itself go through FarStore.worker.ask and return a CompletableFuture that
 * completes with the lambda's result. When the store is off, that result is a one-line message or
 * null. compareWithWorld samples the level before it queues its comparison.
 */
package com.dorvovo.shaderscompanion.client.far;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Switches and readouts of the far terrain, for tests to set and read.
 */
public final class FarChecks {
	private FarChecks() {
	}

	public static void draw(boolean debugView) {
		FarTerrain.forcedDebug = debugView;
	}

	public static void overlay(boolean on) {
		FarTerrain.forcedOverlay = on;
	}

	// drops every mesh on the worker and meshes it again
	public static void restartMeshing() {
		// With no worker this does nothing, so a test that turns meshing back on before the store
		// starts gets no rebuild.
		if (FarStore.worker != null) FarStore.worker.post(FarWorker::restartResidency);
	}

	// the GPU buffer numbers, with -1 first when there are no buffers; clock resets the upload timings after reading
	public static long[] gpuNumbers(boolean clock) {
		// The off case keeps the nine-slot layout, so callers can always index the same positions
		// and need only test the first slot for -1.
		if (!FarTerrain.gpuOn() || !FarRenderer.hasBuffers()) return new long[]{-1, 0, 0, 0, 0, 0, 0, 0, 0};
		FarGpuBuffers b = FarRenderer.buffers();
		long[] out = new long[]{b.dirtyCount(), b.meshesOnGpu(), b.bytesSinceClock, b.firstUploadAt, b.lastUploadAt, b.noRoom, b.uploadNanos, b.uploadFrames, b.uploadMaxNanos};
		// The array is filled before the reset, so the caller gets the timings that led up to this
		// call and the next call measures from zero.
		if (clock) {
			b.resetUploadClock(); b.uploadNanos = 0; b.uploadFrames = 0; b.uploadMaxNanos = 0;
		}
		return out;
	}

	public static void meshing(boolean on) {
		FarTerrain.meshing = on;
	}

	// null when the far store is off or nothing is resident
	public static CompletableFuture<long[]> terrainNumbers() {
		// When the store is active, the worker field is used without a null check. The lambda
		// reads residency on the worker and gives null if nothing is resident.
		if (!FarStore.active) return CompletableFuture.completedFuture(null);
		FarWorker w = FarStore.worker;
		return w.ask(store -> w.residency == null ? null : w.residency.numbers());
	}

	public static void farRange(int blocks) {
		FarTerrain.forcedFarRange = blocks;
	}

	public static long mesherCpuNanos() {
		FarWorker w = FarStore.worker;
		// -1 marks both a missing worker and a worker with no mesher yet.
		return w == null || w.mesher == null ? -1 : FarTerrain.cpuNanos(w.mesher.thread);
	}

	// the state colour numbers followed by the mesh frame timings
	public static long[] colourNumbers(boolean reset) {
		long[] c = StateColors.numbers();
		// The three frame slots go after however many colour numbers there are. For example, if
		// StateColors.numbers gives 5 values, out has 8, and slots 5, 6 and 7 hold the total frame
		// nanos, the worst frame and the frame count.
		long[] out = Arrays.copyOf(c, c.length + 3);
		out[c.length] = FarTerrain.meshFrameNanos; out[c.length + 1] = FarTerrain.meshFrameMaxNanos; out[c.length + 2] = FarTerrain.meshFrames;
		if (reset) {
			FarTerrain.meshFrameNanos = 0; FarTerrain.meshFrameMaxNanos = 0; FarTerrain.meshFrames = 0;
		}
		return out;
	}

	public static void skyRepairOff(boolean off) {
		// One call turns off both sky repair and the mesher's unfill step, so a test never runs
		// with only one of the two.
		SkyRepair.off = off; FarMesher.unfillOff = off;
	}

	public static void waterSurfaceOff(boolean off) {
		FarRenderer.waterSurfaceOff = off;
	}

	public static void caveFillFrom(int y) {
		FarMesher.fillFromLevel = y;
	}

	public static void fogMatchOff(boolean off) {
		FarTerrain.fogMatchOff = off;
	}

	public static void brokenLightOff(boolean off) {
		FarMesher.brokenLightOff = off;
	}

	public static void logChanges(int blocks) {
		FarNodes.logChanges = blocks;
	}

	public static void markStale(boolean on) {
		FarNodes.markStale = on;
	}

	public static void cornerShading(boolean on) {
		FarMesher.cornerShading = on;
	}

	public static void diskBorders(boolean on) {
		FarNodes.diskBorders = on;
	}

	// reads the loaded sections around a chunk, with a bit per voxel that touches a non-solid neighbour, and compares them with the store
	public static CompletableFuture<String[]> compareWithWorld(int cx, int cz, int maxRadius, int minSectionY, int maxSectionY) {
		if (!FarStore.active) return CompletableFuture.completedFuture(new String[]{"The far store is off"});
		// The level is read here on the calling thread. Only the finished lists are handed to the
		// worker, so the worker never touches the level.
		ClientLevel level = FarStore.capture.level();
		List<long[]> keys = new ArrayList<>();
		List<BlockState[]> sections = new ArrayList<>();
		List<long[]> exposed = new ArrayList<>();
		BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
		for (int chunkZ = cz - maxRadius; chunkZ <= cz + maxRadius; chunkZ++) {
			for (int chunkX = cx - maxRadius; chunkX <= cx + maxRadius; chunkX++) {
				// A column whose lookup gives null adds nothing. Keys, sections and exposed grow
				// together only for sampled sections, so the three lists stay aligned by index.
				if (level.m_7726_().m_62227_(chunkX, chunkZ, false) == null) continue;
				for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
					BlockState[] grid = new BlockState[4096];
					long[] exposedBits = new long[64];
					int i = 0;
					// The fill order matches the index i = x + 16 * (z + 16 * y). For example, x =
					// 3, z = 1, y = 0 is slot 19, and that is the same index the neighbour lookup
					// below builds.
					for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++, i++)
						grid[i] = level.m_8055_(scratch.m_122178_(chunkX * 16 + x, sectionY * 16 + y, chunkZ * 16 + z));
					i = 0;
					for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++, i++) {
						boolean touchesOpen = false;
						for (Direction d : Direction.values()) {
							int nx = x + d.m_122429_(), ny = y + d.m_122430_(), nz = z + d.m_122431_();
							// A neighbour inside the 16-block cube comes from the grid just
							// filled. A neighbour past any face is read from the level, so section
							// borders are judged against real blocks in the next section or
							// column.
							BlockState n = nx >= 0 && nx < 16 && ny >= 0 && ny < 16 && nz >= 0 && nz < 16
									? grid[nx + 16 * (nz + 16 * ny)]
									: level.m_8055_(scratch.m_122178_(chunkX * 16 + nx, sectionY * 16 + ny, chunkZ * 16 + nz));
							if (!n.m_60804_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)) { touchesOpen = true; break; }
						}
						// The 4096 voxels pack into 64 longs at 64 bits each. Slot 19 sets bit 19
						// of exposedBits[0], and slot 70 sets bit 6 of exposedBits[1].
						if (touchesOpen) exposedBits[i >> 6] |= 1L << (i & 63);
					}
					keys.add(new long[]{chunkX, sectionY, chunkZ});
					sections.add(grid);
					exposed.add(exposedBits);
				}
			}
		}
		// The store can still be null on the worker even though active was true when this was
		// called, so that case gets its own message.
		return FarStore.worker.ask(store -> store == null
				? new String[]{"The far store is off"} : FarStats.compareWithWorld(store, keys, sections, exposed));
	}

	public static CompletableFuture<String[]> compareWithRawStore(Path oldRegionDirectory, int[] dropRows) {
		if (!FarStore.active) return CompletableFuture.completedFuture(new String[]{"The far store is off"});
		return FarStore.worker.ask(store -> {
			try {
				return store == null
					? new String[]{"The far store is off"} : FarStats.compareWithRaw(store, oldRegionDirectory, dropRows);
			} catch (IOException failure) {
				return new String[]{"Comparing with " + oldRegionDirectory + " failed: " + failure};
			}
		});
	}

	public static void hideVoxels(boolean hide) {
		FarNodes.hideVoxels = hide;
	}

	public static CompletableFuture<String[]> compression() {
		if (!FarStore.active) return CompletableFuture.completedFuture(new String[]{"The far store is off"});
		return FarStore.worker.ask(store -> {
			try {
				return store == null ? new String[]{"The far store is off"} : FarStats.compression(store);
			} catch (IOException failure) {
				return new String[]{"Compression check failed: " + failure};
			}
		});
	}

	public static void force(boolean on, int maxMb) {
		FarStore.forcedOn = on; FarStore.forcedCacheMb = maxMb;
	}

	// null when there is no worker
	public static int[] autoImport() {
		FarWorker w = FarStore.worker;
		// Gives two counts, waiting first and complete second.
		return w == null ? null : new int[]{w.autoWaiting, w.autoComplete};
	}

	public static String importProgress() {
		FarImport.Progress progress = FarStore.worker == null ? null : FarStore.worker.importProgress;
		// A finished import reports its end text in place of the counts. Otherwise the text is
		// done and total, such as "3 of 10".
		return progress == null ? null : progress.end() != null ? progress.end() : progress.done() + " of " + progress.total();
	}

	public static boolean settled() {
		FarWorker w = FarStore.worker;
		// Settled allows a small backlog: up to 8 pending capture sections, an empty worker queue
		// and at most 12 waiting rebuilds all count as quiet.
		return FarStore.active
			&& FarStore.capture.pendingSections <= 8
			&& w.queued() == 0 && w.rebuildsWaiting <= 12;
	}

	// average and worst capture frame time in microseconds, and the sections still pending
	public static double[] frameMicros() {
		// When the store is off, all three values are zero.
		return FarStore.active ? new double[]{FarStore.capture.frameMicrosAverage, FarStore.capture.frameMicrosMax, FarStore.capture.pendingSections} : new double[3];
	}

	// start begins recording; otherwise returns the recorded frames followed by the sections captured and lost since the start
	public static long[] recordFrames(boolean start) {
		if (!FarStore.active) return null;
		if (start) {
			// Starting allocates fixed buffers of 4096 frames and 65536 loads. It also snapshots
			// the captured and lost totals, so the deltas returned later count only sections since
			// this call.
			FarStore.capture.recorded = new long[4096]; FarStore.capture.recordedFrames = 0; FarStore.capture.recordedLoads = new long[65536]; FarStore.capture.recordedLoadCount = 0;
			FarStore.capture.recordedFrom = FarStore.capture.sectionsCaptured;
			FarStore.capture.recordedLostFrom = FarStore.capture.sectionsLost; return null;
		}
		// Only the first recordedFrames slots are copied. The two deltas are then appended, so a
		// start at 120 captured that is read at 180 ends with 60.
		long[] frames = FarStore.capture.recorded == null ? new long[0] : Arrays.copyOf(FarStore.capture.recorded, FarStore.capture.recordedFrames);
		frames = Arrays.copyOf(frames, frames.length + 2);
		frames[frames.length - 2] = FarStore.capture.sectionsCaptured - FarStore.capture.recordedFrom;
		frames[frames.length - 1] = FarStore.capture.sectionsLost - FarStore.capture.recordedLostFrom;
		// Clearing recorded means a second read without a new start returns no frames, but it
		// still returns deltas from the old snapshot.
		FarStore.capture.recorded = null; return frames;
	}

	public static long[] recordedLoads() {
		if (!FarStore.active || FarStore.capture.recordedLoads == null) return new long[0];
		long[] breakdown = Arrays.copyOf(FarStore.capture.recordedLoads, FarStore.capture.recordedLoadCount);
		// The loads are handed out once. The buffer is dropped after reading, so the next call
		// returns an empty array until recordFrames starts again.
		FarStore.capture.recordedLoads = null; return breakdown;
	}

	public static long workerCpuNanos() {
		FarWorker w = FarStore.worker;
		// -1 marks a missing worker. The JVM's thread CPU time call may also give -1 when it
		// doesn't measure CPU time.
		return w == null ? -1 : ManagementFactory.getThreadMXBean().getThreadCpuTime(w.thread.getId());
	}

	public static CompletableFuture<long[]> counters() {
		if (!FarStore.active) return CompletableFuture.completedFuture(null);
		return FarStore.worker.ask(store -> store == null ? null : FarStats.counters(store));
	}

	// what changed in the counters between two readings, written out
	public static String countersSummary(long[] before, long[] after) {
		if (before == null || after == null) return "no counters";
		long[] d = new long[after.length];
		// The difference takes the length of after, so before must be at least as long as after.
		for (int i = 0; i < d.length; i++) d[i] = after[i] - before[i];
		// Every average guards its divisor, so an empty stretch prints 0.0 and not NaN. Nanosecond
		// totals are divided by 1000 for microseconds or by 1e6 for milliseconds. For example,
		// d[0] = 4 with d[1] = 2000000 gives 500.0 us a section. The worst batch uses after[22] as
		// it stands, not a difference.
		return String.format("%d sections stored (%d new, %d changed, %d unchanged), %.1f us a section (of which hidden voxels %.1f us, %d sections, %d voxels replaced); "
			+ "%d coarser rebuilds, %.0f us each (%d octant folds, %.0f us each); %d nodes encoded, %.0f us each; %d decoded, %.0f us each (%.0f us of it reading); "
			+ "%d batches, %.0f nodes and %.1f ms each, at most %.1f ms (%.0f us a node); cache %d hits, %d misses (%d read from disk, %d new), %d nodes written",
			d[0], d[2], d[3], d[4], d[0] == 0 ? 0.0 : d[1] / 1000.0 / d[0], d[0] == 0 ? 0.0 : d[24] / 1000.0 / d[0], d[25], d[23],
			d[5], d[5] == 0 ? 0.0 : d[6] / 1000.0 / d[5], d[7], d[7] == 0 ? 0.0 : d[8] / 1000.0 / d[7],
			d[14], d[14] == 0 ? 0.0 : d[15] / 1000.0 / d[14],
			d[16], d[16] == 0 ? 0.0 : d[17] / 1000.0 / d[16], d[16] == 0 ? 0.0 : d[18] / 1000.0 / d[16],
			d[19], d[19] == 0 ? 0.0 : (double) d[20] / d[19], d[19] == 0 ? 0.0 : d[21] / 1e6 / d[19], after[22] / 1e6, d[20] == 0 ? 0.0 : d[21] / 1000.0 / d[20],
			d[9], d[10], d[11], d[12], d[13]);
	}
}
