/*
 * Keeps far terrain nodes on disk as region files grouped by level, together with the append-only
 * states.txt and biomes.txt id tables that blobs refer to. open() must run first: it checks
 * format.txt, wipes a store it cannot read, loads both id tables, and scans every region file to
 * fill the set of existing regions and the size and slot counters. put() encodes a node into an
 * in-memory batch, and load(), raw() and storedHash() check that batch before reading a region.
 * writeBatch() appends new ids and then writes the batch region by region through a small
 * least-recently-used cache of open region handles.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.DataFormatException;

import net.minecraft.world.level.ChunkPos;

/**
 * The persistent far store: a directory of region files plus two append-only id tables
 * (states.txt, biomes.txt). Node writes are queued in a batch and written per region file.
 */
final class FarDisk {

    /**
     * Compared with the first line of format.txt in open(); a mismatch while other files are
     * present wipes the store.
     */
    static final int FORMAT = 2;
    static final int SECTOR_BYTES = 512;
    /**
     * Upper bound on region handles kept in the open cache; region() closes the least recently
     * used handle beyond this.
     */
    private static final int OPEN_REGIONS = 48;
    /**
     * Threshold for batchFull(); it is compared with the estimated batch size, not with bytes
     * actually written.
     */
    static final long BATCH_BYTES = 16L * 1024 * 1024;
    /** Whether id appends and region writes are forced to the device. */
    private static final boolean FORCE = true;

    final Path folder;
    private final StateIds states;
    private final BiomeIds biomes;
    private final int minY;
    private final int maxY;

    /** A pending disk write: either one blob or a uniform constant, plus the section hashes. */
    record Pending(byte[] blob, int uniformState, short uniformBiome, byte uniformLight, long[] hashes) {
        long bytes() {
            // Size estimate of 96 bytes of overhead plus the blob; a 1000-byte blob counts 1096
            // and a uniform record counts 96.
            return 96 + (blob != null ? blob.length : 0);
        }
    }

    /**
     * Shared encoder and decoder; put() reads codec.uniformState, uniformBiome and uniformLight
     * right after encode(), so encodes on this instance must not interleave.
     */
    final NodeCodec codec = new NodeCodec(NodeCodec.DEFAULT_LEVEL);
    /**
     * Insertion order serves as recency order: getAndMoveToLast and putAndMoveToLast move a used
     * handle to the end, so removeFirst() drops the least recently used one.
     */
    private final Long2ObjectLinkedOpenHashMap<FarRegion> open = new Long2ObjectLinkedOpenHashMap<>();
    /** Region keys that have a file on disk. */
    private final LongOpenHashSet existing = new LongOpenHashSet(); // level:8 rx:28 rz:28
    /** Nodes waiting for the next batched write, in insertion order. */
    private final Long2ObjectLinkedOpenHashMap<Pending> batch = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Running sum of Pending.bytes() over the batch; put() adds the difference when it replaces a
     * record, and writeBatch() resets it to zero.
     */
    private long batchBytes;
    /**
     * Set by readLines when a table's file does not end in a newline, and cleared by append after
     * it writes the missing one.
     */
    private final boolean[] needsNewline = new boolean[2]; // [states, biomes]

    /**
     * Within this class it is raised only by scanHashes during open(), so it reflects what was on
     * disk at open time.
     */
    long sectionsOnDisk;
    final LongOpenHashSet exploredOnDisk = new LongOpenHashSet();

    /** Per-level slot counts: blobs, their bytes, uniform slots, and sectors at 512 and 4096 bytes. */
    final long[] blobs = new long[Node.LEVELS];
    final long[] blobBytes = new long[Node.LEVELS];
    final long[] uniform = new long[Node.LEVELS];
    final long[] sectorsSmall = new long[Node.LEVELS];
    final long[] sectorsLarge = new long[Node.LEVELS];
    /**
     * Raised in writeBatch by the change in region size around each write.
     */
    long fileBytes;
    int regionFiles;

    /** Per-level file bytes and file counts. */
    final long[] levelFileBytes = new long[Node.LEVELS];
    final int[] levelFiles = new int[Node.LEVELS];
    /**
     * Sum of damaged slots reported by the regions at open, plus one for every blob that fails to
     * decode in load().
     */
    int damaged;

    /** Counters for diagnosis. */
    long encodes;
    long encodeNanos;
    long decodes;
    long decodeNanos;
    long readNanos;
    long batches;
    long batchNodes;
    long writeNanos;
    long batchMaxNanos;
    /**
     * Raised together with batchMaxNanos after each batch; this class never lowers either value.
     */
    long windowBatchMaxNanos;

    /**
     * Stamp file names used with readStamps and writeStamps; wipe() deletes both.
     */
    static final String IMPORTED = "imported.bin";
    static final String SERVED = "served.bin";
    /**
     * First int of every stamp file; readStamps treats any other value as an empty map.
     */
    private static final int STAMP_MAGIC = 0x53434931;

    /** Counters for raw reads, which skip decoding. */
    long rawReads;
    long rawReadNanos;

    /**
     * Touches no files; open() must run before lookups, because region() with create false relies
     * on the existing set that open() fills.
     */
    FarDisk(Path folder, StateIds states, BiomeIds biomes, int minY, int maxY) {
        this.folder = folder;
        this.states = states;
        this.biomes = biomes;
        this.minY = minY;
        this.maxY = maxY;
    }

    // Node column geometry: 32-block nodes at level 0, doubling per level; full-height columns.
    static int nodeY0(int minY, int level) {
        // Floor division gives the lowest node row even for negative heights. Example: minY -64
        // gives row -2 at level 0 and row -1 at level 1.
        return Math.floorDiv(minY, Node.SIZE << level);
    }

    int nodeY0(int level) {
        return nodeY0(minY, level);
    }

    int ys(int level) {
        // Number of node rows from the bottom row up to the row holding maxY - 1. Example: minY
        // -64 and maxY 320 give 9 - (-2) + 1 = 12 rows at level 0, and 2 - (-1) + 1 = 4 at level
        // 2.
        return Math.floorDiv(maxY - 1, Node.SIZE << level) - nodeY0(level) + 1;
    }

    /**
     * The order matters: a wipe must happen before the id tables load, and the ids must load
     * before any region can be decoded.
     */
    void open() throws IOException {
        Files.createDirectories(folder);
        Path formatFile = folder.resolve("format.txt");
        String wanted = Integer.toString(FORMAT);
        String found = Files.exists(formatFile) ? firstLine(formatFile) : null;
        boolean anything = false;
        try (Stream<Path> list = Files.list(folder)) {
            // Any entry other than format.txt counts as existing data, so an empty or fresh folder
            // only gets its format file written.
            anything = list.anyMatch(p -> !p.getFileName().toString().equals("format.txt"));
        }
        // Region files without states.txt cannot be decoded; start over.
        if (wanted.equals(found) && !Files.exists(folder.resolve("states.txt"))
                && Files.isDirectory(folder.resolve("L" + 0))) {
            // In this branch format.txt already matches, so it is kept and only the data is
            // removed.
            ShadersCompanion.LOGGER.info("Shaders Companion far store: {} has region files but no states.txt; starting it over", folder);
            wipe();
        } else if (!wanted.equals(found)) {
            if (anything) {
                ShadersCompanion.LOGGER.info(
                        "Shaders Companion far store: {} has format {} (this version writes {}); starting it over", folder, found, wanted);
                wipe();
            }
            // Written after any wipe; wipe() leaves format.txt in place, so this overwrites the
            // old value.
            Files.writeString(formatFile, wanted + "\n" + "Shaders Companion far store (a cache of far terrain; safe to delete while the game is closed):"
                    + " region files of 8 x 8 node columns, 512-byte sectors, Deflater blobs;"
                    + " states.txt and biomes.txt number the block states and biomes (line n = id n).\n");
        }
        // Index 0 for states and 1 for biomes selects the needsNewline flag used later by
        // append().
        states.load(readLines(folder.resolve("states.txt"), 0));
        biomes.load(readLines(folder.resolve("biomes.txt"), 1));
        // Directory scan decides which regions exist; count files, footprint and explored sections once.
        for (int i = 0; i < Node.LEVELS; i++) {
            Path dir = folder.resolve("L" + i);
            if (!Files.isDirectory(dir)) continue;
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "r.*.scf")) {
                for (Path file : files) {
                    // A name such as r.-3.5.scf splits into four parts; names of any other shape,
                    // or with coordinates that do not parse, are skipped.
                    String[] parts = file.getFileName().toString().split("\\.");
                    if (parts.length != 4) continue;
                    int rx, rz;
                    try {
                        rx = Integer.parseInt(parts[1]);
                        rz = Integer.parseInt(parts[2]);
                    } catch (NumberFormatException ignore) {
                        continue;
                    }
                    // Each file is opened only for counting and closed at once; it is not put into
                    // the open cache.
                    try (FarRegion region = new FarRegion(file, i, rx, rz, nodeY0(i), ys(i), SECTOR_BYTES)) {
                        existing.add(FarRegion.key(i, rx, rz));
                        regionFiles++;
                        fileBytes += region.size();
                        levelFiles[i]++;
                        levelFileBytes[i] += region.size();
                        damaged += region.damaged;
                        count(region, +1);
                        if (i == 0) {
                            // Only level-0 regions are read for section hashes.
                            scanHashes(region);
                        }
                    }
                }
            }
        }
        if (damaged > 0) {
            ShadersCompanion.LOGGER.warn(
                    "Shaders Companion far store: {} damaged slots in {} dropped (their nodes are built again)", damaged, folder);
        }
    }

    private void count(FarRegion region, int sign) {
        int level = region.level;
        for (int s = 0; s < region.slots; s++) {
            countSlot(level, region.kind[s], region.length[s], sign);
        }
    }

    /**
     * Kind 1 is a blob and kind 2 a uniform slot; any other kind changes no counter. Callers pass
     * -1 before a slot is overwritten and +1 afterwards.
     */
    private void countSlot(int level, byte kind, int length, int sign) {
        if (kind == FarRegion.BLOB) {
            blobs[level] += sign;
            blobBytes[level] += (long) sign * length;
            sectorsSmall[level] += (long) sign * ((length + SECTOR_BYTES - 1) / SECTOR_BYTES);
            sectorsLarge[level] += (long) sign * ((length + 4096 - 1) / 4096);
        } else if (kind == FarRegion.UNIFORM) {
            uniform[level] += sign;
        }
    }

    private void scanHashes(FarRegion region) {
        // Slots run through ys rows per column, and columns run x-first through an 8 by 8 grid.
        // Example: with ys 12, slot 25 is column 2, so nx = rx*8 + 2 and nz = rz*8.
        for (int s = 0; s < region.slots; s++) {
            int column = s / region.ys;
            int nx = region.rx * 8 + (column & 7);
            int nz = region.rz * 8 + (column >> 3);
            // Each slot holds eight hashes, and a nonzero hash marks a stored section. Bit 0 of
            // the index picks the x offset and bit 2 the z offset, while bit 1 leaves the chunk
            // unchanged, so the set removes duplicates. Example: section 5 maps to (nx*2 + 1, nz*2
            // + 1).
            for (int i = 0; i < 8; i++) {
                if (region.hashes[s * 8 + i] != 0) {
                    sectionsOnDisk++;
                    exploredOnDisk.add(ChunkPos.m_45589_(
                            nx * 2 + (i & 1), nz * 2 + ((i >> 2) & 1)));
                }
            }
        }
    }

    private void wipe() throws IOException {
        // Removes level folders up to L15, more than open() scans; the reverse sort deletes files
        // before the folders that hold them.
        for (int i = 0; i < 16; i++) {
            Path dir = folder.resolve("L" + i);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        Files.deleteIfExists(folder.resolve("states.txt"));
        Files.deleteIfExists(folder.resolve("biomes.txt"));
        Files.deleteIfExists(folder.resolve(IMPORTED));
        Files.deleteIfExists(folder.resolve(SERVED));
    }

    /** A stamp map stored in the folder; missing or unreadable gives an empty map. */
    Long2IntOpenHashMap readStamps(String file) {
        Path path = folder.resolve(file);
        if (Files.exists(path)) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
                int count = in.readInt() == STAMP_MAGIC ? in.readInt() : -1;
                // Rejects any count larger than the file could hold. Example: a 1000-byte file
                // allows at most (1000 - 8) / 12 = 82 entries; a larger count gives an empty map.
                if (count >= 0 && count <= (Files.size(path) - 8) / 12) {
                    Long2IntOpenHashMap stamps = new Long2IntOpenHashMap(Math.max(16, count));
                    for (int i = 0; i < count; i++) stamps.put(in.readLong(), in.readInt());
                    return stamps;
                }
            } catch (IOException e) {
                ShadersCompanion.LOGGER.warn(
                        "Shaders Companion far store: {} unreadable ({}); the auto import reads the saved chunks again", path, e.toString());
            }
        }
        return new Long2IntOpenHashMap();
    }

    void writeStamps(String file, Long2IntOpenHashMap stamps) throws IOException {
        // Writing to a temporary file and then moving it atomically means the target name always
        // holds either the old complete file or the new one.
        Path tmp = folder.resolve(file + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            out.writeInt(STAMP_MAGIC);
            out.writeInt(stamps.size());
            for (var entry : stamps.long2IntEntrySet()) {
                out.writeLong(entry.getLongKey());
                out.writeInt(entry.getIntValue());
            }
        }
        Files.move(tmp, folder.resolve(file),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String firstLine(Path path) throws IOException {
        List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        // An empty file gives "", which never equals FORMAT, so it is treated as a mismatch.
        return lines.isEmpty() ? "" : lines.get(0).trim();
    }

    /** Read an id file and remember whether its last record lacks its newline; a later append must not glue onto it. */
    private List<String> readLines(Path path, int which) throws IOException {
        if (!Files.exists(path)) return List.of();
        byte[] bytes = Files.readAllBytes(path);
        needsNewline[which] = bytes.length > 0 && bytes[bytes.length - 1] != '\n';
        // A limit of -1 keeps a trailing empty piece. Example: "a\nb\n" splits to a, b and "", and
        // the last one is dropped; "a\nb" gives a and b and sets needsNewline.
        List<String> lines = new ArrayList<>(List.of(new String(bytes, StandardCharsets.UTF_8).split("\n", -1)));
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
        // Allows files saved with CRLF line endings to load with the same ids.
        lines.replaceAll(s -> s.endsWith("\r") ? s.substring(0, s.length() - 1) : s); // strip carriage returns
        return lines;
    }

    // --- Regions -----------------------------------------------------------------------------------

    private FarRegion region(int level, int rx, int rz, boolean create) throws IOException {
        // A hit moves the handle to the end of the recency order.
        long key = FarRegion.key(level, rx, rz);
        FarRegion region = open.getAndMoveToLast(key);
        if (region != null) return region;
        // When create is false, a region missing from existing returns null without touching the
        // disk.
        if (!create && !existing.contains(key)) return null; // missing region means missing node
        Path dir = folder.resolve("L" + level);
        Files.createDirectories(dir);
        region = new FarRegion(dir.resolve("r." + rx + "." + rz + ".scf"), level, rx, rz,
                nodeY0(level), ys(level), SECTOR_BYTES);
        // existing.add is true only for a region new to this store, so a region that was already
        // counted at open is not counted again.
        if (existing.add(key)) {
            regionFiles++;
            fileBytes += region.size();
            levelFiles[level]++;
            levelFileBytes[level] += region.size();
        }
        open.putAndMoveToLast(key, region);
        // Handles past OPEN_REGIONS are closed oldest first, so a caller must not keep a region
        // across later region() calls.
        while (open.size() > OPEN_REGIONS) {
            open.removeFirst().close();
        }
        return region;
    }

    /** Stored hash of one level-0 section (0 when absent), honoring a still-pending save. */
    long storedHash(long key, int section) throws IOException {
        // A pending record wins over disk, so a hash saved in this batch is visible before it is
        // written.
        Pending pending = batch.get(key);
        if (pending != null) return pending.hashes()[section];
        int nx = Node.keyX(key), nz = Node.keyZ(key);
        // Always looks in level 0, whatever level the key encodes.
        FarRegion region = region(0, nx >> 3, nz >> 3, false);
        if (region == null) return 0;
        int slot = region.slot(nx, Node.keyY(key), nz);
        // A negative slot means the key lies outside this region's rows, which is treated as no
        // stored hash.
        return slot < 0 ? 0 : region.hashes[slot * 8 + section];
    }

    /** A node's stored record: a blob, or a uniform state, light and biome. */
    record Raw(byte[] blob, int uniformState, byte uniformLight, short uniformBiome) {}

    /** Receives a node key and its blob (null for a uniform slot). */
    interface NodeVisitor {
        void visit(long nodeKey, byte[] blob) throws IOException;
    }

    /** The stored record of one node, no decode and no decompression (a damaged blob is the caller's problem). */
    Raw raw(long key) throws IOException {
        Pending pending = batch.get(key);
        // Raw lists light before biome while Pending lists biome before light; these constructor
        // calls follow Raw's order.
        if (pending != null)
            return new Raw(pending.blob(), pending.uniformState(), pending.uniformLight(), pending.uniformBiome());
        int level = Node.keyLevel(key);
        int nx = Node.keyX(key), nz = Node.keyZ(key);
        FarRegion region = region(level, nx >> 3, nz >> 3, false);
        if (region == null) return null;
        int slot = region.slot(nx, Node.keyY(key), nz);
        // Kind 0 is an empty slot and is reported the same way as a missing region.
        if (slot < 0 || region.kind[slot] == FarRegion.NONE) return null;
        if (region.kind[slot] == FarRegion.UNIFORM) {
            return new Raw(null, region.uniformState[slot], region.uniformLight[slot], region.uniformBiome[slot]);
        }
        long start = System.nanoTime();
        byte[] blob = region.read(slot);
        rawReads++;
        rawReadNanos += System.nanoTime() - start;
        // The uniform fields are zero for a blob record; the blob is returned still compressed.
        return new Raw(blob, 0, (byte) 0, (short) 0);
    }

    /** Load a node; null when it was never stored (or its stored blob reads back damaged). */
    Node load(long key) throws IOException {
        int level = Node.keyLevel(key);
        Node node = new Node(level, Node.keyX(key), Node.keyY(key), Node.keyZ(key));
        Pending pending = batch.get(key);
        byte[] blob;
        // A pending record is used as is, including its hashes, at any level.
        if (pending != null) {
            blob = pending.blob();
            if (blob == null) {
                setUniform(node, pending.uniformState(), pending.uniformBiome(), pending.uniformLight());
            }
            if (pending.hashes() != null) System.arraycopy(pending.hashes(), 0, node.sectionHash, 0, 8);
        } else {
            FarRegion region = region(level, node.x >> 3, node.z >> 3, false);
            if (region == null) return null;
            int slot = region.slot(node.x, node.y, node.z);
            if (slot < 0 || region.kind[slot] == FarRegion.NONE) return null;
            if (region.kind[slot] == FarRegion.UNIFORM) {
                blob = null;
                setUniform(node, region.uniformState[slot], region.uniformBiome[slot], region.uniformLight[slot]);
            } else {
                long start = System.nanoTime();
                blob = region.read(slot);
                readNanos += System.nanoTime() - start;
            }
            // Disk-stored section hashes are copied only for level-0 nodes.
            if (level == 0) System.arraycopy(region.hashes, slot * 8, node.sectionHash, 0, 8);
        }
        if (blob != null) {
            long start = System.nanoTime();
            try {
                // A decode failure counts as damage and returns null, the same as a missing node;
                // the slot on disk is left as it is.
                codec.decode(blob, node);
            } catch (DataFormatException | RuntimeException e) {
                damaged++;
                ShadersCompanion.LOGGER.warn(
                        "Shaders Companion far store: node {} {} {} at level {} is damaged ({}); it is built again",
                        node.x, node.y, node.z, level, e.getMessage());
                return null;
            }
            decodes++;
            decodeNanos += System.nanoTime() - start;
        }
        // Marks the node as present in the store, whether it was decoded from a blob or set as a
        // uniform slot.
        node.stored = true;
        return node;
    }

    private static void setUniform(Node node, int state, short biome, byte light) {
        node.uniformState = state;
        node.uniformBiome = biome;
        node.uniformLight = light;
        // known becomes 32768 for any nonzero state and 0 for state 0.
        node.known = state != 0 ? Node.VOXELS : 0;
    }

    /** Encode and queue one node for the next batched write. Returns whether it was stored as a uniform slot. */
    boolean put(Node node) {
        long start = System.nanoTime();
        // A null result means the codec found the node uniform and set its uniform fields, which
        // are read a few lines below.
        byte[] blob = codec.encode(node);
        encodeNanos += System.nanoTime() - start;
        encodes++;
        // The clone keeps later changes to the node's hashes out of the queued record.
        long[] hashes = node.sectionHash == null ? null : node.sectionHash.clone();
        Pending pending = blob != null
                ? new Pending(blob, 0, (short) 0, (byte) 0, hashes)
                : new Pending(null, codec.uniformState, codec.uniformBiome, codec.uniformLight, hashes);
        var old = batch.put(node.key, pending);
        // Example: replacing a 1096-byte record with a uniform one lowers batchBytes by 1000.
        batchBytes += pending.bytes() - (old != null ? old.bytes() : 0);
        // The node counts as saved once it is queued; nothing reaches disk until writeBatch()
        // runs, which the caller triggers, for example when batchFull() is true.
        node.dirty = false;
        node.stored = true;
        return blob == null;
    }

    boolean batchFull() {
        return batchBytes >= BATCH_BYTES;
    }

    boolean batchEmpty() {
        return batch.isEmpty();
    }

    /** Append pending ids and flush pending records, batched per region file. */
    void writeBatch() throws IOException {
        // Append ids before blobs: a record never persists without the ids its blob references.
        List<String> newStates = states.unsaved();
        List<String> newBiomes = biomes.unsaved();
        // Returns early without timing or counting when there is nothing to append or write.
        if (batch.isEmpty() && newStates.isEmpty() && newBiomes.isEmpty()) return;
        long writeStart = System.nanoTime();

        append(folder.resolve("states.txt"), newStates, 0);
        // Ids are marked saved right after their append, before any region write that might fail.
        states.markSaved(newStates.size());
        append(folder.resolve("biomes.txt"), newBiomes, 1);
        biomes.markSaved(newBiomes.size());

        // Groups records by region key; the order of regions follows the hash map, while the
        // records within a region keep batch order.
        Long2ObjectOpenHashMap<List<Long2ObjectMap.Entry<Pending>>> byRegion = new Long2ObjectOpenHashMap<>();
        for (var entry : batch.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            byRegion.computeIfAbsent(FarRegion.key(Node.keyLevel(key), Node.keyX(key) >> 3, Node.keyZ(key) >> 3),
                    k -> new ArrayList<>()).add(entry);
        }
        int nodes = 0;
        for (List<Long2ObjectMap.Entry<Pending>> entries : byRegion.values()) {
            long first = entries.get(0).getLongKey();
            int level = Node.keyLevel(first);
            FarRegion region = region(level, Node.keyX(first) >> 3, Node.keyZ(first) >> 3, true);
            List<FarRegion.Write> writes = new ArrayList<>(entries.size());
            for (var entry : entries) {
                long key = entry.getLongKey();
                int slot = region.slot(Node.keyX(key), Node.keyY(key), Node.keyZ(key));
                if (slot < 0) continue; // key outside this region's slots: skip it
                Pending p = entry.getValue();
                // Removes the slot's old contents from the counters before the write replaces
                // them.
                countSlot(level, region.kind[slot], region.length[slot], -1);
                writes.add(new FarRegion.Write(slot, p.blob(), p.uniformState(), p.uniformBiome(), p.uniformLight(), p.hashes()));
            }
            long before = region.size();
            region.write(writes, FORCE);
            // File growth is measured around the write because the region decides the file's new
            // size.
            fileBytes += region.size() - before;
            levelFileBytes[level] += region.size() - before;
            for (FarRegion.Write w : writes) {
                countSlot(level, region.kind[w.slot()], region.length[w.slot()], +1);
            }
            nodes += writes.size();
        }
        // The batch is cleared only after every region is written, so an exception leaves it in
        // place.
        batch.clear();
        batchBytes = 0;
        long writeTime = System.nanoTime() - writeStart;
        batches++;
        batchNodes += nodes;
        writeNanos += writeTime;
        batchMaxNanos = Math.max(batchMaxNanos, writeTime);
        windowBatchMaxNanos = Math.max(windowBatchMaxNanos, writeTime);
    }

    private void append(Path path, List<String> lines, int which) throws IOException {
        if (lines.isEmpty()) return;
        StringBuilder text = new StringBuilder();
        // Closes a record left without a newline at load time, so the first new id does not join
        // onto it.
        if (needsNewline[which]) {
            text.append('\n'); // close the previous, line-less record before appending ours
            needsNewline[which] = false;
        }
        for (String line : lines) text.append(line).append('\n');
        // APPEND with CREATE adds to the end of the file and creates it on the first append; all
        // lines go out in one buffer.
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            ByteBuffer buffer = ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.UTF_8));
            while (buffer.hasRemaining()) channel.write(buffer);
            if (FORCE) channel.force(true);
        }
    }

    /** Close all region handles without writing the batch. */
    void abandon() {
        for (FarRegion region : open.values()) {
            try {
                region.close();
            } catch (IOException | RuntimeException ignored) {
            }
        }
        open.clear();
    }

    void close() throws IOException {
        IOException failed = null;
        try {
            // Any failure here is kept so that the handles below are still closed.
            writeBatch();
        } catch (IOException e) {
            failed = e;
        } finally {
            for (FarRegion region : open.values()) {
                try {
                    region.close();
                } catch (IOException | RuntimeException e) {
                    // The first failure is thrown and later ones are attached as suppressed; a
                    // RuntimeException is wrapped in an IOException.
                    if (failed == null) failed = e instanceof IOException io ? io : new IOException(e);
                    else failed.addSuppressed(e);
                }
            }
            open.clear();
        }
        if (failed != null) throw failed;
    }

    /**
     * Visit every stored node of one level after writing the batch; {@code everyNth} visits only
     * every nth stored node.
     */
    void forEachStored(int level, int everyNth, NodeVisitor visitor) throws IOException {
        // Writing first means the scan below sees every queued record on disk.
        writeBatch();
        int n = 0;
        // Iterates over a copy of the set of existing regions.
        for (long regionKey : existing.toLongArray()) {
            if ((int) (regionKey >>> 56) != level) continue;
            // The shifts sign-extend the 28-bit fields. Example: rx -1 is stored as 0xFFFFFFF, and
            // << 8 followed by the arithmetic >> 36 returns -1.
            int rx = (int) (regionKey << 8 >> 36);
            int rz = (int) (regionKey << 36 >> 36);
            FarRegion region = region(level, rx, rz, false);
            if (region == null) continue;
            for (int s = 0; s < region.slots; s++) {
                if (region.kind[s] == FarRegion.NONE) continue;
                // n counts stored slots across all regions of the level, so everyNth 3 visits the
                // 1st, 4th, 7th and so on. everyNth must be at least 1, since 0 throws
                // ArithmeticException.
                if (n++ % everyNth != 0) continue;
                int column = s / region.ys;
                long key = Node.key(level,
                        rx * 8 + (column & 7),
                        region.nodeY0 + (s % region.ys),
                        rz * 8 + (column >> 3));
                // A uniform slot is visited with a null blob; a blob slot is read raw and not
                // decoded.
                visitor.visit(key, region.kind[s] == FarRegion.BLOB ? region.read(s) : null);
            }
        }
    }

    /**
     * Returns the estimated size of the queued records, the same value batchFull() compares with
     * BATCH_BYTES.
     */
    long batchBytes() {
        return batchBytes;
    }
}
