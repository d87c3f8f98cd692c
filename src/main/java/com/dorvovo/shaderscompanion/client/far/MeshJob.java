/*
 * Snapshots one node and its six neighbours from the live `FarNodes` store so that a worker can
 * mesh them later. `make` first looks at the resident node with `peek` and falls back to the disk
 * through `raw` when it is not resident. It returns the shared `EMPTY` or `ABSENT` instances
 * early, or a fresh job holding copies, uniform values or undecoded blobs. Each neighbour is
 * reduced to the smallest form that describes its facing side. The class mapping and the fill
 * switch are captured with the job so the worker never reads the store. The only state shared
 * between calls is the static `readErrorLogged` flag.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.dorvovo.shaderscompanion.ShadersCompanion;

import java.io.IOException;
import java.util.function.LongUnaryOperator;

/**
 * One node's mesh inputs, plus a view of its six neighbours, captured on the render thread so a
 * worker can mesh without touching the live store.
 *
 * <p>A neighbour is carried in whichever form it has: {@link FarMesher#SKY_LAYER} above the stored
 * band, {@link FarMesher#UNKNOWN_LAYER} below it or where nothing is known, a one-value layer
 * ({@link FarMesher#layerValue}) for a compact node, the facing layer for a node with arrays, or a
 * reference to its stored blob, which the worker decodes.</p>
 *
 * <p>Two jobs mark nodes with nothing to mesh: {@link #EMPTY} (the node is resident with nothing
 * known, or is uniform and draws nothing) and {@link #ABSENT} (it isn't resident and isn't on disk).
 * A disk read that fails is logged once and then counts as not stored.</p>
 */
final class MeshJob {

    /**
     * Both sentinels carry key 0 and version 0, so callers can tell them apart only by reference
     * identity, never by their fields.
     */
    static final MeshJob ABSENT = new MeshJob(0L, 0L);
    static final MeshJob EMPTY = new MeshJob(0L, 0L);

    /**
     * Shared by every call to `raw`; it is set on the first failed disk read and never cleared, so
     * later failures stay silent.
     */
    private static boolean readErrorLogged;

    /**
     * One disk blob, carried to the worker instead of decoded on the render thread.
     */
    record Blob(long key, long stamp, byte[] blob) {

    }

    /**
     * Packed exactly as `Node.key` packs it; the constructor derives `level` from it.
     */
    final long key;
    final int level;
    /**
     * Stored as the caller passed it; `make` does not change it.
     */
    final long version;

    /* The node itself: copied arrays for a node with arrays, uniform values for a compact one, or a
     * stored blob for a disk node. */
    int[] state;
    byte[] light;
    short[] biome;
    Blob blob;
    int uniformState;
    byte uniformLight;
    short uniformBiome;

    /* One entry per direction: a constant layer, a short[] value layer, or a Blob. */
    final Object[] neighbours = new Object[6];

    /* The class mapping captured with the job, so the worker does not read the live store. */
    byte[] classes;
    int classCount;
    int waterId;
    int stoneId;

    /* The cave fill switch, captured for the same reason. */
    boolean fill;

    FarResidency sink;

    private MeshJob(long key, long version) {
        this.key = key;
        this.level = Node.keyLevel(key);
        this.version = version;
    }

    boolean caveFill() {
        return fill;
    }

    /**
     * Captures one node and its six neighbours on the render thread. {@code stamps} supplies the
     * stamp recorded with each disk blob.
     */
    static MeshJob make(
            FarNodes store,
            long key,
            long version,
            LongUnaryOperator stamps,
            FarMesher.Pool pool
    ) {
        // The neighbour loop below works in node coordinates at this same level, so neighbours are
        // always nodes of equal size.
        final int level = Node.keyLevel(key);
        final int nx = Node.keyX(key);
        final int ny = Node.keyY(key);
        final int nz = Node.keyZ(key);
        final int waterId = store.waterId();
        final int stoneId = store.stoneId();
        final byte[] classes = store.meshClasses();
        final int classCount = store.states.size();

        final MeshJob job = new MeshJob(key, version);
        // The store's cave switch takes effect only at levels at or above
        // `FarMesher.fillFromLevel`; below that the job always meshes with fill off.
        final boolean fill = store.caveFill && level >= FarMesher.fillFromLevel;
        job.fill = fill;

        final Node node = store.peek(key);
        if (node != null) {
            // `known` counts non-void voxels, so zero means the resident node has nothing to draw,
            // and no neighbours are gathered.
            if (node.known == 0) {
                return EMPTY;
            }
            if (node.compact()) {
                job.uniformState = node.uniformState;
                job.uniformLight = node.uniformLight;
            } else {
                // Pooled arrays are copied in full so that the worker never reads `node.state` or
                // `node.light` while the render thread changes them; the copies now belong to the
                // job.
                job.state = pool.takeState();
                System.arraycopy(node.state, 0, job.state, 0, Node.VOXELS);

                job.light = pool.takeLight();
                System.arraycopy(node.light, 0, job.light, 0, Node.VOXELS);
            }

            if (node.biome != null) {
                // Biome is cloned rather than taken from the pool; a null `node.biome` means the
                // uniform value stands for the whole node.
                job.biome = node.biome.clone();
            } else {
                job.uniformBiome = node.uniformBiome;
            }
        } else {
            // Not resident: a null result means there is no disk, nothing is stored, or the read
            // failed, and all three count as absent.
            FarDisk.Raw raw = raw(store, key);
            if (raw == null) {
                return ABSENT;
            }
            if (raw.blob() != null) {
                // The blob stays compressed here; decoding it is the worker's job, and the stamp
                // recorded now travels with it.
                job.blob = new Blob(key, stamps.applyAsLong(key), raw.blob());
            } else {
                job.uniformState = raw.uniformState();
                job.uniformLight = raw.uniformLight();
                job.uniformBiome = raw.uniformBiome();
            }
        }
        /* A uniform node that draws nothing needs no neighbours. */
        if (job.state == null && job.blob == null) {
            // Only a compact resident node or a uniform disk node reaches this point, and one
            // class decides the whole node, so a class that does not draw makes the neighbour work
            // pointless.
            final int c = FarMesher.voxelClass(
                    job.uniformState,
                    job.uniformLight,
                    classes,
                    classCount,
                    fill
            );
            if (!FarMesher.draws(c)) {
                return EMPTY;
            }
        }

        // `y0` and `y1` are the lowest and highest node rows of the stored band at this level, and
        // `maxY` is treated as exclusive. For example, with minY -64 and maxY 320 at level 0
        // (32-block nodes), `y0` is -2 and `y1` is 9; at level 2 (128-block nodes), `y0` is -1 and
        // `y1` is 2.
        final int y0 = Math.floorDiv(store.minY, Node.SIZE << level);
        final int y1 = Math.floorDiv(store.maxY - 1, Node.SIZE << level);
        for (int d = 0; d < 6; d++) {
            final int x = nx + FarMesher.STEP_X[d];
            final int y = ny + FarMesher.STEP_Y[d];
            final int z = nz + FarMesher.STEP_Z[d];
            // The neighbour's face that touches this node, which is the one the layer must come
            // from.
            final int side = FarMesher.OPPOSITE[d];

            // Rows above the band are open sky and rows below it are unknown, without consulting
            // the store at all.
            if (y > y1) {
                job.neighbours[d] = FarMesher.SKY_LAYER;
            } else if (y < y0) {
                job.neighbours[d] = FarMesher.UNKNOWN_LAYER;
            } else {
                long nk = Node.key(level, x, y, z);
                Node n = store.peek(nk);
                if (n != null) {
                    // A resident neighbour is reduced now, while its arrays are readable: nothing
                    // known gives the unknown layer, a compact node gives a one-element value
                    // layer, and a node with arrays gives only its facing layer.
                    job.neighbours[d] = n.known == 0 ?
                            FarMesher.UNKNOWN_LAYER :
                            n.compact() ?
                                    new short[] {
                                            FarMesher.layerValue(
                                                    n.uniformState,
                                                    n.uniformLight,
                                                    classes,
                                                    classCount,
                                                    fill
                                            )
                                    } :
                                    FarMesher.layer(
                                            n.state,
                                            n.light,
                                            side,
                                            classes,
                                            classCount,
                                            fill
                                    );
                } else {
                    // A non-resident neighbour goes through the same disk fallback as the node
                    // itself. Missing or unreadable counts as unknown, and a uniform entry becomes
                    // a one-element layer.
                    FarDisk.Raw raw = raw(store, nk);
                    if (raw == null) {
                        job.neighbours[d] = FarMesher.UNKNOWN_LAYER;
                    } else if (raw.blob() == null) {
                        job.neighbours[d] = new short[] {
                                FarMesher.layerValue(
                                        raw.uniformState(), raw.uniformLight(), classes, classCount,
                                        fill
                                )
                        };
                    } else {
                        // A stored neighbour with arrays is carried as its own blob and stamp for
                        // the worker to decode.
                        job.neighbours[d] = new Blob(nk, stamps.applyAsLong(nk), raw.blob());
                    }
                }
            }
        }

        // Set only on jobs that reach the end; the `EMPTY` and `ABSENT` sentinels never carry a
        // class mapping.
        job.classes = classes;
        job.classCount = classCount;
        job.waterId = waterId;
        job.stoneId = stoneId;

        return job;
    }

    /**
     * Null when the store has no disk or when the read throws. Otherwise it returns whatever
     * `FarDisk.raw` returns.
     */
    private static FarDisk.Raw raw(FarNodes store, long key) {
        if (store.disk == null) {
            return null;
        }
        try {
            return store.disk.raw(key);
        } catch (IOException e) {
            // Only the first failure in the class's lifetime is logged, with the node's
            // coordinates and the exception.
            if (!readErrorLogged) {
                readErrorLogged = true;
                ShadersCompanion.LOGGER.warn(
                        "Shaders Companion far terrain: reading node {} {} {} at level {} for meshing failed; it counts as not stored (logged once)",
                        Node.keyX(key), Node.keyY(key), Node.keyZ(key), Node.keyLevel(key), e
                );
            }
            return null;
        }
    }
}
