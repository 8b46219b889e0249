/*
 * Answers from a bundled keyword knowledge base. Each pipe-separated line of a classpath resource
 * becomes an entry, and every entry is scored against the normalized player text and the detected
 * topic. Up to five of the best are then rendered with request values filled in. The knowledge
 * file and a binary index are each read lazily, once, and cached in volatile fields; a missing or
 * unreadable resource is cached as empty. The index only feeds semanticNoise, a repeatable
 * tie-breaker, so the same text, topic and day order entries with equal scores the same way.
 */
package com.selnotor.falsity.ai.llm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Scores the entries of a keyword knowledge base against the player's wording and topic, and renders
 * the best few with placeholders filled in from the request.
 */
final class ExpandedLocalBrain {
    private static final String KNOWLEDGE_RESOURCE = "/data/falsity/brain/falsity_expanded_brain.vkb";
    private static final String INDEX_RESOURCE = "/data/falsity/brain/falsity_semantic_index.vxi";
    private static final int MAX_SELECTED = 5;
    /**
     * Keywords in this list, and any shorter than two characters, never earn a keyword match.
     */
    private static final List<String> GENERIC_KEYWORDS = List.of(
            "what", "why", "how", "when", "where", "near", "after", "before", "with", "inside", "beside",
            "during", "while", "on", "friendly", "quiet", "curious", "strange", "practical", "observant",
            "protective", "cautious");
    private static volatile List<Entry> entries;
    private static volatile byte[] semanticIndex;
    private ExpandedLocalBrain() {}
    /**
     * Each positive score is combined as score * 1000 + tie, where tie is 0..996, so the score
     * always dominates. For example, 13 with tie 5 gives 13005, which beats 12 with tie 996, which
     * gives 12996. Blank renders are skipped, so fewer than five answers may be added.
     */
    static void addAnswers(List<String> answers, LLMRequest r, String normalized, String category) {
        if (answers == null || r == null || normalized == null) return;
        // Keep only a bounded set of the best candidates while scoring all entries.
        List<ScoredEntry> scoredEntries = new ArrayList<>(9);
        for (Entry entry : entries()) {
            int score = entry.score(r, normalized, category);
            if (score <= 0) continue;
            int tie = semanticNoise(normalized + "|" + category + "|" + entry.fingerprint + "|" + r.day);
            scoredEntries.add(new ScoredEntry(entry, score * 1000 + tie));
            // Once the list passes 24 it is cut to its best 12. Any entry dropped here already
            // trails at least 12 others, so it could never reach the final five, and the result is
            // the same as a full sort.
            if (scoredEntries.size() > 24) {
                scoredEntries.sort(Comparator.comparingInt(ScoredEntry::score).reversed());
                scoredEntries = new ArrayList<>(scoredEntries.subList(0, 12));
            }
        }
        if (scoredEntries.isEmpty()) return;
        scoredEntries.sort(Comparator.comparingInt(ScoredEntry::score).reversed());
        int limit = Math.min(MAX_SELECTED, scoredEntries.size());
        for (int i = 0; i < limit; i++) {
            String rendered = scoredEntries.get(i).entry().render(r);
            if (!rendered.isBlank()) answers.add(rendered);
        }
    }
    /**
     * Double-checked lazy load: the volatile read avoids locking once loaded, and the second check
     * inside the lock keeps two threads from both parsing the file.
     */
    private static List<Entry> entries() {
        List<Entry> loaded = entries;
        if (loaded != null) return loaded;
        synchronized (ExpandedLocalBrain.class) {
            if (entries == null) entries = loadEntries();
            return entries;
        }
    }
    /**
     * Expects category|keywords|mood|answer|followup|fingerprint and skips blank lines and lines
     * starting with #. Splitting stops at seven parts, so anything in a seventh is ignored, and
     * lines with fewer than six parts are dropped.
     */
    private static List<Entry> loadEntries() {
        List<Entry> loaded = new ArrayList<>(8192);
        try (InputStream input = ExpandedLocalBrain.class.getResourceAsStream(KNOWLEDGE_RESOURCE)) {
            if (input == null) return List.of();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isBlank() || line.startsWith("#")) continue;
                    String[] p = line.split("\\|", 7);
                    if (p.length < 6) continue;
                    loaded.add(new Entry(p[0], p[1], p[2], p[3], p[4], p[5]));
                }
            }
        } catch (IOException ignored) {
            return List.of();
        }
        return List.copyOf(loaded);
    }
    /**
     * Returns a value in 0..996. With at least four index bytes, the text's hash picks an offset
     * in 0..length-4, so all three bytes read stay in bounds. Those three bytes are read as one
     * big-endian 24-bit number; with fewer than four bytes the hash itself is used.
     */
    private static int semanticNoise(String text) {
        byte[] index = semanticIndex();
        if (index.length < 4) return Math.floorMod(text.hashCode(), 997);
        int offset = Math.floorMod(text.hashCode() * 31, index.length - 3);
        int value = ((index[offset] & 0xFF) << 16) | ((index[offset + 1] & 0xFF) << 8)
                | (index[offset + 2] & 0xFF);
        return value % 997;
    }
    /**
     * A missing or failing resource is cached as an empty array, which sends semanticNoise to its
     * hash fallback instead of retrying the load.
     */
    private static byte[] semanticIndex() {
        byte[] index = semanticIndex;
        if (index != null) return index;
        synchronized (ExpandedLocalBrain.class) {
            if (semanticIndex == null) {
                try (InputStream input = ExpandedLocalBrain.class.getResourceAsStream(INDEX_RESOURCE)) {
                    semanticIndex = input == null ? new byte[0] : input.readAllBytes();
                } catch (IOException ignored) {
                    semanticIndex = new byte[0];
                }
            }
            return semanticIndex;
        }
    }
    private static final class Entry {
        private final String category, mood, answer, followup, fingerprint;
        private final String[] keywords;
        /**
         * Fields are trimmed and nulls become empty; an empty keyword field splits into one empty
         * keyword, which score skips as too short.
         */
        private Entry(String category, String keywords, String mood, String answer,
                      String followup, String fingerprint) {
            this.category = safe(category);
            this.keywords = safe(keywords).split(",");
            this.mood = safe(mood);
            this.answer = safe(answer);
            this.followup = safe(followup);
            this.fingerprint = safe(fingerprint);
        }
        /**
         * Topic bonuses come first: 8 when the lowercase topic contains this entry's category, 4
         * for a knowledge entry on general_question, and 3 for companion or world entries on
         * small_talk. Each keyword found adds 7 if it is longer than six characters, else 5.
         * Example: topic small_talk, category companion, with "creeper" found, scores 3 + 7 = 10.
         */
        private int score(LLMRequest r, String text, String category) {
            int score = 0;
            String topic = category == null ? "" : category.toLowerCase(Locale.ROOT);
            boolean direct = !this.category.isBlank() && topic.contains(this.category);
            boolean knowledge = "general_question".equals(topic) && this.category.equals("knowledge");
            boolean social = "small_talk".equals(topic)
                    && (this.category.equals("companion") || this.category.equals("world"));
            if (direct) score += 8;
            if (knowledge) score += 4;
            if (social) score += 3;
            // Location, village and biome entries score only on a direct topic match, whatever
            // their keywords.
            if ((this.category.equals("location") || this.category.equals("village")
                    || this.category.equals("biome")) && !direct) return 0;
            int lexicalMatches = 0;
            for (String keyword : keywords) {
                String normalizedKeyword = keyword.trim().toLowerCase(Locale.ROOT);
                if (normalizedKeyword.length() < 2 || GENERIC_KEYWORDS.contains(normalizedKeyword)) continue;
                if (containsTerm(text, normalizedKeyword)) {
                    lexicalMatches++;
                    score += normalizedKeyword.length() > 6 ? 7 : 5;
                }
                // This biome bonus is checked for every usable keyword, whether or not it was
                // found in the text.
                if (direct && r.currentBiomeName != null
                        && r.currentBiomeName.toLowerCase(Locale.ROOT).contains(normalizedKeyword)) score += 2;
            }
            // An entry with no topic bonus needs at least one keyword hit to score at all.
            if (!direct && !knowledge && !social && lexicalMatches == 0) return 0;
            if (r.emotionalState != null && r.emotionalState.contains("SUSPICIOUS")
                    && (mood.contains("strange") || mood.contains("cautious"))) score += 5;
            if (r.nearestVillageDistance >= 0 && direct
                    && (this.category.equals("village") || containsKeyword("village"))) score += 4;
            if (r.day >= 2 && (this.category.equals("anomaly")
                    || (direct && mood.contains("strange")))) score += 2;
            return score;
        }
        /**
         * Matching is case-sensitive, which is why keywords are lowercased first. A keyword
         * containing a space is a plain substring test; a single word must sit between word
         * boundaries, so "ore" matches "iron ore" but not "more".
         */
        private static boolean containsTerm(String text, String keyword) {
            if (keyword.indexOf(' ') >= 0) return text.contains(keyword);
            return text.matches(".*\\b" + Pattern.quote(keyword) + "\\b.*");
        }
        private boolean containsKeyword(String expected) {
            for (String candidate : keywords)
                if (candidate.trim().equalsIgnoreCase(expected)) return true;
            return false;
        }
        private String render(LLMRequest r) {
            String rendered = answer;
            // The follow-up is appended only when the noise value is divisible by three, and the
            // choice repeats for the same fingerprint, game time and player name.
            if (!followup.isBlank() && semanticNoise(fingerprint + r.gameTime + r.playerName) % 3 == 0)
                rendered = rendered + " " + followup;
            // Example: minecraft:the_nether renders as "the nether", day 0 renders as 1, and
            // SUSPICIOUS renders as "suspicious".
            rendered = rendered.replace("{player}", cleanName(r.playerName))
                    .replace("{biome}", cleanWorld(r.currentBiomeName, "Unknown biome"))
                    .replace("{dimension}", cleanWorld(r.dimension, "this dimension").replace("minecraft:", "").replace('_', ' '))
                    .replace("{day}", Integer.toString(Math.max(1, r.day)))
                    .replace("{village}", villageText(r))
                    .replace("{emotion}", cleanWorld(r.emotionalState, "IDLE").toLowerCase(Locale.ROOT).replace('_', ' '));
            return cleanOutput(rendered);
        }
        private static String villageText(LLMRequest r) {
            // A negative distance means no village was found.
            if (r.nearestVillageDistance < 0) return "no nearby village signal in loaded range";
            return r.nearestVillageDistance + " blocks to the " + r.nearestVillageDirection
                    + " near X " + r.nearestVillageX + ", Y " + r.nearestVillageY + ", Z " + r.nearestVillageZ;
        }
        private static String safe(String value) { return value == null ? "" : value.trim(); }
        private static String cleanName(String value) {
            String clean = cleanWorld(value, "player");
            return clean.length() > 32 ? clean.substring(0, 32) : clean;
        }
        /**
         * Line breaks become spaces so a value cannot split the answer across lines; null or blank
         * yields the fallback.
         */
        private static String cleanWorld(String value, String fallback) {
            String clean = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
            return clean.isBlank() ? fallback : clean;
        }
        /**
         * Example: "guide said: hi context: near spawn. Bye" loses the label and the context
         * sentence and becomes "hi Bye". Text over 240 characters is cut to 237, trimmed and given
         * "...", so it never exceeds 240.
         */
        private static String cleanOutput(String value) {
            // Strip transcript labels and context notes, collapse whitespace and cap the length.
            String clean = cleanWorld(value, "")
                    .replaceAll("(?i)\\b[a-z0-9_]{2,20}\\s+said:\\s*", "")
                    .replaceAll("(?i)\\bplayer message:\\s*", "")
                    .replaceAll("(?i)\\bprevious reply:\\s*", "")
                    .replaceAll("(?i)\\s*context:\\s*[^.?!]*(?:[.?!]|$)", " ")
                    .replaceAll("\\s+", " ")
                    .trim();
            if (clean.length() > 240) clean = clean.substring(0, 237).trim() + "...";
            return clean;
        }
    }
    /**
     * The score already includes the tie value, so sorting needs no second key.
     */
    private record ScoredEntry(Entry entry, int score) {}
}
