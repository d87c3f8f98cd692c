/*
 * Overrides Iris's shadow frustum culling for boxes that MirrorShadows reports as casting a
 * shadow. Both the integer and the boolean visibility checks are hooked at return. A box the
 * frustum rejected is tested with the frustum's light vector and its bounds, and is reported as
 * kept if it casts. Results that already pass are left untouched, so MirrorShadows can only add
 * boxes.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.dorvovo.shaderscompanion.client.MirrorShadows;

import net.irisshaders.iris.shadows.frustum.advanced.AdvancedShadowCullingFrustum;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps boxes that {@link MirrorShadows} says cast a shadow from being culled
 * by the shadow pass' frustum.
 */
@Mixin(value = AdvancedShadowCullingFrustum.class, remap = false)
public abstract class ShadowCullingMixin {

    /**
     * The frustum's own light vector, so MirrorShadows tests against the same direction the
     * culling used.
     */
    @Shadow @Final private Vector3f shadowLightVectorFromOrigin;

    @Inject(
        method = "checkCornerVisibility",
        at = @At("RETURN"),
        cancellable = true)
    private void shaderscompanion$keepMirrorCasters(
        float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
        CallbackInfoReturnable<Integer> cir) {
        // Only boxes that got a 0 result pay for the extra MirrorShadows test.
        if (cir.getReturnValueI() == 0
                && MirrorShadows.casts(shadowLightVectorFromOrigin, minX, minY, minZ, maxX, maxY, maxZ)) {
            cir.setReturnValue(2);
        }
    }

    @Inject(
        method = "checkCornerVisibilityBool",
        at = @At("RETURN"),
        cancellable = true)
    private void shaderscompanion$keepMirrorCastersBool(
        float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
        CallbackInfoReturnable<Boolean> cir) {
        // Same rule as the integer check: only a false result is reconsidered.
        if (!cir.getReturnValueZ() && MirrorShadows.casts(
                shadowLightVectorFromOrigin, minX, minY, minZ, maxX, maxY, maxZ)) {
            cir.setReturnValue(true);
        }
    }
}
