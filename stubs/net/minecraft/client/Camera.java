/* Stand-in for Minecraft 1.20.1's Camera (stubs/): only the members the mod calls. The launcher sets the position,
   the angles and the entity; the block position and the axes are computed from them. */
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    public Vec3 position = Vec3.f_82478_;
    /** Yaw in degrees: 0 looks to +z (south), 90 to -x (west). */
    public float yRot;
    /** Pitch in degrees: positive looks down. */
    public float xRot;
    public Entity entity;
    /** Third-person view. */
    public boolean detached;
    /** The fluid or powder snow the camera is inside. */
    public FogType fluidInCamera = FogType.NONE;

    /** getPosition. */
    public Vec3 m_90583_() {
        return position;
    }

    /** getBlockPosition: the block holding the camera. */
    public BlockPos m_90588_() {
        return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    /** getXRot. */
    public float m_90589_() {
        return xRot;
    }

    /** getYRot. */
    public float m_90590_() {
        return yRot;
    }

    /** getEntity. */
    public Entity m_90592_() {
        return entity;
    }

    /** isDetached. */
    public boolean m_90594_() {
        return detached;
    }

    /** getFluidInCamera. */
    public FogType m_167685_() {
        return fluidInCamera;
    }

    /** getLookVector: the unit view direction. */
    public Vector3f m_253058_() {
        return axis(0f, 0f, 1f);
    }

    /** getUpVector. */
    public Vector3f m_253028_() {
        return axis(0f, 1f, 0f);
    }

    /** getLeftVector. */
    public Vector3f m_252775_() {
        return axis(1f, 0f, 0f);
    }

    // Turns a camera-space axis into the world: pitch about x first, then yaw about y. At yaw 0 and pitch 0 the
    // camera looks to +z with +x on its left; positive pitch tips the view down.
    private Vector3f axis(float x, float y, float z) {
        Quaternionf rotation = new Quaternionf().rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0f);
        return new Vector3f(x, y, z).rotate(rotation);
    }
}
