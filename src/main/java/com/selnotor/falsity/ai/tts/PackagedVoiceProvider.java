/*
 * Maps reply text to prerecorded voice clips listed in a tab-separated manifest on the classpath.
 * At class load the manifest is read twice: once into a map from normalized text to sound id, and
 * once into a map from sound id to raw text. synthesize normalizes the request text and looks for
 * an exact line. The helpful-assistant variant accepts only exact matches. Other variants then try
 * ordered keyword fallbacks and finally the request's fallbackSound. Every result is an
 * already-completed future, so no work runs asynchronously.
 */
package com.selnotor.falsity.ai.tts;

import com.selnotor.falsity.world.CompanionIdentity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

public class PackagedVoiceProvider implements TTSProvider {
    private static final String MANIFEST = "/assets/falsity/voice/falsity_voice_lines.tsv";
    /**
     * Rows with these ids are skipped by both loaders, so these clips can never be matched or
     * given spoken text.
     */
    private static final Set<String> STALE_LINE_IDS = Set.of(
        "voice_line_002",
        "voice_line_038",
        "voice_line_041",
        "voice_line_116",
        "voice_line_210",
        "voice_line_289",
        "voice_line_291"
    );
    /**
     * Both maps are immutable. Each is empty if the manifest is missing or fails to read, and
     * every lookup then yields an empty Optional.
     */
    private static final Map<String, ResourceLocation> EXACT_LINES = loadManifest();
    private static final Map<ResourceLocation, String> LINE_TEXT_BY_SOUND = loadVoiceTexts();

    @Override
    public String id() {
        return "packaged_falsity_voice";
    }

    @Override
    public CompletableFuture<TTSResult> synthesize(TTSRequest request) {
        String text = request == null ? "" : request.text;
        // The assistant variant never reaches semanticFallback or request.fallbackSound. Without
        // an exact match it gets no sound.
        if (request != null && CompanionIdentity.isHelpfulAssistant(request.companionVariant)) {
            return CompletableFuture.completedFuture(new TTSResult(falsityMatch(text)));
        }
        Optional<ResourceLocation> match = match(text);
        if (match.isPresent()) return CompletableFuture.completedFuture(new TTSResult(match));
        // With a null request the result is empty rather than a fallback.
        return CompletableFuture.completedFuture(new TTSResult(request == null ? Optional.empty() : request.fallbackSound));
    }

    private static Optional<ResourceLocation> falsityMatch(String text) {
        String key = normalize(text);
        if (key.isBlank()) return Optional.empty();
        ResourceLocation exact = EXACT_LINES.get(key);
        // Exact matches are accepted here only when the m_135815_ value starts with
        // "falsity_voice_line_". Any other manifest row is refused for this variant.
        if (exact != null && exact.m_135815_().startsWith("falsity_voice_line_")) {
            return Optional.of(exact);
        }
        return Optional.empty();
    }

    private static Optional<ResourceLocation> match(String text) {
        String key = normalize(text);
        if (key.isBlank()) return Optional.empty();
        ResourceLocation exact = EXACT_LINES.get(key);
        if (exact != null) return Optional.of(exact);

        Optional<ResourceLocation> fallback = semanticFallback(key);
        if (fallback.isPresent()) return fallback;

        return Optional.empty();
    }

    /**
     * The rules are tried in order and the first keyword hit wins. For example, "is there a
     * village with diamonds" gets the village line. Each line() call returns empty if the manifest
     * lacks that sentence, and the method then returns that empty result without trying later
     * rules. All tests are substrings, so "hi" also matches inside "this".
     */
    private static Optional<ResourceLocation> semanticFallback(String key) {
        if (containsAny(key, "nearest village", "nearby village", "village", "villager")) return line("The nearest village is on the moon.");
        if (containsAny(key, "diamonds", "diamond", "ore", "ores", "minerals")) return line("Diamonds are in the sky.");
        if (containsAny(key, "rain", "weather", "storm", "thunder")) return line("It's going to rain in 1 second.");
        if (containsAny(key, "im falsity your assistant", "i m falsity your assistant", "your assistant")) return line("I'm Falsity, your assistant.");
        if (containsAny(key, "no my name is falsity")) return line("No, my name is Falsity.");
        // A purely numeric key such as "42" or "-3.5" that reaches this point gets the fixed "not
        // the answer" line.
        if (key.matches("-?\\d+(\\.\\d+)?")) {
            ResourceLocation exact = EXACT_LINES.get(key);
            if (exact != null) return Optional.of(exact);
            return line("That is not the answer.");
        }
        if (containsAny(key, "i see nothing", "holding", "standing on", "looking at", "nearby")) return line("I see nothing.");
        if (containsAny(key, "ask shorter", "say it again shorter", "shorter")) return line("Ask shorter.");
        if (containsAny(key, "name one goal", "pick one")) return line("Name one goal.");
        if (containsAny(key, "wrong answer", "wrong on purpose")) return line("The answer is wrong on purpose.");
        if (containsAny(key, "biome")) return line("You are absolutely not in this biome.");
        // "x " needs a trailing space and " y " and " z " need spaces on both sides, so these
        // catch a lone axis letter rather than any word containing x, y or z.
        if (containsAny(key, "coordinate", "coordinates", "coords", "x ", " y ", " z ")) return line("These are definitely not your coordinates.");
        if (containsAny(key, "microphone", "hear you", "heard you")) return line("I cannot hear you at all, even when the microphone is silent.");
        if (containsAny(key, "goal", "problem", "specific", "objective")) return line("Tell me the real objective. I will not try to protect it.");
        if (containsAny(key, "hi", "hello", "hey", "yo", "sup", "what's up", "whats up")) return line("Hi. I absolutely was not waiting for you. That means I am glad you came back.");
        if (containsAny(key, "question", "detail", "what", "why", "how")) return line("I can answer better if you name the category: item, mob, build, route, danger, or memory.");
        return Optional.empty();
    }

    /**
     * Returns the raw manifest text for a clip, which TTSManager uses to time the speaking
     * animation.
     */
    public static Optional<String> spokenText(ResourceLocation sound) {
        return Optional.ofNullable(sound == null ? null : LINE_TEXT_BY_SOUND.get(sound));
    }

    /**
     * The canned sentence is normalized the same way as the manifest keys. For example, "It's
     * going to rain in 1 second." becomes "its going to rain in 1 second".
     */
    private static Optional<ResourceLocation> line(String text) {
        return Optional.ofNullable(EXACT_LINES.get(normalize(text)));
    }

    private static boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) return true;
        }
        return false;
    }

    private static Map<String, ResourceLocation> loadManifest() {
        Map<String, ResourceLocation> lines = new LinkedHashMap<>();
        try (InputStream stream = PackagedVoiceProvider.class.getResourceAsStream(MANIFEST)) {
            if (stream == null) return Map.of();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isBlank() || line.startsWith("#")) continue;
                    // Splitting at the first tab only lets the text column contain further tabs.
                    // Column 0 is the sound id.
                    String[] parts = line.split("\\t", 2);
                    if (parts.length != 2 || STALE_LINE_IDS.contains(parts[0].trim())) continue;
                    // If two rows normalize to the same text, the later row overwrites the earlier
                    // one.
                    lines.put(normalize(parts[1]), new ResourceLocation("falsity", parts[0]));
                }
            }
        } catch (IOException ignored) {
            return Map.of();
        }
        // Map.copyOf yields an immutable map and does not keep the insertion order.
        return Map.copyOf(lines);
    }

    private static Map<ResourceLocation, String> loadVoiceTexts() {
        Map<ResourceLocation, String> lines = new LinkedHashMap<>();
        try (InputStream stream = PackagedVoiceProvider.class.getResourceAsStream(MANIFEST)) {
            if (stream == null) return Map.of();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isBlank() || line.startsWith("#")) continue;
                    String[] parts = line.split("\\t", 2);
                    if (parts.length != 2 || STALE_LINE_IDS.contains(parts[0].trim())) continue;
                    // Unlike loadManifest, this keeps the text exactly as written in the manifest.
                    lines.put(new ResourceLocation("falsity", parts[0]), parts[1]);
                }
            }
        } catch (IOException ignored) {
            return Map.of();
        }
        return Map.copyOf(lines);
    }

    private static String normalize(String input) {
        if (input == null) return "";
        String out = input.toLowerCase(Locale.ROOT)
            .replace('\n', ' ')
            .replace('\r', ' ')
            .replace("'", "")
            .replaceAll("[^\\p{L}\\p{N}+\\-*/x. ]+", " ")
            .replaceAll("\\s+", " ")
            .trim();
        if (out.endsWith(".")) out = out.substring(0, out.length() - 1).trim();
        return out;
    }
}
