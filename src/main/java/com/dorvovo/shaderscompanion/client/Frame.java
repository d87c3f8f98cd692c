/*
 * Holds the projection matrix and fog color recorded by set at the start of each frame and hands
 * them out as copies. It also reads the sun angle and daylight from the client level at the
 * current partial tick. Both stored values are single shared instances that each
 * set call overwrites in place.
 */
package com.dorvovo.shaderscompanion.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

// Per-frame projection and fog color, captured when a frame starts.
public final class Frame {
    private Frame() {}

    // The sky darkness the level reports at night (its floor); 1 is full daylight.
    private static final float NIGHT_SKY_LIGHT = 0.2f;

    private static final Matrix4f projection = new Matrix4f();
    private static final Vector4f fogColor = new Vector4f(0f, 0f, 0f, 1f);

    public static void set(Matrix4fc projection, Vector4fc fogColor) {
        Frame.projection.set(projection);
        Frame.fogColor.set(fogColor);
    }

    /**
     * Returns a copy, so callers can change it without touching the stored projection.
     */
    public static Matrix4f projection() { return new Matrix4f(Frame.projection); }

    // Sun angle, radians.
    public static float sunAngle() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return 0f;
        // The level gives the angle in radians already.
        return mc.f_91073_.m_46490_(mc.m_91296_());
    }

    // 0 at night, 1 in daylight.
    public static float daylight() {
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded, full daylight is reported.
        if (mc.f_91073_ == null) return 1f;
        float skyLight = mc.f_91073_.m_104805_(mc.m_91296_());
        // Rescales so NIGHT_SKY_LIGHT maps to 0 and 1 maps to 1. For example, 0.6 gives (0.6 −
        // 0.2) / 0.8 = 0.5, and anything below 0.2 clamps to 0.
        return Mth.m_14036_((skyLight - NIGHT_SKY_LIGHT) / (1f - NIGHT_SKY_LIGHT), 0f, 1f);
    }

    public static float[] fogColor() {
        // A new array on each call, in x, y, z, w order.
        return new float[] { fogColor.x, fogColor.y, fogColor.z, fogColor.w };
    }
}
