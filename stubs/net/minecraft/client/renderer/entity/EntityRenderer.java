/* Stand-in for Minecraft 1.20.1's EntityRenderer (stubs/): one renderer for every entity type, since no entity
   models are rebuilt: the entity's box (its type's width and height) as six quads in its texture's cut-out layer,
   written into the buffer source it is given, as the game's renderers write theirs. A player's main-hand item is
   drawn in its right hand when the item has its own renderer (IClientItemExtensions); the game's item models are
   not rebuilt, so another item is left undrawn. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class EntityRenderer<T extends Entity> {
    /** Corners of each face of a unit box centred on x and z, counter-clockwise seen from outside, and its normal. */
    private static final float[][][] FACES = {
            {{-0.5F, 0, 0.5F}, {-0.5F, 0, -0.5F}, {0.5F, 0, -0.5F}, {0.5F, 0, 0.5F}, {0, -1, 0}},
            {{-0.5F, 1, -0.5F}, {-0.5F, 1, 0.5F}, {0.5F, 1, 0.5F}, {0.5F, 1, -0.5F}, {0, 1, 0}},
            {{0.5F, 1, -0.5F}, {0.5F, 0, -0.5F}, {-0.5F, 0, -0.5F}, {-0.5F, 1, -0.5F}, {0, 0, -1}},
            {{-0.5F, 1, 0.5F}, {-0.5F, 0, 0.5F}, {0.5F, 0, 0.5F}, {0.5F, 1, 0.5F}, {0, 0, 1}},
            {{-0.5F, 1, -0.5F}, {-0.5F, 0, -0.5F}, {-0.5F, 0, 0.5F}, {-0.5F, 1, 0.5F}, {-1, 0, 0}},
            {{0.5F, 1, 0.5F}, {0.5F, 0, 0.5F}, {0.5F, 0, -0.5F}, {0.5F, 1, -0.5F}, {1, 0, 0}},
    };
    private static final float[][] UV = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
    /** No overlay (OverlayTexture.NO_OVERLAY). */
    private static final int NO_OVERLAY = 10 << 16;

    /** getTextureLocation: the default skin for players, textures/entity/<type>.png for the others. */
    public ResourceLocation m_5478_(T entity) {
        if (entity instanceof Player) {
            return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
        }
        ResourceLocation type = EntityType.m_20613_(entity.m_6095_());
        return new ResourceLocation(type.m_135827_(), "textures/entity/" + type.m_135815_() + ".png");
    }

    /** render: the pose stack is at the entity's feet, turned by its yaw. */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                        int packedLight) {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110452_(m_5478_(entity)));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        float width = entity.m_6095_().width();
        float height = entity.m_6095_().height();
        Vector3f at = new Vector3f();
        Vector3f normal = new Vector3f();
        for (float[][] face : FACES) {
            pose.transformDirection(normal.set(face[4][0], face[4][1], face[4][2])).normalize();
            for (int i = 0; i < 4; i++) {
                pose.transformPosition(at.set(face[i][0] * width, face[i][1] * height, face[i][2] * width));
                consumer.m_5483_(at.x, at.y, at.z).m_6122_(255, 255, 255, 255).m_7421_(UV[i][0], UV[i][1])
                        .m_7122_(NO_OVERLAY & 0xFFFF, NO_OVERLAY >>> 16).m_7120_(packedLight & 0xFFFF, packedLight >>> 16)
                        .m_5601_(normal.x, normal.y, normal.z).m_5752_();
            }
        }
        if (entity instanceof Player player) {
            ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
            BlockEntityWithoutLevelRenderer custom = IClientItemExtensions.of(held).getCustomRenderer();
            if (custom != null) {
                // The right hand: on the -x side of a player facing +z, at three fifths of its height.
                poseStack.m_85836_();
                poseStack.m_85837_(-0.6 * width, 0.6 * height, 0.2);
                try {
                    custom.m_108829_(held, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, poseStack, buffers, packedLight, NO_OVERLAY);
                } finally {
                    poseStack.m_85849_();
                }
            }
        }
    }
}
