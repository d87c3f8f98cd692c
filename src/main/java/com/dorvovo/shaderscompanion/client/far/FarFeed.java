/*
 * Drives the client side of far terrain transfer for one server session. offer turns a server
 * offer into a bitmask Want and records each chosen position with its stamp in wanted. column
 * matches each reply against that map, decodes it and ingests its sections into the FarNodes
 * store. stopNow tells the caller, at most once, when to ask the server to stop. capReason is the
 * one gate shared by all of these and by status, and it keeps its disk verdict in lowDisk between
 * checks. The counters only ever grow, so status reports totals since the feed was built.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.far.CapturedSection;
import com.dorvovo.shaderscompanion.far.ColumnWire;
import com.dorvovo.shaderscompanion.far.net.FarNet;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/**
 * Receives the terrain the server has saved: picks columns from the server's offers, asks for
 * them, and unpicks and stores the columns that come back. It stops asking while the store is
 * over its cap, has no disk, or the disk is nearly full.
 */
final class FarFeed {
    /** At most this many columns are kept asked for and waited on. */
    static final int MAX_WANTED = 2048;
    /** Under 2 GB of free space in the store reads as a full disk. */
    static final long LOW_DISK = 2L << 30;
    /** Getting back here after a low-disk stop takes 3 GB free, not just 2. */
    static final long DISK_OK = 3L << 30;
    /**
     * Free space is read again at most once every 30 seconds of the caller's nanosecond clock;
     * between reads capReason reuses lowDisk.
     */
    private static final long FREE_CHECK_NANOS = 30_000_000_000L;
    /**
     * Sent back unchanged in every Want that offer builds.
     */
    final int epoch;
    /**
     * Handed to ColumnWire.decode for every column received.
     */
    private final ColumnWire.Expect expect;
    /** The cap in bytes for this server's far terrain; 0 or less is no cap. */
    private final long capBytes;
    /** This server's held terrain in other dimensions; the cap counts it too. */
    private final long otherBytes;
    /**
     * Used only to ask its file store for usable space.
     */
    private final Path folder;
    /** Columns asked for: position to the world stamp asked for. */
    private final Long2IntOpenHashMap wanted = new Long2IntOpenHashMap();

    /**
     * Hysteresis flag: once set, it clears only when free space reaches DISK_OK, not LOW_DISK.
     */
    private boolean lowDisk;
    /**
     * Zero means free space has never been checked, which forces the first check whatever now is.
     */
    private long freeCheckedAt;
    /**
     * Makes stopNow hand out a reason at most once per feed.
     */
    private boolean stopSent;

    // Counts for the status line.
    long offered, asked, received, receivedBytes, notComplete, rejected, unasked, liveSkipped;
    long liveAtOffer, askedAgain;
    /** Last turned-down reason, for the log and status. */
    String lastRejection;

    FarFeed(int epoch, ColumnWire.Expect expect, long capBytes, long otherBytes, Path folder) {
        this.epoch = epoch;
        this.expect = expect;
        this.capBytes = capBytes;
        this.otherBytes = otherBytes;
        this.folder = folder;
        // get returns Integer.MIN_VALUE for positions never asked for, and column relies on that
        // sentinel to spot unasked replies.
        wanted.defaultReturnValue(Integer.MIN_VALUE);
    }

    /**
     * The reason the store cannot take more, or null while it can. The cap counts this store
     * together with the server's other dimensions. The disk rule is asymmetric: stopping wants
     * less than 2 GB free, continuing at least 3.
     */
    String capReason(FarNodes store, long now) {
        // A store with no disk counts zero bytes here, so the cap test still runs before the
        // no-disk reason.
        long total = otherBytes + (store.disk == null ? 0 : store.disk.fileBytes);
        // Example: capBytes of 1024 MB, otherBytes of 700 MB and fileBytes of 324 MB make a total
        // of 1024 MB, which already counts as reached because the test is >=.
        if (capBytes > 0 && total >= capBytes)
            return "this server's far terrain has reached farServerDiskMb ("
                    + (capBytes >> 20) + " MB)";
        if (store.disk == null) return "the far store has no disk";
        // The freeCheckedAt == 0 test makes the first call check even when now minus zero is
        // inside the interval.
        if (now - freeCheckedAt > FREE_CHECK_NANOS || freeCheckedAt == 0) {
            freeCheckedAt = now;
            try {
                long free = Files.getFileStore(folder).getUsableSpace();
                // Example: after going low at 1.8 GB free, 2.5 GB keeps lowDisk true, and only 3
                // GB or more clears it.
                lowDisk = lowDisk ? free < DISK_OK : free < LOW_DISK;
            } catch (IOException | RuntimeException e) {
                // When free space cannot be read, the disk is treated as fine instead of blocking
                // transfers.
                lowDisk = false;
            }
        }
        return lowDisk ? "the disk has less than 2 GB free" : null;
    }

    /**
     * Picks from an offer and builds the want. A column beyond the radius plus two, one already
     * served with this stamp, and one shown live now are not asked for, and no more are asked for
     * once {@link #MAX_WANTED} are waiting. Full or paused, it asks for nothing.
     */
    FarNet.Want offer(FarNodes store, FarNet.Offer offer,
                      int centerX, int centerZ, int radius, long now) {
        // One bit per offered chunk, rounded up to whole longs, so 65 chunks need two longs. Bit i
        // is set for each position asked for.
        long[] bits = new long[(offer.chunks().length + 63) / 64];
        offered += offer.chunks().length;
        // When capReason gives a reason, the loop is skipped but a Want with every bit clear is
        // still returned, so the offer is still answered.
        if (capReason(store, now) == null) {
            // A little further out than the radius.
            long r = radius + 2L;
            // The loop stops once wanted holds MAX_WANTED entries, so the later chunks of a large
            // offer stay unasked.
            for (int i = 0; i < offer.chunks().length && wanted.size() < MAX_WANTED; i++) {
                long pos = offer.chunks()[i];
                // The differences are longs so that the squares below cannot overflow an int.
                long dx = ChunkPos.m_45592_(pos) - centerX;
                long dz = ChunkPos.m_45602_(pos) - centerZ;
                // Squared distances avoid a square root. With radius 10 the limit is 144: a chunk
                // 12 away on one axis passes, while one at 9 by 9 gives 162 and is skipped.
                if (dx * dx + dz * dz > r * r) continue;
                if (ColumnWire.sameSave(store.servedAt.get(pos), offer.stamps()[i])) continue;
                if (store.liveColumns.contains(pos)) { liveAtOffer++; continue; }
                bits[i >> 6] |= 1L << (i & 63);
                // A later offer of the same position overwrites the stamp recorded here.
                wanted.put(pos, offer.stamps()[i]);
                asked++;
                // Counts a position the store already served, now offered with a stamp that
                // sameSave did not match.
                if (store.servedAt.containsKey(pos)) askedAgain++;
            }
        }
        return new FarNet.Want(epoch, offer.id(), bits);
    }

    /**
     * Once, the reason to tell the server to stop sending: the cap or a missing disk. A low disk
     * pauses asking but sends no stop.
     */
    String stopNow(FarNodes store, long now) {
        if (stopSent) return null;
        String reason = capReason(store, now);
        // While lowDisk is set, any call returns null and leaves stopSent clear, so a stop can
        // still be sent later.
        if (reason == null || lowDisk) return null;
        stopSent = true;
        return reason;
    }

    /**
     * One column, unpicked, kept, and marked served. A column that was not asked for is counted
     * and dropped; one that is turned down is counted and logged.
     */
    void column(FarNodes store, FarNet.Column column, long now) {
        long pos = ChunkPos.m_45589_(column.x(), column.z());
        // Replies for positions never asked for, or already cleared, read back as the MIN_VALUE
        // sentinel.
        int askedStamp = wanted.get(pos);
        if (askedStamp == Integer.MIN_VALUE) { unasked++; return; }
        // The entry is cleared by any reply for this position, whatever stamp it carries. A reply
        // with another stamp is still processed like one with the stamp asked for.
        wanted.remove(pos);
        if (column.data().length == 0) {
            // Not complete on the server. A marker so it is not asked again until it changes.
            notComplete++;
            store.markServed(pos, column.stamp());
            return;
        }
        if (store.liveColumns.contains(pos)) {
            // Already shown live; marked served so it is not asked for again at this stamp.
            liveSkipped++;
            store.markServed(pos, column.stamp());
            return;
        }
        List<CapturedSection> sections;
        try {
            sections = ColumnWire.decode(column.data(), column.x(), column.z(),
                    store.generation, expect);
        } catch (ColumnWire.Rejected e) {
            // The first is logged, then one in every hundred; the rest only count.
            rejected++;
            if (lastRejection == null || rejected % 100 == 1)
                ShadersCompanion.LOGGER.warn(
                    "Shaders Companion far terrain: turned down the server's column {}, {}: {}",
                    column.x(), column.z(), e.getMessage());
            // This is stored after the log test, so the null check above is true only for the very
            // first rejection.
            lastRejection = e.getMessage();
            return;
        }
        // Every section is ingested before the column is marked served.
        for (CapturedSection section : sections) store.ingest(section, now);
        store.markServed(pos, column.stamp());
        received++;
        receivedBytes += column.data().length;
    }

    /** The status line for a server: what came, why more is not coming. */
    String status(FarNodes store) {
        // This call can also trigger a free-space check and update lowDisk.
        String reason = capReason(store, System.nanoTime());
        return String.format(
            "%d columns stored (%.1f MB from the server), %d not complete on the server,"
            + " %d waiting; %d offered, %d asked for (%d saved again since sent), %d already shown live%s%s%s",
            received, receivedBytes / 1_048_576.0, notComplete, wanted.size(),
            offered, asked, askedAgain, liveAtOffer + liveSkipped,
            rejected > 0 ? ", " + rejected + " turned down (" + lastRejection + ")" : "",
            unasked > 0 ? ", " + unasked + " not asked for (dropped)" : "",
            reason != null ? "; paused: " + reason : "");
    }
}
