/* Stand-in for Minecraft 1.20.1's GameRenderer (stubs/): the main camera the mod reads, and the first-person
   hand render that ends each frame (renderItemInHand; the launcher's frame plays renderLevel and calls it). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    public final Camera mainCamera = new Camera();
    /** itemInHandRenderer. */
    public final ItemInHandRenderer f_109055_ = new ItemInHandRenderer();

    /** getMainCamera. */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** renderItemInHand: the player's hands in first person, lit where the player stands (public for the launcher's frame). */
    public void m_109120_(PoseStack poseStack, Camera camera, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || camera.m_90594_()) {
            return;
        }
        f_109055_.m_109314_(partialTick, poseStack, mc.m_91269_().m_110104_(), mc.f_91074_,
                mc.m_91290_().m_114394_(mc.f_91074_, partialTick));
    }
}
