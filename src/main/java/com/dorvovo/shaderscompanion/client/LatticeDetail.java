/*
 * Turns each colliding block's shape into a cell code: empty, a full cube, or a slot whose tile in
 * a shared 3D texture holds a 16-per-axis distance field of the shape. describe reads the model
 * quads, or the collision boxes as a fallback, and dedupes them through ShapeKey into a slot, then
 * queues a Bake. update bakes queued tiles one z slice at a time under a per-frame time budget and
 * uploads each finished tile. The static slot map, the baked list (indexed by slot minus
 * FIRST_SLOT), the queue and the texture name must stay in step, and every GL call needs a current
 * GL context. ensureLayers grows the texture by doubling and refills it from the kept bytes.
 */
package com.dorvovo.shaderscompanion.client;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

/**
 * Bakes distance fields of non-cube block shapes into tiles of a 3D texture atlas.
 */
final class LatticeDetail {

    static final int MAGIC = 0x1094;
    static final int PROTOCOL = 1;
    static final String DISTANCE = "lattice_detail_distance";
    /** Cell values. */
    static final int NONE = 0;
    static final int FULL = 1;
    /**
     * Codes 0 and 1 are NONE and FULL, so baked shapes start at this slot and a slot value alone
     * tells an empty cell, a full cube and a tile apart.
     */
    private static final int FIRST_SLOT = 2;
    /**
     * Set for occluding blocks whose shape lies on a quarter-block grid.
     */
    static final int FIELD_EXACT = 0x08000000;
    /**
     * Flag bit just above the slot bits.
     */
    static final int NEAR_FINE = 0x04000000;
    /** Mask of the slot index in a detail value. */
    static final int SLOT_BITS = NEAR_FINE - 1;
    /** Texels per axis of every tile. */
    static final int RES = 16;
    /** Distance, in blocks, that maps to the full byte range. */
    static final float RANGE = 0.5F;

    /** Tiles per row and per column of a layer. */
    private static final int ROW = 16;
    /**
     * 256 tiles per layer; with MAX_LAYERS this caps the atlas at 16384 shapes.
     */
    private static final int LAYER_SLOTS = ROW * ROW;
    /** Ends growth. 64MB at 64. */
    private static final int MAX_LAYERS = 64;

    /** Wall-clock budget for baking per frame. */
    private static final long BAKE_NANOS = 300_000L;
    /** Tolerance for coplanar and coincident coordinates. */
    private static final float EPS = 0.0001F;
    /** Unculled quads first, then those of each face. */
    private static final Direction[] SIDES = {null, Direction.DOWN, Direction.UP, Direction.NORTH,
            Direction.SOUTH, Direction.WEST, Direction.EAST};

    /**
     * GL texture name, 0 while none exists; layers is how many 16-texel-deep layers it currently
     * holds.
     */
    private static int atlas;
    private static int layers;
    /**
     * Slots are handed out in increasing order, so slot - FIRST_SLOT is both the index into baked
     * and the tile's position in the atlas.
     */
    private static int nextSlot = FIRST_SLOT;
    /**
     * Equal quad sets share one slot and one tile.
     */
    private static final Map<ShapeKey, Integer> slots = new HashMap<>();
    /** The bytes of what is in each slot, so a grown texture can refill. */
    private static final List<byte[]> baked = new ArrayList<>();
    /**
     * Shapes waiting to bake, in slot order; only the head is worked on.
     */
    private static final ArrayDeque<Bake> queue = new ArrayDeque<>();
    /**
     * Reseeded to the same value before each model query, so random model variants yield the same
     * quads on every call and ShapeKey lookups match.
     */
    private static final RandomSource random = RandomSource.m_216327_();
    /**
     * Reused native buffer for one tile (4096 bytes), allocated on the first upload.
     */
    private static ByteBuffer upload;
    /**
     * Smoothed time spent in update per frame, shown by status.
     */
    private static long bakeNanos;

    private LatticeDetail() {}

    static int atlas() {
        return atlas;
    }

    /** Shapes given a slot so far. */
    static int slotCount() {
        return nextSlot - FIRST_SLOT;
    }

    /** Forget what is baked. */
    static void reset() {
        slots.clear();
        baked.clear();
        queue.clear();
        nextSlot = FIRST_SLOT;
        // The texture keeps its size but is refilled with 255, so old tiles read as far; queued
        // bakes are dropped too, so none of them uploads later.
        if (atlas != 0) clearLayers(0, layers);
    }

    /**
     * The detail cell an exact collision block shows.
     */
    static int describe(BlockState state, ClientLevel level, BlockPos pos, boolean collides) {
        // Non-colliding cells, and states for which m_60795_ holds, are empty without reading any
        // shape.
        if (!collides || state.m_60795_()) return NONE;
        float[][] quads;
        try {
            // A full collision cube needs no shape of its own.
            if (state.m_60804_(level, pos)) return FULL | FIELD_EXACT;
            if (state.m_271730_()) return NONE;
            // Model quads follow what is drawn; a null result, meaning no render types at all,
            // sends the code to the collision boxes.
            quads = state.m_60799_() == RenderShape.MODEL
                    ? modelQuads(state, level, pos) : null;
            // Without model quads, fall back to the collision boxes.
            if (quads == null) quads = boxQuads(
                    state.m_60651_(level, pos, CollisionContext.m_82749_()));
        } catch (RuntimeException e) {
            // Shape could not be read: a cube if it occludes, else nothing.
            return state.m_60815_() ? (FULL | FIELD_EXACT) : NONE;
        }
        // An empty quad list, such as a model whose only render type is the skipped one, gives an
        // empty cell.
        if (quads.length == 0) return NONE;
        // Only occluding shapes on a quarter grid count as exact.
        int exact = state.m_60815_() && onQuarters(quads) ? FIELD_EXACT : 0;
        // A shape whose quads cover all six unit faces is stored as FULL, keeping its exact flag,
        // and takes no slot.
        if (fullCube(quads)) return FULL | exact;
        ShapeKey key = new ShapeKey(quads);
        Integer slot = slots.get(key);
        if (slot == null) {
            // No slot left to give: treat the block as empty.
            if (nextSlot - FIRST_SLOT >= MAX_LAYERS * LAYER_SLOTS) return NONE;
            // A new shape reserves the next slot, a null placeholder in baked at index slot -
            // FIRST_SLOT, and a queued bake; its tile reads 255 until update finishes it.
            slot = nextSlot++;
            slots.put(key, slot);
            baked.add(null);
            queue.add(new Bake(slot, quads));
            // Grows the texture at once when the slot falls outside it, so uploadSlot never writes
            // past the last layer.
            ensureLayers(slot - FIRST_SLOT + 1);
        }
        // Example: the fourth distinct non-full shape since reset gets slot 5 and, if exact,
        // returns 5 | 0x08000000.
        return slot | exact;
    }

    /** Whether a cell deserves a march rather than a cube step. */
    static boolean fine(int detail) {
        // Cells with FIELD_EXACT set and NONE never march. FULL without the flag counts as fine,
        // since its slot bits are 1.
        return (detail & SLOT_BITS) != 0 && (detail & FIELD_EXACT) == 0;
    }

    /** Plane positions land on steps of 0.25. */
    private static boolean onQuarters(float[][] quads) {
        for (float[] q : quads) {
            for (float v : q) {
                // Scaling by 4 turns quarter steps into integers, and the 0.0004 tolerance is
                // 0.0001 of a block. Example: 0.75 gives 3.0 and passes, 0.3 gives 1.2 and fails.
                if (Math.abs(v * 4 - Math.round(v * 4)) > 0.0004F) return false;
            }
        }
        return true;
    }

    /** The quads a model puts on screen, decoded back to positions. */
    private static float[][] modelQuads(BlockState state, ClientLevel level, BlockPos pos) {
        BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(state);
        ModelData data;
        try {
            // A model that fails to produce its data is still read, with empty data, rather than
            // losing the whole shape.
            data = model.getModelData(level, pos, state, ModelData.EMPTY);
        } catch (RuntimeException e) {
            data = ModelData.EMPTY;
        }
        random.m_188584_(42);
        ChunkRenderTypeSet types = model.getRenderTypes(state, random, data);
        List<float[]> out = new ArrayList<>();
        // Tells an empty render type set (null, fall back to boxes) apart from one that yielded no
        // quads (an empty array).
        boolean any = false;
        for (RenderType type : types) {
            any = true;
            // Quads of this one render type are never collected.
            if (type == RenderType.m_110466_()) continue;
            for (Direction side : SIDES) {
                // Reseeded per side so every getQuads call sees the same sequence, whatever the
                // earlier calls drew.
                random.m_188584_(42);
                for (BakedQuad quad : model.getQuads(state, side, random, data, type)) {
                    // The first three ints of each vertex are its position.
                    int[] vertices = quad.m_111303_();
                    // Assumes four vertices of equal size per quad; corners keeps x, y, z of each
                    // in vertex order.
                    int stride = vertices.length / 4;
                    float[] corners = new float[12];
                    for (int v = 0; v < 4; v++) {
                        for (int a = 0; a < 3; a++) {
                            corners[v * 3 + a] = Float.intBitsToFloat(vertices[v * stride + a]);
                        }
                    }
                    out.add(corners);
                }
            }
        }
        return any ? out.toArray(new float[0][]) : null;
    }

    /** Six quads per collision box, block-local. */
    private static float[][] boxQuads(VoxelShape shape) {
        List<float[]> out = new ArrayList<>();
        // Called once per box with its min corner (x0, y0, z0) and max corner (x1, y1, z1).
        shape.m_83286_((x0, y0, z0, x1, y1, z1) -> {
            float a = (float) x0;
            float b = (float) y0;
            float c = (float) z0;
            float d = (float) x1;
            float e = (float) y1;
            float f = (float) z1;
            // Faces in order x min, x max, y min, y max, z min, z max; each lists its corners
            // around the rectangle, so the split into triangles 0-1-2 and 0-2-3 in quadDistance2
            // covers it.
            out.add(new float[] {a, b, c, a, e, c, a, e, f, a, b, f});
            out.add(new float[] {d, b, c, d, e, c, d, e, f, d, b, f});
            out.add(new float[] {a, b, c, d, b, c, d, b, f, a, b, f});
            out.add(new float[] {a, e, c, d, e, c, d, e, f, a, e, f});
            out.add(new float[] {a, b, c, d, b, c, d, e, c, a, e, c});
            out.add(new float[] {a, b, f, d, b, f, d, e, f, a, e, f});
        });
        return out.toArray(new float[0][]);
    }

    /** Whether the quads are all on the unit cube's faces and cover each of the six. */
    private static boolean fullCube(float[][] quads) {
        double[] area = new double[6];
        for (float[] q : quads) {
            Rect r = Rect.of(q);
            // Anything that is not an axis-aligned rectangle on a plane at 0 or 1 rules out the
            // full cube.
            if (r == null || !(Math.abs(r.c) < EPS) && !(Math.abs(r.c - 1F) < EPS)) return false;
            // Index is axis * 2, plus 1 for the far face; the rectangle is clipped to the unit
            // square before its area is added. Example: a box face spanning 0 to 1 on both axes
            // adds 1.0.
            area[r.axis * 2 + (r.c > 0.5F ? 1 : 0)] += (double) ((Math.min(r.u1, 1F) - Math.max(r.u0, 0F))
                    * (Math.min(r.v1, 1F) - Math.max(r.v0, 0F)));
        }
        for (double a : area) {
            // Every face needs nearly all of its unit area; 0.999 leaves room for float rounding.
            if (a < 0.999) return false;
        }
        return true;
    }

    /** A quad lying in {@code axis = c}, spanning {@code [u0,u1]x[v0,v1]}. */
    private record Rect(int axis, float c, float u0, float u1, float v0, float v1) {

        /** Every vertex of a quad on one face plane, or null. */
        static Rect of(float[] q) {
            // The first axis on which all four corners agree within EPS is the plane's normal.
            for (int axis = 0; axis < 3; axis++) {
                float lo = Math.min(Math.min(q[axis], q[3 + axis]), Math.min(q[6 + axis], q[9 + axis]));
                float hi = Math.max(Math.max(q[axis], q[3 + axis]), Math.max(q[6 + axis], q[9 + axis]));
                if (hi - lo > EPS) continue;
                // The two remaining axes in ascending order: for axis 1, ua is 0 and va is 2.
                // Bake.axisDistance relies on u being the lower axis.
                int ua = (axis + 1) % 3;
                int va = (axis + 2) % 3;
                if (ua > va) {
                    int t = ua;
                    ua = va;
                    va = t;
                }
                float u0 = Float.MAX_VALUE;
                float u1 = -Float.MAX_VALUE;
                float v0 = Float.MAX_VALUE;
                float v1 = -Float.MAX_VALUE;
                for (int k = 0; k < 4; k++) {
                    u0 = Math.min(u0, q[k * 3 + ua]);
                    u1 = Math.max(u1, q[k * 3 + ua]);
                    v0 = Math.min(v0, q[k * 3 + va]);
                    v1 = Math.max(v1, q[k * 3 + va]);
                }
                // The corners must be the four combinations, or the "quad" is not
                // an axis aligned rectangle.
                for (int k = 0; k < 4; k++) {
                    float u = q[k * 3 + ua];
                    float v = q[k * 3 + va];
                    if (Math.min(Math.abs(u - u0), Math.abs(u - u1)) > EPS
                            || Math.min(Math.abs(v - v0), Math.abs(v - v1)) > EPS) return null;
                }
                // c is the midpoint of the corners' spread along the normal.
                return new Rect(axis, (lo + hi) * 0.5F, u0, u1, v0, v1);
            }
            // No axis is flat, so the quad is slanted.
            return null;
        }
    }

    /** A collision shape as the set of quads stored for it, order independent. */
    private static final class ShapeKey {

        private final int[] corners;
        private final int hash;

        ShapeKey(float[][] quads) {
            // Corners quantised to 1/1024 and quads sorted, so quad order does not matter.
            long[] sorted = new long[quads.length * 2];
            int[] all = new int[quads.length * 12];
            for (int i = 0; i < quads.length; i++) {
                long a = 0;
                long b = 0;
                for (int k = 0; k < 12; k++) {
                    // Example: 0.5 becomes 512; coordinates within about 1/2048 of each other
                    // become equal.
                    int value = Math.round(quads[i][k] * 1024F);
                    all[i * 12 + k] = value;
                    // a folds the first two vertices and b the last two into a sort key; overflow
                    // only changes ordering, while equality compares the full ints.
                    if (k < 6) a = a * 1_000_003 + value;
                    else b = b * 1_000_003 + value;
                }
                sorted[i * 2] = a;
                sorted[i * 2 + 1] = b;
            }
            Integer[] order = new Integer[quads.length];
            for (int i = 0; i < order.length; i++) order[i] = i;
            // Sorting indices by (a, b) puts the quads in a fixed order; the vertex order inside
            // each quad still counts.
            Arrays.sort(order, (x, y) -> sorted[x * 2] != sorted[y * 2]
                    ? Long.compare(sorted[x * 2], sorted[y * 2])
                    : Long.compare(sorted[x * 2 + 1], sorted[y * 2 + 1]));
            corners = new int[all.length];
            for (int i = 0; i < order.length; i++) {
                System.arraycopy(all, order[i] * 12, corners, i * 12, 12);
            }
            hash = Arrays.hashCode(corners);
        }

        @Override
        public boolean equals(Object o) {
            // The cached hash rejects most unequal keys before the full array compare.
            return o instanceof ShapeKey other && other.hash == hash
                    && Arrays.equals(other.corners, corners);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Distance tile for one slot, filled one z slice per call to layer so update can spread the
     * work across frames.
     */
    private static final class Bake {

        final int slot;
        private final List<Rect> rects = new ArrayList<>();
        /**
         * Rectangles use the cheap per-axis formula; every other quad goes through the triangle
         * test.
         */
        private final List<float[]> others = new ArrayList<>();
        // Squared distances: comparing them needs no sqrt.
        private final float[] d2 = new float[RES * RES * RES];
        /**
         * Next z slice to fill, from 0 up to RES.
         */
        private int layer;

        Bake(int slot, float[][] quads) {
            this.slot = slot;
            for (float[] q : quads) {
                Rect r = Rect.of(q);
                if (r != null) rects.add(r);
                else others.add(q);
            }
            // Starting at RANGE squared caps every distance at RANGE, which bytes maps to 255.
            Arrays.fill(d2, RANGE * RANGE);
        }

        boolean done() {
            return layer >= RES;
        }

        /** One z slice of the tile. */
        void layer() {
            int z = layer++;
            // Cell centres sit at (k + 0.5) / 16, so slice 0 is at z = 0.03125.
            float pz = (z + 0.5F) / RES;
            for (Rect r : rects) {
                // Distance to an axis-aligned rectangle splits per axis: each term is the gap to
                // the rectangle's extent along that axis, or the plane offset along its normal,
                // and the squares add. The x and y terms are computed once per rectangle and
                // slice.
                float[] dx = axisDistances(r, 0);
                float[] dy = axisDistances(r, 1);
                float dz = axisDistance(r, 2, pz);
                float dz2 = dz * dz;
                for (int y = 0; y < RES; y++) {
                    float dyz = dy[y] * dy[y] + dz2;
                    // x runs fastest, then y, then z, the order the texture upload reads the
                    // bytes.
                    int base = (z * RES + y) * RES;
                    for (int x = 0; x < RES; x++) {
                        float d = dx[x] * dx[x] + dyz;
                        if (d < d2[base + x]) d2[base + x] = d;
                    }
                }
            }
            for (float[] q : others) {
                for (int y = 0; y < RES; y++) {
                    for (int x = 0; x < RES; x++) {
                        int i = (z * RES + y) * RES + x;
                        float d = quadDistance2(q, (x + 0.5F) / RES, (y + 0.5F) / RES, pz);
                        if (d < d2[i]) d2[i] = d;
                    }
                }
            }
        }

        byte[] bytes() {
            byte[] out = new byte[d2.length];
            for (int i = 0; i < d2.length; i++) {
                // Example: d2 = 0.0625 gives 0.25 blocks, half of RANGE, stored as 128; anything
                // at or beyond RANGE becomes 255.
                out[i] = (byte) Math.round(Math.min((float) Math.sqrt(d2[i]) / RANGE, 1F) * 255F);
            }
            return out;
        }

        /** Per-axis distance from tile cell centres to one box face. */
        private static float[] axisDistances(Rect r, int axis) {
            float[] out = new float[RES];
            for (int k = 0; k < RES; k++) out[k] = axisDistance(r, axis, (k + 0.5F) / RES);
            return out;
        }

        private static float axisDistance(Rect r, int axis, float p) {
            if (axis == r.axis) return Math.abs(p - r.c);
            // u belongs to the lower of the two axes off the normal, matching Rect.of; the other
            // axis uses v.
            boolean first = axis == (r.axis == 0 ? 1 : 0);
            float lo = first ? r.u0 : r.v0;
            float hi = first ? r.u1 : r.v1;
            // Zero inside the face's bounds.
            return Math.max(Math.max(lo - p, p - hi), 0F);
        }
    }

    /**
     * Squared distance from a point to a quad, split into two triangles.
     */
    static float quadDistance2(float[] q, float px, float py, float pz) {
        // Covers the quad only when its four corners run around it in order, as boxQuads lists
        // them.
        return Math.min(triangleDistance2(q, 0, 1, 2, px, py, pz),
                triangleDistance2(q, 0, 2, 3, px, py, pz));
    }

    /** Standard closest point on triangle. */
    private static float triangleDistance2(float[] q, int ia, int ib, int ic,
                                           float px, float py, float pz) {
        float ax = q[ia * 3];
        float ay = q[ia * 3 + 1];
        float az = q[ia * 3 + 2];
        float bx = q[ib * 3];
        float by = q[ib * 3 + 1];
        float bz = q[ib * 3 + 2];
        float cx = q[ic * 3];
        float cy = q[ic * 3 + 1];
        float cz = q[ic * 3 + 2];
        float abx = bx - ax;
        float aby = by - ay;
        float abz = bz - az;
        float acx = cx - ax;
        float acy = cy - ay;
        float acz = cz - az;
        float apx = px - ax;
        float apy = py - ay;
        float apz = pz - az;
        // d1 and d2 project AP onto edges AB and AC; both non-positive puts the closest point at
        // vertex A.
        float d1 = abx * apx + aby * apy + abz * apz;
        float d2 = acx * apx + acy * apy + acz * apz;
        float rx, ry, rz;
        if (d1 <= 0 && d2 <= 0) {
            rx = ax;
            ry = ay;
            rz = az;
        } else {
            float bpx = px - bx;
            float bpy = py - by;
            float bpz = pz - bz;
            float d3 = abx * bpx + aby * bpy + abz * bpz;
            float d4 = acx * bpx + acy * bpy + acz * bpz;
            float cpx = px - cx;
            float cpy = py - cy;
            float cpz = pz - cz;
            float d5 = abx * cpx + aby * cpy + abz * cpz;
            float d6 = acx * cpx + acy * cpy + acz * cpz;
            // vc, vb and va are scaled barycentric weights; a non-positive one, with the matching
            // edge projections, places the point beside edge AB, AC or BC respectively.
            float vc = d1 * d4 - d3 * d2;
            float vb = d5 * d2 - d1 * d6;
            float va = d3 * d6 - d5 * d4;
            // Regions are tried as vertex B, vertex C, edge AB, edge AC, edge BC, then the
            // interior; the first match gives the closest point.
            if (d3 >= 0 && d4 <= d3) {
                rx = bx;
                ry = by;
                rz = bz;
            } else if (d6 >= 0 && d5 <= d6) {
                rx = cx;
                ry = cy;
                rz = cz;
            } else if (vc <= 0 && d1 >= 0 && d3 <= 0) {
                float v = d1 / (d1 - d3);
                rx = ax + abx * v;
                ry = ay + aby * v;
                rz = az + abz * v;
            } else if (vb <= 0 && d2 >= 0 && d6 <= 0) {
                float w = d2 / (d2 - d6);
                rx = ax + acx * w;
                ry = ay + acy * w;
                rz = az + acz * w;
            } else if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
                float w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
                rx = bx + (cx - bx) * w;
                ry = by + (cy - by) * w;
                rz = bz + (cz - bz) * w;
            } else {
                // Inside the triangle the weights normalise to barycentric coordinates of the
                // point's projection onto its plane.
                float denom = 1 / (va + vb + vc);
                float v = vb * denom;
                float w = vc * denom;
                rx = ax + abx * v + acx * w;
                ry = ay + aby * v + acy * w;
                rz = az + abz * v + acz * w;
            }
        }
        float ex = px - rx;
        float ey = py - ry;
        float ez = pz - rz;
        // Left squared so callers compare without a square root.
        return ex * ex + ey * ey + ez * ez;
    }

    /** Grows the atlas to hold the given slots, then refills what is baked. */
    static void ensureLayers(int slotsNeeded) {
        // Rounds up to whole layers. Example: 300 slots need 2 layers of 256; 0 still asks for 1.
        int wanted = Math.max(1, (Math.max(slotsNeeded, slotCount()) + LAYER_SLOTS - 1) / LAYER_SLOTS);
        if (atlas != 0 && wanted <= layers) return;
        // Doubles to cut reallocations but never passes MAX_LAYERS. Example: 1 layer needing 2
        // becomes 2, and 2 needing 3 becomes 4.
        int newLayers = Math.max(wanted, layers == 0 ? 1 : layers * 2);
        newLayers = Math.min(newLayers, MAX_LAYERS);
        if (atlas == 0) atlas = GL11C.glGenTextures();
        layers = newLayers;
        GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, atlas);
        // One byte per texel: a layer is 1MB.
        GL12C.glTexImage3D(GL12C.GL_TEXTURE_3D, 0, GL30C.GL_R8, RES * ROW, RES * ROW,
                RES * layers, 0, GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        // Linear filtering blends neighbouring texels; clamping stops samples at the atlas border
        // from wrapping to the far side.
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL12C.GL_TEXTURE_WRAP_R, GL12C.GL_CLAMP_TO_EDGE);
        // A single mip level.
        GL11C.glTexParameteri(GL12C.GL_TEXTURE_3D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        // Reallocating with null data leaves the storage undefined, so every layer is cleared and
        // all finished tiles are uploaded again.
        clearLayers(0, layers);
        for (int i = 0; i < baked.size(); i++) {
            // Null entries are shapes still queued; they upload when their bake finishes.
            if (baked.get(i) != null) uploadSlot(FIRST_SLOT + i, baked.get(i));
        }
    }

    static void release() {
        // Only the texture goes; slots and baked bytes stay, so a later ensureLayers makes a new
        // texture and uploads them again.
        if (atlas != 0) {
            Gl.deleteTexture(atlas);
            atlas = 0;
            layers = 0;
        }
    }

    /** 255 everywhere: "miss" for every shape. */
    private static void clearLayers(int from, int to) {
        // One whole layer: 256 by 256 texels, 16 deep, 1,048,576 bytes.
        int layerBytes = RES * ROW * RES * ROW * RES;
        // Freed in finally even if a GL call throws.
        ByteBuffer far = MemoryUtil.memAlloc(layerBytes);
        try (PixelTransfer transfer = PixelTransfer.stateOnly()) {
            MemoryUtil.memSet(far, 0xFF);
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, atlas);
            transfer.unpackAlignment(1);
            for (int layer = from; layer < to; layer++) {
                GL12C.glTexSubImage3D(GL12C.GL_TEXTURE_3D, 0, 0, 0, layer * RES,
                        RES * ROW, RES * ROW, RES, GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, far);
            }
        } finally {
            MemoryUtil.memFree(far);
        }
    }

    private static void uploadSlot(int slot, byte[] bytes) {
        // Tile i sits at column i % 16, row (i / 16) % 16 and layer i / 256. Example: slot 302
        // gives i = 300 and offsets x 192, y 32, z 16.
        int i = slot - FIRST_SLOT;
        if (upload == null) upload = MemoryUtil.memAlloc(RES * RES * RES);
        // clear then flip leave position 0 and limit at the 4096 tile bytes.
        upload.clear();
        upload.put(bytes).flip();
        try (PixelTransfer transfer = PixelTransfer.stateOnly()) {
            GL11C.glBindTexture(GL12C.GL_TEXTURE_3D, atlas);
            transfer.unpackAlignment(1);
            GL12C.glTexSubImage3D(GL12C.GL_TEXTURE_3D, 0,
                    i % ROW * RES, i / ROW % ROW * RES, i / LAYER_SLOTS * RES,
                    RES, RES, RES, GL11C.GL_RED, GL11C.GL_UNSIGNED_BYTE, upload);
        }
    }

    /** One line of the overlay. */
    static String status() {
        // Example: 40 shapes, 3 queued and 250000 ns give "detail 40 shapes, 3 to bake (250 us a
        // frame baking)".
        return String.format("detail %d shapes%s (%.0f us a frame baking)",
                slotCount(), queue.isEmpty() ? "" : ", " + queue.size() + " to bake", bakeNanos / 1_000D);
    }

    /** Bakes queued shapes within the per-frame budget. */
    static void update() {
        // With an empty queue it returns before timing, so the shown average keeps its last value.
        if (queue.isEmpty()) return;
        long start = System.nanoTime();
        // The do-while bakes at least one slice per call even when no time is left; a slice is the
        // smallest step.
        do {
            Bake bake = queue.peek();
            bake.layer();
            if (bake.done()) {
                // A finished tile leaves the queue, is kept in baked for later refills and is
                // uploaded at once.
                queue.poll();
                byte[] bytes = bake.bytes();
                baked.set(bake.slot - FIRST_SLOT, bytes);
                uploadSlot(bake.slot, bytes);
            }
        } while (!queue.isEmpty() && System.nanoTime() - start < BAKE_NANOS);
        long nanos = System.nanoTime() - start;
        // Exponential average seeded by the first sample. Example: 200000 followed by a 400000
        // frame gives 220000.
        bakeNanos = bakeNanos == 0 ? nanos : (long) (bakeNanos * 0.9 + nanos * 0.1);
    }
}
