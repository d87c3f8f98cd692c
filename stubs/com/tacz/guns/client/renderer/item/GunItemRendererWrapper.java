/* Stand-in for TaCZ's GunItemRendererWrapper (stubs/): the renderFirstPerson method the mod's
   TaczFirstPersonMixin hooks. Drawing a gun needs the whole game renderer, so the draw is a no-op. */
package com.tacz.guns.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class GunItemRendererWrapper {
    public void renderFirstPerson(LocalPlayer player, ItemStack stack, ItemDisplayContext displayContext,
                                  PoseStack poseStack, MultiBufferSource buffers, int light, float partialTick) {
    }
}
