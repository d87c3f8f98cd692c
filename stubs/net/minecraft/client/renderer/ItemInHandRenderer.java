/* Stand-in for Minecraft 1.20.1's ItemInHandRenderer (stubs/): the first-person hands. Each hand goes through
   Forge's RenderHandEvent first; the game's own arm and item drawing is not rebuilt, so a hand no listener
   drew is left undrawn. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;

public class ItemInHandRenderer {
    /** renderHandsWithItems: both hands, main hand first, with what the player holds in each. */
    public void m_109314_(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffers,
                          LocalPlayer player, int packedLight) {
        for (InteractionHand hand : InteractionHand.values()) {
            poseStack.m_85836_();
            try {
                MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, poseStack, buffers, packedLight, partialTick,
                        player.m_21120_(hand)));
            } finally {
                poseStack.m_85849_();
            }
        }
        buffers.m_109911_();
    }
}
