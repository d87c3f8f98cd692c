/*
 * Sets Iris's rendered item id to the held gun's id for the length of TaCZ's first-person gun
 * draw. At the start, the stack's item is looked up in the registry, its key is converted through
 * Materials.namespacedId, and the result is looked up in the pack's item id map. At return the id
 * is reset to 0, whatever it was before the draw.
 */
package com.dorvovo.shaderscompanion.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dorvovo.shaderscompanion.client.Materials;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;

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
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands Iris the gun's item id while TaCZ draws a first-person gun, and clears
 * it afterwards.
 */
@Mixin(value = GunItemRendererWrapper.class, remap = false)
public abstract class TaczFirstPersonMixin {

    @Inject(method = "renderFirstPerson", at = @At("HEAD"))
    private void shaderscompanion$gunId(LocalPlayer player, ItemStack stack, ItemDisplayContext displayContext,
                                        PoseStack poseStack, MultiBufferSource buffers, int light, float partialTick, CallbackInfo ci) {
        Object2IntFunction<NamespacedId> itemIds =
            WorldRenderingSettings.INSTANCE.getItemIds();
        // Without an item map, or when the stack check fails, the id is left as it was, but the
        // return hook still sets 0 afterwards.
        if (itemIds != null && !stack.m_41619_()) {
            // Materials.namespacedId converts the item's registry key into the key type that the
            // pack's item id map is indexed by.
            CapturedRenderingState.INSTANCE.setCurrentRenderedItem(itemIds.applyAsInt(
                Materials.namespacedId(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))));
        }
    }

    /** Clears the item id once the gun has been drawn. */
    @Inject(method = "renderFirstPerson", at = @At("RETURN"))
    private void shaderscompanion$gunIdDone(LocalPlayer player, ItemStack stack, ItemDisplayContext displayContext,
                                            PoseStack poseStack, MultiBufferSource buffers, int light, float partialTick, CallbackInfo ci) {
        // Always 0 rather than the previous id, unlike the arm hook, which saves and restores.
        CapturedRenderingState.INSTANCE.setCurrentRenderedItem(0);
    }
}
