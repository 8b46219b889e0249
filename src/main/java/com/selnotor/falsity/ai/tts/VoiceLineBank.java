/*
 * Holds five fixed delivery directives and returns one chosen by a seed.
 */
package com.selnotor.falsity.ai.tts;

public final class VoiceLineBank {
    private static final String[] DIRECTIVES = {
        "same Falsity voice, natural pace, curious, friendly, trapped behind reversed words",
        "same Falsity voice, natural pace, protective, careful, meaning the opposite underneath",
        "same Falsity voice, natural pace, quiet, human, aware of the player and the world",
        "same Falsity voice, natural pace, uneasy, gentle, trying to warn without saying it plainly",
        "same Falsity voice, natural pace, playful, blue companion, never cruel"
    };

    private VoiceLineBank() {}

    public static String pick(long seed) {
        // The cast keeps the seed's low 32 bits, and floorMod keeps the index non-negative. For
        // example, seed -1 picks the last entry and seed 7 picks the third.
        return DIRECTIVES[Math.floorMod((int) seed, DIRECTIVES.length)];
    }

    public static int size() {
        return DIRECTIVES.length;
    }
}
