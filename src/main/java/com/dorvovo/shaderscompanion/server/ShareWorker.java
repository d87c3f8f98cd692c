/*
 * Runs one daemon thread at the lowest priority that executes queued tasks strictly in order. A
 * plan task reads the saved columns around a center from the region headers, keeps those inside a
 * circle, sorts them nearest-first, and posts the Plan to the session. A pack task answers from an
 * LRU cache capped by bytes, or starts an asynchronous read and requeues its completion onto this
 * thread, so the cache is only ever touched here. Every pack ends in exactly one done call, which
 * balances the read counters and posts a Ready. The counters are volatile so other threads can
 * read them, and only this thread writes them.
 */
package com.dorvovo.shaderscompanion.server;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.far.CapturedSection;
import com.dorvovo.shaderscompanion.far.ColumnWire;
import com.dorvovo.shaderscompanion.far.SavedChunks;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A single background thread that plans saved columns and packs them for sending. */
final class ShareWorker {
    static final int MAX_READS = 32;

    /**
     * The stamp is part of the key, so a newer save of the same column misses any older cached
     * entry. The hideEnclosed flag keeps the two encodings apart.
     */
    private record Key(ResourceKey<Level> dimension, long pos, int stamp, boolean hideEnclosed) {}

    /** Tasks run in order on the worker thread. */
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    /**
     * Set by stop from another thread and read by the loop in run.
     */
    private volatile boolean stopped;
    /** Reads in flight across all sessions. */
    final AtomicInteger reads = new AtomicInteger();

    // LRU cache of packed columns, keyed on dimension, position, stamp and flag; bounded by total bytes.
    private final LinkedHashMap<Key, byte[]> cache = new LinkedHashMap<>(256, 0.75f, true);
    private volatile long cacheBytes;

    volatile long packed;
    volatile long cacheHits;
    /** Nanoseconds spent decoding and packing. */
    volatile long packNanos;
    volatile long failures;

    ShareWorker() {
        thread = new Thread(this::run, "Shaders Companion far share");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    void stop() {
        stopped = true;
        // The interrupt wakes a blocked take. Tasks still queued are never run.
        thread.interrupt();
    }

    int queued() {
        return tasks.size();
    }

    private void run() {
        while (!stopped) {
            Runnable task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                // The loop goes back to check stopped instead of exiting on the interrupt itself.
                continue;
            }
            try {
                task.run();
            } catch (Throwable t) {
                failures++;
                ShadersCompanion.LOGGER.warn("Shaders Companion far share: a task failed", t);
            }
        }
    }

    /** Plan: collect the saved columns within the radius from the region headers, sort them nearest-first
     *  and hand the plan to the session. */
    void plan(ShareSession session, int epoch, SavedChunks saved, int x, int z, int radius) {
        tasks.add(() -> {
            // These are one-element arrays so the callback lambda can replace and advance them.
            long[][] columns = {new long[1024]};
            int[][] times = {new int[1024]};
            int[] count = {0};
            // Example: with radius 4, an offset of (3, 3) gives 18, which is over 16, so that
            // column is left out.
            long r2 = (long) radius * radius;
            Long2IntOpenHashMap byPos = new Long2IntOpenHashMap();
            try {
                saved.stamps(x, z, radius, (pos, stamp) -> {
                    long dx = ChunkPos.m_45592_(pos) - x;
                    long dz = ChunkPos.m_45602_(pos) - z;
                    if (dx * dx + dz * dz <= r2) {
                        if (count[0] == columns[0].length) {
                            // The array doubles whenever it fills up.
                            columns[0] = Arrays.copyOf(columns[0], count[0] * 2);
                        }
                        columns[0][count[0]++] = pos;
                        // nearestFirst returns only positions, so each column's stamp is kept here
                        // and matched back afterwards.
                        byPos.put(pos, stamp);
                    }
                });
            } catch (IOException e) {
                // The plan is still built and posted with whatever was collected, which may be
                // nothing.
                ShadersCompanion.LOGGER.warn("Shaders Companion far share: reading {}'s region files"
                        + " failed: {}", saved.level.m_46472_().m_135782_(), e.toString());
            }
            long[] chunks = SavedChunks.nearestFirst(columns[0], count[0], x, z, radius);
            int[] stamps = new int[chunks.length];
            for (int i = 0; i < chunks.length; i++) {
                stamps[i] = byPos.get(chunks[i]);
            }
            ShadersCompanion.LOGGER.debug("Shaders Companion far share: planned {} saved columns of {}"
                    + " within {} chunks of {}, {}", chunks.length,
                    saved.level.m_46472_().m_135782_(), radius, x, z);
            // The plan is tagged with the epoch the caller passed in, not the session's current
            // one.
            session.plans.add(new ShareSession.Plan(epoch, x, z, chunks, stamps));
        });
    }

    /** Pack a wanted column and hand the result to session.ready */
    void pack(ShareSession session, int epoch, SavedChunks saved, long pos, int stamp, boolean hideEnclosed) {
        // Both counters rise on the calling thread before the task is queued, and done lowers them
        // on every path.
        reads.incrementAndGet();
        session.reads.incrementAndGet();
        Key key = new Key(saved.level.m_46472_(), pos, stamp, hideEnclosed);
        tasks.add(() -> {
            byte[] hit = cache.get(key);
            if (hit != null) {
                cacheHits++;
                done(session, epoch, pos, stamp, hit);
                return;
            }
            CompletableFuture<Optional<CompoundTag>> read;
            try {
                // A read that throws synchronously is answered with an empty column. It is not
                // counted in failures and is not cached.
                read = saved.read(pos);
            } catch (RuntimeException e) {
                // A failed read answers with an empty column; the worker must not die.
                done(session, epoch, pos, stamp, new byte[0]);
                return;
            }
            // The completion may run on whichever thread completed the future, so it is queued
            // back onto this thread.
            read.whenComplete((tag, error) -> tasks.add(() -> {
                byte[] data = new byte[0];
                try {
                    // After stop, nothing further is packed and the column is answered empty.
                    if (error == null && tag != null && tag.isPresent() && !stopped) {
                        data = packColumn(saved, tag.get(), pos, hideEnclosed);
                    }
                    if (error == null) {
                        // Only good reads get cached: an error must not poison the column.
                        keep(key, data);
                    }
                } catch (RuntimeException e) {
                    // If packing throws, data stays empty and keep is skipped.
                    failures++;
                    ShadersCompanion.LOGGER.warn("Shaders Companion far share: packing chunk {}, {}"
                            + " failed: {}", ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos), e.toString());
                } finally {
                    // Whatever this column became (packed, cached, empty), it's no longer outstanding.
                    done(session, epoch, pos, stamp, data);
                }
            }));
        });
    }

    /** Decode a disk read. Columns that aren't COMPLETE pack to an empty payload. */
    private byte[] packColumn(SavedChunks saved, CompoundTag tag, long pos, boolean hideEnclosed) {
        long started = System.nanoTime();
        // The tag is upgraded before its status is checked.
        CompoundTag current = saved.upgraded(tag);
        // Empty results here are counted in neither packed nor packNanos.
        if (SavedChunks.check(current) != SavedChunks.Status.COMPLETE) {
            return new byte[0];
        }
        int[] failed = new int[1];
        List<CapturedSection> sections = saved.decode(current, ChunkPos.m_45592_(pos), ChunkPos.m_45602_(pos), 0, failed);
        byte[] data = ColumnWire.encode(sections, saved.minSection, saved.sectionCount, saved.biomeIds, hideEnclosed);
        // Anything over 1,000,000 bytes is answered empty, and its time is not counted.
        if (data.length > 1000000) {
            return new byte[0]; // too large to send
        }
        packed++;
        packNanos += System.nanoTime() - started;
        return data;
    }

    /** Hand off and release reads accounting. The payload might be empty (error/miss) */
    private void done(ShareSession session, int epoch, long pos, int stamp, byte[] data) {
        reads.decrementAndGet();
        session.reads.decrementAndGet();
        // The Ready carries the epoch from the original request.
        session.ready.add(new ShareSession.Ready(epoch, pos, stamp, data));
    }

    /** Insert and evict least-recently-used entries until under the cap. Price a node at its array's
     *  length plus a rough object overhead */
    private void keep(Key key, byte[] data) {
        // Example: a CACHE_MB of 64 gives 67,108,864 bytes.
        long max = ShareConfig.CACHE_MB.get() * 1024L * 1024L;
        // A zero or negative size disables caching entirely.
        if (max <= 0) {
            return;
        }
        byte[] old = cache.put(key, data);
        // Replacing an entry subtracts the old entry's price. Example: 1000 bytes replacing 800
        // adds 1064 and removes 864, a net change of 200.
        cacheBytes += data.length + 64 - (old == null ? 0 : old.length + 64);
        Iterator<Map.Entry<Key, byte[]>> iter = cache.entrySet().iterator();
        // Eviction runs from the least recently used entry, and it can remove the entry just
        // inserted if that entry alone exceeds the cap.
        while (cacheBytes > max && iter.hasNext()) {
            Map.Entry<Key, byte[]> eldest = iter.next();
            cacheBytes -= eldest.getValue().length + 64;
            iter.remove();
        }
    }

    long cacheBytes() {
        return cacheBytes;
    }
}
