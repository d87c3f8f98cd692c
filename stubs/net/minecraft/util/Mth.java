/* Stand-in for Minecraft 1.20.1's Mth (stubs/): only the members the mod calls. */
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** floor(double) */
    public static int m_14107_(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    /** clamp(float, float, float) */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(int, int, int) */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** sin(float) */
    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    /** cos(float) */
    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    /** lerp(double delta, double start, double end) */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** lerp(float delta, float start, float end) */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** wrapDegrees(float): into [-180, 180). */
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }
}
