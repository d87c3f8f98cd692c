/*
 * Holds the projection matrix and fog color recorded by set at the start of each frame and hands
 * them out as copies. It also reads the sun angle and daylight from the camera's environment
 * attributes at the current partial tick. Both stored values are single shared instances that each
 * set call overwrites in place.
 */
package com.dorvovo.shaderscompanion.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

// Per-frame projection and fog color, captured when a frame starts.
public final class Frame {
    private Frame() {}

    private static final float NIGHT_SKY_LIGHT = 0.24f;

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
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0f;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        float degrees = Mc.camera().attributeProbe().getValue(EnvironmentAttributes.SUN_ANGLE, pt);
        // Converts degrees to radians, for example 90 becomes about 1.571.
        return degrees * (float) (Math.PI / 180.0);
    }

    // 0 at night, 1 in daylight.
    public static float daylight() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, full daylight is reported.
        if (mc.level == null) return 1f;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        float skyLight = Mc.camera().attributeProbe().getValue(
                EnvironmentAttributes.SKY_LIGHT_FACTOR, pt);
        // Rescales so NIGHT_SKY_LIGHT maps to 0 and 1 maps to 1. For example, 0.62 gives (0.62 −
        // 0.24) / 0.76 = 0.5, and anything below 0.24 clamps to 0.
        return Mth.clamp((skyLight - NIGHT_SKY_LIGHT) / (1f - NIGHT_SKY_LIGHT), 0f, 1f);
    }

    public static float[] fogColor() {
        // A new array on each call, in x, y, z, w order.
        return new float[] { fogColor.x, fogColor.y, fogColor.z, fogColor.w };
    }
}
