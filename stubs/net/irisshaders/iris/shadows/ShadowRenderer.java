/* Stand-in for Iris/Oculus's ShadowRenderer (stubs/): the member the mod reads (MODELVIEW), and the shadow pass as
   far as the mod sees it: when the pack has a shadow program, each frame looks from the sun (or the moon at night)
   at the terrain around the camera and culls its sections with the shadow frustum. Drawing the shadow map with
   the pack's programs is not rebuilt. */
package net.irisshaders.iris.shadows;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shadows.frustum.advanced.AdvancedShadowCullingFrustum;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ShadowRenderer {
    /** Iris's default shadow distance, in blocks. */
    private static final float SHADOW_DISTANCE = 160.0F;

    /** The shadow pass's model-view matrix; null until a shadow pass has run. */
    public static Matrix4f MODELVIEW;

    /**
     * The shadow pass of one frame, run where Iris runs it (early in the level render); playerProjectionView is
     * the player's camera-relative projection times view.
     */
    public static void renderShadows(Camera camera, float partialTick, Matrix4f playerProjectionView) {
        Minecraft mc = Minecraft.m_91087_();
        SodiumWorldRenderer terrain = SodiumWorldRenderer.instanceNullable();
        if (!Iris.getCurrentPack().map(ShaderPack::hasShadowProgram).orElse(false) || mc.f_91073_ == null
                || terrain == null) {
            return;
        }
        float angle = mc.f_91073_.m_46490_(partialTick);
        // The sun turns about the z axis, overhead at noon; below the horizon the moon casts instead.
        Vector3f light = new Vector3f((float) -Math.sin(angle), (float) Math.cos(angle), 0.0F);
        if (light.y < 0) {
            light.negate();
        }
        Matrix4f modelView = new Matrix4f().lookAlong(-light.x, -light.y, -light.z, 0.0F, 0.0F, 1.0F);
        MODELVIEW = modelView;
        Matrix4f projection = new Matrix4f().setOrtho(-SHADOW_DISTANCE, SHADOW_DISTANCE, -SHADOW_DISTANCE,
                SHADOW_DISTANCE, -SHADOW_DISTANCE * 2, SHADOW_DISTANCE * 2);
        AdvancedShadowCullingFrustum frustum = new AdvancedShadowCullingFrustum(projection.mul(modelView),
                playerProjectionView, light);
        Vec3 pos = camera.m_90583_();
        // The sections the frustum keeps would be drawn into the shadow map (not rebuilt here).
        terrain.forEachSectionBox(pos.f_82479_, pos.f_82480_, pos.f_82481_, frustum::checkCornerVisibility);
    }
}
