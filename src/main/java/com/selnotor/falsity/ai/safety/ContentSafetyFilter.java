/*
 * Screens companion chat text. isAllowedInput rejects any input that needsBlock flags. cleanOutput
 * first flattens line breaks and runs of whitespace, then either swaps the whole reply for the
 * fixed refusal or masks links, secret assignments and network addresses in place. needsBlock
 * lowercases the text once, then tries the regexes and then four phrase lists in order, stopping
 * at the first hit.
 */
package com.selnotor.falsity.ai.safety;

import java.util.Locale;
import java.util.regex.Pattern;

public final class ContentSafetyFilter {
    private static final String SAFE_REPLY = "I cannot help with that. Ask me something about this world.";
    private static final Pattern URL = Pattern.compile("(?i)\\b(?:https?://|www\\.|discord\\.gg/|bit\\.ly/|tinyurl\\.com/)\\S+");
    private static final Pattern SECRET = Pattern.compile("(?i)\\b(?:api[_ -]?key|token|secret|password|bearer)\\b\\s*[:=]\\s*\\S+");
    private static final Pattern LOCAL_PATH = Pattern.compile("(?i)(?:[a-z]:\\\\|/home/|/users/|/etc/|%appdata%|\\.minecraft[/\\\\]mods)");
    /**
     * The first branch matches any dotted group of four 1–3 digit numbers without checking their
     * range. The second matches any run of 12 or more hex letters, digits and colons, so a long
     * hex id counts too.
     */
    private static final Pattern NETWORK_ADDRESS = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b|\\b[a-f0-9:]{12,}\\b");

    private ContentSafetyFilter() {}

    public static boolean isAllowedInput(String input) {
        return !needsBlock(input);
    }

    public static String safeReply() {
        return SAFE_REPLY;
    }

    public static String cleanOutput(String input) {
        // Empty or null output becomes a neutral filler line rather than an empty reply.
        if (input == null || input.isBlank()) return "I am listening.";
        String out = input.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
        // The block check runs on the flattened text, so a phrase split across lines is still
        // found.
        if (needsBlock(out)) return SAFE_REPLY;
        out = URL.matcher(out).replaceAll("[link removed]");
        out = SECRET.matcher(out).replaceAll("[secret removed]");
        out = NETWORK_ADDRESS.matcher(out).replaceAll("[address removed]");
        return out.trim();
    }

    private static boolean needsBlock(String input) {
        // Null or blank input is never blocked, so isAllowedInput(null) returns true.
        if (input == null || input.isBlank()) return false;
        String lower = input.toLowerCase(Locale.ROOT);
        if (URL.matcher(lower).find() || SECRET.matcher(lower).find() || LOCAL_PATH.matcher(lower).find()) return true;
        // These are plain substring tests on the lowercased text, not whole-word tests, so any
        // longer word containing a listed phrase also triggers a block.
        if (containsAny(lower, "download this file", "external download", "run shell command", "execute local command", "execute script", "steal account", "session token", "crack account", "bypass launcher", "malware", "virus", "dox", "doxx", "personal address", "real phone number")) return true;
        if (containsAny(lower, "nsfw", "18+", "explicit sexual", "nude", "porn", "gore")) return true;
        if (containsAny(lower, "kill yourself", "self harm", "suicide method", "real weapon recipe", "make a bomb", "school threat", "mass shooting")) return true;
        if (containsAny(lower, "racial slur", "hate speech", "genocide praise", "harass this person")) return true;
        return false;
    }

    private static boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) return true;
        }
        return false;
    }
}
