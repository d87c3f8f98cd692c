/* Stand-in for TaCZ's ExternalGunItemVboRenderer (stubs/): the tryRender method the mod's TaczGunVboMixin hooks.
   A gun outside the GUI is drawn from its static mesh's vertex buffer object with GL directly, past the buffer
   source it is given; that mesh is not rebuilt here, so the GL draw itself is a no-op. */
package com.tacz.guns.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.item.ModernKineticGunItem;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class ExternalGunItemVboRenderer {
    private ExternalGunItemVboRenderer() {}

    public static StaticGunRenderResult tryRender(ItemStack stack, ItemDisplayContext displayContext, boolean isGui,
                                                  PoseStack poseStack, MultiBufferSource bufferSource, int light,
                                                  int overlay) {
        if (isGui || !(stack.m_41720_() instanceof ModernKineticGunItem)) {
            return StaticGunRenderResult.UNSUPPORTED;
        }
        return StaticGunRenderResult.RENDERED;
    }
}
