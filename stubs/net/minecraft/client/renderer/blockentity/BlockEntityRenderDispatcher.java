/* Stand-in for Minecraft 1.20.1's BlockEntityRenderDispatcher (stubs/): only the members the mod calls. render hands
   a block entity to its type's renderer (a chest's: ChestRenderer) with the light at its block; types without a
   renderer draw nothing. */
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    /** No overlay (OverlayTexture.NO_OVERLAY). */
    private static final int NO_OVERLAY = 10 << 16;
    /** Full-bright packed light (LightTexture.FULL_BRIGHT), for a block entity not in a level. */
    private static final int FULL_BRIGHT = 15728880;

    /** camera: set by the launcher before a level is drawn. */
    public Camera f_112249_;
    /** The renderers by type (BlockEntityRenderers'). */
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of(BlockEntityType.f_58918_, new ChestRenderer());

    /** getRenderer: the renderer of the block entity's type, or null when it has none. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.m_58903_());
    }

    /** render: draws the block entity with its renderer, the pose stack at the block's lowest corner. */
    public <E extends BlockEntity> void m_112267_(E blockEntity, float partialTick, PoseStack poseStack,
                                                  MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = m_112265_(blockEntity);
        if (renderer == null) {
            return;
        }
        Level level = blockEntity.m_58904_();
        int light = level == null ? FULL_BRIGHT
                : level.m_45517_(LightLayer.BLOCK, blockEntity.m_58899_()) << 4
                        | level.m_45517_(LightLayer.SKY, blockEntity.m_58899_()) << 20;
        renderer.m_6922_(blockEntity, partialTick, poseStack, buffers, light, NO_OVERLAY);
    }
}
