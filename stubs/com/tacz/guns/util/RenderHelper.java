/* Stand-in for TaCZ's RenderHelper (stubs/): the renderFirstPersonArm method the mod's TaczArmMixin hooks. The arm
   model is not rebuilt: one quad in the player's skin stands for it, written into the buffers given. */
package com.tacz.guns.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class RenderHelper {
    private static final ResourceLocation SKIN = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");

    private RenderHelper() {}

    public static void renderFirstPersonArm(PoseStack poseStack, MultiBufferSource buffers, int light) {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110452_(SKIN));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        // The right arm, below and right of the view, reaching forward (-z).
        float[][] corners = {{0.3F, -0.6F, -0.2F}, {0.45F, -0.6F, -0.2F}, {0.45F, -0.5F, -0.9F}, {0.3F, -0.5F, -0.9F}};
        float[][] uv = {{0.625F, 0.3125F}, {0.6875F, 0.3125F}, {0.6875F, 0.5F}, {0.625F, 0.5F}};
        Vector3f at = new Vector3f();
        for (int i = 0; i < 4; i++) {
            pose.transformPosition(at.set(corners[i][0], corners[i][1], corners[i][2]));
            consumer.m_5483_(at.x, at.y, at.z).m_6122_(255, 255, 255, 255)
                    .m_7421_(uv[i][0], uv[i][1]).m_7122_(0, 10).m_7120_(light & 0xFFFF, light >>> 16)
                    .m_5601_(0, 1, 0).m_5752_();
        }
    }
}
