// Stand-in for the host class net.minecraft.util.Mth: only the members the mod uses, with plain working bodies.
package net.minecraft.util;

public class Mth {
    // clamp(double)
    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    // clamp(float)
    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    // sin
    public static float m_14031_(float v) {
        // Exact here; the real Mth.sin reads a lookup table, so results differ slightly.
        return (float) Math.sin(v);
    }

    // cos
    public static float m_14089_(float v) {
        return (float) Math.cos(v);
    }

    // atan2
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    // ceil(double)
    public static int m_14165_(double v) {
        return (int) Math.ceil(v);
    }

    // ceil(float)
    public static int m_14167_(float v) {
        return (int) Math.ceil(v);
    }

    // wrapDegrees: into [-180, 180)
    public static float m_14177_(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    // lerp
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }
}
