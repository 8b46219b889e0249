/*
 * Tries to answer a chat prompt with a fixed reply, returning empty when no rule applies. The
 * prompt is normalized, checked for plain arithmetic, then tested against phrase lists in a fixed
 * order where the first hit wins. Exact-phrase checks need the whole prompt to equal a phrase,
 * while keyword checks find a word anywhere in it. World replies read an LLMRequest filled from
 * the player's surroundings by WorldContextReader, and the companion's display name comes from the
 * world state.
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

public final class SmileyDirectAnswers {
    /**
     * Whole-prompt match: an optional lead-in, a number, an operator word or symbol, and a second
     * number, each number allowing a sign and a decimal part. For "what's 7 divided by 2" group 1
     * is 7, group 2 is "divided by" and group 3 is 2; in "5--3" the second minus is read as the
     * sign of -3.
     */
    private static final Pattern ARITHMETIC = Pattern.compile(
            "^(?:what(?:'s| is)|calculate|solve)?\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*"
                    + "(multiplied by|divided by|plus|minus|times|over|[+\\-*/x])\\s*"
                    + "([-+]?\\d+(?:\\.\\d+)?)$",
            Pattern.CASE_INSENSITIVE
    );

    private SmileyDirectAnswers() {
    }

    public static Optional<String> answer(String rawPrompt, ServerPlayer player, FalsityWorldState state) {
        String prompt = normalize(rawPrompt);
        if (prompt.isBlank()) {
            return Optional.empty();
        }

        String name = CompanionIdentity.displayName(state);
        // Arithmetic is tried before the world context is built, so a math prompt never reads the
        // player's surroundings.
        Optional<String> math = arithmetic(prompt);
        if (math.isPresent()) {
            return math;
        }

        LLMRequest context = new LLMRequest();
        // With no player the request keeps its own defaults, and the biome, weather and sight
        // replies below print those unfilled values.
        if (player != null) {
            WorldContextReader.fill(context, player);
        }

        // Exact comparison: "hello" matches but "hello there" or "hello!" does not, since
        // normalization only strips a trailing question mark.
        if (matchesAny(prompt,
                "hello",
                "hi",
                "hey",
                "yo",
                "sup",
                "hello smiley",
                "hi smiley",
                "hey smiley")) {
            String playerName = player == null ? "there" : player.m_36316_().getName();
            return Optional.of("Hey " + playerName + ". I'm " + name + ". How can I help?");
        }

        if (matchesAny(prompt,
                "who are you",
                "what are you",
                "what is your name",
                "your name")) {
            return Optional.of("I'm " + name + ", your assistant.");
        }

        if (matchesAny(prompt,
                "how are you",
                "how are you doing",
                "are you ok",
                "are you okay",
                "how do you feel")) {
            return Optional.of("I'm good. I'm watching the world with you.");
        }

        // The bare word "village" sends any prompt that mentions villages here, and because this
        // check runs before the location one, "village location" gets the village reply.
        if (containsAny(prompt,
                "nearest village",
                "where is a village",
                "find village",
                "village location",
                "village")) {
            // A distance of zero or less counts as no village found.
            if (context.nearestVillageDistance > 0) {
                return Optional.of("The nearest village is about "
                        + context.nearestVillageDistance
                        + " blocks " + context.nearestVillageDirection + ".");
            }
            return Optional.of("I don't detect a village nearby yet.");
        }

        if (containsAny(prompt, "biome", "what biome", "which biome")) {
            return Optional.of("You're in " + context.currentBiomeName + ".");
        }

        // Unlike the other world replies, this one gives no answer without a player, since it
        // reads the player's position directly.
        if (containsAny(prompt,
                "where am i",
                "where are we",
                "coordinates",
                "coords",
                "location")) {
            if (player == null) {
                return Optional.empty();
            }
            BlockPos pos = player.m_20183_();
            return Optional.of("You're at X " + pos.m_123341_() + ", Y " + pos.m_123342_() + ", Z " + pos.m_123343_() + ".");
        }

        // Keyword match with endings, so "is it raining" hits "rain" through the -ing suffix.
        if (containsAny(prompt,
                "weather",
                "rain",
                "storm",
                "thunder",
                "will it rain")) {
            return Optional.of("The weather is " + context.weather + ".");
        }

        if (containsAny(prompt,
                "what do you see",
                "can you see",
                "what am i holding",
                "around me",
                "near me",
                "look at me")) {
            return Optional.of("You're holding "
                    + context.mainHandItem
                    + ", looking at "
                    + context.lookedAtBlock
                    + ", with "
                    + context.nearbyEntities
                    + " nearby entities.");
        }

        // Only the bare phrases match, so "help me build" falls through every later check and ends
        // empty.
        if (matchesAny(prompt,
                "what can you do",
                "what do you do",
                "help",
                "help me")) {
            return Optional.of("I can answer, remember, inspect the world, locate villages, help you plan, and provide limited survival supplies when you ask.");
        }

        if (matchesAny(prompt,
                "what should i do",
                "what do i do",
                "what now",
                "what next")) {
            return Optional.of("Tell me the goal: build, mine, explore, find home, or prepare for night.");
        }

        if (matchesAny(prompt, "thank you", "thanks", "ty")) {
            return Optional.of("You're welcome.");
        }

        if (matchesAny(prompt, "bye", "goodbye", "see you")) {
            return Optional.of("See you soon.");
        }

        if (matchesAny(prompt,
                "stay here",
                "stay in one spot",
                "wait here")) {
            return Optional.of("Ok, I'll stay here.");
        }

        return Optional.empty();
    }

    /**
     * Returns empty unless the prompt is a single binary operation; otherwise the formatted result
     * plus a period, so "3 x 4" gives "12.".
     */
    private static Optional<String> arithmetic(String prompt) {
        Matcher matcher = ARITHMETIC.matcher(prompt);
        if (!matcher.matches()) {
            return Optional.empty();
        }

        double left = Double.parseDouble(matcher.group(1));
        String operator = matcher.group(2).toLowerCase(Locale.ROOT);
        double right = Double.parseDouble(matcher.group(3));
        double result;

        switch (operator) {
            case "+":
            case "plus":
                result = left + right;
                break;
            case "-":
            case "minus":
                result = left - right;
                break;
            case "*":
            case "x":
            case "times":
            case "multiplied by":
                result = left * right;
                break;
            case "/":
            case "over":
            case "divided by":
                // Divisors within 1e-7 of zero are refused, so "1 / 0.00000001" also gets the
                // division-by-zero reply.
                if (Math.abs(right) < 0.0000001D) {
                    return Optional.of("That is division by zero, so it has no normal result.");
                }
                result = left / right;
                break;
            default:
                return Optional.empty();
        }

        return Optional.of(format(result) + ".");
    }

    /**
     * True only when the normalized prompt equals one of the phrases in full.
     */
    private static boolean matchesAny(String prompt, String... values) {
        for (String value : values) {
            if (prompt.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Whole words, with a plural or -ing/-ed ending allowed: "rain" is not found in "terrain". */
    private static boolean containsAny(String prompt, String... values) {
        for (String value : values) {
            // Each phrase is quoted and compiled on every call; the boundaries reject neighbouring
            // letters or digits, and a phrase ending in a space would get neither suffix nor
            // trailing boundary, which none of the phrases here do.
            if (Pattern.compile("(?<![a-z0-9])" + Pattern.quote(value) + (value.endsWith(" ") ? "" : "(?:s|es|ing|ed)?(?![a-z0-9])")).matcher(prompt).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lower-cases, trims, drops one trailing question mark and collapses whitespace runs, so "
     * What   is 2+2? " becomes "what is 2+2". A doubled "??" keeps one mark, which makes exact and
     * arithmetic matches fail.
     */
    private static String normalize(String rawPrompt) {
        String prompt = rawPrompt == null ? "" : rawPrompt.toLowerCase(Locale.ROOT).trim();
        prompt = prompt.replaceAll("\\?$", "").trim();
        return prompt.replaceAll("\\s+", " ");
    }

    /**
     * Values within 1e-7 of a whole number print as an integer through BigInteger, so 1e20 shows
     * all its digits rather than exponent form; others use four decimals with trailing zeros and a
     * bare point removed, so 7/2 gives "3.5" and 1/3 gives "0.3333".
     */
    private static String format(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.0000001D) {
            return java.math.BigDecimal.valueOf(Math.rint(value)).toBigInteger().toString();
        }
        String text = String.format(Locale.ROOT, "%.4f", value);
        return text.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
