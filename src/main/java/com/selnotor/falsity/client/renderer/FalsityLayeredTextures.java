/*
 * Builds tinted entity textures by scaling a grayscale body layer by an RGB color and
 * alpha-blending a detail layer over it, then registering the result as a dynamic texture. The
 * three public methods each pick a layer key and a fallback PNG and pass them to texture(), which
 * cleans the color, finds or creates the cached entry for that key and color, loads its layers on
 * first use and retints it. Whenever the layers cannot be read, the plain fallback texture is
 * returned instead.
 */
package com.selnotor.falsity.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.selnotor.falsity.behavior.EmotionalState;
import com.selnotor.falsity.world.CompanionIdentity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Builds recolored composites from the separate body and detail layers. */
public final class FalsityLayeredTextures {
    private static final String ROOT = "textures/entity/falsity/tint_layers/";
    private static final Map<String, TextureEntry> ENTRIES = new HashMap<>();

    private FalsityLayeredTextures() {
    }

    public static ResourceLocation expression(EmotionalState state, int color) {
        // A null state is drawn as IDLE; the two suspicious states use fixed keys, and every other
        // state uses its own expressionTexture() name.
        EmotionalState current = state == null ? EmotionalState.IDLE : state;
        String key = current == EmotionalState.SUSPICIOUS ? "grin"
                : current == EmotionalState.SUSPICIOUS_TALKING ? "wide_grin"
                : current.expressionTexture();
        return texture("expressions/" + key, color,
                new ResourceLocation("falsity", "textures/entity/falsity/expressions/" + key + ".png"));
    }

    public static ResourceLocation monster(int color) {
        return texture("monster", color,
                new ResourceLocation("falsity", "textures/entity/falsity/falsity_monster.png"));
    }

    public static ResourceLocation cardboard(int color) {
        return texture("cardboard", color,
                new ResourceLocation("falsity", "textures/entity/cardboard_box/falsity_cardboard_box.png"));
    }

    private static ResourceLocation texture(String key, int color, ResourceLocation fallback) {
        // The alpha byte is dropped, and black maps to the default color, so 0xFF000000 becomes 0
        // and then DEFAULT_FALSITY_COLOR.
        int clean = color & 0x00FFFFFF;
        if (clean == 0) {
            clean = CompanionIdentity.DEFAULT_FALSITY_COLOR;
        }
        // One entry per layer key and color, so two tints drawn in one frame keep their own
        // textures; created lazily and cached for the rest of the session.
        TextureEntry entry = ENTRIES.computeIfAbsent(key + "#" + clean, ignored -> new TextureEntry(key, fallback));
        try {
            // location stays null until a load succeeds, so a load that threw is tried again on
            // the next call.
            if (entry.location == null) {
                entry.load();
            }
            // load() tints with the default color, so any other requested color rebuilds the image
            // once right after loading.
            if (entry.location != null && entry.color != clean) {
                entry.recolor(clean);
            }
            return entry.location == null ? fallback : entry.location;
        } catch (IOException exception) {
            return fallback;
        }
    }

    /**
     * Throws IOException if the resource is missing or is not a readable image; the stream is
     * closed either way.
     */
    private static NativeImage read(ResourceLocation location) throws IOException {
        try (InputStream input = Minecraft.m_91087_().m_91098_().m_215595_(location)) {
            return NativeImage.m_85058_(input);
        }
    }

    /** Scales a grayscale value by one tint channel. */
    private static int channel(int value, int tint) {
        // Integer math, for example 200 * 128 / 255 = 100.
        return value * tint / 255;
    }

    /**
     * Standard "over" blend per byte: overlay weighted by its alpha, base by 255 - alpha. An
     * opaque base under alpha 128 gives outAlpha 128 + 255 * 127 / 255 = 255. Because red and blue
     * are handled alike, the ABGR pixel order does not matter here.
     */
    private static int over(int base, int overlay) {
        int alpha = overlay >>> 24;
        if (alpha == 0) {
            return base;
        }
        if (alpha == 255) {
            return overlay;
        }
        int baseAlpha = base >>> 24;
        int inverse = 255 - alpha;
        int outAlpha = alpha + baseAlpha * inverse / 255;
        int red = ((overlay >>> 16) & 255) * alpha / 255 + ((base >>> 16) & 255) * inverse / 255;
        int green = ((overlay >>> 8) & 255) * alpha / 255 + ((base >>> 8) & 255) * inverse / 255;
        int blue = (overlay & 255) * alpha / 255 + (base & 255) * inverse / 255;
        return outAlpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Keeps both source layers open after loading so recolor can rebuild from them, and reuses one
     * DynamicTexture for every retint.
     */
    private static final class TextureEntry {
        private final String key;
        private final ResourceLocation fallback;
        private NativeImage body;
        private NativeImage detail;
        private DynamicTexture texture;
        private ResourceLocation location;
        /**
         * -1 can never equal a cleaned 24-bit color, so it marks an entry not yet tinted.
         */
        private int color = -1;

        private TextureEntry(String key, ResourceLocation fallback) {
            this.key = key;
            this.fallback = fallback;
        }

        private void load() throws IOException {
            this.body = read(new ResourceLocation("falsity", ROOT + key + "_body.png"));
            try {
                this.detail = read(new ResourceLocation("falsity", ROOT + key + "_detail.png"));
            } catch (IOException exception) {
                // The load is retried on a later call, so the image already read is released.
                body.close();
                throw exception;
            }
            // recolor reads both layers at the same coordinates, so their sizes must match.
            if (body.m_84982_() != detail.m_84982_() || body.m_85084_() != detail.m_85084_()) {
                body.close();
                detail.close();
                throw new IOException("Mismatched Falsity texture layers: " + key);
            }
            // Tinting here is what first sets location.
            recolor(CompanionIdentity.DEFAULT_FALSITY_COLOR);
        }

        private void recolor(int color) {
            int red = color >> 16 & 255;
            int green = color >> 8 & 255;
            int blue = color & 255;
            NativeImage image = new NativeImage(body.m_84982_(), body.m_85084_(), true);
            for (int y = 0; y < image.m_85084_(); y++) {
                for (int x = 0; x < image.m_84982_(); x++) {
                    int source = body.m_84985_(x, y);
                    int alpha = source >>> 24;
                    // Only the low byte of a body pixel is read as its gray level, so the body
                    // layer is expected to be gray.
                    int amount = source & 255;
                    // NativeImage pixels are ABGR: blue sits in the high color byte
                    int tinted = alpha << 24
                            | channel(amount, blue) << 16
                            | channel(amount, green) << 8
                            | channel(amount, red);
                    image.m_84988_(x, y, over(tinted, detail.m_84985_(x, y)));
                }
            }
            // The first tint creates and registers the texture; later ones swap in the new pixels
            // and upload them again.
            if (texture == null) {
                texture = new DynamicTexture(image);
                location = Minecraft.m_91087_().m_91097_().m_118490_(
                        "falsity/" + key.replace('/', '_'), texture);
            } else {
                texture.m_117988_(image);
                texture.m_117985_();
            }
            // Recorded after the upload so texture() skips retinting when the color is unchanged.
            this.color = color;
        }
    }
}
