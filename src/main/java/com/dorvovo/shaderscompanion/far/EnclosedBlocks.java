/*
 * Finds opaque blocks whose six neighbours are also opaque and overwrites them, section by
 * section, with the most frequent id among that section's enclosed blocks, returning masks of what
 * changed. hide works in two passes: it builds an opacity grid per section from the cached
 * opaque(id), then runs the enclosure test and the majority vote, rewriting the caller's arrays in
 * place. The opacity cache is a shared array that grows on demand, read without locking and
 * written under the class lock.
 */
package com.dorvovo.shaderscompanion.far;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Replaces solid blocks enclosed by opaque neighbours with one common block id, so the
 * column compresses better.
 */
final class EnclosedBlocks {
    /**
     * A new array slot is 0, so unfilled cache entries read as UNKNOWN.
     */
    private static final byte UNKNOWN = 0, OPEN = 1, OPAQUE = 2;
    /** Cached opacity per block state id. */
    private static volatile byte[] opacity = new byte[0];

    private EnclosedBlocks() {}

    /**
     * Replaces the enclosed opaque blocks in {@code states} — one state-id matrix per section,
     * bottom to top, null for a section without blocks — with the most common id among its
     * section's enclosed blocks. A block counts as enclosed when it is opaque and so are its
     * neighbours within the section (the section's sides count as covered) and the blocks
     * below and above, which at a section's bottom or top come from the adjacent section;
     * the level's bottom counts as covered, a missing section as open. Returns one array per
     * section, true where a block was replaced, null where none was.
     */
    static boolean[][] hide(int[][] states) {
        final int N = states.length;
        // All opacity grids are built before any rewriting, so a replacement never changes another
        // block's enclosure test.
        boolean[][] opaque = new boolean[N][];
        for (int s = 0; s < N; ++s) {
            if (states[s] == null) continue;
            boolean[] o = new boolean[4096];
            int[] ids = states[s];
            for (int i = 0; i < 4096; ++i) o[i] = opaque(ids[i]);
            opaque[s] = o;
        }
        boolean[][] out = new boolean[N][];
        int[] votes = new int[0], seen = new int[0];
        for (int s = 0; s < N; ++s) {
            boolean[] opaq = opaque[s];
            if (opaq == null) continue;
            boolean[] m = null;
            for (int i = 0; i < 4096; ++i) {
                if (!opaq[i]) continue;
                int x = i & 15, z = (i >> 4) & 15, y = i >> 8;
                // The section's sides count as covered: at x = 0 the x - 1 check is skipped, and
                // likewise at the other edges.
                if (!((x <= 0 || opaq[i - 1]) && (x >= 15 || opaq[i + 1])
                        && (z <= 0 || opaq[i - 16]) && (z >= 15 || opaq[i + 16]))) continue;
                // At y = 0 the block below sits at the same x, z but y = 15 of the section below,
                // which is i + 0xF00 (15 * 256). The lowest section counts as covered.
                boolean below = y > 0 ? opaq[i - 256]
                        : s == 0 || opaque[s - 1] != null && opaque[s - 1][i + 0xF00];
                if (!below) continue;
                // At y = 15, i - 0xF00 is y = 0 of the section above; the top section, or a
                // missing one above, counts as open.
                boolean above = y < 15 ? opaq[i + 256]
                        : s + 1 < N && opaque[s + 1] != null && opaque[s + 1][i - 0xF00];
                if (!above) continue;
                if (m == null) m = new boolean[4096];
                m[i] = true;
            }
            if (m == null) continue;
            int[] ids = states[s];
            // Majority by linear scan — a palette is a handful of entries at most.
            int distinct = 0;
            for (int i = 0; i < 4096; ++i) {
                if (!m[i]) continue;
                // seen and votes are reused across sections; distinct restarts at 0, so stale
                // entries past it are ignored.
                int id = ids[i], slot = 0;
                while (slot < distinct && seen[slot] != id) ++slot;
                if (slot == distinct) {
                    if (distinct == seen.length) {
                        seen = Arrays.copyOf(seen, Math.max(16, distinct * 2));
                        votes = Arrays.copyOf(votes, seen.length);
                    }
                    seen[distinct] = id; votes[distinct++] = 0;
                }
                ++votes[slot];
            }
            // m has at least one true entry here, so slot 0 always exists; on a tie the first-seen
            // id wins.
            int common = seen[0], count = votes[0];
            for (int slot = 1; slot < distinct; ++slot)
                if (votes[slot] > count) { count = votes[slot]; common = seen[slot]; }
            // Every enclosed block takes the common id, including ones that already had it, so the
            // mask also marks blocks whose id is unchanged.
            for (int i = 0; i < 4096; ++i) if (m[i]) ids[i] = common;
            out[s] = m;
        }
        return out;
    }

    /**
     * Whether the block state with this id is a full solid block, cached per id. Unknown
     * ids and states whose check throws count as not opaque.
     */
    private static boolean opaque(int id) {
        // Reading the volatile once gives one consistent array for this lookup without locking.
        byte[] t = opacity;
        if (id >= 0 && id < t.length && t[id] != UNKNOWN) return t[id] == OPAQUE;
        // An id the registry does not resolve counts as open, so it is never hidden.
        BlockState state = Block.f_49791_.m_7942_(id);
        boolean opaque;
        try {
            opaque = state != null && state.m_60804_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        } catch (RuntimeException e) {
            opaque = false;
        }
        // Negative ids are never cached.
        if (id >= 0) synchronized (EnclosedBlocks.class) {
            // Re-reads under the lock so another thread's growth is not lost. The array grows to
            // the largest of id + 1, 1024 and Block.f_49791_.m_13562_().
            t = opacity;
            if (id >= t.length) t = Arrays.copyOf(t, Math.max(id + 1, Math.max(1024, Block.f_49791_.m_13562_())));
            t[id] = opaque ? OPAQUE : OPEN;
            // Publishing through the volatile makes the grown array visible to later unlocked
            // reads.
            opacity = t;
        }
        return opaque;
    }
}
