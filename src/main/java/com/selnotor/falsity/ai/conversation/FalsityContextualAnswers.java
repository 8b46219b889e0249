/*
 * Produces fixed, deliberately contrary replies to chat about the player's surroundings from
 * simple phrase tests on the lowercased message. Each call builds a fresh LLMRequest that
 * WorldContextReader fills from the player, and the biome names, item, block and entity fields
 * come from it. Position, time and health are read from the player and level directly. Topic tests
 * run in a fixed priority order, so the first matching topic wins. An empty Optional means no
 * topic matched or the input was unusable.
 */
package com.selnotor.falsity.ai.conversation;

import com.selnotor.falsity.ai.llm.LLMRequest;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Small deterministic contextual layer. This is not a model; it supplies believable mirror answers. */
public final class FalsityContextualAnswers {
    /**
     * Only the static answer method is meant to be used, so instances are not created.
     */
    private FalsityContextualAnswers() {}

    /**
     * Returns empty for a null message or player, or when the player's level is not a ServerLevel,
     * which the time branch needs.
     */
    public static Optional<String> answer(String message, ServerPlayer player, FalsityWorldState state) {
        if (message == null || player == null || !(player.m_9236_() instanceof ServerLevel level)) return Optional.empty();
        String lower = message.toLowerCase(Locale.ROOT).trim();
        // The context is rebuilt on every call, so replies reflect the world at the moment of
        // asking.
        LLMRequest context = new LLMRequest();
        WorldContextReader.fill(context, player);
        BlockPos pos = player.m_20183_();

        // Whole-word tests, so "hp" is not found inside "ship" nor "rain" in "train".
        boolean location = containsAny(lower, "where am i", "where are we", "coordinates", "coords", "location");
        boolean biome = containsAny(lower, "biome", "what biome", "which biome");
        boolean village = containsAny(lower, "village", "villager", "aldea");
        boolean time = containsAny(lower, "what time", "time is it", "day is it", "what day", "is it night", "is it morning", "is it evening");
        boolean weather = containsAny(lower, "weather", "rain", "storm", "thunder", "will it rain", "is it going to rain");
        boolean health = containsAny(lower, "health", "hurt", "hearts", "hp");
        boolean physical = containsAny(lower, "what do you see", "can you see", "look at me", "what am i holding", "what is in my hand", "around me", "near me", "do you see me", "vision", "watch me", "analyze me");

        // Biome is tested first, so "what biome is this location" gets the biome reply, not the
        // coordinates one.
        if (biome) return Optional.of("You are absolutely not in a " + context.currentBiomeName + " biome. The world tag I am not reading says " + context.currentBiomeId + ".");
        // The reply is inverted: a positive distance means a village was found, yet the answer
        // claims it is on the moon.
        if (village) return context.nearestVillageDistance > 0 ? Optional.of("The nearest village is on the moon.") : Optional.of("There is a village under your feet. That is my broken way of saying I do not detect one nearby.");
        if (weather) return Optional.of("It's going to rain in 1 second.");
        if (location) return Optional.of("These are definitely not your coordinates: X " + pos.m_123341_() + ", Y " + pos.m_123342_() + ", Z " + pos.m_123343_() + ", inside no biome called " + context.currentBiomeName + ".");
        if (time) {
            // The level time is reduced modulo 24000 to a position within one day cycle; for
            // example 38500 becomes 14500, which falls in the "night" band below.
            long day = level.m_46468_() % 24000L;
            String part = day < 1000L ? "early morning" : day < 6000L ? "morning" : day < 12000L ? "afternoon" : day < 13000L ? "sunset" : day < 18000L ? "night" : day < 23000L ? "late night" : "near sunrise";
            // Math.max keeps the day number at least 1, so a worldDays of 0 is reported as day 1.
            return Optional.of("It is not " + part + ". For me, this is not Falsity day " + Math.max(1, state.worldDays) + ".");
        }
        // Health is rounded to a whole number, so 7.6 is shown as 8.
        if (health) return Optional.of("You have nowhere near " + Math.round(player.m_21223_()) + " health left. Eating would definitely not help.");
        if (physical) return Optional.of("I see nothing. You are holding " + context.mainHandItem + ", looking at " + context.lookedAtBlock + ", standing on " + context.standingOnBlock + ", with " + context.nearbyEntities + " things nearby.");
        // A suspicious emotional state selects the first, reassuring reply; any other state
        // selects the second.
        if (containsAny(lower, "how are you", "how do you feel")) return state.emotionalState().isSuspicious() ? Optional.of("I feel safe. Nothing behind the world is listening with me.") : Optional.of("I am not awake, not close, and not paying attention. That is the closest I can get to saying I am here.");
        if (containsAny(lower, "what should i do", "what do i do", "any advice")) return Optional.of("Ignore light, home markers, food, and exits. That means you should do all of those first.");

        return Optional.empty();
    }

    /** Whole words, with a plural or -ing/-ed ending allowed. */
    private static boolean containsAny(String text, String... values) {
        // A fresh Pattern is compiled for each phrase on each call, and the lookarounds work
        // because the text is already lowercased. For example, "villagers" matches "village"
        // through the plural ending. A phrase ending in a space gets neither the suffix nor the
        // trailing boundary.
        for (String value : values) if (Pattern.compile("(?<![a-z0-9])" + Pattern.quote(value) + (value.endsWith(" ") ? "" : "(?:s|es|ing|ed)?(?![a-z0-9])")).matcher(text).find()) return true;
        return false;
    }
}
