/*
 * Marks the cells of a 16³ section that have an opaque block on all six sides, then rewrites the
 * opaque ones among them to one common id with zero light. prepare must run first: it fills a
 * padded grid from the incoming ids and from the stored level-zero nodes around the section.
 * normalize and late both read that grid. invalidateOpened and late instead work on stored
 * neighbours, either marking them stale or rewriting their blocks. A one-entry node cache is
 * shared by all lookups and is reset at the start or end of each pass.
 */
package com.dorvovo.shaderscompanion.client.far;

import java.util.Arrays;

/**
 * Finds the blocks of a section that are enclosed by opaque blocks on all six sides and faces
 * them with one common opaque block, so stored nodes compress better.
 */
final class HiddenVoxels {
    /**
     * P is 16 cells plus one border cell on each side. A step of 1 moves in x, P moves in z and PP
     * moves in y, so gridIndex(-1,-1,-1) is 0 and gridIndex(16,16,16) is 5831, the last of the 18³
     * cells.
     */
    private static final int P = 18;
    private static final int PP = P * P;

    private final FarNodes nodes;
    /** The grid below: a 16³ section with a one-block border, indexed x + 1 + P * (z + 1 + P * (y + 1)). */
    private final boolean[] grid = new boolean[P * P * P];
    /** The answer below: the 4096 cells of the section proper, x-fastest. */
    private final boolean[] hidden = new boolean[4096];
    /** Per-id count of hidden opaque voxels, cleared again after each use. */
    private int[] votes = new int[256];
    /**
     * These are the ids whose vote went from zero to one in the current normalize call. A section
     * has at most 4096 hidden cells, so 4096 entries always suffice.
     */
    private final int[] touched = new int[4096];
    /**
     * Single-entry cache of nodes.peek, keyed by the level-zero key. A null lastNode is cached as
     * well, so a missing node is not looked up again until the key changes or lastValid is
     * cleared.
     */
    private long lastKey;
    private Node lastNode;
    private boolean lastValid;

    HiddenVoxels(FarNodes nodes) {
        this.nodes = nodes;
    }

    private static int gridIndex(int x, int y, int z) {
        return x + 1 + P * (z + 1 + P * (y + 1));
    }

    /**
     * Bit 0x10 of the per-id flags is what every opacity test in this class checks.
     */
    private boolean opaque(int id) {
        return (nodes.flags(id) & FarNodes.OPAQUE) != 0;
    }

    /**
     * Level-zero nodes span 32 blocks, so a world coordinate shifted right by 5 is the node
     * coordinate. For example, wx = -1 gives node -1.
     */
    private Node nodeAt(int wx, int wy, int wz) {
        long key = Node.key(0, wx >> 5, wy >> 5, wz >> 5);
        if (!lastValid || key != lastKey) {
            lastKey = key;
            lastNode = nodes.peek(key);
            lastValid = true;
        }
        return lastNode;
    }

    /** Whether the stored level-zero node at a world position holds an opaque block there; no node counts as not opaque. */
    private boolean storedOpaque(Node near, int wx, int wy, int wz) {
        // The near node is used directly when it contains the position, which skips the cache.
        // Otherwise the lookup goes through nodeAt. The low five bits give the local coordinate,
        // so wx = -1 maps to local 31.
        Node n = near != null && (wx >> 5) == near.x && (wy >> 5) == near.y
                && (wz >> 5) == near.z ? near : nodeAt(wx, wy, wz);
        return n != null && opaque(n.state(Node.index(wx & 31, wy & 31, wz & 31)));
    }

    // --- ingestion ---

    /**
     * Fills the grid for a section about to be ingested: the section's own blocks plus its
     * one-block border, read from the nodes already stored around it. A section without any
     * opaque block gets an empty border.
     */
    void prepare(int sx, int sy, int sz, int[] ids) {
        // The cache may hold a node looked up during an earlier pass, so it is cleared before any
        // lookup.
        lastValid = false;
        boolean any = false;
        // ids is read x-fastest, then z, then y, with i counting through all 4096 cells. normalize
        // and invalidateOpened index ids in the same order.
        for (int i = 0, y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                int row = gridIndex(0, y, z);
                for (int x = 0; x < 16; x++, i++) {
                    boolean o = opaque(ids[i]);
                    grid[row + x] = o;
                    any |= o;
                }
            }
        }
        // Section coordinates are in units of 16 blocks. Shifting left by 4 gives the section's
        // minimum block corner.
        int bx = sx << 4;
        int by = sy << 4;
        int bz = sz << 4;
        // Sections are 16-aligned and nodes are 32-aligned, so each one-block layer just outside a
        // face lies inside a single node. One corner lookup per face therefore gives a hint that
        // storedOpaque can use for every cell of that face.
        Node west = nodeAt(bx - 1, by, bz);
        Node east = nodeAt(bx + 16, by, bz);
        Node down = nodeAt(bx, by - 1, bz);
        Node up = nodeAt(bx, by + 16, bz);
        Node north = nodeAt(bx, by, bz - 1);
        Node south = nodeAt(bx, by, bz + 16);
        // a and b sweep the 256 cells of all six faces at once. The grid's edge and corner cells
        // are never written, because hidden cells only read their face neighbours.
        for (int a = 0; a < 16; a++) {
            for (int b = 0; b < 16; b++) {
                // A section with no opaque block can have no hidden cell. Its border is simply
                // cleared, without any node reads.
                if (!any) {
                    grid[gridIndex(-1, a, b)] = grid[gridIndex(16, a, b)] = grid[gridIndex(a, -1, b)]
                            = grid[gridIndex(a, 16, b)] = grid[gridIndex(a, b, -1)] = grid[gridIndex(a, b, 16)]
                            = false;
                    continue;
                }
                grid[gridIndex(-1, a, b)] = storedOpaque(west, bx - 1, by + a, bz + b);
                grid[gridIndex(16, a, b)] = storedOpaque(east, bx + 16, by + a, bz + b);
                grid[gridIndex(a, -1, b)] = storedOpaque(down, bx + a, by - 1, bz + b);
                grid[gridIndex(a, 16, b)] = storedOpaque(up, bx + a, by + 16, bz + b);
                grid[gridIndex(a, b, -1)] = storedOpaque(north, bx + a, by + b, bz - 1);
                grid[gridIndex(a, b, 16)] = storedOpaque(south, bx + a, by + b, bz + 16);
            }
        }
    }

    /**
     * Replaces every opaque block hidden on all six sides by the most common hidden opaque block,
     * zeroing its light byte.
     *
     * @return how many voxels were replaced.
     */
    int normalize(int[] ids, byte[] light) {
        // best is the highest vote so far and fill is the id that reached it. fill stays 0 when no
        // hidden cell holds an opaque id.
        int best = 0;
        int fill = 0;
        int distinct = 0;
        int count = 0;
        int i = 0;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                int row = gridIndex(0, y, z);
                for (int x = 0; x < 16; x++, i++) {
                    int c = row + x;
                    // c±1 are the x neighbours, c±P the z neighbours and c±PP the y neighbours.
                    // The border layer from prepare makes these six reads valid for every cell of
                    // the section.
                    boolean h = grid[c - 1] && grid[c + 1] && grid[c - P] && grid[c + P] && grid[c - PP]
                            && grid[c + PP];
                    hidden[i] = h;
                    if (!h) {
                        continue;
                    }
                    // count includes hidden cells whose own id is not opaque. Those cells are
                    // recorded in hidden but neither vote nor get replaced.
                    count++;
                    int id = ids[i];
                    if (!opaque(id)) {
                        continue;
                    }
                    // Ids beyond the array grow it to at least twice its size, or to id + 1 if
                    // that is larger.
                    if (id >= votes.length) {
                        votes = Arrays.copyOf(votes, Math.max(id + 1, votes.length * 2));
                    }
                    // Only an id's first vote records it in touched, so each distinct id appears
                    // there once.
                    if (votes[id]++ == 0) {
                        touched[distinct++] = id;
                    }
                    // The comparison is strict, so in a tie the id that reached that count first
                    // keeps the fill. For example, if ids 5 and 7 both end with 3 votes, whichever
                    // got its third vote earlier wins.
                    if (votes[id] > best) {
                        best = votes[id];
                        fill = id;
                    }
                }
            }
        }
        // Only the touched ids are reset. This returns votes to all zeros for the next call
        // without clearing the whole array.
        for (int k = 0; k < distinct; k++) {
            votes[touched[k]] = 0;
        }
        if (count == 0 || fill == 0) {
            return 0;
        }
        int replaced = 0;
        for (i = 0; i < 4096; i++) {
            // Cells that already hold fill with zero light are left alone, so the returned count
            // reflects real changes only.
            if (hidden[i] && opaque(ids[i]) && (ids[i] != fill || light[i] != 0)) {
                ids[i] = fill;
                light[i] = 0;
                replaced++;
            }
        }
        return replaced;
    }

    /**
     * For each face of the section, looks for a block that is opaque in the stored node but no
     * longer opaque in the new ids, with an opaque stored block right across the face. Such a
     * neighbouring section may have hidden blocks that are now exposed, so it is marked stale.
     *
     * @return how many neighbouring sections were marked.
     */
    int invalidateOpened(int sx, int sy, int sz, Node own, int[] ids) {
        // own is the stored level-zero node holding this section. The low bit of each section
        // coordinate picks its half of the node; for example, sy = 3 gives oy = 16.
        int marked = 0;
        int ox = (sx & 1) * 16;
        int oy = (sy & 1) * 16;
        int oz = (sz & 1) * 16;
        // axis = face >> 1 selects x, y or z, and the low bit selects the high side. So face 3 is
        // +y, with layer 15 and dy = 1.
        for (int face = 0; face < 6; face++) {
            int axis = face >> 1;
            boolean high = (face & 1) != 0;
            int layer = high ? 15 : 0;
            int dx = axis == 0 ? (high ? 1 : -1) : 0;
            int dy = axis == 1 ? (high ? 1 : -1) : 0;
            int dz = axis == 2 ? (high ? 1 : -1) : 0;
            Node neighbour = null;
            // This is the neighbour section's slot within its own node.
            int slot = Node.sectionSlot(sx + dx, sy + dy, sz + dz);
            boolean looked = false;
            boolean stale = false;
            faceScan:
            for (int a = 0; a < 16; a++) {
                for (int b = 0; b < 16; b++) {
                    // For the x axis, a runs over y and b over z. For y, a is x and b is z. For z,
                    // a is x and b is y.
                    int x = axis == 0 ? layer : a;
                    int y = axis == 1 ? layer : (axis == 0 ? a : b);
                    int z = axis == 2 ? layer : b;
                    int i = x + 16 * (z + 16 * y);
                    // Only blocks that are opaque in the stored node but not in the new ids count
                    // as opened. Every other cell of the face is skipped.
                    if (!opaque(own.state(Node.index(ox + x, oy + y, oz + z))) || opaque(ids[i])) {
                        continue;
                    }
                    if (!looked) {
                        // The neighbouring section is only looked up once, and skipped when it holds no data.
                        looked = true;
                        // Addition binds tighter than the shift, so this is (sx + dx) >> 1. The
                        // neighbour's node coordinate is derived from the neighbour section, not
                        // from this one.
                        neighbour = nodes.levelZeroIfStored(sx + dx >> 1, sy + dy >> 1, sz + dz >> 1);
                        if (neighbour == null || neighbour.sectionHash[slot] == 0L
                                || neighbour.sectionHash[slot] == FarNodes.STALE) {
                            break faceScan;
                        }
                    }
                    // This is the world position just across the face, inside the neighbour
                    // section.
                    int wx = (sx << 4) + x + dx;
                    int wy = (sy << 4) + y + dy;
                    int wz = (sz << 4) + z + dz;
                    if (opaque(neighbour.state(Node.index(wx & 31, wy & 31, wz & 31)))) {
                        stale = true;
                        break faceScan;
                    }
                }
            }
            if (stale) {
                nodes.markStale(neighbour, slot, sx + dx, sy + dy, sz + dz);
                marked++;
            }
        }
        // Lookups in this pass went through nodes directly, but the cache is still cleared so the
        // next pass starts fresh.
        lastValid = false;
        return marked;
    }

    /**
     * For each stored neighbouring section, faces the blocks just across this section's opaque
     * border that are now enclosed by stored opaque blocks with the block behind them.
     *
     * @return how many voxels were changed.
     */
    int late(int sx, int sy, int sz) {
        // Clears the one-entry cache, since any node it holds was looked up during an earlier
        // pass.
        lastValid = false;
        int changed = 0;
        for (int face = 0; face < 6; face++) {
            int axis = face >> 1;
            boolean high = (face & 1) != 0;
            int layer = high ? 15 : 0;
            int dx = axis == 0 ? (high ? 1 : -1) : 0;
            int dy = axis == 1 ? (high ? 1 : -1) : 0;
            int dz = axis == 2 ? (high ? 1 : -1) : 0;
            int nsx = sx + dx;
            int nsy = sy + dy;
            int nsz = sz + dz;
            // Neighbour sections whose node is absent or whose slot hash is 0 are skipped.
            Node n = nodes.peek(Node.key(0, nsx >> 1, nsy >> 1, nsz >> 1));
            if (n == null || n.sectionHash[Node.sectionSlot(nsx, nsy, nsz)] == 0) {
                continue;
            }
            boolean nodeChanged = false;
            for (int a = 0; a < 16; a++) {
                for (int b = 0; b < 16; b++) {
                    int x = axis == 0 ? layer : a;
                    int y = axis == 1 ? layer : (axis == 0 ? a : b);
                    int z = axis == 2 ? layer : b;
                    // The face layer of the grid still holds this section's opacity from prepare.
                    // prepare must therefore have run for the same section.
                    if (!grid[gridIndex(x, y, z)]) {
                        continue;
                    }
                    // u is the block just across the face, in the neighbour. f is the block one
                    // step further along the same direction, still inside that 16-block section.
                    int ux = (sx << 4) + x + dx;
                    int uy = (sy << 4) + y + dy;
                    int uz = (sz << 4) + z + dz;
                    int fx = ux + dx;
                    int fy = uy + dy;
                    int fz = uz + dz;
                    // The block behind u is checked first, because its id is the one u will take.
                    if (!storedOpaque(n, fx, fy, fz)) {
                        continue;
                    }
                    // These are the four sides perpendicular to the face. Together with this
                    // section's opaque block and f, they close all six sides of u. Cells at the
                    // face edges can reach into other nodes, and storedOpaque then falls back to
                    // nodeAt.
                    boolean all = axis == 0
                            ? (storedOpaque(n, ux, uy - 1, uz) && storedOpaque(n, ux, uy + 1, uz)
                            && storedOpaque(n, ux, uy, uz - 1) && storedOpaque(n, ux, uy, uz + 1))
                            : axis == 1
                            ? (storedOpaque(n, ux - 1, uy, uz) && storedOpaque(n, ux + 1, uy, uz)
                            && storedOpaque(n, ux, uy, uz - 1) && storedOpaque(n, ux, uy, uz + 1))
                            : (storedOpaque(n, ux - 1, uy, uz) && storedOpaque(n, ux + 1, uy, uz)
                            && storedOpaque(n, ux, uy - 1, uz) && storedOpaque(n, ux, uy + 1, uz));
                    if (!all) {
                        continue;
                    }
                    // The block is enclosed on all sides: face it with the block behind it.
                    int fill = n.state(Node.index(fx & 31, fy & 31, fz & 31));
                    int at = Node.index(ux & 31, uy & 31, uz & 31);
                    int was = n.state(at);
                    // Non-opaque blocks, and blocks that already equal fill with zero light, are
                    // not counted as changes.
                    if (!opaque(was) || (was == fill && n.light(at) == 0)) {
                        continue;
                    }
                    // nodes.expand(n) is called before the state and light arrays are written
                    // directly.
                    nodes.expand(n);
                    n.state[at] = fill;
                    n.light[at] = 0;
                    nodeChanged = true;
                    changed++;
                }
            }
            // The node is reported once, after its whole face has been processed, rather than once
            // per changed voxel.
            if (nodeChanged) {
                nodes.changedWithoutIngest(n);
            }
        }
        return changed;
    }

}
