/*
 * Lists the companion's social moods; fromName trims and upper-cases its input, and falls back to
 * FRIENDLY for null, blank or unknown names.
 */
package com.selnotor.falsity.behavior;

import java.util.Locale;

public enum SocialState {
    FRIENDLY,
    CURIOUS,
    ATTACHED,
    DISTANT,
    SUSPICIOUS,
    HOSTILE;

    public static SocialState fromName(String name) {
        if (name == null || name.isBlank()) {
            return FRIENDLY;
        }
        try {
            return SocialState.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return FRIENDLY;
        }
    }
}
