/*
 * Builds diagnostic text and counter snapshots from a far store (FarNodes) and its optional
 * FarDisk. lines() formats the running counters into summary lines. compression() decodes sampled
 * stored blobs, re-encodes them under six codec settings and then appends the hiddenEstimate
 * result. counters() snapshots cumulative totals and resets the disk's per-window batch maximum.
 * compareWithRaw and compareWithWorld check stored voxels against a second store or against
 * sampled world states, and sort each difference by the opacity of its neighbours. nodeFor,
 * rawOpaque, hiddenFor and inSquare supply the neighbour lookups and tests those comparisons need.
 */
package com.dorvovo.shaderscompanion.client.far;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Statistics and diagnostic comparisons over the far store. */
final class FarStats {
    private FarStats() {}

    /** Summary lines: stored sections, changes, hidden voxels, sky light repair, time, per-level
     *  disk use, and memory. */
    static String[] lines(FarNodes store, long sectionsCaptured, double captureMicros) {
        final List<String> lines = new ArrayList<>();
        // Clamped to 1 so the per-column averages below never divide by zero; with no explored
        // columns, the bytes per column equal the total bytes.
        final long columns = Math.max(1, store.explored.size());
        final FarDisk disk = store.disk;

        lines.add(String.format("Far store %s %s: %d sections stored in %d chunk columns (this session %d new, %d changed, %d unchanged, %d of them by the stored hash alone; %d copied), %d block states, %d biomes",
                store.world, store.dimension, store.sectionsStored, store.explored.size(),
                store.sessionNew, store.sessionChanged, store.sessionUnchanged,
                store.unchangedOnDisk, sectionsCaptured,
                store.states.size() - 2, store.biomes.size() - 1));
        lines.add(String.format("Changed sections: %d with other block states, %d only the light, %d only the biomes; %d voxels left out (farHiddenBlocks)",
                store.changedStates, store.changedLightOnly, store.changedBiomesOnly,
                store.configHiddenVoxels));
        // Each average checks its own divisor and prints 0 rather than NaN when it is zero;
        // dividing nanoseconds by 1e3 and then by the count gives microseconds per item, so
        // 5,000,000 ns over 100 sections prints 50.0 us.
        lines.add(String.format("Hidden voxels: %d sections looked at, %d voxels replaced (%.0f a section), %d more in the faces of sections next to new ones, %.1f us a section; %d sections marked stale (a voxel next to them opened), %d of them stored again; node borders: %d face masks read from disk, %d kept as nodes left memory, %d reused",
                store.hiddenSections, store.hiddenReplaced,
                store.hiddenSections == 0 ? 0 : (double) store.hiddenReplaced / store.hiddenSections,
                store.hiddenLate,
                store.hiddenSections == 0 ? 0 : store.hiddenNanos / 1e3 / store.hiddenSections,
                store.staleMarked, store.staleRestored,
                store.faceMaskReads, store.faceMasksKept, store.faceMaskHits));
        lines.add(String.format("Sky light repair: %d voxels raised in sections as stored, %d in stored sections next to them, %.1f us a section stored",
                store.skyRaised, store.skyRaisedNext,
                store.sectionsIngested == 0 ? 0 : store.skyNanos / 1e3 / store.sectionsIngested));
        lines.add(String.format("Time: main thread %.1f us a section copied; worker %.1f us a section stored, %.0f us a coarser node rebuilt (%.0f us an octant), %d rebuilds",
                captureMicros,
                store.sectionsIngested == 0 ? 0 : store.ingestNanos / 1e3 / store.sectionsIngested,
                store.rebuilds == 0 ? 0 : store.rebuildNanos / 1e3 / store.rebuilds,
                store.folds == 0 ? 0 : store.foldNanos / 1e3 / store.folds,
                store.rebuilds));
        // The disk is null when the store runs without one; its timings are printed only when it
        // exists.
        if (disk != null) {
            lines.add(String.format("Disk time: %.0f us a node encoded (%d), %.0f us decoded (%d), %.0f us read; %d batches written, %.0f nodes and %.1f ms each (at most %.1f ms)",
                    disk.encodes == 0 ? 0 : disk.encodeNanos / 1e3 / disk.encodes, disk.encodes,
                    disk.decodes == 0 ? 0 : disk.decodeNanos / 1e3 / disk.decodes, disk.decodes,
                    disk.decodes == 0 ? 0 : disk.readNanos / 1e3 / disk.decodes,
                    disk.batches, disk.batches == 0 ? 0 : (double) disk.batchNodes / disk.batches,
                    disk.batches == 0 ? 0 : disk.writeNanos / 1e6 / disk.batches,
                    disk.batchMaxNanos / 1e6));
        }

        // per level: nodes in memory, full ones, compact ones with biome arrays, known but not stored
        final int[] cached = new int[Node.LEVELS], full = new int[Node.LEVELS], compact = new int[Node.LEVELS], lost = new int[Node.LEVELS];
        // These seven slots line up with the level loop from 0 to 6 below, and node.level indexes
        // them directly.
        final long[] voxelsKept = new long[Node.LEVELS];
        store.forEachNode(node -> {
            cached[node.level]++;
            // Sums each node's known voxel count per level, which feeds the known percentage in
            // that level's line.
            voxelsKept[node.level] += node.known;
            // Any node that is not compact counts as full, and compact nodes are counted only when
            // they carry a biome array, so the compact total printed later is worked out as cached
            // minus full.
            if (!node.compact()) full[node.level]++;
            else if (node.biome != null) compact[node.level]++;
            // Nodes not yet stored that hold known voxels are added to the level's node total,
            // next to the blobs and uniform entries from disk.
            if (!node.stored && node.known > 0) lost[node.level]++;
        });

        long totalDisk = 0;
        for (int level = 0; level < Node.LEVELS; level++) {
            // With no disk, every disk-derived figure for the level reads 0.
            final long blobs = disk == null ? 0 : disk.blobs[level];
            final long uniform = disk == null ? 0 : disk.uniform[level];
            final long blobBytes = disk == null ? 0 : disk.blobBytes[level];
            final long fileBytes = disk == null ? 0 : disk.levelFileBytes[level];
            // The disk total adds up levelFileBytes, the per-level file size, not the blob bytes,
            // so the Disk line reports file size.
            totalDisk += fileBytes;
            // 1 << level gives blocks per voxel, e.g. 8 at level 3. The known percentage divides
            // by cached × 32768, the voxels in a 32-cube node: two nodes with 16384 known each
            // give 32768 / 65536 = 50%. The sector figure multiplies sectorsLarge by 4096 bytes.
            lines.add(String.format("Level %d (%d blocks a voxel): %d nodes stored (%d blobs averaging %.0f bytes, %d uniform), %.1f MB on disk in %d files (blobs %.1f MB; in 4 KiB sectors they would take %.1f MB), %.0f bytes on disk per explored chunk column; %d nodes in memory (%d full, %d compact, %d of them with biome arrays; %.0f%% of their voxels known)",
                    level, 1 << level,
                    blobs + uniform + lost[level], blobs, blobs == 0 ? 0 : (double) blobBytes / blobs, uniform,
                    fileBytes / 1048576.0, disk == null ? 0 : disk.levelFiles[level],
                    blobBytes / 1048576.0, disk == null ? 0 : disk.sectorsLarge[level] * 4096L / 1048576.0,
                    (double) fileBytes / columns,
                    cached[level], full[level], cached[level] - full[level], compact[level],
                    cached[level] == 0 ? 0 : 100.0 * voxelsKept[level] / (cached[level] * (double) Node.VOXELS)));
        }

        long totalBytes = store.bytesInMemory();
        final long lookups = store.hits + store.misses;
        // The full, compact and biome-array node sizes are fixed literals printed as they are, not
        // measured.
        lines.add(String.format("Memory: %d nodes, %.1f MB of %d MB (a full node %.0f KB, a compact one %d bytes, %d with a biome array); cache hit rate %.1f%% (%d lookups, %d read from disk, %d made new); %d nodes written; %d coarser nodes waiting to rebuild",
                store.cachedNodes(), totalBytes / 1048576.0, store.cacheMb(),
                Node.FULL_BYTES / 1000.0, Node.COMPACT_BYTES, Node.COMPACT_BYTES + Node.BIOME_BYTES,
                lookups == 0 ? 0 : 100.0 * store.hits / lookups, lookups, store.loads, store.creates,
                store.written, store.rebuildsWaiting()));
        // Without a disk, the line shows diskError if there is one; when neither is present, no
        // Disk line is added.
        if (disk != null) {
            lines.add(String.format("Disk: %.1f MB in %d region files (%.0f bytes per explored chunk column, all levels), %d damaged slots dropped",
                    totalDisk / 1048576.0, disk.regionFiles, (double) totalDisk / columns, disk.damaged));
        } else if (store.diskError != null) {
            lines.add("Disk: none (" + store.diskError + "); nodes leaving memory are lost");
        }
        return lines.toArray(new String[0]);
    }

    /** Re-encodes the stored blobs of every level through codecs differing in deflater level and
     *  palette-bit width, then adds the hidden-voxel estimate. */
    static String[] compression(FarNodes store) throws IOException {
        final List<String> lines = new ArrayList<>();
        // With no disk there are no stored blobs to re-encode, so a single line is returned.
        if (store.disk == null) {
            lines.add("No disk");
            return lines.toArray(new String[0]);
        }

        final int[] deflaterLevels = {1, 4, 6};
        final boolean[] pow2 = {true, false};
        // Config index c uses deflater level c / 2 and pow2 setting c % 2, e.g. config 3 is
        // deflater 4 with exact bits; the divisor 2 must match pow2.length.
        final int configs = deflaterLevels.length * pow2.length;
        final NodeCodec[] codecs = new NodeCodec[configs];
        for (int config = 0; config < configs; config++) {
            codecs[config] = new NodeCodec(deflaterLevels[config / 2]);
            codecs[config].pow2Bits = pow2[config % 2];
        }
        // Deflate output can be inflated whatever level produced it, so one decoder serves blobs
        // written at any setting.
        final NodeCodec shipped = new NodeCodec(NodeCodec.DEFAULT_LEVEL); // only for decoding

        for (int level = 0; level < Node.LEVELS; level++) {
            final long[] encoded = new long[configs];
            final long[] raw = new long[configs];
            final long[] nanos = new long[configs];
            final int[] n = new int[1];
            final int[] uniform = new int[1];
            // Copies the loop variable into an effectively final local for the lambda.
            final int chosen = level;
            // The third argument is a sampling stride, as in the every-4th sampling elsewhere:
            // every 16th blob at level 0, every 4th at level 1, every one above. A null blob marks
            // a uniform node, which is counted but not measured.
            store.disk.forEachStored(level, level == 0 ? 16 : level == 1 ? 4 : 1, (key, blob) -> {
                if (blob == null) { uniform[0]++; return; }
                final Node node = new Node(chosen, Node.keyX(key), Node.keyY(key), Node.keyZ(key));
                try {
                    // A blob that fails to decode is skipped before n is incremented, so all
                    // averages cover decodable blobs only.
                    shipped.decode(blob, node);
                } catch (DataFormatException e) {
                    return;
                }
                for (int config = 0; config < configs; config++) {
                    final long start = System.nanoTime();
                    // Only the encode call is inside the timed span. A null result adds no encoded
                    // bytes, but its raw length is still added and the blob still counts in n.
                    final byte[] out = codecs[config].encode(node);
                    nanos[config] += System.nanoTime() - start;
                    encoded[config] += out == null ? 0 : out.length;
                    // lastRawLength is read straight after the same codec's encode, so it belongs
                    // to this node.
                    raw[config] += codecs[config].lastRawLength();
                }
                n[0]++;
            });
            // A level with no measured blobs prints no line.
            if (n[0] == 0) continue;
            final StringBuilder line = new StringBuilder(String.format(
                    "Compression, level %d (%d blobs measured, %d uniform skipped):", level, n[0], uniform[0]));
            for (int config = 0; config < configs; config++) {
                line.append(String.format(" deflater %d %s bits %.0f -> %.0f bytes in %.0f us;",
                        deflaterLevels[config / 2], pow2[config % 2] ? "pow2" : "exact",
                        (double) raw[config] / n[0], (double) encoded[config] / n[0], nanos[config] / 1e3 / n[0]));
            }
            lines.add(line.toString());
        }

        // The hidden-voxel estimate is appended after all the per-level compression lines.
        lines.addAll(hiddenEstimate(store));
        return lines.toArray(new String[0]);
    }

    /** Cumulative counters for the status page; resets the disk's largest batch time of the window. */
    static long[] counters(FarNodes store) {
        final FarDisk disk = store.disk;
        final long[] counters = new long[] {
                store.sectionsIngested, store.ingestNanos,
                store.sessionNew, store.sessionChanged, store.sessionUnchanged,
                store.rebuilds, store.rebuildNanos, store.folds, store.foldNanos,
                store.hits, store.misses, store.loads, store.creates, store.written,
                disk == null ? 0 : disk.encodes, disk == null ? 0 : disk.encodeNanos,
                disk == null ? 0 : disk.decodes, disk == null ? 0 : disk.decodeNanos, disk == null ? 0 : disk.readNanos,
                disk == null ? 0 : disk.batches, disk == null ? 0 : disk.batchNodes, disk == null ? 0 : disk.writeNanos,
                disk == null ? 0 : disk.windowBatchMaxNanos,
                store.hiddenReplaced, store.hiddenNanos, store.hiddenSections,
        };
        // Cleared after it is copied, so each call reports the largest batch time since the
        // previous call.
        if (disk != null) disk.windowBatchMaxNanos = 0;
        return counters;
    }

    /** Compares every 4th stored level-0 node with the same node in a store captured as is, and
     *  sorts the differing voxels by whether all their neighbours were opaque as captured, whether
     *  one lies in the skipped square, or whether a face was open; up to twenty faults are listed. */
    static String[] compareWithRaw(FarNodes store, Path rawDir, int[] exemptChunks) throws IOException {
        final List<String> lines = new ArrayList<>();
        // With no disk there are no stored nodes to compare, so a single line is returned.
        if (store.disk == null) {
            lines.add("No disk");
            return lines.toArray(new String[0]);
        }
        // The raw store gets its own id tables: raw ids are resolved through rawStates and stored
        // ids through store.states, and the two sets of ids cannot be swapped.
        final StateIds rawStates = new StateIds();
        final FarDisk raw = new FarDisk(rawDir, rawStates, new BiomeIds(), store.minY, store.maxY);
        raw.open();
        // Slots: 0 nodes, 1 sections compared, 2 sections in the exempt square, 3 differing
        // voxels, 4 hidden as captured, 5 open face, 6 next to the square, 7 stale.
        final long[] counters = new long[8];
        // small LRU cache of neighbouring raw nodes
        final Map<Long, Node> cache = new LinkedHashMap<Long, Node>(64, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, com.dorvovo.shaderscompanion.client.far.Node> eldest) { return size() > 48; }
        };
        // Sized after raw.open() from the raw id table; rawOpaque treats ids beyond this length as
        // not opaque.
        final byte[] opaqueCache = new byte[rawStates.size()];
        try {
            store.disk.forEachStored(0, 4, (key, blob) -> {
                final int nx = Node.keyX(key), ny = Node.keyY(key), nz = Node.keyZ(key);
                final Node node = store.read(0, nx, ny, nz);
                // The stored node and the captured one are read by the same key; if either is
                // missing, the node is skipped without being counted.
                final Node truth = raw.load(key);
                if (node == null || truth == null) return;
                counters[0]++;
                for (int slot = 0; slot < 8; slot++) {
                    // Each node keeps one hash per section: 0 means nothing captured and 1 means
                    // stale, and both are left out of the voxel comparison.
                    final long hash = node.sectionHash[slot];
                    if (hash == 0 || truth.sectionHash[slot] == 0) continue; // nothing captured to compare
                    if (hash == FarNodes.STALE) { counters[7]++; continue; } // stale
                    // sections in the skipped square were copied live
                    if (inSquare(exemptChunks, nx * 2 + (slot & 1), nz * 2 + (slot >> 2 & 1))) { counters[2]++; continue; }
                    counters[1]++;
                    // Offsets of the section inside the 32-cube, e.g. slot 6 gives (0, 16, 16).
                    final int offX = (slot & 1) * 16, offY = (slot >> 1 & 1) * 16, offZ = (slot >> 2 & 1) * 16;
                    for (int y = offY; y < offY + 16; y++) for (int z = offZ; z < offZ + 16; z++)
                        for (int x = offX; x < offX + 16; x++) {
                            final int index = Node.index(x, y, z);
                            final BlockState want = rawStates.state(truth.state(index));
                            final BlockState got = store.states.state(node.state(index));
                            // States match when identical or when both return true from m_60795_;
                            // the light must match as well, or the voxel counts as different.
                            final boolean sameState = want == got
                                    || (want != null && got != null && want.m_60795_() && got.m_60795_());
                            if (sameState && truth.light(index) == node.light(index)) continue;
                            counters[3]++;
                            // 1: every neighbour opaque as captured, 0: a neighbour in the skipped square,
                            // -1: a face open or a neighbour missing
                            int open = 1;
                            for (int[] d : DIRS) {
                                final int wx = nx * 32 + x + d[0], wy = ny * 32 + y + d[1], wz = nz * 32 + z + d[2];
                                // Loaded before the square test, so a neighbour inside the square
                                // is still read into the cache.
                                final Node neighbour = nodeFor(raw, null, cache, wx, wy, wz, truth, nx, ny, nz);
                                // A neighbour in the square lowers the result to 0 at most, and a
                                // later missing or see-through neighbour can still push it to -1.
                                if (inSquare(exemptChunks, wx >> 4, wz >> 4)) { open = Math.min(open, 0); continue; }
                                if (neighbour == null) { open = -1; break; }
                                // Because >> floors and & wraps, a negative coordinate still lands
                                // correctly: wx = -1 falls in node -1 at local x 31.
                                final int neighbourId = neighbour.state(Node.index(wx & 31, wy & 31, wz & 31));
                                if (rawOpaque(rawStates, opaqueCache, neighbourId)) continue;
                                open = -1;
                                break;
                            }
                            if (open > 0) counters[4]++; else if (open == 0) counters[6]++; else {
                                counters[5]++;
                                // Every open-face difference is counted, but only the first twenty
                                // are written out.
                                if (counters[5] <= 20) lines.add(String.format(
                                        "Fault: %d %d %d stored %s (light %d), as captured %s (light %d)",
                                        nx * 32 + x, ny * 32 + y, nz * 32 + z, got, node.light(index),
                                        want, truth.light(index)));
                            }
                        }
                }
            });
        } finally {
            // The raw store is closed even when reading throws.
            raw.close();
        }
        // The header is inserted at index 0 once all counts are known, so it comes before the
        // fault lines.
        lines.add(0, String.format("Hidden voxels against the store as captured (%s, every 4th level-0 node): %d nodes, %d sections compared (%d left out: copied live; %d stale); %d voxels differ: %d hidden as captured, %d with an open face, %d next to a section copied live",
                rawDir.getFileName(), counters[0], counters[1], counters[2], counters[7], counters[3], counters[4], counters[5], counters[6]));
        return lines.toArray(new String[0]);
    }

    private static boolean inSquare(int[] square, int cx, int cz) {
        // The square holds inclusive chunk bounds in the order minX, minZ, maxX, maxZ.
        return cx >= square[0] && cx <= square[2] && cz >= square[1] && cz <= square[3];
    }

    /** The level-0 node containing a world position: the given node if it is that one, otherwise
     *  read from the disk (or the store when there is no disk) through the cache; null where
     *  nothing could be read. */
    private static Node nodeFor(FarDisk disk, FarNodes store, Map<Long, Node> cache, int wx, int wy, int wz, Node here,
            int hereX, int hereY, int hereZ) {
        // Shifting right by 5 floors the division by 32, so negative world coordinates map to the
        // correct node.
        final int nx = wx >> 5, ny = wy >> 5, nz = wz >> 5;
        if (nx == hereX && ny == hereY && nz == hereZ) return here;
        final long key = Node.key(0, nx, ny, nz);
        // containsKey separates a cached null from an absent key, and get also refreshes the
        // entry's place in the access order.
        if (cache.containsKey(key)) return cache.get(key);
        Node node = null;
        try {
            // A read that throws leaves null, and that null is cached like any other result.
            node = disk != null ? disk.load(key) : store.read(0, nx, ny, nz);
        } catch (IOException e) {
            // an unreadable node counts as missing
        }
        cache.put(key, node);
        return node;
    }

    /** Whether a state of the raw store is a full opaque cube, probed at the origin of an empty
     *  level and cached per id (1 opaque, 2 not). */
    private static boolean rawOpaque(StateIds states, byte[] cache, int id) {
        // Id 0 and ids outside the cache count as not opaque; a cache entry of 0 means the id has
        // not been probed yet.
        if (id <= 0 || id >= cache.length) return false;
        if (cache[id] == 0) {
            final BlockState state = states.state(id);
            boolean opaque = false;
            // Asks m_60804_ about the state at BlockPos.f_121853_ in EmptyBlockGetter.INSTANCE, so
            // the answer depends on no real neighbours.
            try { opaque = state != null && state.m_60804_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_); }
            catch (RuntimeException ignored) { } // states that fail on the empty level count as not opaque
            cache[id] = (byte) (opaque ? 1 : 2);
        }
        return cache[id] == 1;
    }

    /** Compares stored sections with block states sampled from the world, and sorts the differing
     *  voxels by whether they had an open face; up to ten faults are listed. */
    static String[] compareWithWorld(FarNodes store, List<long[]> positions, List<BlockState[]> states,
            List<long[]> exposedBits) {
        // The three lists are parallel and indexed by i; each position holds section coordinates
        // cx, cy, cz.
        final List<String> lines = new ArrayList<>();
        long sections = 0, unstored = 0, differ = 0, immured = 0, faults = 0;
        for (int i = 0; i < positions.size(); i++) {
            final long[] position = positions.get(i);
            final int cx = (int) position[0], cy = (int) position[1], cz = (int) position[2];
            // Two sections per node on each axis, so the node coordinate is the section coordinate
            // shifted right by 1.
            final Node node = store.read(0, cx >> 1, cy >> 1, cz >> 1);
            // Only a zero hash counts as not stored, so a stale section (hash 1) is still compared
            // here.
            if (node == null || node.sectionHash[Node.sectionSlot(cx, cy, cz)] == 0) { unstored++; continue; }
            sections++;
            final BlockState[] wanted = states.get(i);
            final long[] exposed = exposedBits.get(i);
            final int offX = (cx & 1) * 16, offY = (cy & 1) * 16, offZ = (cz & 1) * 16;
            // j advances x fastest, then z, then y (j = x + 16z + 256y), matching the layout of
            // the wanted states and exposed bits.
            for (int y = 0, j = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++, j++) {
                final BlockState got = store.states.state(node.state(Node.index(offX + x, offY + y, offZ + z)));
                final BlockState want = wanted[j];
                // Only block states are compared here, not light.
                if (got == want || (got != null && got.m_60795_() && want.m_60795_())) continue;
                differ++;
                // Bit j lives in word j >> 6 at bit j & 63, so j = 130 is word 2, bit 2; a clear
                // bit means no face is open.
                if ((exposed[j >> 6] & (1L << (j & 63))) == 0) immured++;
                else {
                    faults++;
                    // All open-face differences are counted, but only the first ten are listed.
                    if (faults <= 10) lines.add(String.format("Fault: %d %d %d stored %s, in the world %s (a face open)",
                            cx * 16 + x, cy * 16 + y, cz * 16 + z, got, want));
                }
            }
        }
        lines.add(0, String.format("Hidden voxels against the world: %d sections compared (%d not stored); %d voxels differ: %d with no open face, %d with an open face",
                sections, unstored, differ, immured, faults));
        return lines.toArray(new String[0]);
    }

    /**
     * The six face neighbours in the order -x, +x, -y, +y, -z, +z.
     */
    private static final int[][] DIRS = {{-1, 0, 0}, {+1, 0, 0}, {0, -1, 0}, {0, +1, 0}, {0, 0, -1}, {0, 0, +1}};

    /** Labels of the modes of hiddenFor, by which neighbours count as known when a voxel is judged
     *  hidden. */
    private static final String[] HIDDEN_MODES = {"as stored", "within the section", "and the sections above and below", "within the node",
            "and the nodes around", "and the nodes west, below and north"};

    /** Over every 4th stored level-0 node, measures encoded size, replaced voxels and palette size
     *  when each section's hidden voxels take its most common opaque hidden state, for each mode. */
    static List<String> hiddenEstimate(FarNodes store) throws IOException {
        final List<String> lines = new ArrayList<>();
        final int modes = HIDDEN_MODES.length;
        // shipped holds sizes from the pow2-bit codec and byNode sizes from the exact-bit codec;
        // wide counts nodes whose palette passes 16 states.
        final long[] shipped = new long[modes], wide = new long[modes], byNode = new long[modes];
        final long[] replaced = new long[modes], distinct = new long[modes];
        final int[] nodes = new int[1];
        final NodeCodec read = new NodeCodec(NodeCodec.DEFAULT_LEVEL);
        final NodeCodec canonical = new NodeCodec(NodeCodec.DEFAULT_LEVEL);
        final NodeCodec wideCanonical = new NodeCodec(NodeCodec.DEFAULT_LEVEL);
        wideCanonical.pow2Bits = false; // exact palette bits
        // 32 voxels plus one border layer on each side. A voxel at (x, y, z) lives at x + 1 + 34 ×
        // ((z + 1) + 34 × (y + 1)).
        final int side = 34;
        final boolean[] opaque = new boolean[side * side * side];
        // Scratch arrays reused for every mode and node, and refilled from the recovered node at
        // the start of each mode.
        final int[] state = new int[Node.VOXELS];
        final byte[] light = new byte[Node.VOXELS];
        // Ids at or above this length are never counted in the votes.
        final int[] votes = new int[Math.max(256, store.states.size())];
        final long started = System.nanoTime();

        store.disk.forEachStored(0, 4, (key, blob) -> {
            if (blob == null) return;
            final Node recovered = new Node(0, Node.keyX(key), Node.keyY(key), Node.keyZ(key));
            try {
                read.decode(blob, recovered);
            } catch (DataFormatException e) {
                return;
            }
            // Expanded first, because the loops below index recovered.state and recovered.light
            // directly.
            recovered.expand();
            // Cleared for each node because the array is reused; border cells from a missing
            // neighbour stay false.
            Arrays.fill(opaque, false);
            // A voxel counts as opaque here when store.flags for its id has bit 0x10 set.
            for (int y = 0; y < 32; y++) for (int z = 0; z < 32; z++) for (int x = 0; x < 32; x++)
                opaque[x + 1 + side * ((z + 1) + side * (y + 1))]
                        = (store.flags(recovered.state[Node.index(x, y, z)]) & FarNodes.OPAQUE) != 0;
            // the border layers of the six neighbouring nodes
            for (int[] direction : DIRS) {
                final Node neighbour = store.read(0, recovered.x + direction[0], recovered.y + direction[1], recovered.z + direction[2]);
                if (neighbour == null) continue; // a missing neighbour leaves its layer not opaque
                for (int plane = 0; plane < 32; plane++) for (int span = 0; span < 32; span++) {
                    // plane and span walk the two axes the direction leaves free. For {0, -1, 0},
                    // the neighbour's y = 31 layer with x = plane and z = span fills ly = 0. For
                    // {-1, 0, 0}, y takes plane instead.
                    final int x = direction[0] < 0 ? 31 : direction[0] > 0 ? 0 : plane;
                    final int y = direction[1] < 0 ? 31 : direction[1] > 0 ? 0
                            : direction[0] != 0 ? plane : span;
                    final int z = direction[2] < 0 ? 31 : direction[2] > 0 ? 0 : span;
                    final int lx = direction[0] < 0 ? 0 : direction[0] > 0 ? side - 1 : x + 1;
                    final int ly = direction[1] < 0 ? 0 : direction[1] > 0 ? side - 1 : y + 1;
                    final int lz = direction[2] < 0 ? 0 : direction[2] > 0 ? side - 1 : z + 1;
                    // Only the six faces of the padded cube are filled; edges and corners stay
                    // false, and hiddenFor never reads them because it checks face neighbours
                    // only.
                    opaque[lx + side * (lz + side * ly)]
                            = (store.flags(neighbour.state(Node.index(x, y, z))) & FarNodes.OPAQUE) != 0;
                }
            }

            for (int mode = 0; mode < modes; mode++) {
                System.arraycopy(recovered.state, 0, state, 0, Node.VOXELS);
                System.arraycopy(recovered.light, 0, light, 0, Node.VOXELS);
                // Mode 0 skips replacement, so it measures the node exactly as stored.
                if (mode > 0) for (int section = 0; section < 8; section++) {
                    final int sx = (section & 1) * 16, sy = (section >> 1 & 1) * 16, sz = (section >> 2 & 1) * 16;
                    // first pass votes for the most common opaque hidden state, second fills with it
                    int bestState = 0, bestVotes = 0;
                    // Pass 0 votes only for hidden voxels whose own state is opaque, and a tie
                    // keeps the id that reached the count first. If bestState stays 0, pass 1
                    // changes nothing.
                    for (int pass = 0; pass < 2; pass++) {
                        for (int y = sy; y < sy + 16; y++) for (int z = sz; z < sz + 16; z++)
                            for (int x = sx; x < sx + 16; x++) {
                                if (!hiddenFor(opaque, side, mode, x, y, z)) continue;
                                final int at = Node.index(x, y, z);
                                if (pass == 0) {
                                    final int id = recovered.state[at];
                                    if ((store.flags(id) & FarNodes.OPAQUE) != 0
                                            && id < votes.length && ++votes[id] > bestVotes) {
                                        bestVotes = votes[id]; bestState = id;
                                    }
                                } else if (bestState != 0) {
                                    // Counts only voxels whose state or light actually changes;
                                    // every filled voxel gets light 0.
                                    if (state[at] != bestState || light[at] != 0) replaced[mode]++;
                                    state[at] = bestState;
                                    light[at] = 0;
                                }
                            }
                        // Votes are cleared after each section's first pass, so sections never
                        // share counts.
                        if (pass == 0) Arrays.fill(votes, 0);
                    }
                }
                // The candidate shares the scratch arrays, so it is encoded before the next mode
                // overwrites them.
                final Node candidate = new Node(0, recovered.x, recovered.y, recovered.z);
                candidate.state = state;
                candidate.light = light;
                candidate.biome = recovered.biome;
                candidate.uniformBiome = recovered.uniformBiome;
                final byte[] out = canonical.encode(candidate);
                shipped[mode] += out == null ? 0 : out.length;
                final byte[] widened = wideCanonical.encode(candidate);
                byNode[mode] += widened == null ? 0 : widened.length;
                final BitSet palette = new BitSet();
                for (int voxel = 0; voxel < Node.VOXELS; voxel++) palette.set(state[voxel]);
                distinct[mode] += palette.cardinality();
                // Nodes with more than 16 distinct state ids are counted as wide.
                if (palette.cardinality() > 16) wide[mode]++;
            }
            nodes[0]++;
        });

        // If no blob was sampled, the list comes back empty.
        if (nodes[0] == 0) return lines;
        final StringBuilder line = new StringBuilder(
                String.format("Hidden voxels, level 0 (%d blobs, %.1f s):", nodes[0], (System.nanoTime() - started) / 1e9));
        // The replaced share is over all sampled voxels, nodes × 32768: 1000 nodes with 3,276,800
        // replaced give 10.0%.
        for (int mode = 0; mode < modes; mode++) line.append(String.format(
                " %s %.0f bytes, exact bits %.0f (%.1f%% replaced, %.1f states a node, %.1f%% of nodes over 16);",
                HIDDEN_MODES[mode], (double) shipped[mode] / nodes[0], (double) byNode[mode] / nodes[0],
                100.0 * replaced[mode] / (nodes[0] * (double) Node.VOXELS), (double) distinct[mode] / nodes[0],
                100.0 * wide[mode] / nodes[0]));
        lines.add(line.toString());
        return lines;
    }

    /** Whether every face of the voxel lies on an opaque voxel that the mode counts as known. */
    private static boolean hiddenFor(boolean[] opaque, int side, int mode, int x, int y, int z) {
        // Returns false as soon as any face neighbour lies outside the region the mode counts as
        // known or is not opaque.
        for (int[] direction : DIRS) {
            final int nx = x + direction[0], ny = y + direction[1], nz = z + direction[2];
            final boolean inNode = nx >= 0 && nx < 32
                    && ny >= 0 && ny < 32 && nz >= 0 && nz < 32;
            final boolean sameSection = inNode && nx >> 4 == x >> 4 && ny >> 4 == y >> 4 && nz >> 4 == z >> 4;
            final boolean knows = switch (mode) {
                case 1 -> sameSection;
                // Mode 2 trusts any vertical neighbour, including those in the nodes above and
                // below; mode 5 trusts the node's own voxels plus the west, lower and north border
                // layers.
                case 2 -> sameSection || direction[1] != 0;
                case 3 -> inNode;
                case 5 -> inNode || direction[0] < 0 || direction[1] < 0 || direction[2] < 0;
                default -> true;
            };
            // Neighbour coordinates run from -1 to 32, and the +1 shift keeps every index inside
            // the padded 34-cube.
            if (!knows || !opaque[nx + 1 + side * ((nz + 1) + side * (ny + 1))]) return false;
        }
        return true;
    }
}
