/*
 * Rewrites the block and sky light in each packed word that Sodium's compute returns, using the
 * door light corrections. A one-entry cache, keyed on the section and the DoorLight snapshot
 * object, saves asking DoorLight for every block whether a section has corrections. The answer is
 * refreshed whenever either key changes.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.dorvovo.shaderscompanion.client.DoorLight;

import me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the door light corrections to the light words Sodium computes for
 * its renderer.
 */
@Mixin(value = LightDataAccess.class, remap = false)
public abstract class LightDataAccessMixin {

    /**
     * Cache key; with the null snapshot it forces a lookup on the first call unless both keys
     * happen to match.
     */
    @Unique private long shaderscompanion$section = Long.MIN_VALUE;
    /**
     * Compared by identity, so a new snapshot object invalidates the cache even when the section
     * is the same.
     */
    @Unique private Object shaderscompanion$snapshot;
    /** Whether the current section has corrections; looked up again when the
      * section or the door light snapshot changes. */
    @Unique private boolean shaderscompanion$corrected;

    @Inject(method = "compute", at = @At("RETURN"), cancellable = true)
    private void shaderscompanion$doorLight(int x, int y, int z, CallbackInfoReturnable<Integer> cir) {
        if (!DoorLight.any()) return;
        // Shifting right by 4 gives section coordinates: x from 0 to 15 maps to section 0, and x =
        // -1 maps to section -1.
        long section = SectionPos.m_123209_(x >> 4, y >> 4, z >> 4);
        Object snapshot = DoorLight.snapshot();
        if (section != shaderscompanion$section || snapshot != shaderscompanion$snapshot) {
            shaderscompanion$section = section;
            shaderscompanion$snapshot = snapshot;
            shaderscompanion$corrected = DoorLight.hasSection(section);
        }
        if (!shaderscompanion$corrected) return;

        int word = cir.getReturnValueI();
        long pos = BlockPos.m_121882_(x, y, z);
        int block = DoorLight.light(LightLayer.BLOCK, pos, LightDataAccess.unpackBL(word));
        int sky = DoorLight.light(LightLayer.SKY, pos, LightDataAccess.unpackSL(word));
        // The low 8 bits are cleared before the corrected sky and block light are packed back in,
        // leaving every higher bit as compute returned it.
        cir.setReturnValue((word & ~0xFF) | LightDataAccess.packSL(sky) | LightDataAccess.packBL(block));
    }
}
