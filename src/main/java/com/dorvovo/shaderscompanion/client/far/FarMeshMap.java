/*
 * Builds a top-down map of one level's terrain from the up-facing quads the far mesher produces,
 * and checks those quads against what the stored voxels say the top should be and against LodMap's
 * own choice of top. For every node over the area, from the top layer down, the node is meshed and
 * its up quads are painted into per-column arrays, and then its voxels are scanned with the
 * mesher's own classification to find the expected top. The per-column arrays are then tallied
 * into agreement counts and shaded into an image. A small cache of map colours by state id is
 * shared by the scan, the tally and the shading.
 */
package com.dorvovo.shaderscompanion.client.far;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Renders the terrain map out of the far meshes instead of out of the stored voxels, and
 * compares the meshes' tops against the voxels and against LodMap's choice of top.
 */
final class FarMeshMap {
   private static final int UNKNOWN_COLOUR = 0x3A3A3A;
   /** No surface found in a column. */
   private static final int NONE = Integer.MIN_VALUE;

   private FarMeshMap() { }

   /**
    * Meshes every stored node of {@code level} over the given area, draws the up-facing
    * quads as a map into {@code file}, and returns a summary of how the meshes agree with
    * the voxels they were built from.
    */
   static String write(FarNodes store, int level, int minX, int minZ, int widthX, int widthZ, Path file) throws IOException {
      // Kept for the total time in milliseconds at the end of the summary.
      long start = System.nanoTime();
      FarMesher.Mesher mesher = new FarMesher.Mesher(4L << 20);
      FarMesher.Pool pool = new FarMesher.Pool();
      // One voxel of this level spans 2^level blocks; level 2 gives 4.
      int voxel = 1 << level;
      // The block area becomes voxel columns, with floorDiv so negative coordinates round down:
      // minX -5, widthX 10 and voxel 4 give vx0 -2, and the last block 4 falls in voxel 1, so w is
      // 4.
      int vx0 = Math.floorDiv(minX, voxel);
      int vz0 = Math.floorDiv(minZ, voxel);
      int w = Math.max(1, Math.floorDiv(minX + widthX - 1, voxel) - vx0 + 1);
      int h = Math.max(1, Math.floorDiv(minZ + widthZ - 1, voxel) - vz0 + 1);
      // A node is 32 voxels on a side, so at level 1 it is 64 blocks tall; nodeY0..nodeY1 are the
      // node layers that cover store.minY to maxY - 1.
      int nodeBlocks = Node.SIZE << level;
      int nodeY0 = Math.floorDiv(store.minY, nodeBlocks);
      int nodeY1 = Math.floorDiv(store.maxY - 1, nodeBlocks);
      int n = w * h;
      // Per column: the highest up-facing quad and its palette entry, and the highest
      // non-water up-facing quad, which gives a water column its depth.
      int[] meshTop = new int[n], meshEntry = new int[n], meshFloor = new int[n];
      Arrays.fill(meshTop, NONE);
      Arrays.fill(meshFloor, NONE);
      // What a top face should be in each column, scanned straight out of the node.
      int[] expectTop = new int[n], expectId = new int[n], lastClass = new int[n];
      boolean[] underUnknown = new boolean[n];
      Arrays.fill(expectTop, NONE);
      // The space above the first scanned voxel counts as class 1, so the top voxel's face test
      // has something to compare against.
      Arrays.fill(lastClass, FarMesher.AIR);
      // LodMap's top: the first non-air, non-unknown state with a map colour.
      int[] lodId = new int[n], lodClass = new int[n];
      Arrays.fill(lodId, -1);
      int waterId = store.waterId();
      byte[] classes = store.meshClasses();
      int classCount = store.states.size();
      // Cave filling is applied only from FarMesher.fillFromLevel upward, the same condition the
      // classification below needs in order to match the mesher.
      boolean fill = store.caveFill && level >= FarMesher.fillFromLevel;
      // Map colours cached by state id; -1 is not yet looked up.
      int[] mapColours = new int[classCount + 16];
      Arrays.fill(mapColours, -1);

      // The node columns, 32 voxels each, that overlap the voxel area.
      int nx0 = Math.floorDiv(vx0, 32), nz0 = Math.floorDiv(vz0, 32);
      int nx1 = Math.floorDiv(vx0 + w - 1, 32), nz1 = Math.floorDiv(vz0 + h - 1, 32);
      int meshed = 0, empty = 0, absent = 0;
      long quads = 0, upQuads = 0, meshNanos = 0;
      for (int nz = nz0; nz <= nz1; nz++) {
         for (int nx = nx0; nx <= nx1; nx++) {
            // Going top down is what lets a column finished in a higher node be skipped in every
            // lower one.
            for (int ny = nodeY1; ny >= nodeY0; ny--) {
               long key = Node.key(level, nx, ny, nz);
               MeshJob job = MeshJob.make(store, key, 0L, k -> 0L, pool);
               if (job == MeshJob.ABSENT) {
                  absent++;
               } else if (job == MeshJob.EMPTY) {
                  empty++;
               } else {
                  long meshStart = System.nanoTime();
                  NodeMesh mesh;
                  try { mesh = mesher.mesh(job); }
                  catch (DataFormatException e) { throw new IOException(e); }
                  meshNanos += System.nanoTime() - meshStart;
                  // The job goes back to the pool only after meshing succeeded.
                  pool.give(job);
                  meshed++;
                  quads += mesh.quadCount;
                  // The up-facing quads, each painted over its footprint; the highest wins.
                  int from = mesh.rangeStart[2];
                  int to = from + mesh.rangeCount[2];
                  upQuads += to - from;
                  for (int q = from; q < to; q++) {
                     int w0 = mesh.quads[q * 2];
                     int entry = mesh.palette[NodeMesh.quadPalette(mesh.quads[q * 2 + 1])];
                     // Heights are in voxels of this level: the node's base layer times 32 plus
                     // the quad's height inside the node.
                     int y = ny * 32 + NodeMesh.quadY(w0);
                     boolean water = NodeMesh.paletteState(entry) == waterId;
                     // Clipped to the asked region.
                     int qx = nx * 32 + NodeMesh.quadX(w0) - vx0;
                     int qz = nz * 32 + NodeMesh.quadZ(w0) - vz0;
                     for (int dz = 0; dz < NodeMesh.quadHeight(w0); dz++) {
                        int pz = qz + dz;
                        if (pz < 0 || pz >= h) continue;
                        for (int dx = 0; dx < NodeMesh.quadWidth(w0); dx++) {
                           int px = qx + dx;
                           if (px < 0 || px >= w) continue;
                           int p = px + w * pz;
                           // Ties keep the quad painted first, which belongs to the higher node,
                           // since nodes come top down.
                           if (y > meshTop[p]) { meshTop[p] = y; meshEntry[p] = entry; }
                           // Water quads are left out so that meshFloor is the bed under any
                           // water.
                           if (!water && y > meshFloor[p]) meshFloor[p] = y;
                        }
                     }
                  }
               }
               // A node that is not stored reads as id 0 with light 0 throughout.
               Node node = store.read(level, nx, ny, nz);
               for (int lz = 0; lz < 32; lz++) {
                  int pz = nz * 32 + lz - vz0;
                  if (pz < 0 || pz >= h) continue;
                  for (int lx = 0; lx < 32; lx++) {
                     int px = nx * 32 + lx - vx0;
                     if (px < 0 || px >= w) continue;
                     int p = px + w * pz;
                     // Nodes come top down, so a column done in a higher node stays done.
                     if (expectTop[p] != NONE && lodId[p] >= 0) continue;
                     for (int ly = 31; ly >= 0; ly--) {
                        int i = Node.index(lx, ly, lz);
                        int id = node == null ? 0 : node.state(i);
                        int light = node == null ? 0 : node.light(i);
                        // The same classification the mesher makes for this voxel.
                        int c = FarMesher.voxelClass(id, light, classes, classCount, fill);
                        if (expectTop[p] == NONE) {
                           // A top face is expected where this voxel's class makes a face against
                           // the class directly above it; water and class-5 voxels are recorded as
                           // the water and stone ids.
                           if (FarMesher.face(c, lastClass[p])) {
                              expectTop[p] = ny * 32 + ly;
                              expectId[p] = c == FarMesher.WATER ? waterId : c == FarMesher.FILL ? store.stoneId() : id;
                           } else if (FarMesher.draws(c) && lastClass[p] == FarMesher.UNKNOWN) {
                              underUnknown[p] = true;
                           }
                           // The class above is tracked only until a top is found.
                           lastClass[p] = c;
                        }
                        if (lodId[p] < 0 && id != StateIds.UNKNOWN && id != StateIds.AIR
                           && mapColour(store, id, mapColours) != -2) {
                           lodId[p] = id;
                           lodClass[p] = c;
                        }
                        // The scan stops once both tops are known; otherwise it carries on into
                        // the next node down through lastClass.
                        if (expectTop[p] != NONE && lodId[p] >= 0) break;
                     }
                  }
               }
            }
         }
      }

      // The tally against the store's voxels.
      int match = 0, missing = 0, extra = 0, height = 0, state = 0, unknownOver = 0;
      // The tally against LodMap's top.
      int lodSame = 0, lodDecoration = 0, lodSeeThrough = 0, lodOther = 0;
      // Each pixel falls in exactly one bucket: 'no top on either side' and full agreement both
      // count as match, and height is checked before state. A pixel with mesh top 12 and expected
      // top 10 counts as height even if the states agree.
      for (int p = 0; p < n; p++) {
         int e = expectTop[p];
         // Counted apart from the buckets, so these pixels also appear in one of them.
         if (underUnknown[p]) unknownOver++;
         boolean hasMesh = meshTop[p] != NONE, hasExpect = e != NONE;
         if (!hasMesh && !hasExpect) match++;
         else if (!hasMesh) missing++;
         else if (!hasExpect) extra++;
         else if (meshTop[p] != e) height++;
         else if (NodeMesh.paletteState(meshEntry[p]) != expectId[p]) state++;
         else match++;
         // Only columns where both the mesh and LodMap found a top are compared; a LodMap top of
         // class 2 is compared as water.
         if (hasMesh && lodId[p] >= 0) {
            int lod = lodClass[p] == FarMesher.WATER ? waterId : lodId[p];
            int ms = NodeMesh.paletteState(meshEntry[p]);
            if (lod == ms) lodSame++;
            else if (lodClass[p] == FarMesher.AIR) lodDecoration++;
            else if (mapColour(store, ms, mapColours) == -2) lodSeeThrough++;
            else lodOther++;
         }
      }

      // Water is shaded by its depth, everything else by its height against the column to
      // the north.
      int fromTable = 0;
      try (var image = new NativeImage(w, h, false)) {
         for (int pz = 0; pz < h; pz++) {
            for (int px = 0; px < w; px++) {
               int p = px + w * pz;
               int rgb;
               // Without a mesh top the pixel is black where the store or LodMap still had
               // something, and grey only where neither did.
               if (meshTop[p] == NONE) rgb = expectTop[p] == NONE && lodId[p] < 0 ? UNKNOWN_COLOUR : 0;
               else {
                  int entry = meshEntry[p];
                  int s = NodeMesh.paletteState(entry);
                  // The colour table first, the map colour where it has none.
                  int colour = StateColors.upColour(s, NodeMesh.paletteBiome(entry));
                  if (colour >= 0) fromTable++;
                  else {
                     colour = mapColour(store, s, mapColours);
                     colour = colour < 0 ? 0xFF00FF : colour;
                  }
                  if (s == waterId) {
                     // Depth is the voxel difference times the voxel size; with no floor it counts
                     // as 64 blocks. At level 1, top 10 and floor 8 give 4 blocks, the brightest
                     // band.
                     int blocks = meshFloor[p] == NONE ? 64 : (meshTop[p] - meshFloor[p]) * voxel;
                     rgb = LodMapShade.shade(colour, blocks < 5 ? 255 : blocks < 10 ? 220 : blocks < 20 ? 180 : 135);
                  } else {
                     int north = pz > 0 ? meshTop[p - w] : NONE;
                     // With no northern column, as in the first row, or an equal one, brightness
                     // is 220; higher than north gives 255, lower gives 180.
                     int brightness = north == NONE || north == meshTop[p] ? 220 : meshTop[p] > north ? 255 : 180;
                     rgb = LodMapShade.shade(colour, brightness);
                  }
               }
               // Red is moved into the low byte and blue into bits 16 to 23, with alpha full:
               // 0x112233 becomes 0xFF332211.
               image.m_84988_(px, pz, 0xFF000000 | (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF);
            }
         }
         Files.createDirectories(file.getParent());
         image.m_85066_(file);
      }
      // The time per node is the mean mesh time in microseconds, 0 when nothing was meshed, and
      // the percentage is over all n pixels, not just meshed ones.
      return String.format("mesh map level %d: %d x %d voxels of %d blocks from %d, %d: %d nodes meshed (%d empty or uniform, %d not stored), %d quads (%d up), %.0f us a node; against the store's voxels: %d of %d pixels agree, %d missing, %d extra, %d at another height, %d another state (%d under unknown); against LodMap's top: %d the same, %d decorations the mesh leaves out, %d see-through blocks LodMap looks through, %d other; %d%% coloured from the colour table; %.0f ms",
         level, w, h, voxel, minX, minZ, meshed, empty, absent, quads, upQuads,
         meshed == 0 ? 0 : meshNanos / 1000.0 / meshed,
         match, n, missing, extra, height, state, unknownOver,
         lodSame, lodDecoration, lodSeeThrough, lodOther, Math.round(100.0 * fromTable / Math.max(1, n)),
         (System.nanoTime() - start) / 1e6);
   }

   /**
    * The map colour of a state, cached by id. -2 marks a block with no map colour; a state
    * the store cannot rebuild is magenta.
    */
   private static int mapColour(FarNodes store, int id, int[] cache) {
      // A hit is any cached value other than -1, including -2 and magenta.
      if (id < cache.length && cache[id] != -1) return cache[id];
      BlockState state = store.states.state(id);
      int colour;
      // An id the store cannot turn into a state is shown as magenta and cached like any other
      // result.
      if (state == null) colour = 0xFF00FF;
      else {
         MapColor map = state.m_284242_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
         colour = map == MapColor.f_283808_ ? -2 : map.f_283871_;
      }
      if (id < cache.length) cache[id] = colour;
      return colour;
   }

   /** Scales each channel of a colour by {@code brightness / 255}. */
   private static final class LodMapShade {
      /**
       * Integer division rounds down: a channel of 0xFF at brightness 180 becomes 180, and a
       * brightness of 255 leaves the colour unchanged.
       */
      static int shade(int rgb, int brightness) {
         int r = (rgb >> 16 & 0xFF) * brightness / 255;
         int g = (rgb >> 8 & 0xFF) * brightness / 255;
         int b = (rgb & 0xFF) * brightness / 255;
         return r << 16 | g << 8 | b;
      }
   }
}
