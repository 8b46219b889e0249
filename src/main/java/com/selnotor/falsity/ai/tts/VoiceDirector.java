/*
 * Builds the final VoiceProfile for one spoken line. It copies the requested profile and may
 * replace it with a preset chosen from keyword cues and emotional state. It then layers
 * variant-specific adjustments and wording tweaks on top, clamps the pitch, and fixes speed and
 * sapiRate. speakingTicks separately estimates how long the line plays.
 */
package com.selnotor.falsity.ai.tts;

import com.selnotor.falsity.behavior.EmotionalState;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Locale;

public final class VoiceDirector {
    private VoiceDirector() {}

    public static VoiceProfile direct(VoiceProfile requested, FalsityWorldState state, EmotionalState emotional, String text, long gameTime) {
        // Copying keeps the caller's profile unchanged. A null request starts from a default
        // profile.
        VoiceProfile profile = requested == null ? new VoiceProfile() : requested.copy();
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        boolean suspicious = emotional != null && emotional.isSuspicious();
        // Cues are substring tests on the lowercased text. "hi " needs a trailing space, so "this"
        // does not count as warm.
        boolean warning = containsAny(lower, "coming", "window", "alone", "wrong", "watching", "ventana");
        boolean playful = containsAny(lower, "woof", "quack", "honk", "choo", "beep", "like this", "imitate", "imita");
        boolean warm = containsAny(lower, "hello", "hi ", "thank", "great", "good", "yes", "i remember", "i can", "i will");
        boolean bored = emotional == EmotionalState.BORED || emotional == EmotionalState.BORED_2;

        // Precedence is warning, then suspicious, then bored, then playful or warm. Suspicion from
        // world day 2 onward counts as a warning. If no cue fires, the requested profile is kept.
        if (warning || (state != null && state.worldDays >= 2 && suspicious)) {
            profile = VoiceProfile.warning();
        } else if (suspicious) {
            profile = VoiceProfile.suspicious();
        } else if (bored) {
            profile = VoiceProfile.bored();
        } else if (playful || warm) {
            profile = VoiceProfile.playful();
        }

        if (state != null) {
            // The assistant variant overwrites style, directive, tone and emotion, and skips the
            // personality and day-based adjustments.
            if (CompanionIdentity.isHelpfulAssistant(state.companionVariant)) {
                applyFalsityVoice(profile, suspicious, bored);
            } else {
                applyPersonality(profile, state);
                applyProgression(profile, state.worldDays);
            }
        }
        // Text shaping runs last, so it applies to every variant. For example, the assistant's
        // 1.01 pitch plus 0.02 for a trailing "?" and 0.02 for "thank" gives 1.05.
        applyTextShape(profile, lower);
        profile.deliveryDirective = compactHumanDirective(profile.deliveryDirective);
        // Clamping after all adjustments keeps pitch within 0.82–1.08 however many adjustments
        // stack.
        profile.pitchMultiplier = clamp(profile.pitchMultiplier, 0.82F, 1.08F);
        // Speed and sapiRate are overwritten with fixed values whatever was requested.
        profile.speed = 1.0;
        profile.sapiRate = 0;
        return profile;
    }

    private static void applyFalsityVoice(VoiceProfile profile, boolean suspicious, boolean bored) {
        profile.style = "Falsity assistant voice. Friendly, bright, clear, warm, curious, and natural.";
        profile.deliveryDirective = "Falsity assistant voice, warm, concise, clear, upbeat, natural";
        if (suspicious) {
            profile.tone = "Concerned";
            profile.emotion = "Careful";
            profile.pitchMultiplier = 0.98F;
        } else if (bored) {
            profile.tone = "Calm";
            profile.emotion = "Quiet";
            profile.pitchMultiplier = 0.99F;
        } else {
            profile.tone = "Friendly";
            profile.emotion = "Helpful";
            profile.pitchMultiplier = Math.max(profile.pitchMultiplier, 1.01F);
        }
    }

    /**
     * Duration depends only on text length, as 30 + 1.35 ticks per character, clamped to 35–180.
     * For example, 100 characters gives 165 ticks, 120 characters gives 192, capped to 180, and
     * empty text gives 30, raised to 35.
     */
    public static int speakingTicks(String text, VoiceProfile profile) {
        double speed = 1.0;
        int len = text == null ? 0 : text.length();
        int ticks = (int) (30 + len * 1.35 / Math.max(0.5, speed));
        return Math.max(35, Math.min(180, ticks));
    }

    private static void applyPersonality(VoiceProfile profile, FalsityWorldState state) {
        int suspicion = state.personality.suspicion;
        int trust = state.personality.trust;
        int empathy = state.personality.empathy;
        int attachment = state.personality.attachment;
        int independence = state.personality.independence;
        // These checks are independent and can all apply. An attachment above 75 overwrites the
        // "Cautious" tone set here.
        if (suspicion > 55 || trust < 35) {
            profile.pitchMultiplier -= 0.04F;
            profile.tone = "Cautious";
            profile.emotion = "Analytical";
        }
        if (empathy > 70 && trust > 55) {
            profile.pitchMultiplier += 0.02F;
            profile.expressiveness = "Medium High";
        }
        if (attachment > 75) {
            profile.tone = "Attached";
            profile.deliveryDirective += "|attachment=close";
        }
        if (independence > 70) {
            profile.deliveryDirective += "|distance=slightly-detached";
        }
    }

    /**
     * Thresholds accumulate. At day 10 pitch drops by 0.03 in total and both dayShift tags are
     * appended.
     */
    private static void applyProgression(VoiceProfile profile, int days) {
        if (days >= 3) profile.pitchMultiplier -= 0.01F;
        if (days >= 6) profile.deliveryDirective += "|dayShift=less-naive";
        if (days >= 10) {
            profile.pitchMultiplier -= 0.02F;
            profile.deliveryDirective += "|dayShift=more-observant";
        }
    }

    private static void applyTextShape(VoiceProfile profile, String lower) {
        // Only a question mark at the very end of the text counts.
        if (lower.endsWith("?")) {
            profile.pitchMultiplier += 0.02F;
            profile.emotion += " / Questioning";
        }
        if (containsAny(lower, "sorry", "gracias", "thank")) {
            profile.pitchMultiplier += 0.02F;
            profile.tone = "Warm";
        }
    }

    /**
     * Rewrites any fractional pace below 1 to pace=1.0 and collapses repeated pipes into one.
     */
    private static String compactHumanDirective(String value) {
        if (value == null || value.isBlank()) return "natural, direct, human-paced, same Falsity voice";
        return value
            .replaceAll("(?i)pace=0\\.[0-9]+", "pace=1.0")
            .replaceAll("\\|+", "|");
    }

    private static boolean containsAny(String text, String... values) {
        for (String value : values) {
            if (text.contains(value)) return true;
        }
        return false;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
