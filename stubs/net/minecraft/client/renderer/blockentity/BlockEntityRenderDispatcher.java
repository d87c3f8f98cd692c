/* Stand-in for Minecraft 1.20.1's BlockEntityRenderDispatcher (stubs/): only the members the mod calls. No block
   entity renderers are rebuilt, so render draws nothing. */
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    /** camera: set by the launcher before a level is drawn. */
    public Camera f_112249_;

    /** render: would draw the block entity with its renderer; there are none, so nothing is drawn. */
    public <E extends BlockEntity> void m_112267_(E blockEntity, float partialTick, PoseStack poseStack,
                                                  MultiBufferSource buffers) {
    }
}
