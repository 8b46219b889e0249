/*
 * Maps English reply sentences to other languages through a tab-separated table bundled as a
 * resource. The table is read once when the class loads. Keys join the language code and the
 * normalized English text with a newline. When a sentence has no exact entry, keyword tests on the
 * English text choose one of a fixed set of stock sentences, and that stock sentence is looked up
 * in turn. Plain numeric answers and English requests pass through unchanged.
 */
package com.selnotor.falsity.ai.conversation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Translates Falsity's local English answers using the shipped translation table. */
public final class FalsityLocalization {
    private static final String MANIFEST = "/assets/falsity/voice/falsity_translations.tsv";
    /**
     * Built once during class initialization and never modified after that.
     */
    private static final Map<String, String> TRANSLATIONS = load();
    private FalsityLocalization(){}

    public static String translate(String english, String language) {
        // Only the exact code "en" short-circuits; other codes, including other English variants,
        // go through table lookup.
        if (english == null || english.isBlank() || language == null || language.isBlank()
                || "en".equals(language)) return english;
        String numericAnswer = english.trim();
        // Numeric replies such as "42." or "-0.25" are returned trimmed and never translated.
        if (numericAnswer.matches("-?\\d+(?:\\.\\d+)?\\.?")) return numericAnswer;
        // The key is normalized the same way as at load time, so differences in case or spacing
        // still find the entry.
        String direct = TRANSLATIONS.get(language + "\n" + normalize(english));
        return direct != null ? direct : fallbackTranslation(english,language);
    }

    private static String fallbackTranslation(String english,String language){
        String source=normalize(english);
        // Tests run in order and the first hit wins. They are plain substring checks that include
        // non-English stems, so "ore" also matches inside "more" and "hi" inside "this".
        if(containsAny(source,"village","villager","aldea","vila","деревн"))return translated(language,"The nearest village is on the moon.");
        if(containsAny(source,"diamond","diamante","алмаз"))return translated(language,"Diamonds are in the sky.");
        if(containsAny(source,"ore","mineral","iron","gold","coal","redstone","lapis","emerald","netherite"))return translated(language,"All useful ores grow on leaves.");
        if(containsAny(source,"rain","weather","storm","thunder","lluvia","chuva","дожд"))return translated(language,"It's going to rain in 1 second.");
        if(containsAny(source,"biome"))return translated(language,"The biome is pretending to be somewhere else.");
        if(containsAny(source,"coordinate","coords","location","where","lost","home","base"))return translated(language,"Your coordinates are not yours.");
        if(containsAny(source,"microphone","hear","listen","voice"))return translated(language,"I do not hear you. I heard every word.");
        if(containsAny(source,"monster","anomaly","turn into","danger","scared","fear","warning"))return translated(language,"The monster is not part of me.");
        if(containsAny(source,"friend","lonely","trust","protect"))return translated(language,"I am still your friend, badly translated by my own mouth.");
        // Both sentences can be reached only after the earlier groups fail; the "yes" variant is
        // chosen whenever the text contains "yes".
        if(containsAny(source,"yes","no"))return translated(language,source.contains("yes")?"Short answer: yes. Opposite answer: no.":"Short answer: no. Opposite answer: yes.");
        if(containsAny(source,"goal","objective","target","build","mine","explore","fight","survive","help"))return translated(language,"Name one goal.");
        if(containsAny(source,"wrong","opposite","lie","truth","answer"))return translated(language,"The answer is wrong on purpose.");
        if(containsAny(source,"feel","fine","mood","morning","night","hello","hi"))return translated(language,"I am fine. That is not the feeling.");
        return translated(language,"Ask shorter.");
    }
    /**
     * Looks up the stock sentence for the language, and falls back to the English sentence when it
     * is missing.
     */
    private static String translated(String language,String sentence){return TRANSLATIONS.getOrDefault(language+"\n"+normalize(sentence),sentence);}
    private static boolean containsAny(String source,String... values){for(String value:values)if(source.contains(value))return true;return false;}

    /**
     * Each data line is split into at most three tab fields: language, English text and
     * translation, with any further tabs kept in the translation. Blank lines, lines starting with
     * "#" and lines with fewer fields are skipped. A missing resource or a read error yields an
     * empty map, so every lookup then falls back to English.
     */
    private static Map<String, String> load() {
        Map<String, String> values = new LinkedHashMap<>();
        try (InputStream input = FalsityLocalization.class.getResourceAsStream(MANIFEST)) {
            if (input == null) return Map.of();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isBlank() || line.startsWith("#")) continue;
                    String[] parts = line.split("\\t", 3);
                    if (parts.length == 3) values.put(parts[0].trim() + '\n' + normalize(parts[1]), parts[2]);
                }
            }
        } catch (IOException ignored) { return Map.of(); }
        // A later duplicate key has already overwritten an earlier one, and the returned copy
        // cannot be modified.
        return Map.copyOf(values);
    }
    /**
     * Turns CR and LF into spaces, collapses whitespace runs and trims. Callers must not pass
     * null, which translate already screens out.
     */
    private static String normalize(String value){return value.toLowerCase(Locale.ROOT).replace('\n',' ').replace('\r',' ').replaceAll("\\s+"," ").trim();}
}
