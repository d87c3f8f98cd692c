/* Stand-in for TaCZ's RenderHelper (stubs/): the renderFirstPersonArm method the mod's TaczArmMixin hooks.
   Drawing the arm needs the whole game renderer, so the draw is a no-op. */
package com.tacz.guns.util;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

public final class RenderHelper {
    private RenderHelper() {}

    public static void renderFirstPersonArm(PoseStack poseStack, MultiBufferSource buffers, int light) {
    }
}
