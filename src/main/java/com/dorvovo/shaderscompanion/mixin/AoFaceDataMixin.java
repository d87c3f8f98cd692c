/*
 * Filters the light samples Sodium's smooth lighting reads for one face, so that light does not
 * bleed in through sealed openings. The HEAD injection on initLightData runs first for each face.
 * It records the cell in front of the face and that cell's block and sky light, and resets the
 * per-face counters. Every getLightmap call inside the same initLightData then passes through the
 * redirect, which numbers the samples in order and compares each one with the recorded cell. The
 * fields are per-instance scratch that only mean something between that HEAD call and the end of
 * the same initLightData, and the world lookups are done lazily, at most once per face.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.client.DoorLight;
import com.dorvovo.shaderscompanion.client.LightLeaks;

import me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps Sodium's smooth lighting from sampling light through closed doors and
 * similar sealed faces. Each light sample taken for a face is compared with the
 * cell in front of the face, and samples that jump too far in light next to a
 * closed door or a full block are left out.
 */
@Mixin(targets = "me.jellysquid.mods.sodium.client.model.light.smooth.AoFaceData", remap = false)
public abstract class AoFaceDataMixin {

    /**
     * False when LightLeaks.active was false or the face was skipped; the redirect then passes
     * every lightmap through untouched.
     */
    @Unique private boolean shaderscompanion$active;
    /**
     * Counts the getLightmap calls seen for the current face, so the order of Sodium's reads
     * decides which sample gets which number.
     */
    @Unique private int shaderscompanion$samples;
    /**
     * Reference block light of the face's cell, taken as the larger of the two block-light fields,
     * so a sample's gain is measured against the brighter one.
     */
    @Unique private int shaderscompanion$block;
    @Unique private int shaderscompanion$sky;
    /**
     * Floored at zero once computed; -1 means not yet computed, so the world is only queried after
     * a sample first exceeds the plain step limit.
     */
    @Unique private int shaderscompanion$extraLoss;
    /**
     * Three-state cache for the neighbour sweep: -1 unknown, 0 nothing found, 1 found.
     */
    @Unique private int shaderscompanion$shapeNear;
    @Unique private Direction shaderscompanion$direction;
    /**
     * Kept from the HEAD call because the redirect receives only the packed word and needs this to
     * reach the world.
     */
    @Unique private LightDataAccess shaderscompanion$cache;
    @Unique private final BlockPos.MutableBlockPos shaderscompanion$cell = new BlockPos.MutableBlockPos();
    /** Scratch for {@link #shaderscompanion$shapeNear}, separate from {@code
      * shaderscompanion$cell} which still holds the face's cell while the
      * neighbourhood is swept. */
    @Unique private final BlockPos.MutableBlockPos shaderscompanion$near = new BlockPos.MutableBlockPos();

    /** Remembers the cell in front of the face and its light before the samples are read. */
    @Inject(method = "initLightData", at = @At("HEAD"))
    private void shaderscompanion$faceCell(LightDataAccess cache, BlockPos pos, Direction direction, boolean offset, CallbackInfo ci) {
        // Read once per face, so a change to LightLeaks.active partway through a face cannot leave
        // only some of its samples filtered.
        shaderscompanion$active = LightLeaks.active;
        if (!shaderscompanion$active) return;

        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        // Only offset faces shift the looked-up cell; otherwise the cell is pos itself.
        if (offset) {
            x += direction.m_122429_();
            y += direction.m_122430_();
            z += direction.m_122431_();
        }

        // One packed word holds all the light fields of the cell, and every later comparison
        // unpacks from this single lookup.
        int word = cache.get(x, y, z);
        // An offset face whose cell is full and opaque is left alone.
        if (offset && LightDataAccess.unpackFO(word)) {
            shaderscompanion$active = false;
            return;
        }
        // Reset per face; the redirect's sample numbering starts from this zero.
        shaderscompanion$samples = 0;
        shaderscompanion$block = Math.max(LightDataAccess.unpackBL(word), LightDataAccess.unpackLU(word));
        shaderscompanion$sky = LightDataAccess.unpackSL(word);
        // -1 marks both lazy values as not yet computed for this face.
        shaderscompanion$extraLoss = -1;
        shaderscompanion$shapeNear = -1;
        shaderscompanion$direction = direction;
        shaderscompanion$cache = cache;
        // Stored so the redirect and the neighbour sweep can still look around this cell after
        // this method returns.
        shaderscompanion$cell.m_122178_(x, y, z);
    }

    /**
     * Per-sample leak fix. A sample that gains more light over the face's own
     * cell than the allowed steps (plus the cell's own light loss) is dropped
     * when a closed door sits in the cell or a full block is next to it.
     */
    @Redirect(method = "initLightData", at = @At(value = "INVOKE",
            target = "Lme/jellysquid/mods/sodium/client/model/light/data/LightDataAccess;getLightmap(I)I"))
    private int shaderscompanion$lightThroughOpenSides(int word) {
        int lightmap = LightDataAccess.getLightmap(word);
        // When inactive, every sample is returned exactly as unpacked.
        if (!shaderscompanion$active) return lightmap;

        // Post-increment: the first read is sample 0, the next is sample 1, and so on.
        int sample = shaderscompanion$samples++;
        if (sample == 0) return lightmap; // the face's own cell is not suspect
        // The first four samples are one step away, the rest two.
        int steps = sample <= 4 ? 1 : 2;
        // Gain over the reference: a sample with block light 12 against a cell at 9 gives +3, and
        // darker samples give negative gains that always pass the next test.
        int block = Math.max(LightDataAccess.unpackBL(word), LightDataAccess.unpackLU(word)) - shaderscompanion$block;
        int sky = LightDataAccess.unpackSL(word) - shaderscompanion$sky;
        // Example: sample 5 uses steps 2, so a sample at block +2 and sky +1 is kept without
        // touching the world.
        if (block <= steps && sky <= steps) return lightmap;
        BlockAndTintGetter world = shaderscompanion$cache.getWorld();
        // Computed only once a sample has failed the cheap test, then reused for the rest of the
        // face's samples.
        if (shaderscompanion$extraLoss < 0) {
            BlockState local = world.m_8055_(shaderscompanion$cell);
            shaderscompanion$extraLoss = Math.max(0, local.m_60739_(world, shaderscompanion$cell) - 1);
        }
        // With an extra loss of 1, sample 2 (steps 1) keeps gains up to +2 here.
        if (block <= steps + shaderscompanion$extraLoss && sky <= steps + shaderscompanion$extraLoss) return lightmap;

        // A sample is dropped only when its gain still exceeds the limit and either a closed door
        // is recorded at the cell or the neighbour sweep finds a match; the sweep runs only when
        // no door is found.
        if (!DoorLight.closedDoorAt(shaderscompanion$cell.m_121878_())
                && !shaderscompanion$shapeNear(world)) return lightmap;

        LightLeaks.closedSamples.increment();
        // The first read skips the decrement once the budget is spent, and the result of
        // getAndDecrement still decides, in case the last slot was taken between the two calls.
        if (LightLeaks.logBudget.get() > 0 && LightLeaks.logBudget.getAndDecrement() > 0) {
            BlockState inCell = world.m_8055_(shaderscompanion$cell);
            ShadersCompanion.LOGGER.info(
                    "Light leak fix: sample {} of the {} face in front of {} ({}, block {} sky {}) left out: block +{} sky +{}",
                    sample, shaderscompanion$direction, shaderscompanion$cell.m_123344_(), inCell,
                    shaderscompanion$block, shaderscompanion$sky, block, sky);
        }
        // Zero replaces the sample's lightmap, so that sample contributes no light to the face.
        return 0;
    }

    /**
     * Whether any of the eight neighbours of the cell in the face's plane
     * matches the block test. Computed once per face.
     */
    @Unique
    private boolean shaderscompanion$shapeNear(BlockAndTintGetter world) {
        // Sweeps only on the first call for a face; later calls reuse the stored 0 or 1.
        if (shaderscompanion$shapeNear < 0) {
            shaderscompanion$shapeNear = 0;
            // A face's eight neighbours are the 3x3 neighbourhood flattened onto
            // the plane perpendicular to its normal.
            Direction.Axis normalAxis = shaderscompanion$direction.m_122434_();
            outer:
            for (int a = -1; a <= 1; a++) {
                for (int b = -1; b <= 1; b++) {
                    if (a == 0 && b == 0) continue;
                    // For Axis.X the offsets are (0, a, b) and for Axis.Z they are (a, b, 0), so
                    // each case covers the 8 non-centre cells of a 3x3 square.
                    int dx = normalAxis == Direction.Axis.X ? 0 : a;
                    int dy = normalAxis == Direction.Axis.Y ? 0 : (normalAxis == Direction.Axis.X ? a : b);
                    int dz = normalAxis == Direction.Axis.Z ? 0 : b;
                    shaderscompanion$near.m_122154_(shaderscompanion$cell, dx, dy, dz);
                    if (world.m_8055_(shaderscompanion$near).m_60787_()) {
                        shaderscompanion$shapeNear = 1;
                        // The first match ends both loops, since one matching neighbour is enough.
                        break outer;
                    }
                }
            }
        }
        return shaderscompanion$shapeNear == 1;
    }
}
