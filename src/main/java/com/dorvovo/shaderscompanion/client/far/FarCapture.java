/*
 * Tracks which sections of a level's chunk columns need recapturing and feeds captured sections to
 * the sink on the main thread, within a per-frame time budget. markSection and markChunk set
 * per-section bits and give the column a due time; frame then recentres the distance rings when
 * the camera changes chunk, moves columns whose due time has passed from the waiting queue into
 * rings, and serves rings nearest-first until the budget runs out. chunkUnloaded captures what it
 * can of a column before forgetting it, and the time it spends is charged to the next frame.
 * Timing figures are kept per second, per recording, and once for the whole initial load.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.far.CapturedSection;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Captures one level's far terrain from the main thread, under a deadline, one level-generation's worth.
 *
 * <p>Each column keeps one bit per section that needs recapturing, a bitset rather than a list, so that marking
 * a section that is already marked allocates nothing. Columns are bucketed by chebyshev distance from the camera,
 * rebucketed when the camera changes chunk, and captured nearest-ring-first within the deadline.
 */
final class FarCapture {
    /** How long a column must go without marking before it may be captured. */
    private static final long DELAY = 1_000_000_000L;
    /** Bounds the wait when marks never stop, counted from the column's first mark. */
    private static final long MAX_DELAY = 5_000_000_000L;
    /** Bounds the wait for a freshly loaded column, counted from its load. */
    private static final long LOAD_MAX_DELAY = 2_000_000_000L;
    /**
     * Main-thread time per frame that unloading may spend capturing marked sections; sections past it are
     * counted as lost.
     */
    private static final long UNLOAD_ALLOWANCE = 800_000L;
    /** Number of distance rings; columns farther out share the last one. */
    private static final int RINGS = 96;
    /**
     * Read only while a recording is active, to report the frame's processor time alongside its
     * wall-clock time.
     */
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    /** A column's marked sections: bit N is section (minSection + N), set until that section is captured. */
    private static final class Column {
        /**
         * Column coordinates in chunks, compared against the ring centre by addReady and used to
         * look the chunk up again in serve.
         */
        final int x, z;
        final long[] dirty;
        int dirtyCount;
        long firstMark;
        long loadedAt;
        long due;
        /**
         * The due time the column had when it entered the waiting queue; due may have moved later
         * since then, so frame compares the two and requeues the column.
         */
        long queuedDue;
        /**
         * A column is in the waiting queue when waiting is set and in a ring when ready is set;
         * schedule enqueues only when neither is set, so it is never in both at once.
         */
        boolean waiting;
        boolean ready;
        /**
         * Set once the column leaves the map; any queue or ring entry still holding it is then
         * skipped lazily rather than searched for.
         */
        boolean removed;

        Column(int x, int z, int sections) {
            this.x = x;
            this.z = z;
            // One long per 64 sections, rounded up: 24 sections need (24 + 63) >> 6 = 1 long, and
            // 65 sections need 2.
            this.dirty = new long[(sections + 63) >> 6];
        }
    }

    private final ClientLevel level;
    private final int generation;
    private final Consumer<CapturedSection> sink;
    private final int minSection;
    private final int sections;

    /**
     * Keyed by ChunkPos.m_45589_ of the column's coordinates; chunkUnloaded and drop remove
     * entries with the same key.
     */
    private final Long2ObjectOpenHashMap<Column> columns = new Long2ObjectOpenHashMap<>();
    /** Keyed by {@link Column#queuedDue} - the value it held when inserted, not the column's current one. */
    private final PriorityQueue<Column> waiting =
            new PriorityQueue<>(Comparator.comparingLong(c -> c.queuedDue));
    /** Columns whose marks have settled and which have sections left to capture, bucketed by ring. */
    private final ArrayList<Column>[] rings = new ArrayList[RINGS];
    /**
     * Starts at a value no camera chunk will have, so the first frame always rebuckets and sets
     * the ring centre.
     */
    private int ringX = Integer.MIN_VALUE;
    private int ringZ;
    /**
     * Total number of columns across all rings, kept in step with each column's ready flag.
     */
    private int readyColumns;

    /** Sections marked and not yet captured. */
    int pendingSections;
    /** Sections captured so far. */
    long sectionsCaptured;
    /** Sections dropped at unload because the unload allowance was spent. */
    long sectionsLost;
    /**
     * Total capture time, which averageSectionMicros divides by sectionsCaptured.
     */
    private long captureNanos;
    /** Time spent in {@link #chunkUnloaded} this frame. */
    private long unloadNanosThisFrame;
    /** Unload time since the last frame, charged against the next frame's budget. */
    private long outsideNanos;

    private long windowStart;
    private long windowNanos;
    private long windowMax;
    private int windowFrames;
    /** Per-second figures. */
    double frameMicrosAverage;
    double frameMicrosMax;
    /** Running average of microseconds per captured section. */
    double sectionMicros;

    /** Frame times, while a recording is being taken. */
    long[] recorded;
    /**
     * The number of entries of recorded filled so far; account doubles the array when it is full.
     */
    int recordedFrames;
    long recordedFrom;
    long recordedLostFrom;
    /**
     * Delays from load to first serve; unlike recorded, this array is never grown, and entries
     * past its length are not kept.
     */
    long[] recordedLoads;
    int recordedLoadCount;

    /**
     * Non-zero until the whole initial load has been captured; account then logs the summary once
     * and clears it.
     */
    private long joinStart;
    private long joinSections;
    private int joinFrames;
    private long joinNanos;
    private long joinMax;

    FarCapture(ClientLevel level, int generation, Consumer<CapturedSection> sink) {
        this.level = level;
        this.generation = generation;
        this.sink = sink;
        // The lowest section index and the section count from the level; markSection subtracts the
        // first from a section Y to get a bit index below the second.
        this.minSection = level.m_151560_();
        this.sections = level.m_151559_();
        for (int i = 0; i < RINGS; i++) {
            rings[i] = new ArrayList<>();
        }
        this.joinStart = System.nanoTime();
    }

    ClientLevel level() {
        return level;
    }

    void markSection(int x, int y, int z) {
        int index = y - minSection;
        // Sections outside the level are ignored: with minSection -4 and 24 sections, y = -5 gives
        // index -1 and is dropped, while y = 19 gives index 23 and is kept.
        if (index < 0 || index >= sections) {
            return;
        }
        Column column = column(x, z);
        mark(column, index);
        schedule(column, System.nanoTime());
    }

    void markChunk(int x, int z) {
        Column column = column(x, z);
        // Zero means not loaded recently, so only the first load sets the time and a repeated load
        // cannot push the load bound later.
        if (column.loadedAt == 0L) {
            column.loadedAt = System.nanoTime();
        }
        for (int i = 0; i < sections; i++) {
            mark(column, i);
        }
        schedule(column, System.nanoTime());
    }

    private Column column(int x, int z) {
        long key = ChunkPos.m_45589_(x, z);
        Column column = columns.get(key);
        if (column == null) {
            column = new Column(x, z, sections);
            // The MAX_DELAY bound counts from here; serve later resets firstMark each time it
            // serves the column.
            column.firstMark = System.nanoTime();
            columns.put(key, column);
        }
        return column;
    }

    private void mark(Column column, int index) {
        long bit = 1L << (index & 63);
        // Marking a section twice changes nothing, so dirtyCount and pendingSections count each
        // section once.
        if ((column.dirty[index >> 6] & bit) != 0) {
            return;
        }
        column.dirty[index >> 6] |= bit;
        column.dirtyCount++;
        pendingSections++;
    }

    private void schedule(Column column, long now) {
        // Each mark pushes the due time later, capped by the first-mark and load bounds: with
        // firstMark at 7 s, a mark at 10 s gives min(11, 12) = 11 s, and a mark at 11.5 s gives
        // min(12.5, 12) = 12 s.
        column.due = Math.min(now + DELAY, column.firstMark + MAX_DELAY);
        if (column.loadedAt != 0L) {
            column.due = Math.min(column.due, column.loadedAt + LOAD_MAX_DELAY);
        }
        // A column already queued or in a ring keeps its old position; frame and serve notice the
        // later due time and send it back to waiting.
        if (!column.waiting && !column.ready) {
            column.waiting = true;
            column.queuedDue = column.due;
            waiting.add(column);
        }
    }

    /**
     * Captures the chunk's marked sections while it is still at hand, within the unload allowance, and forgets
     * the column.
     */
    void chunkUnloaded(LevelChunk chunk) {
        Column column = columns.remove(ChunkPos.m_45589_(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_));
        if (column == null) {
            return;
        }
        // Stale entries for this column in the waiting queue or a ring will now be discarded
        // instead of served.
        column.removed = true;
        long start = System.nanoTime();
        for (int i = 0; i < sections; i++) {
            if ((column.dirty[i >> 6] & (1L << (i & 63))) != 0) {
                // The allowance is shared by every unload since the last frame, because frame
                // resets unloadNanosThisFrame; each marked section past it is counted as lost
                // instead of captured.
                if (unloadNanosThisFrame + (System.nanoTime() - start) < UNLOAD_ALLOWANCE) {
                    capture(chunk, i);
                } else {
                    sectionsLost++;
                }
            }
        }
        // Every remaining mark leaves pendingSections, whether it was captured or lost.
        pendingSections -= column.dirtyCount;
        column.dirtyCount = 0;
        long nanos = System.nanoTime() - start;
        unloadNanosThisFrame += nanos;
        // outsideNanos is taken from the next frame's budget and added to its reported time.
        outsideNanos += nanos;
    }

    void frame(int cameraSectionX, int cameraSectionY, int cameraSectionZ, long budgetNanos) {
        // Processor time is only read while recording.
        long cpuStart = recorded != null ? THREADS.getCurrentThreadCpuTime() : 0L;
        long start = System.nanoTime();
        unloadNanosThisFrame = 0L;
        // Snapshot used to count the sections captured during this frame, for the log line and for
        // account.
        int capturedBefore = (int) sectionsCaptured;
        if (cameraSectionX != ringX || cameraSectionZ != ringZ) {
            rebucket(cameraSectionX, cameraSectionZ);
        }
        long rebucketed = System.nanoTime();
        // The queue is ordered by queuedDue, so the loop stops at the first column not yet due.
        while (!waiting.isEmpty() && waiting.peek().queuedDue <= start) {
            Column column = waiting.poll();
            column.waiting = false;
            if (column.removed) {
                continue;
            }
            // A mark after queuing moved due later; the column goes back with its new due time
            // rather than being served early.
            if (column.due > start) { // marked since it was queued
                column.waiting = true;
                column.queuedDue = column.due;
                waiting.add(column);
                continue;
            }
            addReady(column);
        }
        long queued = System.nanoTime();
        // Unload time since the last frame reduces this frame's budget; if it exceeds the budget,
        // the budget is negative and serve returns at its first time check.
        serve(cameraSectionY, start, budgetNanos - outsideNanos);
        long end = System.nanoTime();
        long nanos = end - start + outsideNanos;
        // Frames are logged only while recording and only when they take over 1 ms, including
        // unload time.
        if (recorded != null && nanos > 1_000_000L) {
            long cpu = THREADS.getCurrentThreadCpuTime() - cpuStart;
            ShadersCompanion.LOGGER.info("Shaders Companion far store: a frame took {} us ({} us of processor"
                            + " time, measured around it): {} us copying at unload before it, {} us sorting rings,"
                            + " {} us due columns, {} us copying ({} sections; {} columns waiting, {} ready)",
                    nanos / 1000, cpu / 1000, outsideNanos / 1000, (rebucketed - start) / 1000,
                    (queued - rebucketed) / 1000, (end - queued) / 1000, (int) sectionsCaptured - capturedBefore,
                    waiting.size(), readyColumns);
        }
        outsideNanos = 0L;
        account(nanos, (int) sectionsCaptured - capturedBefore, start);
    }

    private void serve(int cameraSectionY, long start, long budgetNanos) {
        if (readyColumns == 0) {
            return;
        }
        // Clamped into the column, so a camera below or above the level starts the search from the
        // bottom or top section.
        int cameraIndex = Math.max(0, Math.min(sections - 1, cameraSectionY - minSection));
        for (int d = 0; d < RINGS && readyColumns > 0; d++) {
            ArrayList<Column> ring = rings[d];
            while (!ring.isEmpty()) {
                if (System.nanoTime() - start >= budgetNanos) {
                    return;
                }
                // Columns are taken from the end of the ring so that removing them is cheap; drop
                // also removes the last element and relies on this.
                Column column = ring.get(ring.size() - 1);
                // A removed column is discarded; one marked again since it became ready goes back
                // to waiting until its marks settle.
                if (column.removed || column.due > start) {
                    ring.remove(ring.size() - 1);
                    readyColumns--;
                    column.ready = false;
                    if (!column.removed) {
                        column.waiting = true;
                        column.queuedDue = column.due;
                        waiting.add(column);
                    }
                    continue;
                }
                LevelChunk chunk = level.m_7726_().m_62227_(column.x, column.z, false);
                if (chunk == null) {
                    // With no chunk to read, the remaining marks are discarded without being
                    // counted as lost.
                    drop(ring, column); // unloaded with marks remaining
                    continue;
                }
                // Restarts the MAX_DELAY bound, so later marks are capped relative to this serve
                // rather than to the column's first mark.
                column.firstMark = start;
                // A freshly loaded column is settled once it is first served; record how long that took.
                if (column.loadedAt != 0L) {
                    if (recordedLoads != null && recordedLoadCount < recordedLoads.length) {
                        recordedLoads[recordedLoadCount++] = start - column.loadedAt;
                    }
                    column.loadedAt = 0L;
                }
                // Outward from the camera's section, alternating up and down.
                for (int step = 0; step < 2 * sections && column.dirtyCount > 0; step++) {
                    // Steps 0, 1, 2, 3, 4 visit camera index c, c-1, c+1, c-2, c+2; 2 * sections
                    // steps reach every section from any c, and indices outside the column are
                    // skipped.
                    int i = cameraIndex + ((step & 1) == 0 ? step >> 1 : -((step + 1) >> 1));
                    if (i < 0 || i >= sections || (column.dirty[i >> 6] & (1L << (i & 63))) == 0) {
                        continue;
                    }
                    // When the budget runs out mid-column, the column stays last in its ring with
                    // its remaining bits, and the next frame resumes it first within that ring.
                    if (System.nanoTime() - start >= budgetNanos) {
                        return;
                    }
                    // The bit is cleared before capturing, so a mark arriving during or after the
                    // capture sets it again.
                    column.dirty[i >> 6] &= ~(1L << (i & 63));
                    column.dirtyCount--;
                    pendingSections--;
                    capture(chunk, i);
                }
                if (column.dirtyCount == 0) {
                    drop(ring, column);
                }
            }
        }
    }

    /**
     * Removes the last ring entry, which serve guarantees is this column, and forgets the column
     * entirely, including any marks left on it.
     */
    private void drop(ArrayList<Column> ring, Column column) {
        ring.remove(ring.size() - 1);
        readyColumns--;
        column.ready = false;
        column.removed = true;
        pendingSections -= column.dirtyCount;
        column.dirtyCount = 0; // drop() is also reached with marks remaining, when the chunk has unloaded
        columns.remove(ChunkPos.m_45589_(column.x, column.z));
    }

    private void capture(LevelChunk chunk, int index) {
        long start = System.nanoTime();
        sink.accept(CapturedSection.capture(level, chunk, index, generation));
        long nanos = System.nanoTime() - start;
        captureNanos += nanos;
        sectionsCaptured++;
        // The first sample seeds the average, and after that each sample has weight 0.01: 50 us
        // followed by 150 us gives 50 × 0.99 + 150 × 0.01 = 51 us.
        sectionMicros = sectionMicros == 0.0 ? nanos / 1000.0 : sectionMicros * 0.99 + (nanos / 1000.0) * 0.01;
    }

    private void addReady(Column column) {
        // Chebyshev distance in chunks from the ring centre: column (10, -3) with centre (4, 2)
        // goes to ring max(6, 5) = 6, and anything 95 or more away goes to the last ring.
        int d = Math.min(RINGS - 1, Math.max(Math.abs(column.x - ringX), Math.abs(column.z - ringZ)));
        rings[d].add(column);
        column.ready = true;
        readyColumns++;
    }

    private void rebucket(int x, int z) {
        // The centre is updated even when no column is ready, so columns added later are bucketed
        // against the current camera chunk.
        ringX = x;
        ringZ = z;
        if (readyColumns == 0) {
            return;
        }
        ArrayList<Column> all = new ArrayList<>(readyColumns);
        for (ArrayList<Column> ring : rings) {
            all.addAll(ring);
            ring.clear();
        }
        // addReady recounts readyColumns as it places each column again.
        readyColumns = 0;
        for (Column column : all) {
            addReady(column);
        }
    }

    private void account(long nanos, int captured, long now) {
        if (recorded != null) {
            if (recordedFrames == recorded.length) {
                // Doubles the recording array when it is full; this needs the starting array to be
                // non-empty, since doubling zero length gives zero.
                recorded = Arrays.copyOf(recorded, recorded.length * 2);
            }
            recorded[recordedFrames++] = nanos;
        }
        windowNanos += nanos;
        windowMax = Math.max(windowMax, nanos);
        windowFrames++;
        // Once a second has passed since windowStart, publishes that window's figures: 60 frames
        // totalling 120,000,000 ns give an average of 2,000 us per frame.
        if (now - windowStart >= 1_000_000_000L) {
            frameMicrosAverage = windowNanos / 1000.0 / Math.max(1, windowFrames);
            frameMicrosMax = windowMax / 1000.0;
            windowStart = now;
            windowNanos = 0L;
            windowMax = 0L;
            windowFrames = 0;
        }
        if (joinStart != 0L) {
            joinFrames++;
            joinNanos += nanos;
            joinMax = Math.max(joinMax, nanos);
            joinSections += captured;
            // The summary is logged once, when nothing is pending after at least one capture;
            // clearing joinStart then stops the tracking.
            if (pendingSections == 0 && joinSections > 0) {
                ShadersCompanion.LOGGER.info("Shaders Companion far store: captured {} sections in {} ms over {}"
                                + " frames, {} ms of main-thread time (at most {} us in a frame, {} us a section;"
                                + " {} lost at unload)",
                        joinSections, (now - joinStart) / 1_000_000, joinFrames,
                        String.format("%.1f", joinNanos / 1_000_000.0), joinMax / 1000,
                        String.format("%.1f", sectionMicros), sectionsLost);
                joinStart = 0L;
            }
        }
    }

    double averageSectionMicros() {
        // A lifetime mean over all captures, unlike sectionMicros, which follows recent captures
        // more closely.
        return sectionsCaptured == 0L ? 0.0 : captureNanos / 1000.0 / sectionsCaptured;
    }
}
