/*
 * Answers plain chat messages without a model: simple arithmetic first, then greetings, identity,
 * village, biome, position, weather, sight, help and farewell prompts. The message is normalized
 * once, and the arithmetic pattern must match the whole of it. Other prompts are tested in a fixed
 * order, some by exact equality and some by whole-word search. World details come from an
 * LLMRequest that WorldContextReader fills from the player. The companion's display name comes
 * from CompanionIdentity. An empty Optional tells the caller that no rule applied.
 */
package com.selnotor.falsity.ai.conversation;

import com.selnotor.falsity.ai.llm.LLMRequest;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Deterministic answers for simple, Minecraft-specific questions and basic arithmetic.
 */
public final class FalsityDirectAnswers {
    /**
     * The whole normalized message must be an optional lead-in, a signed decimal, an operator word
     * or symbol, and a second signed decimal. For example, "what is 6 x 7" gives 6, "x" and 7, and
     * "3 - -2" gives 3, "-" and -2.
     */
    private static final Pattern ARITHMETIC = Pattern.compile(
            "^(?:what(?:'s| is)|calculate|solve)?\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*(multiplied by|divided by|plus|minus|times|over|[+\\-*/x])\\s*([-+]?\\d+(?:\\.\\d+)?)$",
            Pattern.CASE_INSENSITIVE);

    private FalsityDirectAnswers() {}

    /**
     * Arithmetic is tried before the world context is filled, so a math question never reads the
     * world. The companion name is looked up before any test, even when arithmetic answers.
     */
    public static Optional<String> answer(String message, ServerPlayer player, FalsityWorldState state) {
        String normalized = normalize(message);
        if (normalized.isBlank()) return Optional.empty();
        String name = CompanionIdentity.displayName(state);

        Optional<String> arithmetic = arithmetic(normalized);
        if (arithmetic.isPresent()) return arithmetic;

        LLMRequest context = new LLMRequest();
        // With no player the context keeps its default field values, which the biome, weather and
        // sight replies then print.
        if (player != null) WorldContextReader.fill(context, player);

        // The greeting must equal the whole message, so "hello there" falls through to the later
        // tests.
        if (matchesAny(normalized, "hello", "hi", "hey", "yo", "sup", "hello falsity", "hi falsity", "hey falsity")) {
            return Optional.of("Hey " + (player == null ? "there" : player.m_36316_().getName()) + ". I'm " + name + ". How can I help?");
        }
        if (matchesAny(normalized, "who are you", "what are you", "what is your name", "your name")) {
            return Optional.of("I'm " + name + ", your assistant.");
        }
        if (matchesAny(normalized, "how are you", "how are you doing", "are you ok", "are you okay", "how do you feel")) {
            return Optional.of("I'm good. I'm watching the world with you.");
        }
        // Village is checked before biome and location, so "village location" returns the village
        // reply.
        if (containsAny(normalized, "nearest village", "where is a village", "find village", "village location", "village")) {
            if (context.nearestVillageDistance > 0) {
                return Optional.of("The nearest village is about " + context.nearestVillageDistance + " blocks " + context.nearestVillageDirection + ".");
            }
            return Optional.of("I don't detect a village nearby yet.");
        }
        if (containsAny(normalized, "biome", "what biome", "which biome")) {
            return Optional.of("You're in " + context.currentBiomeName + ".");
        }
        if (containsAny(normalized, "where am i", "where are we", "coordinates", "coords", "location")) {
            // Coordinates need a player; without one the method returns empty instead of trying
            // the weather and later prompts.
            if (player == null) return Optional.empty();
            BlockPos pos = player.m_20183_();
            return Optional.of("You're at X " + pos.m_123341_() + ", Y " + pos.m_123342_() + ", Z " + pos.m_123343_() + ".");
        }
        if (containsAny(normalized, "weather", "rain", "storm", "thunder", "will it rain")) {
            return Optional.of("The weather is " + context.weather + ".");
        }
        if (containsAny(normalized, "what do you see", "can you see", "what am i holding", "around me", "near me", "look at me")) {
            return Optional.of("You're holding " + context.mainHandItem + ", looking at " + context.lookedAtBlock + ", with " + context.nearbyEntities + " nearby entities.");
        }
        if (matchesAny(normalized, "what can you do", "what do you do", "help", "help me")) {
            return Optional.of("I can answer, remember, inspect the world, locate villages, help you plan, and provide limited survival supplies when you ask.");
        }
        if (matchesAny(normalized, "what should i do", "what do i do", "what now", "what next")) {
            return Optional.of("Tell me the goal: build, mine, explore, find home, or prepare for night.");
        }
        // "ty" is accepted only as the entire message.
        if (matchesAny(normalized, "thank you", "thanks", "ty")) return Optional.of("You're welcome.");
        if (matchesAny(normalized, "bye", "goodbye", "see you")) return Optional.of("See you soon.");
        if (matchesAny(normalized, "stay here", "stay in one spot", "wait here")) return Optional.of("Ok, I'll stay here.");
        return Optional.empty();
    }

    private static Optional<String> arithmetic(String normalized) {
        Matcher match = ARITHMETIC.matcher(normalized);
        if (!match.matches()) return Optional.empty();
        double left = Double.parseDouble(match.group(1));
        String op = match.group(2).toLowerCase(Locale.ROOT);
        double right = Double.parseDouble(match.group(3));
        double result;
        switch (op) {
            case "+", "plus" -> result = left + right;
            case "-", "minus" -> result = left - right;
            case "*", "x", "times", "multiplied by" -> result = left * right;
            case "/", "over", "divided by" -> {
                // A divisor within 1e-7 of zero counts as zero, so "5 / 0" and "5 over 0.00000001"
                // both get the division-by-zero reply.
                if (Math.abs(right) < 1.0e-7) return Optional.of("That is division by zero, so it has no normal result.");
                result = left / right;
            }
            default -> { return Optional.empty(); }
        }
        // The result gets a trailing period, for example "42.", and FalsityLocalization passes
        // that form through untranslated.
        return Optional.of(format(result) + ".");
    }

    private static boolean matchesAny(String message, String... values) {
        for (String value : values) if (message.equals(value)) return true;
        return false;
    }
    /** Whole words, with a plural or -ing/-ed ending allowed: "rain" is not found in "terrain". */
    private static boolean containsAny(String message, String... values) {
        for (String value : values) if (Pattern.compile("(?<![a-z0-9])" + Pattern.quote(value) + (value.endsWith(" ") ? "" : "(?:s|es|ing|ed)?(?![a-z0-9])")).matcher(message).find()) return true;
        return false;
    }
    private static String normalize(String value) {
        // Lowercases, trims, drops a single trailing question mark, trims again and collapses
        // whitespace runs. For example, "What is  2 + 2 ?" becomes "what is 2 + 2".
        String normalized = (value == null ? "" : value.toLowerCase(Locale.ROOT).trim()).replaceAll("\\?$", "").trim();
        return normalized.replaceAll("\\s+", " ");
    }
    private static String format(double value) {
        // Values within 1e-7 of a whole number print as integers through BigDecimal, so 42.0
        // prints "42" and 1e20 prints without an exponent. Other values are rounded to four
        // decimals and trailing zeros are removed: 2/8 gives "0.2500" and then "0.25", and 1/3
        // gives "0.3333".
        if (Math.abs(value - Math.rint(value)) < 1.0e-7) return java.math.BigDecimal.valueOf(Math.rint(value)).toBigInteger().toString();
        return String.format(Locale.ROOT, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
