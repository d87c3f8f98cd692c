/*
 * Draws a top-down PNG of the stored nodes at one level, one pixel per voxel, for a block
 * rectangle. It walks the node columns covering the rectangle from top to bottom and records, per
 * pixel, the height and id of the first block with a drawable map colour. For water it also
 * records the depth below that block. A second pass shades each pixel and writes the image, and
 * the method returns a one-line report. Map colours are computed lazily per id and cached in an
 * array that lasts for one call.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * A top-down map image of the stored nodes at one level: each pixel is one voxel, coloured by
 * the map colour of its highest visible block. Land is shaded by relief against the pixel to
 * the north, water by its depth.
 */
final class LodMap {
    /** Colour of voxels no stored node covers (dark grey). */
    private static final int UNKNOWN_COLOUR = 0x3A3A3A;
    /** Colour of voxels covered by stored nodes without a visible block. */
    private static final int EMPTY_COLOUR = 0;
    /** Colour of ids without a block state (magenta). */
    private static final int UNKNOWN_BLOCK_COLOUR = 0xFF00FF;
    /**
     * Marks ids whose map colour is the constant MapColor.f_283808_; the column scan looks through
     * them. A value of -1 in the colour cache means not yet computed.
     */
    private static final int SEE_THROUGH = -2;

    private LodMap() {
    }

    /**
     * One PNG covering a block rectangle at a resolution level.
     *
     * @return a one-line report.
     */
    static String write(FarNodes nodes, int level, int minX, int minZ, int widthX, int widthZ, Path file)
            throws IOException {
        // voxel is the voxel side in blocks. For example, at level 2 with minX = -10 and widthX =
        // 20: voxel is 4, vx0 = floorDiv(-10, 4) = -3, the last voxel is floorDiv(9, 4) = 2, and w
        // = 6.
        int voxel = 1 << level;
        int vx0 = Math.floorDiv(minX, voxel);
        int vz0 = Math.floorDiv(minZ, voxel);
        int w = Math.max(1, Math.floorDiv(minX + widthX - 1, voxel) - vx0 + 1);
        int h = Math.max(1, Math.floorDiv(minZ + widthZ - 1, voxel) - vz0 + 1);

        // A node spans 32 voxels, which is 32 << level blocks. nodeY0..nodeY1 are the node rows
        // covering minY up to maxY - 1, found with floorDiv so negative heights round down.
        int nodeBlocks = 32 << level;
        int nodeY0 = Math.floorDiv(nodes.minY, nodeBlocks);
        int nodeY1 = Math.floorDiv(nodes.maxY - 1, nodeBlocks);

        int[] top = new int[w * h];
        int[] topId = new int[w * h];
        int[] depth = new int[w * h];
        // known: a node covers the voxel; top: the first block to tint
        boolean[] known = new boolean[w * h];
        Arrays.fill(top, Integer.MIN_VALUE);
        int[] colours = new int[nodes.states.size()];
        Arrays.fill(colours, -1);

        // The voxel range divided by 32 gives the node columns that overlap the image. Nodes only
        // partly inside are clipped per pixel below.
        int nx0 = Math.floorDiv(vx0, 32);
        int nz0 = Math.floorDiv(vz0, 32);
        int nx1 = Math.floorDiv(vx0 + w - 1, 32);
        int nz1 = Math.floorDiv(vz0 + h - 1, 32);
        int columnsWithNodes = 0;
        // The whole column is read before scanning, so waterDepth can walk down into nodes below
        // the one where the water surface is.
        Node[] column = new Node[nodeY1 - nodeY0 + 1];
        for (int nz = nz0; nz <= nz1; nz++) {
            for (int nx = nx0; nx <= nx1; nx++) {
                boolean any = false;
                for (int ny = nodeY1; ny >= nodeY0; ny--) {
                    column[ny - nodeY0] = nodes.read(level, nx, ny, nz);
                }
                for (int ny = nodeY1; ny >= nodeY0; ny--) {
                    Node node = column[ny - nodeY0];
                    // Nodes that are missing or have known == 0 contribute nothing and do not make
                    // the column count as stored.
                    if (node == null || node.known == 0) {
                        continue; // nothing stored for this node
                    }
                    any = true;
                    for (int lz = 0; lz < 32; lz++) {
                        int pz = nz * 32 + lz - vz0;
                        if (pz < 0 || pz >= h) {
                            continue;
                        }
                        for (int lx = 0; lx < 32; lx++) {
                            int px = nx * 32 + lx - vx0;
                            if (px < 0 || px >= w || top[px + w * pz] != Integer.MIN_VALUE) {
                                continue; // nodes go top-down: a higher node already settled this column
                            }
                            for (int ly = 31; ly >= 0; ly--) {
                                int id = node.state(Node.index(lx, ly, lz));
                                // Id 0 neither draws nor marks a pixel as known. Id 1 marks it
                                // known but is never drawn.
                                if (id == 0) {
                                    continue;
                                }
                                known[px + w * pz] = true;
                                if (id != 1 && colour(nodes, id, colours) != SEE_THROUGH) {
                                    // top holds the height in voxels, so relief shading compares
                                    // heights at the same level.
                                    top[px + w * pz] = ny * 32 + ly;
                                    topId[px + w * pz] = id;
                                    // Bit 2 of the per-id flags is what selects water, both here
                                    // and in the shading pass.
                                    if ((nodes.flags(id) & FarNodes.WATER) != 0) {
                                        depth[px + w * pz] = waterDepth(nodes, column, nodeY0, lx, ny * 32 + ly, lz, level);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                if (any) {
                    columnsWithNodes++;
                }
            }
        }

        int unknown = 0;
        int water = 0;
        // The try-with-resources closes the image even when writing the file fails.
        try (NativeImage image = new NativeImage(w, h, false)) {
            for (int pz = 0; pz < h; pz++) {
                for (int px = 0; px < w; px++) {
                    int i = px + w * pz;
                    int rgb;
                    if (top[i] == Integer.MIN_VALUE) {
                        rgb = known[i] ? EMPTY_COLOUR : UNKNOWN_COLOUR;
                        if (!known[i]) {
                            unknown++;
                        }
                    } else if ((nodes.flags(topId[i]) & FarNodes.WATER) != 0) {
                        water++; // water is shaded by depth
                        int blocks = depth[i] * voxel;
                        // Depth is converted to blocks first. For example, 3 water voxels at level
                        // 2 are 12 blocks, which gives brightness 180.
                        int brightness = blocks < 5 ? 255 : blocks < 10 ? 220 : blocks < 20 ? 180 : 135;
                        rgb = shade(colour(nodes, topId[i], colours), brightness);
                    } else {
                        // land is shaded by relief against the pixel to the north
                        int north = pz > 0 ? top[i - w] : Integer.MIN_VALUE;
                        // A pixel higher than its northern neighbour is brightened to 255, a lower
                        // one darkened to 180. The top row, pixels whose northern neighbour was
                        // not drawn, and equal heights all get 220.
                        int brightness = north == Integer.MIN_VALUE || north == top[i] ? 220 : top[i] > north ? 255 : 180;
                        rgb = shade(colour(nodes, topId[i], colours), brightness);
                    }
                    // The RGB value is repacked with red in the low byte and blue in bits 16 to
                    // 23, with the top byte set to full alpha.
                    image.m_84988_(px, pz, 0xFF000000 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF));
                }
            }
            Files.createDirectories(file.getParent());
            image.m_85066_(file);
        }
        // The unknown and water shares are rounded to whole percent of all w × h pixels.
        return String.format(
                "level %d: %d x %d voxels of %d blocks from %d, %d (%d node columns stored): %d%% unknown, %d%% water",
                level, w, h, voxel, minX, minZ, columnsWithNodes,
                Math.round(100.0 * unknown / (w * h)), Math.round(100.0 * water / (w * h)));
    }

    /** Water blocks from the given height down, walking the stored nodes until something else is met. */
    private static int waterDepth(FarNodes nodes, Node[] column, int nodeY0, int lx, int vy, int lz, int level) {
        // The walk is capped at max(2, 64 >> level) voxels. For example, level 3 allows 8 and
        // level 6 or above allows 2.
        int depth = 0;
        int limit = Math.max(2, 64 >> level);
        while (depth < limit) {
            int y = vy - depth;
            // floorDiv and floorMod keep negative heights in the right node and local row. A
            // height outside the column ends the walk.
            int ny = Math.floorDiv(y, 32) - nodeY0;
            Node node = ny >= 0 && ny < column.length ? column[ny] : null;
            if (node == null || (nodes.flags(node.state(Node.index(lx, Math.floorMod(y, 32), lz)))
                    & FarNodes.WATER) == 0) {
                break;
            }
            depth++;
        }
        return depth;
    }

    /**
     * colours has one entry per state id known when the call started, with -1 meaning not yet
     * looked up.
     */
    private static int colour(FarNodes nodes, int id, int[] colours) {
        if (colours[id] == -1) {
            colours[id] = colourOf(nodes, id);
        }
        return colours[id];
    }

    private static int colourOf(FarNodes nodes, int id) {
        BlockState state = nodes.states.state(id);
        if (state == null) {
            return UNKNOWN_BLOCK_COLOUR;
        }
        // The map colour is asked for at the origin with an empty block getter. That gives one
        // colour per state, independent of where the block actually stands.
        MapColor colour = state.m_284242_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        return colour == MapColor.f_283808_ ? SEE_THROUGH : colour.f_283871_;
    }

    /**
     * Each channel is scaled by brightness / 255. So 255 leaves a colour unchanged, and a channel
     * of 0xFF at brightness 180 becomes 180.
     */
    private static int shade(int rgb, int brightness) {
        int r = (rgb >> 16 & 0xFF) * brightness / 255;
        int g = (rgb >> 8 & 0xFF) * brightness / 255;
        int b = (rgb & 0xFF) * brightness / 255;
        return r << 16 | g << 8 | b;
    }
}
