/* Stand-in for Minecraft 1.20.1's EntityRenderDispatcher (stubs/): only the members the mod calls, and render, which
   its EntityRenderDispatcherMixin hooks; render hands the entity to its renderer (EntityRenderer). The mod reads
   f_114368_ by reflection. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    /** camera: set by the launcher before a level is drawn. */
    public Camera f_114358_;
    /** shouldRenderShadow. */
    private boolean f_114368_ = true;

    /** setRenderShadow. */
    public void m_114468_(boolean renderShadow) {
        f_114368_ = renderShadow;
    }

    /** getPackedLightCoords: block light in bits 4-7, sky light in bits 20-23, at the entity's block. */
    public <E extends Entity> int m_114394_(E entity, float partialTick) {
        Level level = entity.m_9236_();
        int block = level.m_45517_(LightLayer.BLOCK, entity.m_20183_());
        int sky = level.m_45517_(LightLayer.SKY, entity.m_20183_());
        return block << 4 | sky << 20;
    }

    /** render, by its SRG name (the mod's calls): the same method as render. */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        render(entity, x, y, z, yaw, partialTick, poseStack, buffers, packedLight);
    }

    /** The renderer every entity type has here (a box; see EntityRenderer). */
    private final EntityRenderer<Entity> renderer = new EntityRenderer<>();

    /** render: the entity's renderer draws it at (x, y, z) from the camera, into the given buffer source. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        poseStack.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(-yaw)));
        try {
            renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        } finally {
            poseStack.m_85849_();
        }
    }
}
