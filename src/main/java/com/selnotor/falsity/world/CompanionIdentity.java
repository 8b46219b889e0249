/*
 * Turns stored companion settings into the name, color, texture path, default personality and
 * spoken wording the game uses, through static methods with no fields of their own.
 * normalizeVariant reduces any stored variant to one of two constants, and isHelpfulAssistant,
 * defaultPersonality and adaptSpokenIdentity all decide through it. Names are cleaned by
 * sanitizeCustomName and fall back to "Falsity" when nothing is left. tint masks a configured
 * color to 24-bit RGB and falls back to DEFAULT_FALSITY_COLOR.
 */
package com.selnotor.falsity.world;

import com.selnotor.falsity.behavior.EmotionalState;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Pure helpers for the companion's variant, name, tint, expressions and spoken identity.
 */
public final class CompanionIdentity {
    public static final String HELPFUL = "helpful";
    public static final String FALSITY = "lies";

    public static final int DEFAULT_FALSITY_COLOR = 0x4287F5;
    public static final int HELPFUL_COLOR = DEFAULT_FALSITY_COLOR;

    private CompanionIdentity() {
    }

    /** Maps any stored variant to either the helpful variant or the default Falsity variant. */
    public static String normalizeVariant(String variant) {
        if (variant == null || variant.isBlank()) return FALSITY;
        // The comparison ignores case and surrounding spaces, so " Helpful " becomes "helpful",
        // while every other value, including "falsity", becomes "lies".
        return HELPFUL.equals(variant.toLowerCase(Locale.ROOT).trim()) ? HELPFUL : FALSITY;
    }

    public static boolean isHelpfulAssistant(String variant) {
        return HELPFUL.equals(normalizeVariant(variant));
    }

    /**
     * Returns "Falsity" whatever the variant argument holds.
     */
    public static String defaultName(String variant) {
        return "Falsity";
    }

    public static String displayName(FalsityWorldState state) {
        return state == null ? defaultName(FALSITY) : trimName(state.companionDisplayName);
    }

    public static String trimName(String name) {
        String clean = sanitizeCustomName(name);
        // A name that sanitizes to blank, such as null or only whitespace, falls back to
        // "Falsity".
        return clean.isBlank() ? "Falsity" : clean;
    }

    /** Compatibility overload: the variant cannot change the player-visible name. */
    public static String trimName(String name, String variant) {
        return trimName(name);
    }

    public static String sanitizeCustomName(String name) {
        if (name == null || name.isBlank()) return "";
        // Line breaks become spaces and each run of whitespace collapses to one space before
        // trimming, so "Blue\n\n  Guy" becomes "Blue Guy".
        String clean = name.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
        // The name is cut to 24 characters and then trimmed again, so a cut that lands just after
        // a space leaves no trailing space and the result can be shorter than 24.
        if (clean.length() > 24) clean = clean.substring(0, 24).trim();
        return clean;
    }

    public static int tint(FalsityWorldState state) {
        return state == null ? DEFAULT_FALSITY_COLOR : tint(state.companionVariant, state.falsityColorRgb);
    }

    public static int tint(String variant, int configuredColor) {
        // Masking keeps the low 24 bits and drops any alpha byte, so 0xFF000000 masks to 0 and,
        // like a configured 0x000000, yields DEFAULT_FALSITY_COLOR.
        int color = configuredColor & 0xFFFFFF;
        return color == 0 ? DEFAULT_FALSITY_COLOR : color;
    }

    public static String expressionPath(String variant, EmotionalState state) {
        // A null emotion counts as IDLE. The two suspicious states map to fixed grin textures, and
        // every other state builds its path from expressionTexture(); the variant argument is not
        // consulted.
        EmotionalState actual = state == null ? EmotionalState.IDLE : state;
        if (actual == EmotionalState.SUSPICIOUS) return "textures/entity/falsity/expressions/grin.png";
        if (actual == EmotionalState.SUSPICIOUS_TALKING) return "textures/entity/falsity/expressions/wide_grin.png";
        return "textures/entity/falsity/expressions/" + actual.expressionTexture() + ".png";
    }

    public static String defaultPersonality(String variant) {
        if (isHelpfulAssistant(variant)) {
            return "Falsity is a friendly, clear, curious and helpful blue assistant. He answers honestly, explains things directly and protects the player.";
        }
        return "Falsity is a blue assistant bound to misleading and opposite statements. He tries to help and protect the player, but his answers bend away from the literal truth.";
    }

    /** For the helpful variant, rewrites curse-related self-descriptions into assistant wording. */
    public static String adaptSpokenIdentity(String spoken, FalsityWorldState state) {
        if (spoken == null || spoken.isBlank()) return "";
        if (state != null && isHelpfulAssistant(state.companionVariant)) {
            // The first replacement rewrites "falsity" as a whole word in any case to "Falsity",
            // and quoteReplacement keeps any $ or \ in the replacement literal. The phrases after
            // it match in any case, with either a hyphen or a space after "opposite".
            return spoken.replaceAll("(?i)\\bfalsity\\b", Matcher.quoteReplacement("Falsity"))
                    .replaceAll("(?i)cursed opposite[- ]truth companion", "helpful assistant")
                    .replaceAll("(?i)opposite[- ]speech curse", "helpful assistant mode");
        }
        // A null state or a non-helpful variant returns the text unchanged.
        return spoken;
    }
}
