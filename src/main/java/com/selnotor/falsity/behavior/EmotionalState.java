/*
 * Names the companion's moods and maps each one to an expression texture key. Helpers fold talking
 * moods into their resting mood and parse stored names leniently.
 */
package com.selnotor.falsity.behavior;

import java.util.Locale;

public enum EmotionalState {
    IDLE("idle"),
    SPEAKING("speaking"),
    BORED("bored"),
    BORED_2("bored"),
    SUSPICIOUS("bored"),
    SUSPICIOUS_TALKING("speaking"),
    BLANK("blank"),
    ABSENT("idle");

    /**
     * Several moods share a key, so the texture alone cannot tell them apart.
     */
    private final String expressionTexture;

    EmotionalState(String expressionTexture) { this.expressionTexture = expressionTexture; }

    public String expressionTexture() { return expressionTexture; }

    public boolean isSuspicious() {
        return this == SUSPICIOUS || this == SUSPICIOUS_TALKING;
    }

    /**
     * Maps each talking mood to the mood it returns to; all other moods are unchanged.
     */
    public EmotionalState stable() {
        if (this == SPEAKING) return IDLE;
        if (this == SUSPICIOUS_TALKING) return SUSPICIOUS;
        return this;
    }

    /**
     * Any null, blank or unknown name becomes IDLE; matching ignores case and surrounding spaces.
     */
    public static EmotionalState fromName(String value) {
        if (value == null || value.isBlank()) return IDLE;
        try { return EmotionalState.valueOf(value.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ex) { return IDLE; }
    }
}
