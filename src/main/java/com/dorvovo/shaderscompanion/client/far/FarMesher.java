/*
 * Builds far-terrain meshes for 32×32×32-voxel nodes on one background thread. Jobs queue up and
 * are taken one at a time. For each job the Mesher classifies every voxel, reads the six neighbour
 * boundary layers (ready-made, cached or freshly decoded), and may turn cave fill back into air.
 * It then sweeps each of the six directions into greedy-merged quads plus a separate border-skirt
 * range, and sorts each range opaque first. After a job is meshed, its buffers go back to the
 * Pool, the counters are published, and the mesh goes to the job's sink. The static volatile
 * switches are read on that thread while it meshes.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.DataFormatException;

/**
 * The far terrain mesher. Nodes are meshed on a background thread into greedy-merged quads per
 * face direction, with skirt quads along the node's border walls.
 */
final class FarMesher {
    /**
     * Meshing classes, kept in the low three bits of a classification byte and in bits 8-10 of a
     * layer cell. WATER and above draw faces; SOLID, FILL and UNKNOWN hide what is behind them.
     */
    static final int UNKNOWN = 0;
    static final int AIR = 1;
    static final int WATER = 2;
    static final int SHEER = 3;
    static final int SOLID = 4;
    static final int FILL = 5;

    // the classification byte: the meshing class in bits 0-2, the flags above it
    static final int TINTED = 8;
    static final int TRANSLUCENT = 16;
    static final int PLANT = 32;

    // the plant flag in a layer cell (bit 11) and in a face key (bit 31)
    static final int LAYER_PLANT = 0x0800;
    static final int PLANTED = 0x80000000;

    static final int SKIRT_REACH = 2;
    static volatile boolean cornerShading; // corner (ambient occlusion) shading of faces
    static volatile int fillFromLevel;
    static volatile boolean unfillOff; // don't turn cave fill next to unknown back into air
    static volatile boolean brokenLightOff; // don't count lit air beside cave fill as a break
    static final int UNKNOWN_REACH = 14; // how far unfilling spreads, in level-0 voxels
    /**
     * 16 << 20 is 16 MiB. A node with six full layers weighs 12448 bytes in keepLayers, so the
     * budget holds about 1347 such nodes, or far more uniform ones at 172 bytes each.
     */
    static final long LAYER_CACHE_BYTES = 16 << 20; // byte budget of the neighbour layer cache

    /**
     * Direction order: 0 = -Y, 1 = +Y, 2 = -Z, 3 = +Z, 4 = -X, 5 = +X. A direction's axis is d >>
     * 1 (0 = Y, 1 = Z, 2 = X) and its sign is the low bit.
     */
    static final int[] STEP_X = {0, 0, 0, 0, -1, 1};
    static final int[] STEP_Y = {-1, 1, 0, 0, 0, 0};
    static final int[] STEP_Z = {0, 0, -1, 1, 0, 0};
    /**
     * Flips the low bit. The neighbour above (d = 1) meets this node with its own bottom side (0).
     */
    static final int[] OPPOSITE = {1, 0, 3, 2, 5, 4};

    /**
     * Single-cell layers for a missing neighbour face: open air at full upper light, or unknown.
     */
    static final short[] SKY_LAYER = {(AIR << 8) | 0xf0};
    /**
     * A zero cell reads as class UNKNOWN with no light. Since UNKNOWN hides, border faces toward
     * it are skipped, and unfilling treats it as a break.
     */
    static final short[] UNKNOWN_LAYER = {0};

    /**
     * Per axis, the voxel-index stride along the axis (SA), along a slice's u (SU) and along its v
     * (SV), for index x + 32*z + 1024*y. For axis 2 (X), u steps z by 32 and v steps y by 1024.
     */
    private static final int[] SA = {1024, 32, 1};
    private static final int[] SU = {1, 1, 32};
    private static final int[] SV = {32, 1024, 1024};
    /**
     * Index of the first cell of each side's boundary plane. Low sides start at 0, high sides 31
     * steps along the axis, e.g. side 3 (+Z) at 31*32 = 992.
     */
    private static final int[] SIDE_BASE = {0, 31 * 1024, 0, 31 * 32, 0, 31};

    /**
     * Four corners at AO level 3, two bits each, meaning unoccluded. It is used for skirts and
     * when corner shading is off.
     */
    private static final int FULL_SHADE = 0xff;
    // set on a face key whose corners are shaded unevenly: such a face is never merged
    private static final int NO_MERGE = 0x40000000;

    // FACE[s << 3 | n]: a voxel of class s shows a face toward class n; SKIRT: at the node border
    // it gets a skirt quad instead
    private static final boolean[] FACE = new boolean[64];
    private static final boolean[] SKIRT = new boolean[64];

    static {
        for (int s = 0; s < 8; s++)
            for (int n = 0; n < 8; n++) {
                // No class shows a face toward SOLID, FILL or UNKNOWN. faces() relies on this to
                // skip slices whose front is fully hidden.
                boolean face = switch (s) {
                    case SOLID, FILL -> n == AIR || n == WATER || n == SHEER;
                    case WATER -> n == AIR;
                    case SHEER -> n == AIR || n == WATER;
                    default -> false;
                };
                FACE[s << 3 | n] = face;
                // Example: SOLID beside UNKNOWN (index 32) has no face, draws and is not water, so
                // it gets a skirt. WATER beside SOLID gets neither; water skirts only against
                // water.
                SKIRT[s << 3 | n] = draws(s) && !face && (s != WATER || n == WATER);
            }
    }

    final Thread thread;

    /**
     * Unbounded FIFO. submit may be called from any thread; only the mesher thread takes from it.
     */
    private final LinkedBlockingQueue<MeshJob> jobs = new LinkedBlockingQueue<>();
    final Pool pool = new Pool();

    /**
     * Touched only on the mesher thread, so exactly one failure is logged per FarMesher.
     */
    private boolean loggedFailure;

    /**
     * Written only by the mesher thread and read from others. The four counters after failures are
     * copied from the Mesher after each job.
     */
    volatile long failures;
    volatile long decodes;
    volatile long layerHits;
    volatile long layerMisses;
    volatile long unfilled;

    /**
     * The thread starts at once. It is a daemon, so it never keeps the JVM alive, and it runs at
     * the lowest priority.
     */
    FarMesher() {
        this.thread = new Thread(this::run, "Shaders Companion far mesher");
        this.thread.setDaemon(true);
        this.thread.setPriority(Thread.MIN_PRIORITY);
        this.thread.start();
    }

    void submit(MeshJob job) {
        this.jobs.add(job);
    }

    /**
     * Removes only jobs still waiting in the queue and pools their buffers. A job the thread has
     * already taken is meshed and still reaches its sink.
     */
    void forget(FarResidency sink) {
        for (MeshJob job : this.jobs)
            if (job.sink == sink && this.jobs.remove(job)) this.pool.give(job);
    }

    private void run() {
        // The Mesher is created on this thread and used only here, so its scratch arrays and layer
        // cache need no locking.
        Mesher mesher = new Mesher(LAYER_CACHE_BYTES);
        while (true) {
            MeshJob job;
            try {
                job = this.jobs.take();
            } catch (InterruptedException swallowed) {
                // An interrupt is ignored and the loop goes on, so the thread never ends.
                continue;
            }
            NodeMesh mesh;
            try {
                mesh = mesher.mesh(job);
            } catch (Throwable t) {
                // a node that can't be meshed stays empty; failures are counted and the first is logged
                this.failures++;
                if (!this.loggedFailure) {
                    this.loggedFailure = true;
                    ShadersCompanion.LOGGER.error(
                            "Shaders Companion far mesher: meshing node {} {} {} at level {} failed (it stays empty)",
                            Node.keyX(job.key), Node.keyY(job.key), Node.keyZ(job.key), job.level, t);
                }
                // A failed node gets an empty mesh with zero time, so its sink still hears back.
                mesh = Mesher.emptyMesh(job, 0);
            }
            // From here on the job's buffers may be handed to a new job, so nothing after this may
            // read them.
            this.pool.give(job);
            // Publishes the Mesher's running totals, which are not volatile, through the volatile
            // fields.
            this.decodes = mesher.decodes;
            this.layerHits = mesher.layerHits;
            this.layerMisses = mesher.layerMisses;
            this.unfilled = mesher.unfilled;
            // Delivery runs on the mesher thread. A job without a sink is meshed and dropped.
            if (job.sink != null) job.sink.meshed(mesh);
        }
    }

    /** Whether a meshing class shows faces. */
    static boolean draws(int meshClass) {
        return meshClass >= WATER;
    }

    /** Whether a meshing class hides the faces behind it. */
    static boolean hides(int meshClass) {
        // UNKNOWN counts as hiding, so nothing is drawn toward space whose contents are not known.
        return meshClass == SOLID || meshClass == FILL || meshClass == UNKNOWN;
    }

    static boolean face(int self, int front) {
        // Both classes must be 0-7, since the table holds 8×8 entries.
        return FACE[self << 3 | front];
    }

    /**
     * A voxel's meshing class: unknown for id 0, the class bits of its entry, solid for ids past
     * the table.
     */
    static int voxelClass(int id, int light, byte[] props, int propCount, boolean caveFill) {
        // Id 0 is UNKNOWN whatever the table says; ids past the table are SOLID. Otherwise the low
        // three bits are kept and the flag bits are dropped.
        int c = id == 0 ? UNKNOWN : id >= propCount ? SOLID : props[id] & 7;
        // with cave fill, air without upper-nibble light meshes as FILL
        if (caveFill && c == AIR && (light & 0xf0) == 0) c = FILL;
        return c;
    }

    /**
     * A layer cell for a voxel: its class in bits 8-10, its light in the low byte, and the plant
     * flag for a plant.
     */
    static short layerValue(int id, int light, byte[] props, int propCount, boolean caveFill) {
        // Only ids inside the table can carry the plant flag.
        boolean plant = id >= 0 && id < propCount && (props[id] & PLANT) != 0;
        // Example: a plant id of class SOLID with light 0x3a gives (4 << 8) | 0x3a | 0x800 =
        // 0x0c3a.
        return (short) ((voxelClass(id, light, props, propCount, caveFill) << 8)
                | (light & 0xff) | (plant ? LAYER_PLANT : 0));
    }

    /**
     * A node's 32x32 boundary layer on one side, as layer cells. Returned as a single cell when
     * every cell is the same, as 1024 cells otherwise.
     */
    static short[] layer(int[] state, byte[] light, int side, byte[] props, int propCount,
            boolean caveFill) {
        // Example, side 1 (+Y): axis 0, base 31*1024, su = 1, sv = 32. Cell (u, v) reads voxel x =
        // u, z = v on the top row, stored at v*32 + u.
        int axis = side >> 1, base = SIDE_BASE[side];
        int su = SU[axis], sv = SV[axis];
        short[] out = new short[1024];
        boolean same = true;
        short first = 0;
        for (int v = 0; v < 32; v++)
            for (int u = 0; u < 32; u++) {
                int i = base + u * su + v * sv;
                short value = layerValue(state[i], light[i], props, propCount, caveFill);
                int m = v * 32 + u;
                out[m] = value;
                // Everything is compared against the first cell. A uniform plane shrinks to one
                // cell, cutting its cached weight from 2064 to 18 bytes and letting faces() decide
                // the whole border at once.
                if (m == 0) first = value;
                else if (value != first) same = false;
            }
        return same ? new short[]{first} : out;
    }

    /** Recycled state and light buffers for mesh jobs. */
    static final class Pool {
        /**
         * give runs both on forget's caller thread and on the mesher thread, hence concurrent
         * queues.
         */
        private final ConcurrentLinkedQueue<int[]> states = new ConcurrentLinkedQueue<>();
        private final ConcurrentLinkedQueue<byte[]> lights = new ConcurrentLinkedQueue<>();

        int[] takeState() {
            int[] a = this.states.poll();
            // 32768 = 32³, one entry per voxel of a node.
            return a != null ? a : new int[Node.VOXELS];
        }

        byte[] takeLight() {
            byte[] a = this.lights.poll();
            return a != null ? a : new byte[Node.VOXELS];
        }

        void give(MeshJob job) {
            // At most eight buffers of each kind are kept; the rest are left to the garbage
            // collector.
            if (job.state != null && this.states.size() < 8) this.states.add(job.state);
            if (job.light != null && this.lights.size() < 8) this.lights.add(job.light);
            // Clearing the references means a second give of the same job pools nothing twice.
            job.state = null;
            job.light = null;
        }
    }

    /** Meshes nodes. Not thread-safe - it is the mesher thread */
    static final class Mesher {
        private final NodeCodec codec = new NodeCodec(NodeCodec.DEFAULT_LEVEL);

        // this node's own decoded voxels
        private final int[] ownState = new int[Node.VOXELS];
        private final byte[] ownLight = new byte[Node.VOXELS];
        private final short[] ownBiome = new short[Node.BIOME_CELLS];

        // scratch for decoding neighbours
        private final int[] otherState = new int[Node.VOXELS];
        private final byte[] otherLight = new byte[Node.VOXELS];
        private final short[] otherBiome = new short[Node.BIOME_CELLS];

        // this node's meshing class per voxel, and its palette slot plus one
        private final byte[] cls = new byte[Node.VOXELS];
        /**
         * Zero means no slot assigned yet; mesh() clears the array each job.
         */
        private final int[] paletteOf = new int[Node.VOXELS];

        // per axis and slice [axis * 32 + slice]: how many voxels draw
        private final int[] slices = new int[96];

        // per axis and slice: how many voxels hide
        private final int[] hiders = new int[96];

        /**
         * The six neighbour layers by direction, each one cell or 1024 cells in v*32 + u order.
         */
        private final short[][] layers = new short[6][];

        // one 32x32 slice of face keys, skirt keys and neighbour exposure
        private final int[] mask = new int[1024], skirt = new int[1024], exposed = new int[1024];

        /**
         * Holds the per-cell open light, then the row-pass result, for the two passes of
         * exposure().
         */
        private final int[] exposedTmp = new int[1024];

        /**
         * Breadth-first queue and distance for unfilling. Each voxel is turned to AIR before it is
         * queued, so it can enter only once and 32768 slots always suffice.
         */
        private final int[] queue = new int[Node.VOXELS];
        private final byte[] depth = new byte[Node.VOXELS];

        /**
         * Two ints per quad: the position word, then the key. emit doubles out when full, and
         * opaqueFirst grows sorted to match.
         */
        private int[] out = new int[16384], sorted = new int[16384];
        private int quads;
        private final Int2IntOpenHashMap paletteIndex = new Int2IntOpenHashMap();
        private int[] palette = new int[256];
        private int paletteSize;

        // decoded neighbour layers by node key, least recently used first, within a byte budget
        private record CachedLayers(long stamp, short[][] layers, int bytes) {
        }

        /**
         * Iteration order is recency: the first entry is the least recently used and is evicted
         * first.
         */
        private final Long2ObjectLinkedOpenHashMap<CachedLayers> cache = new Long2ObjectLinkedOpenHashMap<>();
        private final long maxCacheBytes;
        private long cacheBytes;

        // how many undecodable neighbours have been logged, up to DAMAGED_LOGGED
        private int damagedLogged;
        private static final int DAMAGED_LOGGED = 16;

        /**
         * For one mesh() call these point at the job's buffers, the decoded node's arrays, or this
         * Mesher's own buffers. They are cleared before it returns.
         */
        private int [] state;
        private byte[] light;
        private short[] biome;
        private short uniformBiome;
        private byte[] classes;
        private int classCount, waterId, stoneId, level;
        private boolean fill; // cave fill: unlit air meshes as FILL
        /**
         * exposure() runs at most once per direction, and only when a skirt candidate shows up.
         */
        private boolean exposedReady;
        /**
         * Set by faces() only when the border slice produced a skirt key in the current direction.
         */
        private boolean skirtAny;
        /**
         * Bounds of all emitted quads in voxel-corner units (0-32), started inverted so the first
         * quad sets them.
         */
        private int minX, minY, minZ, maxX, maxY, maxZ;
        /**
         * Count of quads whose face light has a zero upper nibble.
         */
        private int dark;

        long unfilled, decodes;
        long layerHits, layerMisses;

        Mesher(long maxCacheBytes) {
            this.maxCacheBytes = maxCacheBytes;
            // A miss returns -1, so paletteFor can tell an absent entry from slot 0.
            this.paletteIndex.defaultReturnValue(-1);
        }

        /** An empty mesh for a job */
        static NodeMesh emptyMesh(MeshJob job, long nanos) {
            // Twelve zero ranges (faces and skirt per direction) and a zero box: a mesh with no
            // quads.
            return new NodeMesh(job.key, job.version, new int[0], 0,
                    new int[12], new int[12], new int[12], new int[0],
                    new int[6], nanos, 0);
        }

        /**
         * The node's mesh, from its own voxels and its six neighbour layers.
         */
        NodeMesh mesh(MeshJob job) throws DataFormatException {
            // Order: take job settings; get voxels (raw, decoded or uniform); classify; resolve
            // the six layers; unfill; sweep directions; package.
            long start = System.nanoTime();
            this.classes = job.classes;
            this.classCount = job.classCount;
            this.waterId = job.waterId;
            this.stoneId = job.stoneId;
            this.level = job.level;
            this.fill = job.caveFill();
            int uniformState = job.uniformState;
            byte uniformLight = job.uniformLight;
            this.biome = job.biome;
            this.uniformBiome = job.uniformBiome;
            boolean uniform;
            // Input comes in three forms: raw state and light arrays, a compressed blob, or
            // neither, which means the uniform state and light apply everywhere.
            if (job.state != null) {
                this.state = job.state;
                this.light = job.light;
                uniform = false;
            } else if (job.blob != null) {
                Node node = new Node(job.level, Node.keyX(job.key), Node.keyY(job.key), Node.keyZ(job.key));
                // Decodes into this Mesher's own buffers. A node that decodes as uniform leaves
                // node.state null.
                this.codec.decodeInto(job.blob.blob(), node, this.ownState, this.ownLight, this.ownBiome);
                this.decodes++;
                this.biome = node.biome;
                this.uniformBiome = node.uniformBiome;
                if (node.state != null) {
                    this.state = node.state;
                    this.light = node.light;
                    uniform = false;
                } else {
                    uniform = true;
                    uniformState = node.uniformState;
                    uniformLight = node.uniformLight;
                }
                // the node just decoded is cached as neighbour layers for the nodes beside it
                keepLayers(job.blob.key(), job.blob.stamp(),
                        uniform ? null : this.state, uniform ? null : this.light,
                        uniformState, uniformLight);
            } else uniform = true;
            if (uniform) {
                // uniform input: one class for every voxel, and full or empty slice counts
                Arrays.fill(this.ownState, uniformState);
                Arrays.fill(this.ownLight, uniformLight);
                this.state = this.ownState;
                this.light = this.ownLight;
                int c = voxelClass(uniformState, uniformLight, this.classes, this.classCount, this.fill);
                Arrays.fill(this.cls, (byte) c);
                Arrays.fill(this.slices, draws(c) ? 1024 : 0);
                Arrays.fill(this.hiders, hides(c) ? 1024 : 0);
            } else classify();
            // Layers must be in place before unfilling, because brokenBeside reads border cells
            // from them. Example: d = 1 (above) takes that neighbour's side 0.
            for (int d = 0; d < 6; d++) this.layers[d] = resolve(job.neighbours[d], OPPOSITE[d]);
            // with cave fill, FILL beside unknown or lit air is turned back into air
            if (this.fill && !uniform && !unfillOff) unfillNearUnknown();
            // Per-mesh output state is reset here. Cleared paletteOf entries force fresh slots for
            // this job's palette.
            Arrays.fill(this.paletteOf, 0);
            this.paletteIndex.clear();
            this.paletteSize = 0;
            this.quads = 0;
            this.dark = 0;
            this.minX = this.minY = this.minZ = Integer.MAX_VALUE;
            this.maxX = this.maxY = this.maxZ = Integer.MIN_VALUE;
            // Range 2d holds direction d's faces and 2d + 1 its skirt, e.g. d = 3 uses ranges 6
            // and 7.
            int[] rangeStart = new int[12], rangeCount = new int[12], rangeOpaque = new int[12];
            for (int d = 0; d < 6; d++) {
                rangeStart[d << 1] = this.quads;
                faces(d, uniform);
                rangeCount[d << 1] = this.quads - rangeStart[d << 1];
                // Each range is sorted as soon as it is complete, so its opaque count stays its
                // own.
                rangeOpaque[d << 1] = opaqueFirst(rangeStart[d << 1], this.quads);

                // then this direction's border skirt, as its own range
                rangeStart[(d << 1) | 1] = this.quads;
                // The skirt is swept as the border slice. skirtAny is true only if this
                // direction's faces() pass filled it afresh.
                if (this.skirtAny) greedy(this.skirt, d, (d & 1) == 1 ? 31 : 0);
                rangeCount[(d << 1) | 1] = this.quads - rangeStart[(d << 1) | 1];
                rangeOpaque[(d << 1) | 1] = opaqueFirst(rangeStart[(d << 1) | 1], this.quads);
            }
            // Bounds are in corner units: a +Y face on slice 31 reaches y = 32. An empty mesh gets
            // an all-zero box.
            int[] box = this.quads == 0 ? new int[6] :
                    new int[]{this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ};

            // The copy trims out to the quads written, two ints each.
            NodeMesh mesh = new NodeMesh(job.key, job.version, Arrays.copyOf(this.out, this.quads * 2), this.quads,
                    rangeStart, rangeCount, rangeOpaque, Arrays.copyOf(this.palette, this.paletteSize),
                    box, System.nanoTime() - start, this.dark);

            // drop the references to the job's buffers
            this.state = null;
            this.light = null;
            this.biome = null;
            return mesh;
        }

        /** Sorts a quad range opaque first and translucent last; returns the opaque count */
        private int opaqueFirst(int from, int to) {
            // Counts opaque quads first. With no translucent quad the range stays untouched and
            // its full length is returned.
            int opaque = 0;
            boolean any = false;
            for (int q = from; q < to; q++)
                if (translucent(this.out[(q << 1) | 1])) any = true;
                else opaque++;
            if (!any) return to - from;
            if (this.sorted.length < this.out.length) this.sorted = new int[this.out.length];
            // o and t are word offsets: opaque quads fill from the range start, translucent ones
            // from start + opaque. Example: O, T, O becomes O, O, T with opaque = 2, keeping
            // relative order.
            int o = from << 1, t = (from + opaque) << 1;
            for (int q = from; q < to; q++) {
                int at = translucent(this.out[(q << 1) | 1]) ? t : o;
                this.sorted[at] = this.out[q << 1];
                // at is always even, so at | 1 is the quad's second word.
                this.sorted[at | 1] = this.out[(q << 1) | 1];
                if (at == t) t += 2;
                else o += 2;
            }
            // Only this range is copied back; earlier ranges in out are left as they are.
            System.arraycopy(this.sorted, from << 1, this.out, from << 1, (to - from) << 1);
            return opaque;
        }

        private boolean translucent(int word1) {
            // Looks up the quad's palette entry state. States outside the class table count as
            // opaque.
            int s = NodeMesh.paletteState(this.palette[NodeMesh.quadPalette(word1)]);
            return s < this.classCount && (this.classes[s] & TRANSLUCENT) != 0;
        }

        /** Every voxel's mesh class, and the per-slice counts of drawing and hiding voxels */
        private void classify() {
            // The counts are rebuilt from zero for each non-uniform node.
            Arrays.fill(this.slices, 0);
            Arrays.fill(this.hiders, 0);
            int[] s = this.state;
            byte[] l = this.light;
            byte[] c = this.cls;
            for (int i = 0, k; i < Node.VOXELS; i++) {
                k = voxelClass(s[i], l[i], this.classes, this.classCount, this.fill);
                c[i] = (byte) k;
                if (draws(k)) {
                    // Each voxel adds to one slice per axis. Example: i = 1057 (x 1, z 1, y 1)
                    // adds to slices 1, 33 and 65.
                    this.slices[i >> 10]++;
                    this.slices[32 + ((i >> 5) & 0x1f)]++;
                    this.slices[64 + (i & 0x1f)]++;
                }
                if (hides(k)) {
                    this.hiders[i >> 10]++;
                    this.hiders[32 + ((i >> 5) & 0x1f)]++;
                    this.hiders[64 + (i & 0x1f)]++;
                }
            }
        }

        /**
         * Turns FILL voxels back into air where they border unknown or lit air sideways, then
         * spreads breadth-first through connected FILL up to a reach scaled down by the level.
         */
        private void unfillNearUnknown() {
            // The light a bordering air cell's upper nibble must reach: 2 at level 0, 4 at level
            // 1, 8 at level 2, and 16 from level 3, which a nibble never reaches.
            int lit = 2 << this.level, tail = 0;
            byte[] c = this.cls;
            // UNKNOWN_REACH divided by 2^level, rounded up, at least 1: 14 at level 0, then 7, 4,
            // 2, 1, 1.
            int reach = Math.max(1, (UNKNOWN_REACH + (1 << this.level) - 1) >> this.level);
            // Seeds are FILL voxels broken only sideways (±X, ±Z); spreading below also goes up
            // and down.
            for (int i = 0; i < c.length; i++) if (c[i] == FILL) {
                int x = i & 31, z = (i >> 5) & 31;
                if (brokenBeside(i, x > 0 ? i - 1 : -1, 4, lit)
                        || brokenBeside(i, x < 31 ? i + 1 : -1, 5, lit)
                        || brokenBeside(i, z > 0 ? i - 32 : -1, 2, lit)
                        || brokenBeside(i, z < 31 ? i + 32 : -1, 3, lit))
                    this.queue[tail++] = i;
            }
            // All seeds are turned to air at depth 1 before spreading, so they are not picked up
            // again as neighbours.
            for (int k = 0; k < tail; k++) {
                unfill(this.queue[k]);
                this.depth[this.queue[k]] = 1;
            }
            // head walks the same queue that grows at tail. A FILL neighbour is turned to air and
            // given depth + 1 when queued, and nothing spreads beyond reach. Example: with reach
            // 2, the seeds' neighbours are unfilled and the spread stops there.
            for (int head = 0; head < tail; head++) {
                int i = this.queue[head], next = this.depth[i] + 1;
                if (next > reach) continue;
                int x = i & 31, z = (i >> 5) & 31, y = i >> 10;
                if (x > 0 && c[i - 1] == FILL) { unfill(i - 1); this.depth[i - 1] = (byte) next; this.queue[tail++] = i - 1; }
                if (x < 31 && c[i + 1] == FILL) { unfill(i + 1); this.depth[i + 1] = (byte) next; this.queue[tail++] = i + 1; }
                if (z > 0 && c[i - 32] == FILL) { unfill(i - 32); this.depth[i - 32] = (byte) next; this.queue[tail++] = i - 32; }
                if (z < 31 && c[i + 32] == FILL) { unfill(i + 32); this.depth[i + 32] = (byte) next; this.queue[tail++] = i + 32; }
                if (y > 0 && c[i - 1024] == FILL) { unfill(i - 1024); this.depth[i - 1024] = (byte) next; this.queue[tail++] = i - 1024; }
                if (y < 31 && c[i + 1024] == FILL) { unfill(i + 1024); this.depth[i + 1024] = (byte) next; this.queue[tail++] = i + 1024; }
            }
            // Counts every voxel turned back, seeds included.
            this.unfilled += tail;
        }

        /**
         * Whether the voxel beside - or, past the node border, the neighbour layer cell - is
         * unknown, or air whose upper light nibble reaches {@code lit}.
         */
        private boolean brokenBeside(int i, int j, int d, int lit) {
            // j < 0 marks a neighbour past the node border, which is read from the layer on side d
            // instead.
            int value = j >= 0 ? (this.cls[j] << 8) | (this.light[j] & 0xff) : borderValue(d, i);
            int k = (value >> 8) & 7;
            // The upper light nibble is compared. brokenLightOff turns off only the light test;
            // unknown still counts.
            return k == UNKNOWN || (k == AIR && ((value & 0xf0) >> 4) >= lit && !brokenLightOff);
        }

        /** The neighbour layer cell beside an in-node voxel on side d */
        private int borderValue(int d, int i) {
            short[] layer = this.layers[d];
            if (layer.length == 1) return layer[0];
            // Valid only for sideways sides, where v is y (i >> 10) and u is x on the Z sides or z
            // on the X sides. Example: side 5 at z 7, y 3 reads cell 3*32 + 7 = 103.
            int u = d < 4 ? i & 31 : (i >> 5) & 31;
            return layer[(i >> 10) * 32 + u];
        }

        /** Turns a FILL voxel into air and takes it out of the slice counts */
        private void unfill(int i) {
            // FILL both draws and hides and AIR does neither, so all six counts drop by one.
            this.cls[i] = AIR;
            this.slices[i >> 10]--;
            this.slices[32 + ((i >> 5) & 31)]--;
            this.slices[64 + (i & 31)]--;
            this.hiders[i >> 10]--;
            this.hiders[32 + ((i >> 5) & 31)]--;
            this.hiders[64 + (i & 31)]--;
        }

        /** Sweeps the slices of one face direction into quads, collecting the border skirt */
        private void faces(int d, boolean uniform) {
            int axis = d >> 1, sa = SA[axis], su = SU[axis], sv = SV[axis];
            // Negative directions look toward the previous slice and have their border at slice 0;
            // positive ones at slice 31.
            int sign = (d & 1) == 1 ? 1 : -1, border = sign > 0 ? 31 : 0;
            short[] layer = this.layers[d];
            // The shading switch is read once per direction. Plant marks apply only to up faces at
            // level 0.
            boolean shading = cornerShading, plants = d == 1 && this.level == 0;
            // Reset per direction, so a skirt left over from an earlier direction is never swept.
            this.skirtAny = false;
            this.exposedReady = false;
            byte[] c = this.cls;
            for (int slice = 0; slice < 32; slice++) {
                // A slice with no drawing voxel can produce neither faces nor skirts.
                if (this.slices[axis * 32 + slice] == 0) continue;
                boolean atBorder = slice == border;
                // A uniform node's inner neighbours share its class, and FACE is false for every
                // class against itself.
                if (uniform && !atBorder) continue;

                // skip a slice whose facing slice or neighbour layer hides every cell
                if (!atBorder && this.hiders[axis * 32 + slice + sign] == 1024) continue;
                // A fully hiding single-cell layer yields no face, and its exposure would be all
                // -1, so no skirt either.
                if (atBorder && layer.length == 1 && hides(layer[0] >> 8 & 7)) continue;
                // The skirt is cleared only when the border slice is actually visited; skirtAny
                // guards the other case.
                if (atBorder) Arrays.fill(this.skirt, -1);

                boolean any = false;
                int base = slice * sa;
                for (int v = 0; v < 32; v++) {
                    int row = base + v * sv;
                    for (int u = 0; u < 32; u++) {
                        int i = row + u * su, m = v * 32 + u;
                        // -1 marks an empty cell for greedy.
                        this.mask[m] = -1;
                        int sc = c[i];
                        // UNKNOWN and AIR draw nothing.
                        if (sc < WATER) continue;
                        int nc, nl;
                        boolean planted;
                        if (!atBorder) {
                            // j is the voxel one step along d; only used for inner slices, so it
                            // stays inside the node.
                            int j = i + sign * sa;
                            nc = c[j];
                            nl = this.light[j] & 0xff;
                            int ns = this.state[j];
                            // The mark comes from the voxel in front, so an up face under a plant
                            // carries the plant flag.
                            planted = plants && ns >= 0 && ns < this.classCount && (this.classes[ns] & PLANT) != 0;
                        } else {
                            // Cell m uses the same v*32 + u order that layer() writes.
                            int lv = layer.length == 1 ? layer[0] : layer[m];
                            nc = (lv >> 8) & 7;
                            nl = lv & 0xff;
                            planted = plants && (lv & LAYER_PLANT) != 0;
                        }
                        if (FACE[sc << 3 | nc]) {
                            int shade = shading ? shade(d, i) : FULL_SHADE;
                            this.mask[m] = key(i, sc, nl, shade) | (planted ? PLANTED : 0);
                            any = true;
                        } else if (atBorder && SKIRT[sc << 3 | nc]) {
                            // a skirt only where the neighbour layer is open nearby, at that light
                            if (!this.exposedReady) {
                                exposure(layer);
                                this.exposedReady = true;
                            }
                            // A skirt takes the brightest open light within two cells of the
                            // neighbour layer, not the light of the cell it faces.
                            int el = this.exposed[m];
                            if (el < 0) continue;
                            this.skirt[m] = key(i, sc, el, FULL_SHADE);
                            this.skirtAny = true;
                        }
                    }
                }
                // With no face set, every mask cell is still -1 and the sweep is skipped.
                if (any) greedy(this.mask, d, slice);
            }
        }

        private int key(int i, int meshClass, int faceLight, int shade) {
            // paletteOf holds slot + 1, so each voxel resolves its palette slot at most once per
            // mesh.
            int p = this.paletteOf[i] - 1;
            if (p < 0) {
                p = paletteFor(i, meshClass);
                this.paletteOf[i] = p + 1;
            }
            int k = NodeMesh.word1(p, faceLight, shade & 0xff);
            // NO_MERGE sits outside the shade byte so greedy can see it; greedy strips it before
            // emit.
            if ((shade & NO_MERGE) != 0) k |= NO_MERGE;
            return k;
        }

        /**
         * A voxel's palette slot: its state (water or stone for those classes) and, if tinted, the
         * biome it stands in
         */
        private int paletteFor(int i, int meshClass) {
            // Water quads use the job's waterId and FILL quads its stoneId, not the voxel's own
            // state.
            int s = meshClass == WATER ? this.waterId : meshClass == FILL ? this.stoneId : this.state[i];
            boolean tinted = s >= 0 && s < this.classCount && (this.classes[s] & TINTED) != 0;
            int b = 0;
            if (tinted) {
                int x = i & 31, z = (i >> 5) & 31, y = i >> 10;
                // Biomes are stored per 4×4×4 block, e.g. voxel x 13, y 5, z 30 reads block (3, 1,
                // 7). A null array means one biome for the whole node.
                b = this.biome != null ? this.biome[Node.biomeIndex(x >> 2, y >> 2, z >> 2)] : this.uniformBiome;
            }
            // Only the low 12 bits of the biome go into the entry.
            int entry = NodeMesh.paletteEntry(s, b & 0xfff);
            int index = this.paletteIndex.get(entry);
            if (index >= 0) return index;
            if (this.paletteSize == 16384) return 0; // palette full: fall back to the first slot
            index = this.paletteSize;
            // The palette doubles as needed up to the 16384-entry limit checked above.
            if (this.paletteSize == this.palette.length) this.palette = Arrays.copyOf(this.palette, this.palette.length * 2);
            this.palette[this.paletteSize++] = entry;
            this.paletteIndex.put(entry, index);
            return index;
        }

        /** Greedy-merges one slice's keys into quads: equal keys only, NO_MERGE keys alone */
        private void greedy(int[] keys, int d, int slice) {
            // Example: rows 0 and 1 hold key K in cells 0-2, and row 2 differs at cell 1, giving
            // one 3×2 quad at (0, 0).
            for (int v = 0; v < 32; v++)
                for (int u = 0; u < 32; u++) {
                    int k = keys[v * 32 + u];
                    if (k == -1) continue;
                    int w = 1, h = 1;
                    if ((k & NO_MERGE) == 0) {
                        while (u + w < 32 && keys[v * 32 + u + w] == k) w++;
                        grow:
                        while (v + h < 32) {
                            int row = (v + h) * 32 + u;
                            for (int q = 0; q < w; q++) if (keys[row + q] != k) break grow;
                            h++;
                        }
                    }
                    for (int dv = 0; dv < h; dv++) {
                        int row = (v + dv) * 32 + u;
                        // Covered cells become -1 so the scan never emits them again.
                        Arrays.fill(keys, row, row + w, -1);
                    }
                    emit(d, slice, u, v, w, h, k & ~NO_MERGE);
                    // Jumps past the quad's width on this row.
                    u += w - 1;
                }
        }

        private void emit(int d, int slice, int u, int v, int w, int h, int key) {
            // plane is the face's coordinate along the axis: slice 31 facing + gives 32, slice 0
            // facing - gives 0. x, y, z are the origin voxel.
            int axis = d >> 1, plane = slice + (d & 1), x, y, z;
            // Axis Y maps u to x and v to z; axis Z maps u to x and v to y; axis X maps u to z and
            // v to y, matching SU and SV.
            if (axis == 0) {
                x = u;
                y = slice;
                z = v;
                box(u, plane, v, u + w, plane, v + h);
            } else if (axis == 1) {
                x = u;
                y = v;
                z = slice;
                box(u, v, plane, u + w, v + h, plane);
            } else {
                x = slice;
                y = v;
                z = u;
                box(plane, v, u, plane, v + h, u + w);
            }
            // Doubles the output when the next quad's two words don't fit.
            if ((this.quads * 2 + 2) > this.out.length) this.out = Arrays.copyOf(this.out, this.out.length * 2);
            this.out[this.quads * 2] = NodeMesh.word0(x, y, z, w, h, d);
            this.out[this.quads * 2 + 1] = key;
            this.quads++;
            // A quad counts as dark when its face light has a zero upper nibble.
            if ((NodeMesh.quadLight(key) & 0xf0) == 0) this.dark++;
        }

        private void box(int x0, int y0, int z0, int x1, int y1, int z1) {
            this.minX = Math.min(this.minX, x0);
            this.minY = Math.min(this.minY, y0);
            this.minZ = Math.min(this.minZ, z0);
            this.maxX = Math.max(this.maxX, x1);
            this.maxY = Math.max(this.maxY, y1);
            this.maxZ = Math.max(this.maxZ, z1);
        }

        /**
         * The neighbour layer's light at every open (air or water) cell, widened to the brightest
         * within two cells along each axis; -1 where no open cell is that near.
         */
        private void exposure(short[] layer) {
            // A single-cell layer gives the same exposure everywhere: its light if open, -1 if
            // not.
            if (layer.length == 1) {
                int c = (layer[0] >> 8) & 7;
                Arrays.fill(this.exposed, c == AIR || c == WATER ? layer[0] & 0xff : -1);
                return;
            }
            int[] a = this.exposedTmp;
            for (int m = 0; m < 1024; m++) {
                int c = (layer[m] >> 8) & 7;
                a[m] = c == AIR || c == WATER ? layer[m] & 0xff : -1;
            }
            // A max along u over ±2 cells, then along v, gives the brightest open cell in a 5×5
            // square. Example: one open cell at (10, 10) with light 0x50 exposes u and v 8-12 at
            // 0x50.
            for (int v = 0; v < 32; v++)
                for (int u = 0; u < 32; u++) {
                    int best = -1;
                    for (int q = Math.max(0, u - 2); q <= Math.min(31, u + 2); q++)
                        best = Math.max(best, a[v * 32 + q]);
                    this.exposed[v * 32 + u] = best;
                }
            // The row pass is copied into scratch so the column pass reads finished rows while it
            // writes.
            System.arraycopy(this.exposed, 0, a, 0, 1024);
            for (int v = 0; v < 32; v++)
                for (int u = 0; u < 32; u++) {
                    int best = -1;
                    for (int q = Math.max(0, v - 2); q <= Math.min(31, v + 2); q++)
                        best = Math.max(best, a[q * 32 + u]);
                    this.exposed[v * 32 + u] = best;
                }
        }

        /**
         * The four corner AO levels of a face, two bits each, from the voxels around the cell in
         * front of it ({@link #occludes}). NO_MERGE is set when the corners differ.
         */
        private int shade(int d, int i) {
            // f is the cell in front of the face. The u and v tangents follow the sweep axes: Y
            // faces use x and z, Z faces use x and y, X faces use z and y.
            int fx = (i & 31) + STEP_X[d], fy = (i >> 10) + STEP_Y[d], fz = ((i >> 5) & 31) + STEP_Z[d],
                    axis = d >> 1, ux = axis == 2 ? 0 : 1, uz = axis == 2 ? 1 : 0,
                    vy = axis == 0 ? 0 : 1, vz = axis == 0 ? 1 : 0, shade = 0, first = -1;
            boolean same = true;
            for (int corner = 0; corner < 4; corner++) {
                // Corners 0-3 sit at (u, v) offsets (-1, -1), (+1, -1), (+1, +1), (-1, +1).
                int cu = corner == 1 || corner == 2 ? 1 : -1, cv = corner >= 2 ? 1 : -1;
                boolean s1 = occludes(fx + cu * ux, fy, fz + cu * uz),
                        s2 = occludes(fx, fy + cv * vy, fz + cv * vz),
                        cn = occludes(fx + cu * ux, fy + cv * vy, fz + cu * uz + cv * vz);
                // Two occluding sides give 0; otherwise 3 minus the occluders. Example: one side
                // and the diagonal occluding gives 3 - 2 = 1.
                int ao = s1 && s2 ? 0 : 3 - ((s1 ? 1 : 0) + (s2 ? 1 : 0) + (cn ? 1 : 0));
                shade |= ao << (2 * corner);
                if (first < 0) first = ao;
                else if (ao != first) same = false;
            }
            return same ? shade : shade | NO_MERGE;
        }

        private boolean occludes(int x, int y, int z) {
            int c = classAt(x, y, z);
            // SHEER darkens corners even though it doesn't hide faces.
            return c == SOLID || c == FILL || c == SHEER;
        }

        /**
         * The mesh class at a position: this node's own inside it, the neighbour layer one step
         * outside a face, and air past an edge or corner.
         */
        private int classAt(int x, int y, int z) {
            boolean ox = x < 0 || x > 31, oy = y < 0 || y > 31, oz = z < 0 || z > 31;
            int outside = (ox ? 1 : 0) + (oy ? 1 : 0) + (oz ? 1 : 0);
            // Voxel index is x + 32*z + 1024*y.
            if (outside == 0) return this.cls[x + 32 * (z + 32 * y)];
            // Cells past an edge or corner are in no layer and count as air, so they never
            // occlude.
            if (outside > 1) return AIR;
            int d, u, v;
            // One coordinate outside picks that side's layer, with u and v ordered as layer()
            // stores them.
            if (ox) {
                d = x < 0 ? 4 : 5;
                u = z;
                v = y;
            } else if (oy) {
                d = y < 0 ? 0 : 1;
                u = x;
                v = z;
            } else {
                d = z < 0 ? 2 : 3;
                u = x;
                v = y;
            }
            short[] layer = this.layers[d];
            int shown = layer.length == 1 ? layer[0] : layer[v * 32 + u];
            return (shown >> 8) & 7;
        }

        /**
         * A neighbour's border layer: a ready layer as-is, a blob from the cache when its stamp
         * matches, decoded otherwise.
         */
        private short[] resolve(Object source, int side) {
            // A ready layer is used as it is and never cached here.
            if (source instanceof short[] layer) return layer;
            MeshJob.Blob blob = (MeshJob.Blob) source;

            // a cached entry with another stamp is a miss
            CachedLayers cached = this.cache.getAndMoveToLast(blob.key());
            if (cached != null && cached.stamp == blob.stamp()) {
                this.layerHits++;
                return cached.layers[side];
            }

            this.layerMisses++;
            long key = blob.key();
            Node node = new Node(Node.keyLevel(key), Node.keyX(key), Node.keyY(key), Node.keyZ(key));
            try {
                this.codec.decodeInto(blob.blob(), node, this.otherState, this.otherLight, this.otherBiome);
            } catch (DataFormatException | RuntimeException e) {
                // an undecodable neighbour counts as unknown
                if (this.damagedLogged < DAMAGED_LOGGED) {
                    this.damagedLogged++;
                    ShadersCompanion.LOGGER.warn(
                            "Shaders Companion far mesher: node {} {} {} at level {} doesn't decode ({}); "
                                    + "its neighbours take it as unknown{}",
                            Node.keyX(key), Node.keyY(key), Node.keyZ(key), Node.keyLevel(key), e.toString(),
                            this.damagedLogged == DAMAGED_LOGGED ? " (no more such lines)" : "");
                }
                // A failed decode is not cached, so the same blob is tried again whenever it is
                // needed.
                return FarMesher.UNKNOWN_LAYER;
            }

            this.decodes++;
            // All six sides are built and cached, so later nodes beside this one hit the cache.
            return this.keepLayers(key, blob.stamp(), node.state, node.light, node.uniformState, node.uniformLight)[side];
        }

        /**
         * Builds a node's six boundary layers, caches them under its key and returns them,
         * evicting the least recently used entries past the byte budget.
         */
        private short[][] keepLayers(long key, long stamp, int[] state, byte[] light,
                             int uniformState, byte uniformLight) {
            short[][] all = new short[6][];
            int bytes = 64; // the record's own overhead, so an empty node can't weigh nothing
            for (int side = 0; side < 6; side++) {
                all[side] = state == null
                        ? new short[]{layerValue(uniformState, uniformLight, this.classes, this.classCount, this.fill)}
                        : layer(state, light, side, this.classes, this.classCount, this.fill);
                // A single-cell side weighs 18 bytes and a full one 2064, giving 172 bytes for a
                // uniform node and 12448 for a fully varied one.
                bytes += 16 + all[side].length * 2;
            }
            // Any old entry's bytes are removed first so the running total doesn't count the node
            // twice.
            CachedLayers old = this.cache.remove(key);
            if (old != null) this.cacheBytes -= old.bytes;
            this.cache.putAndMoveToLast(key, new CachedLayers(stamp, all, bytes));
            this.cacheBytes += bytes;
            // Evicts least recently used entries until under budget; the loop stops once the cache
            // is empty.
            while (this.cacheBytes > this.maxCacheBytes && !this.cache.isEmpty())
                this.cacheBytes -= this.cache.removeFirst().bytes;
            return all;
        }
    }
}
