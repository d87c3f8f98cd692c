/*
 * Reads a world's saved chunks into the far store. plan or planSaved fills a nearest-first queue
 * of positions and records the start time and the store's hit, miss and load counts. pump then
 * starts asynchronous reads up to a concurrency limit. Each read's completion touches no field: it
 * only posts a Loaded message to the worker, and accept turns that message into exactly one
 * outcome counter. For a complete chunk, accept also decodes and ingests its sections. progress
 * and summary report the counters, and the summary measures time and cache use against the values
 * recorded at planning.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.far.CapturedSection;
import com.dorvovo.shaderscompanion.far.SavedChunks;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * One import of saved chunks into the far store: either every saved chunk within a radius, or, for the
 * automatic import, the chunks the world saved after this store last imported them. Each chunk is read,
 * checked, decoded into {@link CapturedSection}s and ingested by the far worker.
 */
final class FarImport {

    /** Chunk reads in flight at once for a manual import. */
    static final int IN_FLIGHT = 16;

    /** The background import keeps fewer reads in flight. */
    static final int AUTO_IN_FLIGHT = 4;

    /** The largest radius, in chunks, an import accepts. */
    static final int MAX_RADIUS = 2048;

    /** A finished chunk read on its way to the worker. */
    record Loaded(FarImport owner, long pos, CompoundTag tag, Throwable error) {
    }

    /** A snapshot for the progress line. */
    record Progress(int done, int total, double perSecond, String end) {
    }

    /**
     * Passed unchanged to every decode call for this import.
     */
    final int generation;
    /**
     * Chunk coordinates. plan shifts them right by 5 to find the region, so chunk 31 is in region
     * 0 and chunk -1 is in region -1.
     */
    final int centerX;
    final int centerZ;
    final int radius;

    /** The save being read. */
    private final SavedChunks saved;

    /** True for the background import, false for a manual one. */
    final boolean auto;

    /** Positions still waiting to be read, nearest first. */
    private final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
    /**
     * Mirror of the queue used by add to skip duplicates. pump removes a position from both before
     * reading it, so add may queue that position again while its read is still in flight. plan
     * enqueues without touching this set.
     */
    private final LongOpenHashSet queued = new LongOpenHashSet();
    /**
     * Every position ever queued. plan sets it from the queue size, and add raises it by one for
     * each new position.
     */
    private int total;
    /**
     * Reads started and not yet accepted. pump raises it only after a read really starts, and
     * accept lowers it once per Loaded message.
     */
    private int inFlight;
    /**
     * Checked by pump before each read and by finished.
     */
    boolean stopped;

    /** The counts behind the summary line. */
    long startNanos;
    /**
     * Every finished position. The outcome counters complete, missing, live, notFull, notLit and
     * failed always sum to done, because each path through pump or accept bumps exactly one of
     * them.
     */
    int done;
    int complete;
    int missing;
    int live;
    int notFull;
    int notLit;
    int failed;
    /** Chunks whose saved data had to be upgraded before decoding. */
    int upgraded;
    /**
     * Sections decoded from complete chunks, summed over the whole import.
     */
    long sections;

    /** Sections read this pass by how the store found them: new, changed or unchanged, and of the
     * unchanged ones, those found by their stored hash alone. */
    long sectionsNew;
    long sectionsChanged;
    long sectionsUnchanged;
    /**
     * Part of sectionsUnchanged, not counted in addition to it.
     */
    long sectionsOnDisk;

    /** Section decode errors, counted by the decoder. */
    final int[] decodeErrors = new int[1];
    /**
     * Both times are summed over complete chunks only, and summary divides each by complete to get
     * milliseconds per chunk.
     */
    long decodeNanos;
    long storeNanos;
    /**
     * Baselines recorded by started, so the summary shows only this import's share of the store's
     * running totals.
     */
    private long hitsAtStart;
    private long missesAtStart;
    private long loadsAtStart;

    FarImport(ServerLevel level, int centerX, int centerZ, int radius, int generation, boolean auto) {
        this.auto = auto;
        this.saved = new SavedChunks(level);
        this.centerX = centerX;
        this.centerZ = centerZ;
        // Clamped to 0..MAX_RADIUS, so -3 becomes 0 and 5000 becomes 2048.
        this.radius = Math.max(0, Math.min(MAX_RADIUS, radius));
        this.generation = generation;
    }

    /**
     * Fills the queue, nearest first, with the chunks within the radius whose region file exists.
     */
    void plan(FarNodes store) throws IOException {
        LongOpenHashSet regions = SavedChunks.regionsOf(saved.regionFiles());
        // Radius 2 gives a 5 by 5 square of 25 slots. At the largest radius the square is 4097 by
        // 4097, about 16.8 million longs allocated at once.
        int side = 2 * radius + 1;
        long[] chunks = new long[side * side];
        int n = 0;
        // Walks the square row by row. Only chunks whose region file exists are kept, packed into
        // the first n slots.
        for (int cz = centerZ - radius; cz <= centerZ + radius; cz++) {
            for (int cx = centerX - radius; cx <= centerX + radius; cx++) {
                if (regions.contains(ChunkPos.m_45589_(cx >> 5, cz >> 5))) {
                    chunks[n++] = ChunkPos.m_45589_(cx, cz);
                }
            }
        }
        // nearestFirst sees only the first n entries, so the unused slots at the end never reach
        // the queue.
        for (long pos : SavedChunks.nearestFirst(chunks, n, this.centerX, this.centerZ, radius)) {
            queue.enqueue(pos);
        }
        // Taken from the whole queue, so anything already queued before plan is counted as well.
        this.total = queue.size();
        started(store);
    }

    /**
     * Queues, nearest first, the chunks within the radius that the save wrote after this store last
     * imported them.
     */
    void planSaved(FarNodes store) throws IOException {
        // Held in one-element arrays so the lambda can grow the buffer and count into it. The
        // buffer starts at 1024 and doubles when full: 1024, then 2048, then 4096.
        long[][] chunks = {new long[1024]};
        int[] n = {0};
        saved.stamps(centerX, centerZ, radius, (chunkPos, written) -> {
            // Keeps only chunks the save stamped later than the store's last import of them.
            if (written > store.importedAt.get(chunkPos)) {
                if (n[0] == chunks[0].length) {
                    chunks[0] = Arrays.copyOf(chunks[0], n[0] * 2);
                }
                chunks[0][n[0]++] = chunkPos;
            }
        });
        for (long pos : SavedChunks.nearestFirst(chunks[0], n[0], centerX, centerZ, radius)) {
            // Goes through add, so a position listed twice is queued once.
            add(pos);
        }
        started(store);
    }

    /** Queues a position unless it is already waiting, and counts it. */
    void add(long pos) {
        if (queued.add(pos)) {
            queue.enqueue(pos);
            total++;
        }
    }

    /**
     * Must run after queuing and before pumping, since perSecond and summary measure from
     * startNanos.
     */
    private void started(FarNodes store) {
        startNanos = System.nanoTime();
        hitsAtStart = store.hits;
        missesAtStart = store.misses;
        loadsAtStart = store.loads;
    }

    int total() {
        return total;
    }

    /** Positions not finished (queued plus reading). */
    int waiting() {
        // A position that failed to start is in neither part, because pump already counted it as
        // done.
        return queue.size() + inFlight;
    }

    /**
     * Hands out up to the concurrency limit of reads, each completion coming back through the worker's
     * inbox.
     */
    void pump(FarWorker worker) {
        // Manual imports allow 16 reads at once, background imports 4.
        int most = auto ? AUTO_IN_FLIGHT : IN_FLIGHT;
        while (!stopped && inFlight < most && !queue.isEmpty()) {
            long pos = queue.dequeueLong();
            // Removing the position here lets add queue it again while this read is outstanding.
            queued.remove(pos);
            CompletableFuture<Optional<CompoundTag>> read;
            try {
                // A read that throws while starting is counted as failed and done at once, and
                // never enters inFlight.
                read = saved.read(pos);
            } catch (RuntimeException e) { // a read that cannot even start counts as failed
                failed++;
                done++;
                continue;
            }
            inFlight++;
            // On an exceptional completion the result is null, so only error is set. An empty
            // Optional becomes a null tag, which accept counts as missing.
            read.whenComplete((tag, error) -> worker.post(new Loaded(this, pos, tag == null ? null : tag.orElse(null),
                    error)));
        }
    }

    /** One finished read; decodes and ingests it when the chunk is complete and not shown live. */
    void accept(Loaded loaded, FarNodes store, long now) {
        inFlight--;
        done++;
        if (loaded.error() != null) {
            failed++;
            return;
        }
        CompoundTag tag = loaded.tag();
        if (tag == null) {
            missing++;
            return;
        }
        // Whole seconds since the Unix epoch, stored by every markImported below.
        int readAt = (int) (System.currentTimeMillis() / 1000L);
        if (store.liveColumns.contains(loaded.pos())) {
            // Shown live this session: the live capture already stored this column.
            live++;
            store.markImported(loaded.pos(), readAt);
            return;
        }
        // Old saves are brought up to the current format first.
        CompoundTag current = saved.upgraded(tag);
        // Compared by reference: only a different object returned by upgraded counts as an
        // upgrade.
        if (current != tag) {
            upgraded++;
        }
        tag = current;
        SavedChunks.Status status = SavedChunks.check(tag);
        // Any status other than COMPLETE or NOT_FULL is counted as notLit.
        if (status != SavedChunks.Status.COMPLETE) {
            if (status == SavedChunks.Status.NOT_FULL) {
                notFull++;
            } else {
                notLit++;
            }
            store.markImported(loaded.pos(), readAt); // the answer will not change until the file does
            return;
        }
        long start = System.nanoTime();
        List<CapturedSection> decoded = saved.decode(tag, ChunkPos.m_45592_(loaded.pos()),
                ChunkPos.m_45602_(loaded.pos()), generation, decodeErrors);
        long decodedAt = System.nanoTime();
        decodeNanos += decodedAt - start;
        // The store's session counters are read before and after ingesting, so the differences
        // credit this chunk's sections to this import alone.
        long newBefore = store.sessionNew;
        long changedBefore = store.sessionChanged;
        long unchangedBefore = store.sessionUnchanged;
        long onDiskBefore = store.unchangedOnDisk;
        for (CapturedSection section : decoded) {
            store.ingest(section, now);
        }
        sectionsNew += store.sessionNew - newBefore;
        sectionsChanged += store.sessionChanged - changedBefore;
        sectionsUnchanged += store.sessionUnchanged - unchangedBefore;
        sectionsOnDisk += store.unchangedOnDisk - onDiskBefore;
        storeNanos += System.nanoTime() - decodedAt;
        sections += decoded.size();
        complete++;
        // Marked last, so a chunk counts as imported only after all its sections were ingested.
        store.markImported(loaded.pos(), readAt);
    }

    /** A manual import runs until its queue is empty; the background one until it is stopped. */
    boolean finished() {
        // A background import with an empty queue keeps running so it can take further add calls.
        return stopped || (!auto && queue.isEmpty() && inFlight == 0);
    }

    /** Chunks done a second since the import started. */
    double perSecond() {
        double seconds = (System.nanoTime() - startNanos) / 1e9;
        // Returns 0 rather than dividing when no time has passed.
        return seconds <= 0 ? 0 : done / seconds;
    }

    Progress progress(String end) {
        return new Progress(done, total, perSecond(), end);
    }

    /** The summary line of the import. */
    String summary(FarNodes store) {
        double seconds = (System.nanoTime() - startNanos) / 1e9;
        // Lookups made since started. Hit rate is hits over lookups, for example 90 hits and 10
        // misses give 90.0%.
        long lookups = store.hits - hitsAtStart + store.misses - missesAtStart;
        return String.format(
                "Far store %s %s: %d of %d chunks in %.1f s (%.0f a second): %d complete, %d sections (%d new,"
                        + " %d changed, %d unchanged, %d of them by their stored hash alone); %d not saved,"
                        + " %d shown live this session, %d not complete, %d not lit, %d failed, %d upgraded,"
                        + " %d section decode errors; worker %.2f ms a chunk decoding, %.2f storing; cache hit"
                        + " rate %.1f%% (%d lookups, %d read from disk)",
                auto ? "auto import" : "import", stopped ? "stopped" : "done", done, total, seconds,
                done / Math.max(1e-9, seconds), complete, sections, sectionsNew, sectionsChanged,
                sectionsUnchanged, sectionsOnDisk, missing, live, notFull, notLit, failed, upgraded,
                decodeErrors[0],
                complete == 0 ? 0 : decodeNanos / 1e6 / complete,
                complete == 0 ? 0 : storeNanos / 1e6 / complete,
                lookups == 0 ? 0 : 100.0 * (store.hits - hitsAtStart) / lookups,
                lookups, store.loads - loadsAtStart);
    }
}
