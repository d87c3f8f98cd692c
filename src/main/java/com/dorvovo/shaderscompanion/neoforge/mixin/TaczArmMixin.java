/*
 * Hides the item id from shaders while TACZ draws the first-person arm, so the arm is not shaded
 * as the held gun. The HEAD hook saves the current rendered item id into a static field and sets
 * it to 0, and the RETURN hook writes the saved value back. The two hooks must run as a pair, in
 * that order, around each arm render.
 */
package com.dorvovo.shaderscompanion.neoforge.mixin;

import net.irisshaders.iris.uniforms.CapturedRenderingState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clears the captured rendered item id while TACZ renders the first-person arm
 * and restores the previous id afterwards.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.util.RenderHelper", remap = false)
public abstract class TaczArmMixin {

    /**
     * Holds one saved id between HEAD and RETURN, so a second arm render starting before the first
     * returns would overwrite it.
     */
    @Unique
    private static int shaderscompanion$gunId;

    @Inject(method = "renderFirstPersonArm(Lnet/minecraft/client/player/LocalPlayer;"
            + "Lnet/minecraft/world/entity/HumanoidArm;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;ILnet/minecraft/client/renderer/MultiBufferSource;)V",
            at = @At("HEAD"))
    private static void shaderscompanion$armWithoutItem(CallbackInfo ci) {
        // Saved before clearing so that whatever id was set, such as a gun id, comes back after
        // the arm.
        shaderscompanion$gunId = CapturedRenderingState.INSTANCE.getCurrentRenderedItem();
        // Zero is the value the gun hook in this package also writes to mean no item.
        CapturedRenderingState.INSTANCE.setCurrentRenderedItem(0);
    }

    @Inject(method = "renderFirstPersonArm(Lnet/minecraft/client/player/LocalPlayer;"
            + "Lnet/minecraft/world/entity/HumanoidArm;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;ILnet/minecraft/client/renderer/MultiBufferSource;)V",
            at = @At("RETURN"))
    private static void shaderscompanion$armDone(CallbackInfo ci) {
        // Restores rather than zeroes, so drawing the arm mid-render leaves the outer item id
        // intact.
        CapturedRenderingState.INSTANCE.setCurrentRenderedItem(shaderscompanion$gunId);
    }
}
