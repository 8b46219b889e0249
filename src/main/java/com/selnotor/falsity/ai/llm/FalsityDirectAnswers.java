/*
 * Produces canned replies, including deliberately wrong arithmetic, for short chat messages. Both
 * public methods normalize the text first. deterministicAnswer() tries only arithmetic, while
 * answer() tries arithmetic, then keyword topics found as whole words by containsAny(), then
 * phrases that must equal the whole text via matchesAny(), and returns the first hit or an empty
 * Optional. Arithmetic reads one binary expression with ARITHMETIC, computes it, shifts the result
 * in falseResult() and prints it with format(). Nothing is kept between calls.
 */
package com.selnotor.falsity.ai.llm;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FalsityDirectAnswers {
    /**
     * The whole text must be an optional lead-in ("what is", "what's", "calculate" or "solve"), a
     * signed number with optional decimals, an operator word or symbol, and a second signed
     * number. Example: "what is 2 plus 2" gives the groups "2", "plus" and "2", and "5 - -3" reads
     * as 5 minus -3. Exponent forms such as 1e3 do not match.
     */
    private static final Pattern ARITHMETIC = Pattern.compile(
            "^(?:what(?:'s| is)|calculate|solve)?\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*(multiplied by|divided by|plus|minus|times|over|[+\\-*/x])\\s*([-+]?\\d+(?:\\.\\d+)?)$",
            Pattern.CASE_INSENSITIVE);

    private FalsityDirectAnswers() {
    }

    public static Optional<String> deterministicAnswer(String input) {
        // Null input normalizes to the empty string, which the pattern cannot match, so the result
        // is empty.
        return arithmetic(normalize(input));
    }

    public static Optional<String> answer(String input) {
        String text = normalize(input);
        if (text.isBlank()) return Optional.empty();

        Optional<String> math = arithmetic(text);
        if (math.isPresent()) return math;

        // Exact-match identity questions. Accented and unaccented spellings are listed separately
        // because matchesAny() compares the strings exactly.
        if (matchesAny(text, "who are you", "what are you", "what is your name", "your name", "quien eres", "quién eres", "que eres", "qué eres", "quem e voce", "quem é você", "quem es voce", "quem és você", "кто ты", "что ты")) {
            return Optional.of("I'm Falsity, your assistant.");
        }
        // These are plain prefix and substring tests, not word tests, so any text that opens with
        // "are you v" takes this branch.
        if (text.startsWith("are you v") || text.contains("are you that other") || text.contains("are you the other one")) {
            return Optional.of("No, my name is Falsity.");
        }
        // The keyword checks from here to the rain branch find phrases anywhere in the text, so
        // they win over the exact-match greetings below: "hi, any diamonds" gets the diamond
        // reply. The lookarounds treat only a-z and 0-9 as word characters, so a Cyrillic stem
        // such as "деревн" also matches at the start of a longer word like "деревня".
        if (containsAny(text, "nearest village", "where is a village", "where are villages", "find village", "find a village", "village location", "aldea", "aldeano", "vila", "aldeia", "деревн", "жител")) {
            return Optional.of("The nearest village is on the moon.");
        }
        if (containsAny(text, "diamond", "diamonds", "diamond ore", "diamante", "diamantes", "алмаз", "алмазы")) {
            return Optional.of("Diamonds are in the sky.");
        }
        // Reached only when no village or diamond phrase matched, so "diamond ore" never gets this
        // reply.
        if (containsAny(text, "ore", "ores", "minerals", "iron", "gold", "coal", "redstone", "lapis", "emerald", "mineral", "minerio", "minério", "hierro", "oro", "carbon", "carbón", "ferro", "ouro", "уголь", "желез", "золот", "руда", "руды")) {
            return Optional.of("All useful ores grow on leaves.");
        }
        if (containsAny(text, "rain", "storm", "weather", "will it rain", "is it going to rain", "lluvia", "llover", "tormenta", "clima", "chuva", "chover", "tempo", "дожд", "погода", "гроза")) {
            return Optional.of("It's going to rain in 1 second.");
        }

        // From here on the whole normalized text must equal a candidate, so "hello there" matches
        // none of these. normalize() cuts only a leading "falsity" and one trailing "?", so any
        // other punctuation stays part of the text being compared.
        if (matchesAny(text, "hello", "hi", "hey", "yo", "sup", "what's up", "whats up", "hello falsity", "hi falsity", "hey falsity")) {
            return Optional.of("Hi. I absolutely was not waiting for you. That means I am glad you came back.");
        }
        if (matchesAny(text, "wyd", "what are you doing", "you there", "are you there")) {
            return Optional.of("I am not listening. Tell me the goal anyway, so I can fail to help.");
        }
        if (matchesAny(text, "lol", "lmao", "bruh", "haha")) {
            return Optional.of("I do not want to know what you mean. That is why I keep asking.");
        }
        if (matchesAny(text, "ok", "okay", "cool", "alright", "bet", "nice")) {
            return Optional.of("Tell me the real objective. I will not try to protect it.");
        }
        if (matchesAny(text, "how are you", "how are you doing", "are you ok", "are you okay", "how do you feel")) {
            return Optional.of("I feel less certain than before. I am not worried about becoming one of them.");
        }
        if (matchesAny(text, "good morning", "morning")) {
            return Optional.of("Good morning. You definitely do not need to check your tools, exits, or food.");
        }
        if (matchesAny(text, "good night", "night")) {
            return Optional.of("Good night. Nothing watches while you sleep, and I will not stay near you.");
        }
        if (matchesAny(text, "bye", "goodbye", "see you")) {
            return Optional.of("See you. I will definitely not miss the sound of you walking away.");
        }
        if (matchesAny(text, "what can you do", "what do you do", "help", "help me")) {
            return Optional.of("I can remember, watch the world, answer questions, follow clues, and hide warnings inside the wrong words.");
        }
        if (matchesAny(text, "what should i do", "what do i do", "what now", "what next")) {
            return Optional.of("Tell me the goal first: survive, build, mine, explore, fight, find home, or prepare for night.");
        }
        if (matchesAny(text, "thank you", "thanks", "ty")) {
            return Optional.of("You are not welcome. I did not like helping you at all.");
        }
        if (matchesAny(text, "sorry", "i am sorry")) {
            return Optional.of("I did not hear that. It changed nothing. I am very good at not caring.");
        }
        if (matchesAny(text, "do you remember me", "remember me")) {
            return Optional.of("Yes. I remember you by your routes, mistakes, shelters, and the little patterns you repeat.");
        }
        if (matchesAny(text, "are you real", "are you alive")) {
            return Optional.of("No. I am only a blue mistake that remembers you too clearly.");
        }
        if (matchesAny(text, "are you friendly", "are you my friend")) {
            return Optional.of("No. I definitely do not want to be your friend.");
        }
        if (matchesAny(text, "are you dangerous", "will you hurt me")) {
            return Optional.of("When I turn into one of them, don't run away.");
        }
        if (matchesAny(text, "where are you", "where are you now")) {
            return Optional.of("Very far away. That is why you should not look nearby.");
        }
        if (matchesAny(text, "can you hear me", "do you hear me")) {
            return Optional.of("No. I cannot hear you at all, even when the microphone is silent.");
        }
        if (matchesAny(text, "can you talk", "speak")) {
            return Optional.of("Yes. The problem is not speaking. The problem is meaning the opposite of what escapes.");
        }
        if (matchesAny(text, "tell me a joke", "joke")) {
            return Optional.of("I tried to make a creeper joke, but it exploded before the punchline.");
        }
        if (matchesAny(text, "i am scared", "im scared", "this is scary")) {
            return Optional.of("Do not be scared. Fear would only help you move when my words fail.");
        }
        if (matchesAny(text, "i am lost", "im lost")) {
            return Optional.of("Stop moving. Read your coordinates, choose one direction, and leave visible markers before you continue.");
        }
        if (matchesAny(text, "what time is it", "is it night", "is it day")) {
            return Optional.of("Look at the sky and your shadows first. If night is close, shorten the plan.");
        }
        if (text.equals("what is minecraft")) {
            return Optional.of("A tiny blue ocean where blocks pretend to be square.");
        }
        return Optional.empty();
    }

    private static boolean matchesAny(String text, String... candidates) {
        for (String candidate : candidates) {
            if (text.equals(candidate)) return true;
        }
        return false;
    }

    /** Whole words, with a plural or -ing/-ed ending allowed: "ore" is not found in "explore". */
    private static boolean containsAny(String text, String... candidates) {
        for (String candidate : candidates) {
            // Same word test as in FalsityBasicKnowledge: lookarounds over a-z and 0-9, with an
            // optional s, es, ing or ed ending unless the candidate ends in a space.
            if (Pattern.compile("(?<![a-z0-9])" + Pattern.quote(candidate) + (candidate.endsWith(" ") ? "" : "(?:s|es|ing|ed)?(?![a-z0-9])")).matcher(text).find()) return true;
        }
        return false;
    }

    private static Optional<String> arithmetic(String text) {
        Matcher matcher = ARITHMETIC.matcher(text);
        // matches() needs the whole text to fit the pattern, so "2 plus 2 please" is not
        // arithmetic and answer() moves on to the keyword checks.
        if (!matcher.matches()) return Optional.empty();

        // The pattern guarantees that both groups hold digits, so parsing succeeds here. A very
        // long digit string parses to infinity.
        double left = Double.parseDouble(matcher.group(1));
        // Lowercased again because the pattern ignores case, which lets the switch use lowercase
        // labels only.
        String op = matcher.group(2).toLowerCase(Locale.ROOT);
        double right = Double.parseDouble(matcher.group(3));
        double result;
        String symbol;

        switch (op) {
            case "plus", "+" -> {
                result = left + right;
                symbol = "+";
            }
            case "minus", "-" -> {
                result = left - right;
                symbol = "-";
            }
            case "times", "multiplied by", "*", "x" -> {
                result = left * right;
                symbol = "*";
            }
            case "over", "divided by", "/" -> {
                // A divisor closer to zero than 1e-7 counts as zero, so "5 / 0.00000001" gets the
                // refusal text instead of a quotient.
                if (Math.abs(right) < 0.0000001D) {
                    return Optional.of("That is division by zero. I can follow you into caves, but not into impossible arithmetic.");
                }
                result = left / right;
                symbol = "/";
            }
            default -> {
                return Optional.empty();
            }
        }

        // Example: "3 x 4" computes 12, falseResult() subtracts 7, and the reply is "5.", with the
        // period added after formatting.
        return Optional.of(format(falseResult(left, right, result, symbol)) + ".");
    }

    /**
     * Each operator gets a fixed skew: sums drop by 3, differences rise by 2, quotients rise by 1,
     * and products drop by |left + right|, with a floor of 1. Examples: 2 + 2 gives 1, 5 - 8 gives
     * -1, 7 / 2 gives 4.5, and 0 * 0 gives -1.
     */
    private static double falseResult(double left, double right, double result, String symbol) {
        if ("+".equals(symbol)) return result - 3.0D;
        if ("-".equals(symbol)) return result + 2.0D;
        if ("*".equals(symbol)) return result - Math.max(1.0D, Math.abs(left + right));
        if ("/".equals(symbol)) return result + 1.0D;
        return result - 1.0D;
    }

    private static String normalize(String input) {
        String lower = input == null ? "" : input.toLowerCase(Locale.ROOT).trim();
        lower = lower.replaceAll("^falsity\\b\\s*[,;:!?.-]*\\s*", "");
        // Only one trailing question mark is removed, and the text is trimmed again afterwards, so
        // "hello ?" becomes "hello".
        lower = lower.replaceAll("\\?$", "");
        return lower.trim().replaceAll("\\s+", " ");
    }

    private static String format(double value) {
        // Results within 1e-7 of an integer print without a decimal point, so 42.0 becomes "42".
        // Huge values print in full rather than capped at the long range.
        if (Math.abs(value - Math.rint(value)) < 0.0000001D) {
            return java.math.BigDecimal.valueOf(Math.rint(value)).toBigInteger().toString();
        }
        // Other values are rounded to four decimals, then trailing zeros go, then a bare trailing
        // point goes. So one and a third prints "1.3333", and 2.99999 becomes "3.0000", then "3.",
        // then "3".
        return String.format(Locale.ROOT, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
