/*
 * Lets DoorLight adjust every light value the light engine reports, after the engine has computed
 * it.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.dorvovo.shaderscompanion.client.DoorLight;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the door light corrections to the light values the engine reports.
 */
@Mixin(LightEngine.class)
public abstract class LightEngineMixin {

    @Inject(method = "getLightValue", at = @At("RETURN"), cancellable = true)
    private void shaderscompanion$doorLight(BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        // Cheap early exit when no corrections exist at all.
        if (!DoorLight.any()) return;
        int value = cir.getReturnValueI();
        int corrected = DoorLight.engineLight(this, pos, value);
        // Replaced only when DoorLight changed the value; otherwise the engine's own result
        // stands.
        if (corrected != value) cir.setReturnValue(corrected);
    }
}
