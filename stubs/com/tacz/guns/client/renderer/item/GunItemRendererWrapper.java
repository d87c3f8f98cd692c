/* Stand-in for TaCZ's GunItemRendererWrapper (stubs/): the gun's item renderer. renderFirstPerson, which the mod's
   TaczFirstPersonMixin hooks, draws the arm holding the gun (RenderHelper), then the gun; renderByItem, the gun
   elsewhere (held in third person), goes through ExternalGunItemVboRenderer's static mesh first and draws the gun
   itself when that answers UNSUPPORTED. The gun's animated model is not rebuilt: one quad in the gun's texture
   stands for it, written into the buffers given. */
package com.tacz.guns.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.util.RenderHelper;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GunItemRendererWrapper extends BlockEntityWithoutLevelRenderer {
    /** The gun in first person, held ahead of the arm, its side facing the view. */
    private static final float[][] FIRST_PERSON = {{0.35F, -0.55F, -1.2F}, {0.35F, -0.35F, -1.2F}, {0.35F, -0.35F, -0.6F}, {0.35F, -0.55F, -0.6F}};
    /** The gun in the hand, pointing ahead (+z) along its side. */
    private static final float[][] IN_HAND = {{0, -0.1F, -0.1F}, {0, 0.1F, -0.1F}, {0, 0.1F, 0.5F}, {0, -0.1F, 0.5F}};

    public void renderFirstPerson(LocalPlayer player, ItemStack stack, ItemDisplayContext displayContext,
                                  PoseStack poseStack, MultiBufferSource buffers, int light, float partialTick) {
        poseStack.m_85836_();
        try {
            RenderHelper.renderFirstPersonArm(poseStack, buffers, light);
            drawGun(stack, poseStack, buffers, light, FIRST_PERSON);
        } finally {
            poseStack.m_85849_();
        }
    }

    /** renderByItem. */
    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                          MultiBufferSource buffers, int light, int overlay) {
        if (ExternalGunItemVboRenderer.tryRender(stack, displayContext, displayContext == ItemDisplayContext.GUI,
                poseStack, buffers, light, overlay) == StaticGunRenderResult.UNSUPPORTED) {
            drawGun(stack, poseStack, buffers, light, IN_HAND);
        }
    }

    private static void drawGun(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int light,
                                float[][] corners) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110452_(
                new ResourceLocation(id.m_135827_(), "textures/gun/" + id.m_135815_() + ".png")));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        float[][] uv = {{0, 1}, {0, 0}, {1, 0}, {1, 1}};
        Vector3f at = new Vector3f();
        for (int i = 0; i < 4; i++) {
            pose.transformPosition(at.set(corners[i][0], corners[i][1], corners[i][2]));
            consumer.m_5483_(at.x, at.y, at.z).m_6122_(255, 255, 255, 255).m_7421_(uv[i][0], uv[i][1])
                    .m_7122_(0, 10).m_7120_(light & 0xFFFF, light >>> 16).m_5601_(-1, 0, 0).m_5752_();
        }
    }
}
