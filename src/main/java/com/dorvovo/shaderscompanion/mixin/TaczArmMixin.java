/*
 * Saves Iris's current rendered item id when TaCZ starts drawing the first-person arm, sets it to
 * 0 for the arm, and puts the saved id back when the method returns. The saved id lives in a
 * single static field, so the two injections must pair up: a nested call would overwrite it before
 * the outer return restores it.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.tacz.guns.util.RenderHelper;

import net.irisshaders.iris.uniforms.CapturedRenderingState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clears Iris' rendered item id while TaCZ draws the first-person arm, so the
 * arm is not shaded as the gun, and restores the id afterwards.
 */
@Mixin(value = RenderHelper.class, remap = false)
public abstract class TaczArmMixin {

    /**
     * Holds the id between the HEAD and RETURN injections and is shared by all calls.
     */
    @Unique
    private static int shaderscompanion$gunId;

    @Inject(method = "renderFirstPersonArm", at = @At("HEAD"))
    private static void shaderscompanion$armWithoutItem(CallbackInfo ci) {
        shaderscompanion$gunId = CapturedRenderingState.INSTANCE.getCurrentRenderedItem();
        CapturedRenderingState.INSTANCE.setCurrentRenderedItem(0);
    }

    @Inject(method = "renderFirstPersonArm", at = @At("RETURN"))
    private static void shaderscompanion$armDone(CallbackInfo ci) {
        // RETURN injections do not run if the method throws, and in that case the id stays 0.
        CapturedRenderingState.INSTANCE.setCurrentRenderedItem(shaderscompanion$gunId);
    }
}
