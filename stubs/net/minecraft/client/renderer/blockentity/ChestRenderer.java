/* Stand-in for Minecraft 1.20.1's ChestRenderer (stubs/): no chest model is rebuilt, so a chest is drawn as the boxes
   of its block's shape, six quads each in the chest texture's cut-out layer, written into the buffer source it is
   given, as the game's renderer writes its model. */
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ChestRenderer implements BlockEntityRenderer<ChestBlockEntity> {
    /** The single chest's texture (Sheets.CHEST_LOCATION's). */
    public static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/entity/chest/normal.png");
    /** Per face: which box corner (0 min, 1 max) each of the four corners takes on x, y and z, then the normal. */
    private static final int[][][] FACES = {
            {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, -1, 0}},
            {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}, {0, 1, 0}},
            {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}, {0, 0, -1}},
            {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 0, 1}},
            {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {-1, 0, 0}},
            {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}, {1, 0, 0}},
    };
    private static final float[][] UV = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};

    @Override
    public void m_6922_(ChestBlockEntity chest, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                        int packedLight, int packedOverlay) {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110452_(TEXTURE));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Vector3f at = new Vector3f();
        Vector3f normal = new Vector3f();
        chest.m_58900_().m_60808_(EmptyBlockGetter.INSTANCE, chest.m_58899_()).m_83286_((x0, y0, z0, x1, y1, z1) -> {
            double[][] box = {{x0, y0, z0}, {x1, y1, z1}};
            for (int[][] face : FACES) {
                pose.transformDirection(normal.set(face[4][0], face[4][1], face[4][2])).normalize();
                for (int i = 0; i < 4; i++) {
                    pose.transformPosition(at.set(box[face[i][0]][0], box[face[i][1]][1], box[face[i][2]][2]));
                    consumer.m_5483_(at.x, at.y, at.z).m_6122_(255, 255, 255, 255).m_7421_(UV[i][0], UV[i][1])
                            .m_7122_(packedOverlay & 0xFFFF, packedOverlay >>> 16)
                            .m_7120_(packedLight & 0xFFFF, packedLight >>> 16)
                            .m_5601_(normal.x, normal.y, normal.z).m_5752_();
                }
            }
        });
    }
}
