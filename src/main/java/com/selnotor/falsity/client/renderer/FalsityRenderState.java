package com.selnotor.falsity.client.renderer;

import com.selnotor.falsity.world.CompanionIdentity;

/** Current Falsity color shared by the renderers. */
public final class FalsityRenderState {
    private static volatile int colorRgb = CompanionIdentity.DEFAULT_FALSITY_COLOR;

    private FalsityRenderState() {
    }

    /** Stores the synchronized Falsity color; black falls back to the default color. */
    public static void updateColor(int rgb) {
        // Alpha bits are dropped, so 0xFF000000 counts as black and falls back to the default
        // color.
        int clean = rgb & 0x00FFFFFF;
        colorRgb = clean == 0 ? CompanionIdentity.DEFAULT_FALSITY_COLOR : clean;
    }

    public static int color() {
        return colorRgb;
    }

    public static float red() {
        return ((colorRgb >> 16) & 255) / 255F;
    }

    public static float green() {
        return ((colorRgb >> 8) & 255) / 255F;
    }

    public static float blue() {
        return (colorRgb & 255) / 255F;
    }
}
