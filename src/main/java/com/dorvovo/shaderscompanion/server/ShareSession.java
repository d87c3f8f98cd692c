/*
 * Keeps one viewer's side of the far-share exchange, in which columns are announced in batches and
 * the viewer answers with the ones it wants. nextOffer builds each batch from three sources in a
 * fixed order: freshly pushed saves, the leftovers of an offer that timed out, and a worker-built
 * plan read through the planAt cursor. The offered map records the stamp last announced for each
 * column, so an unchanged save is not announced twice. Only one offer is outstanding at a time:
 * want turns it into wanted columns, and offerTimedOut returns it to the again queue. The plans
 * and ready queues are concurrent because the worker thread fills them, while the fastutil
 * collections are not thread-safe.
 */
package com.dorvovo.shaderscompanion.server;

import com.dorvovo.shaderscompanion.far.ColumnWire;
import com.dorvovo.shaderscompanion.far.SavedChunks;
import com.dorvovo.shaderscompanion.far.net.FarNet;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.objects.ObjectBidirectionalIterator;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** One viewer's far-share state: the plan being offered, the outstanding offer, the wanted columns and
 *  the packed results waiting to be sent. */
final class ShareSession {
    static final int MAX_WANTED = 512;
    static final int MAX_READY = 32;
    static final int MAX_READS = 16;
    static final int MAX_PUSHES = 4096;
    static final int PUSH_INTERVAL = 30;
    static final int REPLAN_CHUNKS = 8;
    // Durations in nanoseconds.
    static final long START_DELAY = 3000000000L;
    static final long REPLY_INTERVAL = 5000000000L;
    static final long OFFER_TIMEOUT = 30000000000L;

    /** A worker's nearest-first list of saved columns around a center. */
    record Plan(int epoch, int centerX, int centerZ, long[] chunks, /** Region-header write times,
                aligned with {@code chunks}. */ int[] stamps) {}

    /** A packed column, or an empty payload when there is no complete column on disk. */
    record Ready(int epoch, long pos, int stamp, byte[] data) {}

    final UUID id;
    ServerPlayer player;
    /**
     * Incremented by every reset and copied into each Offer; plans and ready results carry the
     * epoch they were made for.
     */
    int epoch;

    // What the client has told us.
    ResourceKey<Level> dimension;
    SavedChunks saved;
    boolean shares;

    // What we control. accepted = share unpaused.
    boolean accepted;
    /**
     * farFor uses this as a Euclidean cutoff in chunks.
     */
    int radius;               // share radius in chunks

    /** The center of the current plan. */
    int planCenterX;
    int planCenterZ;
    /** This viewer's sending rate in bytes per second. */
    long bytesPerSecond;

    long window;
    long acceptedAt;
    long lastReplyAt;
    /**
     * Starts below any epoch, because epoch starts at 0 and only grows.
     */
    int lastReplyEpoch = -1;

    // Plan and its cursor.
    Plan plan;
    boolean planning;
    /**
     * Index of the next plan entry nextOffer will examine; skipped entries advance it too, so they
     * are never revisited.
     */
    int planAt;

    // The outstanding offer, and the stamp last offered per column.
    int offerId;
    long[] offerChunks;
    int[] offerStamps;
    long offerSentAt;
    /**
     * Holds the stamp last offered for each column; a missing key reads as Integer.MIN_VALUE,
     * which nextOffer treats as never offered.
     */
    final Long2IntOpenHashMap offered = new Long2IntOpenHashMap();
    // Remnants of an offer that timed out unanswered, offered again ahead of the plan.
    final LongArrayFIFOQueue again = new LongArrayFIFOQueue();
    /**
     * Kept parallel to again: every enqueue and dequeue is done in pairs, so entry i of each queue
     * belongs together.
     */
    final IntArrayFIFOQueue againStamps = new IntArrayFIFOQueue();

    // Plans produced by the worker.
    final ConcurrentLinkedQueue<Plan> plans = new ConcurrentLinkedQueue<>();
    /**
     * Keeps insertion order, so nextOffer drains the oldest pushes first; pushing a column again
     * replaces its stamp.
     */
    final Long2IntLinkedOpenHashMap pushes = new Long2IntLinkedOpenHashMap();
    long offeredTotal;
    long wantedTotal;
    long pushesOffered;

    // Columns the client asked for, with their stamps.
    final LongArrayFIFOQueue wanted = new LongArrayFIFOQueue();
    /**
     * Parallel to wanted, in the same way that againStamps is parallel to again.
     */
    final IntArrayFIFOQueue wantedStamps = new IntArrayFIFOQueue();
    /**
     * Raised by ShareWorker.pack and lowered in its done, so it counts this session's pack tasks
     * not yet answered.
     */
    final AtomicInteger reads = new AtomicInteger();

    // Packed columns awaiting send.
    final ConcurrentLinkedQueue<Ready> ready = new ConcurrentLinkedQueue<>();
    long inFlight;
    double tokens;
    long lastRefill;

    // Dashboard counters.
    long columnsSent, bytesSent, notComplete;
    /**
     * -1 until newPlan records the length of the first plan.
     */
    int lastPlan = -1;
    long ticked;
    long skippedNotFar;
    long skippedOffered;

    /** Plan entries examined per offer at most. */
    static final int MAX_EXAMINED = 8192;

    ShareSession(UUID id) {
        this.id = id;
        // Makes absent keys distinguishable from any real stamp that nextOffer and offerTimedOut
        // compare against.
        offered.defaultReturnValue(Integer.MIN_VALUE);
    }

    /** A new epoch: drops the plan, the offer and every queue. */
    void reset(ServerPlayer player, SavedChunks saved, boolean shares) {
        this.player = player;
        // Results from plan or pack tasks queued before this call can still be added after the
        // clears below, and the new epoch marks them as stale.
        epoch++;
        this.dimension = player.m_9236_().m_46472_();
        this.saved = saved;
        this.shares = shares;
        accepted = false;
        planning = false;
        plan = null;
        planAt = 0;
        again.clear();
        againStamps.clear();
        offered.clear();
        pushes.clear();
        offerChunks = null;
        offerStamps = null;
        wanted.clear();
        wantedStamps.clear();
        plans.clear();
        ready.clear();
        inFlight = 0;
        tokens = 0;
    }

    /** Stops sending but keeps the epoch. */
    void stopSending() {
        // Unlike reset, this keeps the epoch, the planning flag, the plans queue, inFlight and
        // tokens.
        accepted = false;
        plan = null;
        planAt = 0;
        again.clear();
        againStamps.clear();
        offered.clear();
        pushes.clear();
        offerChunks = null;
        offerStamps = null;
        wanted.clear();
        wantedStamps.clear();
        ready.clear();
    }

    int chunkX() {
        return player.m_146902_().f_45578_;
    }

    int chunkZ() {
        return player.m_146902_().f_45579_;
    }

    /** Should this column be sent at all? Only inside the share radius and outside the player's view
     *  distance, shrunk by two chunks. */
    boolean farFor(long pos, int viewDistance) {
        int cx = ChunkPos.m_45592_(pos);
        int cz = ChunkPos.m_45602_(pos);
        long dx = cx - chunkX();
        long dz = cz - chunkZ();
        // The squares are computed in long arithmetic so they cannot overflow. With radius 10, an
        // offset of (6, 8) gives 100, which is not over 100, so the column stays in.
        if (dx * dx + dz * dz > (long) radius * radius) {
            return false;
        }
        // The view distance is shrunk by two and floored at 1. For example, 12 becomes 10 and 2
        // becomes 1.
        return !ChunkMap.m_200878_(cx, cz, chunkX(), chunkZ(), Math.max(1, viewDistance - 2));
    }

    /** A freshly saved column to offer; new columns are dropped once the push map is full. */
    void push(long pos, int stamp) {
        // An existing column always gets its stamp refreshed. A new one is accepted only while the
        // map holds fewer than MAX_PUSHES entries.
        if (pushes.containsKey(pos) || pushes.size() < MAX_PUSHES) {
            pushes.put(pos, stamp);
        }
    }

    /** A fresh plan takes over — the old one's unsent tail is dropped with it. */
    void newPlan(Plan next) {
        plan = next;
        planAt = 0;
        planning = false;
        // Recorded for the dashboard. planAt restarts at 0, so the old plan's unread entries are
        // discarded.
        lastPlan = next.chunks.length;
    }

    /** Columns still to offer. */
    int toOffer() {
        return (plan == null ? 0 : plan.chunks.length - planAt) + pushes.size() + again.size();
    }

    /** Announce the next batch: pushed columns first, then the remnants of a timed-out offer, then the
     *  plan. Null = nothing to offer. */
    FarNet.Offer nextOffer(int viewDistance, int nowSeconds) {
        // The batch holds at most 256 columns across all three sources.
        long[] chunks = new long[256];
        int[] stamps = new int[256];
        int n = 0;
        if (!pushes.isEmpty()) {
            ObjectBidirectionalIterator<Long2IntMap.Entry> push = pushes.long2IntEntrySet().fastIterator();
            while (push.hasNext() && n < chunks.length) {
                Long2IntMap.Entry entry = push.next();
                long pos = entry.getLongKey();
                // Read before push.remove(), which can shift another entry into this one's slot.
                int stamp = entry.getIntValue();
                int last = offered.get(pos);
                // A column whose offered stamp is recent stays queued for a later pass.
                if (last != Integer.MIN_VALUE && nowSeconds - last < PUSH_INTERVAL) {
                    continue;
                }
                // The column is removed before the checks below, so a push that is not far, or
                // that repeats the offered stamp, is dropped rather than retried.
                push.remove();
                if (farFor(pos, viewDistance) && last != stamp) {
                    chunks[n] = pos;
                    stamps[n++] = stamp;
                    offered.put(pos, stamp);
                    pushesOffered++;
                }
            }
        }
        // The unanswered remnants of an expired offer, unless offered again meanwhile.
        while (n < chunks.length && !again.isEmpty()) {
            long pos = again.dequeueLong();
            int stamp = againStamps.dequeueInt();
            // Each dequeued entry is used up either way. It is skipped if offered already holds
            // that stamp again, or if it is no longer far.
            if (offered.get(pos) != stamp && farFor(pos, viewDistance)) {
                chunks[n] = pos;
                stamps[n++] = stamp;
                offered.put(pos, stamp);
            }
        }
        Plan current = plan;
        int examined = 0;
        // MAX_EXAMINED bounds the work of one call when most entries get skipped. The cursor keeps
        // its place, so the next call resumes there.
        while (n < chunks.length && current != null && planAt < current.chunks.length
                && examined++ < MAX_EXAMINED) {
            long pos = current.chunks[planAt];
            int stamp = current.stamps[planAt++];
            // Already offered with the same save: nothing new to say about it.
            if (ColumnWire.sameSave(offered.get(pos), stamp)) {
                skippedOffered++;
                continue;
            }
            if (!farFor(pos, viewDistance)) {
                skippedNotFar++;
                continue;
            }
            chunks[n] = pos;
            stamps[n++] = stamp;
            offered.put(pos, stamp);
        }
        // Once the plan is used up it is dropped, so toOffer counts nothing for it.
        if (current != null && planAt >= current.chunks.length) {
            plan = null;
        }
        // An empty batch leaves offerId and any outstanding offer untouched.
        if (n == 0) {
            return null;
        }
        // A fresh id overwrites the previous offer's arrays, so a late Want for that offer no
        // longer matches at the check in want.
        offerId++;
        // A Want echoes offerId and indexes these arrays. Cleared when resolved or expired.
        offerChunks = Arrays.copyOf(chunks, n);
        offerStamps = Arrays.copyOf(stamps, n);
        offeredTotal += n;
        return new FarNet.Offer(epoch, offerId, offerChunks, offerStamps);
    }

    /** A Want resolves the offer it echoes: the selected columns are queued for packing. A Want with no
     *  outstanding offer, or for a different one, is ignored. */
    void want(FarNet.Want message) {
        // The same check ignores a duplicate Want, because a resolved offer's arrays are cleared
        // below.
        if (offerChunks == null || message.id() != offerId) {
            return;
        }
        for (int i = 0; i < offerChunks.length; i++) {
            // Bit i of the Want selects entry i of the offer arrays.
            if (message.wants(i)) {
                wanted.enqueue(offerChunks[i]);
                wantedStamps.enqueue(offerStamps[i]);
                wantedTotal++;
            }
        }
        offerChunks = null;
        offerStamps = null;
    }

    /** Is an offer waiting for its Want? */
    boolean offerOut() {
        return offerChunks != null;
    }

    /** The offer expired unanswered: its marks are dropped and its columns queued (bounded) to be
     *  offered again. */
    void offerTimedOut() {
        // Requires an outstanding offer: offerChunks must be non-null, otherwise this throws.
        for (int i = 0; i < offerChunks.length; i++) {
            // The mark is removed only if it still holds this offer's stamp. A later push or offer
            // may have marked the column with another stamp, and that mark must survive.
            if (offered.get(offerChunks[i]) == offerStamps[i]) {
                offered.remove(offerChunks[i]);
            }
            // The again queue is capped at 256 entries in total. Columns beyond that are not
            // requeued, but their marks are already gone, so a later plan or push can offer them
            // again.
            if (again.size() < 256) {
                again.enqueue(offerChunks[i]);
                againStamps.enqueue(offerStamps[i]);
            }
        }
        offerChunks = null;
        offerStamps = null;
    }
}
