/*
 * Keeps far-terrain meshes on the GPU. `upload` drains the dirty keys in the order they were
 * marked, within a per-frame byte and time budget. For each mesh, `put` takes a run of geometry
 * units from the first-fit free list and a record slot that tells where its quads and palette lie.
 * Records and geometry both grow by doubling through `copy`, the geometry only up to
 * `maxGeometryBytes`. Past that cap, meshes with no room wait in `waitingForRoom` until `freeRun`
 * sets `roomFreed` and the next `upload` requeues them. `slots`, `free` and `unitsUsed` must
 * agree: every unit is either in a free run or in one Slot's run. `clearAll` drops this
 * bookkeeping but keeps the buffers, while `delete` frees the GL objects.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.client.Config;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.TreeMap;

import static org.lwjgl.opengl.GL11C.glGetInteger;
import static org.lwjgl.opengl.GL15C.GL_DYNAMIC_DRAW;
import static org.lwjgl.opengl.GL15C.GL_STATIC_DRAW;
import static org.lwjgl.opengl.GL15C.glBindBuffer;
import static org.lwjgl.opengl.GL15C.glBufferData;
import static org.lwjgl.opengl.GL15C.glBufferSubData;
import static org.lwjgl.opengl.GL15C.glDeleteBuffers;
import static org.lwjgl.opengl.GL15C.glGenBuffers;
import static org.lwjgl.opengl.GL15C.glIsBuffer;
import static org.lwjgl.opengl.GL31C.GL_COPY_READ_BUFFER;
import static org.lwjgl.opengl.GL31C.GL_COPY_WRITE_BUFFER;
import static org.lwjgl.opengl.GL31C.glCopyBufferSubData;
import static org.lwjgl.opengl.GL32C.glGetInteger64;
import static org.lwjgl.opengl.GL43C.GL_MAX_SHADER_STORAGE_BLOCK_SIZE;

/// The GPU side of the far-terrain cache:
///
///   - an instance-id buffer, one integer per record slot, holding 0 up to the record capacity;
///   - a record buffer, 192 bytes a slot, which tells a draw where in the geometry buffer its
///     slot's mesh lies;
///   - one geometry buffer, carved into 256-byte units by a first-fit allocator, which holds the
///     meshes' packed quads and their palettes;
///   - colour, info and biome buffers, mirrored from [StateColors].
///
/// When a mesh does not fit, the geometry buffer doubles, within the budget set by `farGpuMb` and
/// the driver's largest storage block. At the budget the mesh is released into [#waitingForRoom]
/// by the size of the run it needs, and is tried again once geometry has been freed.
final class FarGpuBuffers {
    /// A record's size: 48 integers.
    static final int RECORD_INTS = 48;
    /**
     * 192 bytes. The record buffer is indexed by slot * RECORD_BYTES, and `bytesAllocated` adds 4
     * more bytes per slot for the matching instance id.
     */
    static final int RECORD_BYTES = RECORD_INTS * 4;

    /// The unit the allocator hands out in: 64 integers, 256 bytes, room for 32 quads.
    static final int UNIT_UINTS = 64;

    /**
     * Each unit holds 32 quads because a quad takes two integers, as `put` lays out quadCount * 2
     * integers before the palette.
     */
    static final long UNIT_BYTES = UNIT_UINTS * 4L;
    /**
     * The starting geometry size, 32 MiB, trimmed by the constructor to `maxGeometryBytes` when
     * the budget is smaller.
     */
    static final long FIRST_GEOMETRY_BYTES = 32L << 20;
    /**
     * The starting record count; `newRecord` doubles it whenever `recordHigh` reaches it.
     */
    static final int FIRST_RECORDS = 4096;
    // The per-frame upload budget, in bytes and in time.
    static final long UPLOAD_BYTES_PER_FRAME = 4L << 20;
    /**
     * 1.5 ms. `upload` checks both limits before each mesh, so one large mesh can still carry a
     * frame past either.
     */
    static final long UPLOAD_NANOS_PER_FRAME = 1_500_000L;

    /**
     * GL name of the geometry buffer; `grow` replaces it with a new name each time it copies into
     * a larger buffer.
     */
    int geometry;
    /// The geometry buffer's size, doubled by [#grow] up to [#maxGeometryBytes].
    long geometryBytes;
    /**
     * GL name of the record buffer, with slot i at byte i * RECORD_BYTES; replaced when
     * `newRecord` doubles it.
     */
    int records;
    int recordCapacity;
    /**
     * GL name of the instance-id buffer, recreated whenever the records grow;
     * `instanceIdsGeneration` is bumped each time that happens.
     */
    int instanceIds;
    int instanceIdsGeneration;
    int colours;
    int info;
    int biomes;
    /// One past the highest record slot handed out since the last clear.
    int recordHigh;
    /// Bumped by every [#clearAll].
    int generation;

    /// Where a mesh on the GPU lives: its record, its run of units, and its quad count.
    private record Slot(int record, int unit, int units, int quads) {
    }

    /// What was last uploaded to the colour buffers, so an unchanged set costs nothing per frame.
    private long coloursVersion = -1L;
    /**
     * The arrays last uploaded, compared by identity in `syncColours`; their lengths also feed
     * `bytesAllocated`.
     */
    private int[] coloursUploaded, infoUploaded, biomesUploaded;

    /// How many states and biomes the uploaded colour buffers hold resolved.
    int stateCount, biomeCount;
    /// The first-fit free list: geometry space as runs of 256-byte units, by where they start.
    private final TreeMap<Integer, Integer> free = new TreeMap<>();
    /**
     * Units handed out by `allocate` and not yet returned through `freeRun`.
     */
    private long unitsUsed;
    /**
     * Mesh key to its Slot; a key present here owns both its record slot and its run of units.
     */
    private final Long2ObjectOpenHashMap<Slot> slots = new Long2ObjectOpenHashMap<>();
    /**
     * Record slots given back by `release`, reused last-in first-out by `newRecord` before
     * `recordHigh` advances.
     */
    private final IntArrayList freeRecords = new IntArrayList();
    /**
     * Keys waiting for upload, in insertion order. A linked set queues a key marked twice only
     * once, and lets a RETRY put one back at the front.
     */
    private final LongLinkedOpenHashSet dirty = new LongLinkedOpenHashSet();
    // Reused for every record write rather than allocated each time.
    private final int[] record = new int[RECORD_INTS];
    /// Frames left to skip uploads after the geometry buffer grew.
    private int pauseFrames;
    /**
     * While `pauseFrames` counts down from this, `upload` returns early.
     */
    private static final int PAUSE_AFTER_GROWTH = 3;

    /// What [#put] returns when the geometry buffer grew and the mesh should be tried again.
    private static final long RETRY = -2L;
    /// Meshes that found no room, by key, with the units their run needs; the meshes themselves
    /// stay in the cache.
    private final Long2IntLinkedOpenHashMap waitingForRoom = new Long2IntLinkedOpenHashMap();

    /// Geometry came free since the waiting list was last looked at: someone may fit now.
    private boolean roomFreed;

    /// The driver's largest storage block, rounded down to whole units and probed once; 0 until
    /// then, `Long.MAX_VALUE` when the driver reports none.
    private static long storageBlockLimit;

    /// Diagnostic totals.
    long quadsOnGpu, uploadedBytes, uploads, noRoom;
    /// Time spent in [#upload], the frames it ran, and its slowest frame.
    long uploadNanos, uploadFrames, uploadMaxNanos;

    /// The measured upload rate: the bytes of the last whole second, and the bytes and times since
    /// the clock was last reset.
    long firstUploadAt, lastUploadAt, bytesSinceClock, lastSecondBytes;
    private long secondStart, secondBytes;

    FarGpuBuffers() {
        // Starts at 32 MiB or the budget, whichever is smaller. The whole buffer begins as a
        // single free run at unit 0.
        geometryBytes = Math.min(FIRST_GEOMETRY_BYTES, maxGeometryBytes());
        geometry = newBuffer(geometryBytes);
        free.put(0, (int) (geometryBytes / UNIT_BYTES));
        recordCapacity = FIRST_RECORDS;
        records = newBuffer((long) recordCapacity * RECORD_BYTES);
        // `newBuffer` gives no data, so every record is marked empty (level -1) before anything
        // reads it.
        clearRecords(0, recordCapacity);
        instanceIds = newInstanceIds(recordCapacity);
        // 16-byte placeholders until `syncColours` uploads the real tables.
        colours = newBuffer(16);
        info = newBuffer(16);
        biomes = newBuffer(16);
    }

    /// [Config#FAR_GPU_MB], capped to the driver's largest storage block.
    private static long maxGeometryBytes() {
        // farGpuMb is in MiB, shifted here to bytes.
        long wanted = (long) Config.FAR_GPU_MB.get() << 20;
        if (storageBlockLimit == 0L) {
            // Queried only on the first call; later calls reuse `storageBlockLimit`. For example,
            // a reported 134,217,729 bytes rounds down to 134,217,728, which is 524,288 units.
            long limit = glGetInteger64(GL_MAX_SHADER_STORAGE_BLOCK_SIZE);
            // Rounded down to whole units; no limit reported means no cap.
            storageBlockLimit = limit > 0L ? limit / UNIT_BYTES * UNIT_BYTES : Long.MAX_VALUE;
            if (wanted > storageBlockLimit)
                ShadersCompanion.LOGGER.info("Shaders Companion far terrain: farGpuMb ({} MB) is past this GPU's largest storage buffer; the geometry stays within {} MB",
                        wanted >> 20, storageBlockLimit >> 20);
        }
        // Recomputed on each call, so a changed farGpuMb moves the cap. Lowering it below
        // `geometryBytes` does not shrink the buffer; it only stops `grow`.
        return Math.min(wanted, storageBlockLimit);
    }

    private static int newBuffer(long bytes) {
        int id = glGenBuffers();
        glBindBuffer(GL_COPY_WRITE_BUFFER, id);
        // No data is given, so the new buffer's contents start undefined.
        glBufferData(GL_COPY_WRITE_BUFFER, bytes, GL_DYNAMIC_DRAW);
        glBindBuffer(GL_COPY_WRITE_BUFFER, 0);
        return id;
    }

    private static int newInstanceIds(int count) {
        // Filled with 0 to count - 1 and uploaded once as static data; `newRecord` replaces the
        // whole buffer rather than extending it.
        var ids = new int[count];
        for (int i = 0; i < count; i++)
            ids[i] = i;

        int id = glGenBuffers();
        glBindBuffer(GL_COPY_WRITE_BUFFER, id);
        glBufferData(GL_COPY_WRITE_BUFFER, ids, GL_STATIC_DRAW);
        glBindBuffer(GL_COPY_WRITE_BUFFER, 0);
        return id;
    }

    /// Empty records: word 3, the level, is -1 for no mesh.
    private void clearRecords(int from, int to) {
        // Zero-filled apart from word 3 of each record. For example, clearing 4096 to 8192 writes
        // 4096 records, 786,432 bytes, starting at byte 786,432.
        var empty = new int[(to - from) * RECORD_INTS];
        for (int i = 0; i < to - from; i++)
            empty[i * RECORD_INTS + 3] = -1;

        glBindBuffer(GL_COPY_WRITE_BUFFER, records);
        glBufferSubData(GL_COPY_WRITE_BUFFER, (long) from * RECORD_BYTES, empty);
        glBindBuffer(GL_COPY_WRITE_BUFFER, 0);
    }

    /**
     * Afterwards every buffer name is 0 and the free list is empty.
     */
    void delete() {
        for (int id : new int[] { geometry, records, instanceIds, colours, info, biomes })
            if (id != 0)
                glDeleteBuffers(id);
        geometry = records = instanceIds = colours = info = biomes = 0;

        slots.clear();
        dirty.clear();
        free.clear();
        waitingForRoom.clear();
        noRoom = 0L;
    }

    /// Forget every mesh on the GPU and empty the records; the buffers and the colours stay.
    void clearAll() {
        generation++;
        // `clearRecords` unbinds GL_COPY_WRITE_BUFFER, so the caller's binding is read first and
        // put back afterwards.
        int previous = glGetInteger(GL_COPY_WRITE_BUFFER);
        clearRecords(0, recordCapacity);
        glBindBuffer(GL_COPY_WRITE_BUFFER, previous);

        slots.clear();
        dirty.clear();
        free.clear();
        // The whole geometry buffer becomes one free run again; it keeps its grown size rather
        // than dropping back to the first size.
        free.put(0, (int) (geometryBytes / UNIT_BYTES));
        unitsUsed = 0L;
        // Record numbering restarts at 0, so the record buffer keeps its grown capacity but fills
        // from the bottom again.
        freeRecords.clear();
        recordHigh = 0;
        quadsOnGpu = 0L;
        waitingForRoom.clear();
        noRoom = 0L;
    }

    void markDirty(long key) {
        dirty.add(key);
    }

    int dirtyCount() {
        return dirty.size();
    }

    int meshesOnGpu() {
        return slots.size();
    }

    long geometryBytesUsed() {
        return unitsUsed * UNIT_BYTES;
    }

    /// The bytes allocated on the GPU for these buffers, used or not.
    long bytesAllocated() {
        // Counts buffer sizes as allocated here. The colour terms use the uploaded array lengths,
        // so the 16-byte placeholders for empty or not-yet-synced tables count as 0.
        return geometryBytes
                + recordCapacity * (long) (RECORD_BYTES + 4) // the record, and its instance id
                + (coloursUploaded == null ? 0 : coloursUploaded.length * 4L)
                + (infoUploaded == null ? 0 : infoUploaded.length * 4L)
                + (biomesUploaded == null ? 0 : biomesUploaded.length * 4L);
    }

    void resetUploadClock() {
        firstUploadAt = lastUploadAt = bytesSinceClock = 0L;
    }

    /// Upload dirty meshes, within a per-frame budget of bytes and time, leaving a stub in the
    /// cache for each mesh uploaded.
    void upload(Long2ObjectOpenHashMap<NodeMesh> meshes) {
        // One clock read serves the per-second rate, the time budget and the timing totals.
        long now = System.nanoTime();
        // Rolls the per-second byte count. `lastSecondBytes` is the total of the window that just
        // ended, which can span more than a second when frames are long.
        if (now - secondStart >= 1_000_000_000L) {
            lastSecondBytes = secondBytes;
            secondBytes = 0L;
            secondStart = now;
        }

        // Skip a few frames after the geometry buffer grew.
        if (pauseFrames > 0) {
            // A paused frame returns before the timing code, so it adds nothing to `uploadFrames`.
            pauseFrames--;
            return;
        }
        if (roomFreed) {
            roomFreed = false;
            // Requeued before the dirty check, so meshes that now fit can upload in this same
            // frame.
            retryWaiting();
        }
        if (dirty.isEmpty())
            return;

        // The copy bindings are restored afterwards, to whatever buffer they held if it still exists.
        int savedWriteBinding = glGetInteger(GL_COPY_WRITE_BUFFER);
        int savedReadBinding = glGetInteger(GL_COPY_READ_BUFFER);
        long uploadedBytes = 0;
        int uploadedMeshes = 0, startRecordCapacity = recordCapacity;
        long startGeometryBytes = geometryBytes;
        try {
            // In the order the keys were marked dirty.
            var iterator = dirty.iterator();
            // Both budgets are checked before each key, so at least one mesh is handled per frame
            // and the last one may overrun. With 3.9 MB already uploaded, a further 2 MB mesh
            // still goes, ending near 5.9 MB.
            while (iterator.hasNext()
                    && uploadedBytes < UPLOAD_BYTES_PER_FRAME
                    && System.nanoTime() - now < UPLOAD_NANOS_PER_FRAME) {
                long key = iterator.nextLong();
                // Removed before handling, so a mesh that ends up waiting or released leaves the
                // dirty set; only RETRY puts its key back.
                iterator.remove();

                NodeMesh mesh = meshes.get(key);
                // A change of plan takes precedence over any prior overflow wait.
                if (waitingForRoom.containsKey(key)) {
                    waitingForRoom.remove(key);
                    noRoom = waitingForRoom.size();
                }

                // Empty or gone: off the buffer.
                if (mesh == null || mesh.empty()) {
                    // `release` does nothing for a key with no Slot.
                    release(key);
                    continue;
                }

                // Already uploaded: the cache holds only its stub.
                if (mesh.stubbed())
                    continue;

                long cost = put(mesh);
                if (cost == RETRY) {
                    // The geometry buffer just grew: this mesh goes back to the front, to be tried
                    // again once uploads resume.
                    dirty.addAndMoveToFirst(key);
                    // Stopping here matches `pauseFrames`, which holds further uploads for the
                    // next few frames anyway.
                    break;
                }
                if (cost >= 0) {
                    uploadedBytes += cost;
                    uploadedMeshes++;
                    // Once on the GPU, the cache keeps only a stub of the mesh.
                    meshes.put(key, mesh.stub());
                }
                // -1: waiting for room.
            }
        } finally {
            // `glIsBuffer` avoids rebinding a name deleted during the loop, such as the old
            // geometry or record buffer after growth.
            glBindBuffer(GL_COPY_WRITE_BUFFER,
                    savedWriteBinding != 0 && glIsBuffer(savedWriteBinding) ? savedWriteBinding : 0);
            glBindBuffer(GL_COPY_READ_BUFFER,
                    savedReadBinding != 0 && glIsBuffer(savedReadBinding) ? savedReadBinding : 0);
        }

        long endTime = System.nanoTime(), uploadTime = endTime - now;
        // Frames over 4 ms are logged, noting record or geometry growth when either happened
        // within this frame.
        if (uploadTime > 4_000_000L) {
            ShadersCompanion.LOGGER.info("Shaders Companion far terrain: a slow upload frame, {} us for {} meshes ({} KB)"
                    + (recordCapacity != startRecordCapacity ? ", records grown to {}" : "")
                    + (geometryBytes != startGeometryBytes ? ", geometry grown" : ""),
                    uploadTime / 1000, uploadedMeshes, uploadedBytes >> 10,
                    recordCapacity);
        }

        // Paused frames and frames with nothing dirty returned earlier, so these totals cover only
        // frames that reached the upload loop.
        uploadNanos += endTime - now;
        uploadFrames++;
        uploadMaxNanos = Math.max(uploadMaxNanos, endTime - now);

        if (uploadedBytes > 0) {
            this.uploadedBytes += uploadedBytes;
            secondBytes += uploadedBytes;
            bytesSinceClock += uploadedBytes;
            // `firstUploadAt` stays 0 until the first upload after `resetUploadClock`, giving a
            // span from first to last upload for `bytesSinceClock`.
            if (firstUploadAt == 0L)
                firstUploadAt = now;
            lastUploadAt = endTime;
        }
    }

    /// Write a mesh's quads and palette into a run of units, and its record into a slot.
    ///
    /// @return Bytes written, -1 when the mesh found no room and now waits for it, or [#RETRY]
    ///         when the geometry buffer grew and the mesh should be tried again.
    private long put(NodeMesh mesh) {
        // Each quad is two integers, and the palette follows the quads in the same run. For
        // example, 100 quads and a 30-entry palette need 230 integers.
        int uints = mesh.quadCount * 2 + mesh.palette.length;
        // Rounded up to whole units: 230 integers need 4 units, 1 KB, of which 920 bytes are used.
        int units = ((uints + UNIT_UINTS - 1) / UNIT_UINTS);
        // Allocated before the old run is freed, so the new copy never overlaps the run the old
        // record still points at.
        int unit = allocate(units);
        if (unit == RETRY)
            return RETRY;
        // Releasing the old version sets its record's level to -1, so nothing is left in the
        // buffer for this key while it waits.
        if (unit < 0) {
            // No room: the old version goes too, and the mesh waits for room.
            release(mesh.key);
            waitForRoom(mesh.key, units);
            return -1;
        }

        Slot old = slots.get(mesh.key);
        // A replaced mesh keeps its record slot; only a new key takes one from `newRecord`.
        int slot = old != null ? old.record : newRecord();
        if (slot < 0) {
            freeRun(unit, units);
            release(mesh.key);
            waitForRoom(mesh.key, units);
            return -1;
        }

        long offset = (long) unit * UNIT_BYTES;
        glBindBuffer(GL_COPY_WRITE_BUFFER, geometry);
        glBufferSubData(GL_COPY_WRITE_BUFFER, offset, mesh.quads);
        // The palette starts right after the quads, at quadCount * 8 bytes into the run.
        glBufferSubData(GL_COPY_WRITE_BUFFER, offset + (long) mesh.quadCount * 8L, mesh.palette);

        // Quad positions count two integers each. Unit 10 starts at quad 320, and its palette at
        // integer 640 + quadCount * 2.
        int quadBase = unit * (UNIT_UINTS / 2);
        writeRecord(slot, mesh, quadBase, unit * UNIT_UINTS + mesh.quadCount * 2);

        // The old run is freed only after the record has been rewritten to point at the new run.
        if (old != null) {
            freeRun(old.unit, old.units);
            quadsOnGpu -= old.quads;
        }
        slots.put(mesh.key, new Slot(slot, unit, units, mesh.quadCount));
        quadsOnGpu += mesh.quadCount;
        uploads++;

        // Charges the geometry plus the whole record against the byte budget. For example, 230
        // integers cost 920 + 192 = 1,112 bytes, not the 1 KB of units.
        return uints * 4L + RECORD_BYTES;
    }

    /// Overwrite the slot's record: the node's corner, its level, where its quads and palette
    /// start, its bounds, and its twelve draw ranges.
    private void writeRecord(int slot, NodeMesh mesh, int quadBase, int paletteBase) {
        var r = record;
        // `blocks` is 32 << level; for example, level 2 at x = 3 gives a corner of 384.
        int blocks = Node.SIZE << mesh.level;
        // The node's corner in block coordinates.
        r[0] = mesh.x * blocks;
        r[1] = mesh.y * blocks;
        r[2] = mesh.z * blocks;
        r[3] = mesh.level;
        r[4] = quadBase;
        r[5] = paletteBase;
        // Six bounds values are packed 6 bits apart, three per word; each must stay below 64 or it
        // spills into the next field.
        r[6] = mesh.box[0] | mesh.box[1] << 6 | mesh.box[2] << 12;
        r[7] = mesh.box[3] | mesh.box[4] << 6 | mesh.box[5] << 12;
        for (int i = 0; i < 12; i++) {
            // Range starts are relative to the mesh and become absolute by adding `quadBase`;
            // counts and opaque values are copied as they are.
            r[8 + i] = quadBase + mesh.rangeStart[i];
            r[20 + i] = mesh.rangeCount[i];
            r[32 + i] = mesh.rangeOpaque[i];
        }

        glBindBuffer(GL_COPY_WRITE_BUFFER, records);
        glBufferSubData(GL_COPY_WRITE_BUFFER, (long) slot * RECORD_BYTES, r);
    }

    /// Remember a mesh that did not fit, by the units its run would need.
    private void waitForRoom(long key, int units) {
        // Replaces any earlier entry for the key, so there is one entry per mesh; `noRoom` mirrors
        // the list's size.
        waitingForRoom.put(key, units);
        noRoom = waitingForRoom.size();
    }

    /// Put every waiting mesh that could fit now back on the dirty set: all of them while the
    /// geometry buffer can still grow, otherwise those no bigger than the largest free run.
    private void retryWaiting() {
        if (waitingForRoom.isEmpty())
            return;

        long largestRun = 0;
        // While growth is still possible, every waiting mesh is requeued, since `allocate` can
        // double the buffer for it.
        if (geometryBytes < maxGeometryBytes()) {
            largestRun = Long.MAX_VALUE;
        } else {
            // At the cap, only a free run at least as large as a mesh's need can take it. For
            // example, free runs of 3 and 5 units requeue meshes needing up to 5.
            for (int length : free.values())
                largestRun = Math.max(largestRun, length);
        }

        var iterator = waitingForRoom.long2IntEntrySet().fastIterator();
        while (iterator.hasNext()) {
            var e = iterator.next();
            // Meshes still too big stay listed until more space comes free.
            if (e.getIntValue() <= largestRun) {
                dirty.add(e.getLongKey());
                iterator.remove();
            }
        }
        noRoom = waitingForRoom.size();
    }

    /// Take a mesh off the GPU: free its run and its record, and mark the record empty.
    private void release(long key) {
        // A key with no Slot was never uploaded or was already released, so nothing else changes.
        Slot s = slots.remove(key);
        if (s == null)
            return;

        freeRun(s.unit, s.units);
        quadsOnGpu -= s.quads;

        // Word 3, the level: -1 marks the record empty.
        glBindBuffer(GL_COPY_WRITE_BUFFER, records);
        // Only word 3 is rewritten; the rest of the record keeps its old values behind the -1
        // level.
        glBufferSubData(GL_COPY_WRITE_BUFFER, (long) s.record * RECORD_BYTES + 3 * 4, new int[] { -1 });
        // The record goes to `freeRecords` rather than lowering `recordHigh`, so it is reused
        // before any new slot.
        freeRecords.add(s.record);
    }

    private int newRecord() {
        // Hands out the most recently freed record first.
        if (!freeRecords.isEmpty())
            return freeRecords.removeInt(freeRecords.size() - 1);
        if (recordHigh >= recordCapacity) {
            // Out of records: double the record buffer, the new half empty.
            int newCapacity = recordCapacity * 2;
            // The old records are copied GPU to GPU into the bigger buffer; its new half is
            // cleared below.
            int bigger = newBuffer((long) newCapacity * RECORD_BYTES);
            copy(records, bigger, (long) recordCapacity * RECORD_BYTES);
            glDeleteBuffers(records);
            records = bigger;
            int start = recordCapacity;
            recordCapacity = newCapacity;
            clearRecords(start, newCapacity);

            // The instance ids grow with the records.
            glDeleteBuffers(instanceIds);
            // Rebuilt in full at the new size instead of copied, since its contents are only 0 to
            // capacity - 1.
            instanceIds = newInstanceIds(newCapacity);
            instanceIdsGeneration++;
        }
        return recordHigh++;
    }

    /// First fit.
    private int allocate(int units) {
        // Walks runs in address order and takes the lowest-addressed run that fits, keeping its
        // tail free. For example, taking 4 units from the run (10, 6) leaves (14, 2).
        for (var run : free.entrySet()) {
            if (run.getValue() >= units) {
                int start = run.getKey();
                int length = run.getValue();

                free.remove(start);
                if (length > units)
                    free.put(start + units, length - units);
                unitsUsed += units;

                return start;
            }
        }
        // After growth the caller gets RETRY and must ask again, because the new space is only
        // added to the free list, not handed out here.
        return grow() ? (int) RETRY : -1;
    }

    private void freeRun(int start, int units) {
        // The run must currently be in use, not free, or `unitsUsed` and the free list fall out of
        // step.
        unitsUsed -= units;
        // The waiting list is looked at on the next upload, not here.
        roomFreed = true;

        // Abutting runs joined: a run is how big the mesh that can sit there is, and two halves of
        // a slightly bigger mesh are no use to anyone.
        int end = start + units;
        // `floorEntry` finds the nearest run starting at or before `start`, merged only if it ends
        // exactly there. For example, freeing (20, 4) next to free runs (16, 4) and (24, 8) leaves
        // one run (16, 16).
        var before = free.floorEntry(start);
        if (before != null && before.getKey() + before.getValue() == start) {
            start = before.getKey();
            units += before.getValue();
            free.remove(before.getKey());
        }
        Integer after = free.get(end);
        if (after != null) {
            free.remove(end);
            units += after;
        }
        free.put(start, units);
    }

    /// Double, up to the budget, and hand the new space to the free list. At the cap, say no: the
    /// mesh waits for geometry to come free rather than overwriting what is there.
    private boolean grow() {
        long maxBytes = maxGeometryBytes();
        if (geometryBytes >= maxBytes)
            return false;

        // Doubles but clamps to the budget; for example, at 96 MB with a 128 MB cap it grows to
        // 128 MB, not 192.
        long newBytes = Math.min(maxBytes, geometryBytes * 2);
        long copyStart = System.nanoTime();
        int bigger = newBuffer(newBytes);
        copy(geometry, bigger, geometryBytes);

        glDeleteBuffers(geometry);
        geometry = bigger;
        // The new space runs from the old end to the new end; `freeRun` joins it to any free run
        // that ends at the old end.
        int oldUnits = (int) (geometryBytes / UNIT_BYTES);
        int newUnits = (int) (newBytes / UNIT_BYTES);
        geometryBytes = newBytes;
        pauseFrames = PAUSE_AFTER_GROWTH;

        freeRun(oldUnits, newUnits - oldUnits);
        // `freeRun` subtracted these units from `unitsUsed` as though they had been in use, so
        // they are added back to leave `unitsUsed` unchanged.
        unitsUsed += newUnits - oldUnits;

        ShadersCompanion.LOGGER.info("Shaders Companion far terrain: geometry buffer grown to {} MB in {} us (the render thread's part of the copy)",
                newBytes >> 20, (System.nanoTime() - copyStart) / 1000);
        return true;
    }

    /**
     * Leaves both copy targets bound to 0; `upload` restores its caller's bindings afterwards.
     */
    private static void copy(int from, int to, long bytes) {
        glBindBuffer(GL_COPY_READ_BUFFER, from);
        glBindBuffer(GL_COPY_WRITE_BUFFER, to);
        glCopyBufferSubData(GL_COPY_READ_BUFFER, GL_COPY_WRITE_BUFFER, 0, 0, bytes);
        glBindBuffer(GL_COPY_READ_BUFFER, 0);
        glBindBuffer(GL_COPY_WRITE_BUFFER, 0);
    }

    /// Upload the colour, info and biome tables from [StateColors] when their version or any of
    /// their arrays changed.
    void syncColours() {
        long v = StateColors.version();
        int[] c = StateColors.colours(), i = StateColors.info(), b = StateColors.biomeColours();
        // Arrays are compared by identity, so any new array, even one with equal contents, causes
        // an upload.
        if (v == coloursVersion && c == coloursUploaded && i == infoUploaded && b == biomesUploaded)
            return;

        // Only the write binding is saved, because the `upload` helper touches no other target.
        int previous = glGetInteger(GL_COPY_WRITE_BUFFER);
        upload(colours, c);
        upload(info, i);
        upload(biomes, b);
        glBindBuffer(GL_COPY_WRITE_BUFFER, previous != 0 && glIsBuffer(previous) ? previous : 0);

        coloursVersion = v;
        coloursUploaded = c;
        infoUploaded = i;
        biomesUploaded = b;

        // Capping by `info`'s length keeps `stateCount` within the uploaded table.
        stateCount = Math.min(StateColors.resolvedStates(), i.length);
        // Biomes count up to the first entry whose fourth word is still zero.
        int sampled = 0;
        // Biome entries are four integers each. For example, a 12-word table with a non-zero word
        // 3 and a zero word 7 gives 1.
        while (sampled * 4 + 3 < b.length && b[sampled * 4 + 3] != 0)
            sampled++;
        biomeCount = sampled;
    }

    private static void upload(int buffer, int[] data) {
        glBindBuffer(GL_COPY_WRITE_BUFFER, buffer);
        // An empty set still gets 16 bytes, so the buffer always has a size.
        if (data.length == 0) {
            // With a size and no data, this allocates 16 bytes of undefined content.
            glBufferData(GL_COPY_WRITE_BUFFER, 16, GL_DYNAMIC_DRAW);
        } else {
            // Reallocates the buffer at the array's size each time, so the buffer's size follows
            // the table.
            glBufferData(GL_COPY_WRITE_BUFFER, data, GL_DYNAMIC_DRAW);
        }
    }
}
