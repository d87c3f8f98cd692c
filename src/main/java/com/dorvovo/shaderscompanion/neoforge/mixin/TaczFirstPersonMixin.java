/*
 * Gives shaders the id of the TACZ gun for the length of one first-person gun render. At HEAD it
 * looks up the stack's item registry key in iris's item id map and stores the result as the
 * current rendered item. At RETURN it sets the id back to 0. The arm hook in this package saves
 * and restores around the arm render, so an arm drawn inside this render would keep the gun id.
 */
package com.dorvovo.shaderscompanion.neoforge.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dorvovo.shaderscompanion.client.Materials;

import it.unimi.dsi.fastutil.objects.Object2IntFunction;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Publishes the shader item id of the TACZ gun being rendered during TACZ's
 * first-person render, looked up from iris's item id map, and resets it to 0
 * when the render returns.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.client.renderer.item.GunItemRendererWrapper", remap = false)
public abstract class TaczFirstPersonMixin {

    /**
     * Runs before TACZ draws anything, so every draw in the call sees the gun id.
     */
    @Inject(method = "renderFirstPerson", at = @At("HEAD"))
    private void shaderscompanion$gunId(LocalPlayer player, ItemStack stack, ItemDisplayContext context,
                                        PoseStack poseStack, MultiBufferSource buffers, int light, float partialTick,
                                        CallbackInfo ci) {
        // This map can be absent, and the next check handles that case.
        Object2IntFunction<NamespacedId> itemIds = WorldRenderingSettings.INSTANCE.getItemIds();
        // Returning early leaves the previous id in place for this render, but the RETURN hook
        // still zeroes it afterwards.
        if (itemIds == null || stack.isEmpty()) {
            return;
        }
        // An item missing from the map yields the function's default return value rather than an
        // exception.
        int id = itemIds.applyAsInt(Materials.namespacedId(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        CapturedRenderingState.INSTANCE.setCurrentRenderedItem(id);
    }

    /**
     * Fires on normal return only, since it is a RETURN injection.
     */
    @Inject(method = "renderFirstPerson", at = @At("RETURN"))
    private void shaderscompanion$gunIdDone(LocalPlayer player, ItemStack stack, ItemDisplayContext context,
                                            PoseStack poseStack, MultiBufferSource buffers, int light, float partialTick,
                                            CallbackInfo ci) {
        // Writes 0 unconditionally, even after an early return at HEAD, so any id set before this
        // call is cleared rather than restored.
        CapturedRenderingState.INSTANCE.setCurrentRenderedItem(0);
    }
}
