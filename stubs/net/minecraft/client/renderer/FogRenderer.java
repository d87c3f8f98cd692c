/* Stand-in for Minecraft 1.20.1's FogRenderer (stubs/): the fog mode enum the mod names, and setupFog, where the
   game sets the fog up each frame and Forge posts ViewportEvent.RenderFog. Only the fog outside fluids is worked
   out here (the launcher's camera is never in one). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

public class FogRenderer {
    private FogRenderer() {
    }

    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }

    /**
     * setupFog: the sky's fog reaches the far plane; the terrain's fades in over the last tenth of it (4 to 64
     * blocks), on a cylinder; thick fog (a foggy biome, a boss) pulls both in. A cancelled RenderFog event's
     * distances and shape replace these.
     */
    public static void setupFog(Camera camera, FogMode mode, float farPlaneDistance, boolean thickFog, float partialTick) {
        float start;
        float end;
        FogShape shape = FogShape.SPHERE;
        if (thickFog) {
            start = farPlaneDistance * 0.05F;
            end = Math.min(farPlaneDistance, 192.0F) * 0.5F;
        } else if (mode == FogMode.FOG_SKY) {
            start = 0.0F;
            end = farPlaneDistance;
        } else {
            start = farPlaneDistance - Mth.m_14036_(farPlaneDistance / 10.0F, 4.0F, 64.0F);
            end = farPlaneDistance;
            shape = FogShape.CYLINDER;
        }
        ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(mode, camera.m_167685_(), camera, start, end, shape);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            start = event.getNearPlaneDistance();
            end = event.getFarPlaneDistance();
            shape = event.getFogShape();
        }
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(end);
        RenderSystem.setShaderFogShape(shape);
    }
}
