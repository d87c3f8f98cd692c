/*
 * Stops TaCZ's static gun mesh path while a capture buffer source is active, by returning its
 * UNSUPPORTED result from the start of tryRender. The mixin is @Pseudo with a string target, so it
 * applies only when that TaCZ class is present, and the result type is handled as Object. The
 * UNSUPPORTED constant is fetched by reflection on the first call made during a capture and cached
 * in a static field. A failed lookup is logged once, and from then on the method runs unchanged.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dorvovo.shaderscompanion.ShadersCompanion;
import com.dorvovo.shaderscompanion.client.CaptureBufferSource;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps TaCZ from drawing its static gun meshes into our captured views by
 * answering UNSUPPORTED while a capture is active. Outside captures the method
 * runs unchanged.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.client.renderer.item.ExternalGunItemVboRenderer", remap = false)
public abstract class TaczGunVboMixin {

    /**
     * Cached UNSUPPORTED value; it stays null if the reflective lookup failed, which turns the
     * hook into a pass-through.
     */
    @Unique
    private static Object shaderscompanion$unsupported;
    /**
     * Set before the lookup, so a failure is tried and logged only once rather than on every later
     * call.
     */
    @Unique
    private static boolean shaderscompanion$looked;

    /**
     * The full descriptor selects exactly the tryRender overload with these seven parameters.
     */
    @Inject(
        method = "tryRender(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)Lcom/tacz/guns/client/renderer/item/StaticGunRenderResult;",
        at = @At("HEAD"),
        cancellable = true)
    private static void shaderscompanion$noStaticMeshInViews(ItemStack stack,
                                                             ItemDisplayContext displayContext,
                                                             boolean isGui,
                                                             PoseStack poseStack,
                                                             MultiBufferSource bufferSource,
                                                             int light,
                                                             int overlay,
                                                             CallbackInfoReturnable<Object> cir) {
        // Only inside captured views.
        if (CaptureBufferSource.current() == null) return;
        // The lookup waits for the first call made during a capture, so no reflection runs if
        // captures never happen.
        if (!shaderscompanion$looked) {
            shaderscompanion$looked = true;
            try {
                // get(null) reads a static field, and the value is kept as Object because its type
                // is known only by name.
                shaderscompanion$unsupported = Class.forName("com.tacz.guns.client.renderer.item.StaticGunRenderResult")
                    .getField("UNSUPPORTED").get(null);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // RuntimeException is caught as well, so failures beyond a missing class or field
                // also end in this warning.
                ShadersCompanion.LOGGER.warn(
                    "Shaders Companion: TaCZ's static gun meshes can't be turned off in the views ({}); held guns may be missing there",
                    e.toString());
            }
        }
        if (shaderscompanion$unsupported != null) {
            // Setting a return value cancels tryRender, so TaCZ draws no static mesh in this call
            // and its caller receives UNSUPPORTED.
            cir.setReturnValue(shaderscompanion$unsupported);
        }
    }
}
