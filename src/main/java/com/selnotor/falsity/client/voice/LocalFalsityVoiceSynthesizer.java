/*
 * Turns a text string into a WAV byte array of synthetic speech, with no outside speech engine.
 * synthesize normalizes the text, and toUnits splits it into word, number and punctuation tokens,
 * each turned into phoneme units with base durations: by dictionary lookup first and by letter
 * rules second. Every unit is then stretched so that the whole utterance reaches a length derived
 * from the text length and the speed. Each sample comes from phonemeSample, driven by a running
 * sample counter and a xorshift noise state carried across units, and is shaped by an envelope and
 * written as 16-bit little-endian PCM. wav then prepends a 44-byte RIFF header; all mutable state
 * is local to one call, so the same text and speed always give the same bytes.
 */
package com.selnotor.falsity.client.voice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small formant-style TTS that renders text to 16-bit mono WAV audio.
 */
final class LocalFalsityVoiceSynthesizer {
    /**
     * Samples per second; it sets the time base for every sine, the envelope length, the buffer
     * size and the WAV header fields.
     */
    private static final int SAMPLE_RATE = 22050;
    /**
     * A token is either a run of letters, digits and apostrophes or one punctuation mark, so a
     * contraction like "let's" stays one word and other symbols are dropped.
     */
    private static final Pattern TOKENS = Pattern.compile("[\\p{L}\\p{N}']+|[.,!?;:]");
    /**
     * Known words mapped to space-separated phoneme codes; toUnits looks words up here before
     * guessing, and digitWord's spelled digits must all be keys here.
     */
    private static final Map<String, String> DICTIONARY = Map.ofEntries(
            Map.entry("a", "AH"), Map.entry("and", "AE N D"), Map.entry("are", "AA R"),
            Map.entry("assist", "AH S IH S T"), Map.entry("assistant", "AH S IH S T AH N T"),
            Map.entry("can", "K AE N"), Map.entry("custom", "K AH S T AH M"),
            Map.entry("do", "D UW"), Map.entry("friend", "F R EH N D"),
            Map.entry("get", "G EH T"), Map.entry("give", "G IH V"),
            Map.entry("hello", "H EH L OW"), Map.entry("helloo", "H EH L UW"),
            Map.entry("help", "H EH L P"), Map.entry("here", "H IY R"),
            Map.entry("hey", "H EY"), Map.entry("hi", "H AY"),
            Map.entry("how", "H AW"), Map.entry("i", "AY"), Map.entry("i'm", "AY M"),
            Map.entry("im", "AY M"), Map.entry("is", "IH Z"), Map.entry("it", "IH T"),
            Map.entry("let's", "L EH T S"), Map.entry("lets", "L EH T S"),
            Map.entry("me", "M IY"), Map.entry("my", "M AY"), Map.entry("name", "N EY M"),
            Map.entry("no", "N OW"), Map.entry("please", "P L IY Z"),
            Map.entry("ready", "R EH D IY"), Map.entry("helpful", "H EH L P F AH L"),
            Map.entry("started", "S T AA R T IH D"), Map.entry("thank", "TH AE NG K"),
            Map.entry("thanks", "TH AE NG K S"), Map.entry("that", "DH AE T"),
            Map.entry("the", "DH AH"), Map.entry("there", "DH EH R"),
            Map.entry("this", "DH IH S"), Map.entry("to", "T UW"),
            Map.entry("we", "W IY"), Map.entry("what", "W AH T"),
            Map.entry("who", "H UW"), Map.entry("why", "W AY"),
            Map.entry("yes", "Y EH S"), Map.entry("you", "Y UW"),
            Map.entry("your", "Y AO R"), Map.entry("zero", "Z IY R OW"),
            Map.entry("one", "W AH N"), Map.entry("two", "T UW"),
            Map.entry("three", "TH R IY"), Map.entry("four", "F AO R"),
            Map.entry("five", "F AY V"), Map.entry("six", "S IH K S"),
            Map.entry("seven", "S EH V AH N"), Map.entry("eight", "EY T"),
            Map.entry("nine", "N AY N"));
    /**
     * Letter groups tried in array order at each position, and the first prefix match wins, so
     * longer groups like "tion" and "tch" must stay ahead of the shorter "ch" they contain.
     */
    private static final Cluster[] CLUSTERS = {
            new Cluster("tion", "SH AH N"), new Cluster("sion", "ZH AH N"),
            new Cluster("tch", "CH"), new Cluster("igh", "AY"),
            new Cluster("sh", "SH"), new Cluster("ch", "CH"), new Cluster("th", "TH"),
            new Cluster("ph", "F"), new Cluster("ng", "NG"), new Cluster("qu", "K W"),
            new Cluster("ee", "IY"), new Cluster("ea", "IY"), new Cluster("oo", "UW"),
            new Cluster("ai", "EY"), new Cluster("ay", "EY"), new Cluster("oi", "OY"),
            new Cluster("oy", "OY"), new Cluster("ou", "AW"), new Cluster("ow", "OW"),
            new Cluster("er", "ER"), new Cluster("ir", "ER"), new Cluster("ur", "ER"),
            new Cluster("ar", "AA R"), new Cluster("or", "AO R"), new Cluster("ck", "K")
    };

    /**
     * Holds only static helpers, so no instances are created.
     */
    private LocalFalsityVoiceSynthesizer() {
    }

    /**
     * Returns an empty array, with no WAV header, when the text is null, blank or produces no
     * units.
     */
    static byte[] synthesize(String text, double speed) {
        String normalized = normalize(text);
        if (normalized.isBlank()) return new byte[0];
        List<Unit> units = toUnits(normalized);
        if (units.isEmpty()) return new byte[0];

        // Non-positive speed falls back to 1.0, and the result is clamped to 0.82..1.18; for
        // example, 2.0 becomes 1.18.
        double safeSpeed = Math.max(0.82, Math.min(1.18, speed <= 0.0 ? 1.0 : speed));
        // Target length grows by 67.5 ms per character over a 1500 ms base, divided by speed and
        // clamped to 1750..9000 ms. For "hello" at speed 1.0 this is 1500 + 5 * 67.5 = 1837.5,
        // rounded to 1838 ms.
        int targetDurationMs = (int) Math.round(Math.max(1750.0, Math.min(9000.0,
                (1500.0 + normalized.length() * 67.5) / safeSpeed)));
        int baseDurationMs = units.stream().mapToInt(Unit::millis).sum();
        // The sum of the unit durations is scaled to the target. For "hello", H EH L OW plus the
        // word pause is 82 + 118 + 92 + 118 + 52 = 462 ms, so timeScale is about 3.98.
        double timeScale = baseDurationMs == 0 ? 1.0 : (double) targetDurationMs / baseDurationMs;
        // Sized for the target in 2-byte samples; the 24 ms minimum and rounding can make the real
        // length differ slightly.
        ByteArrayOutputStream pcm = new ByteArrayOutputStream(
                targetDurationMs * SAMPLE_RATE * 2 / 1000);
        // Sample index over the whole utterance, pauses included, so the sine phases and vibrato
        // run on without resetting at unit boundaries.
        int global = 0;
        // Fixed nonzero seed for the xorshift noise, which keeps the output repeatable and never
        // lets the state reach zero.
        int noise = 0x51F1_5EED;
        for (Unit unit : units) {
            // Each unit lasts at least 24 ms after scaling, and at least one sample, so very short
            // units stay audible.
            int durationMs = Math.max(24, (int) Math.round(unit.millis() * timeScale));
            int durationSamples = Math.max(1, durationMs * SAMPLE_RATE / 1000);
            if ("PAUSE".equals(unit.phoneme())) {
                for (int i = 0; i < durationSamples; i++) writeSample(pcm, 0);
                global += durationSamples;
                continue;
            }
            for (int i = 0; i < durationSamples; i++) {
                // Goes from 0 to 1 across the unit; with a single sample the divisor is kept at 1,
                // so progress is 0.
                double progress = (double) i / Math.max(1, durationSamples - 1);
                // The sample uses the value of the next noise state, which is then stored on the
                // following line, so each sample draws a fresh noise value.
                double sample = phonemeSample(unit.phoneme(), global + i, progress, nextNoise(noise));
                noise = nextRawNoise(noise);
                double amp = envelope(progress, durationSamples);
                // Output is attenuated to 72%, clipped to [-1, 1], then scaled to the 16-bit
                // range.
                int pcmSample = (int) Math.round(Math.max(-1.0, Math.min(1.0, sample * amp * 0.72))
                        * Short.MAX_VALUE);
                writeSample(pcm, pcmSample);
            }
            global += durationSamples;
        }

        // Short trailing silence after the speech.
        for (int i = 0; i < (int) (SAMPLE_RATE * 0.0625); i++) writeSample(pcm, 0);
        // 22050 * 0.0625 truncates to 1378 silent samples before the header is added.
        return wav(pcm.toByteArray());
    }

    private static List<Unit> toUnits(String text) {
        List<Unit> units = new ArrayList<>();
        // Lowercased with the root locale so dictionary lookups do not depend on the default
        // locale.
        Matcher matcher = TOKENS.matcher(text.toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            String token = matcher.group();
            if (token.length() == 1 && ".,!?;:".contains(token)) {
                // Sentence-ending marks give a 210 ms pause and clause marks give 120 ms.
                units.add(new Unit("PAUSE", switch (token) {
                    case "." -> 210;
                    case ",", ";", ":" -> 120;
                    case "!" -> 210;
                    case "?" -> 210;
                    default -> 120;
                }));
                continue;
            }
            // Each digit of an all-digit token is spoken separately, with a 45 ms gap. A Unicode
            // digit outside 0-9 maps to an empty word, which is not in the dictionary, so it is
            // spoken as "AH".
            if (token.chars().allMatch(Character::isDigit)) {
                for (int i = 0; i < token.length(); i++) {
                    String word = digitWord(token.charAt(i));
                    addPronunciation(units, DICTIONARY.getOrDefault(word, "AH"));
                    units.add(new Unit("PAUSE", 45));
                }
                continue;
            }
            // Mixed tokens such as "abc123" go to guessPronunciation, where the digits match no
            // rule and are dropped. Every word is followed by a 52 ms pause.
            String pronunciation = DICTIONARY.get(token);
            if (pronunciation == null) pronunciation = guessPronunciation(token);
            addPronunciation(units, pronunciation);
            units.add(new Unit("PAUSE", 52));
        }
        return units;
    }

    /**
     * Each whitespace-separated code becomes one unit with its class duration; a blank guess, such
     * as from a token made only of apostrophes, adds nothing, but the caller still adds the word
     * pause.
     */
    private static void addPronunciation(List<Unit> units, String pronunciation) {
        if (pronunciation == null || pronunciation.isBlank()) return;
        for (String phoneme : pronunciation.split("\\s+")) {
            units.add(new Unit(phoneme, durationFor(phoneme)));
        }
    }

    /**
     * Reads the word greedily left to right, trying a cluster first and falling back to one
     * letter. For example, "night" becomes N, then "igh" gives AY, then T, giving "N AY T"; "make"
     * becomes "M AE K" because the final e is silent.
     */
    private static String guessPronunciation(String word) {
        String compact = word.replace("'", "");
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < compact.length();) {
            int consumed = appendCluster(output, compact.substring(index));
            if (consumed > 0) {
                index += consumed;
                continue;
            }
            char letter = compact.charAt(index);
            // A final e is silent only in words longer than two letters, so "the" is treated as
            // silent-e but "be" keeps its e.
            boolean silentFinalE = letter == 'e' && index == compact.length() - 1
                    && compact.length() > 2;
            if (!silentFinalE) {
                String phoneme = switch (letter) {
                    case 'a' -> "AE";
                    case 'b' -> "B";
                    // c and g are soft before e, i or y, so "cite" gives S and "gem" gives JH.
                    case 'c' -> index + 1 < compact.length() && "eiy".indexOf(compact.charAt(index + 1)) >= 0
                            ? "S" : "K";
                    case 'd' -> "D";
                    case 'e' -> "EH";
                    case 'f' -> "F";
                    case 'g' -> index + 1 < compact.length() && "eiy".indexOf(compact.charAt(index + 1)) >= 0
                            ? "JH" : "G";
                    case 'h' -> "H";
                    case 'i' -> "IH";
                    case 'j' -> "JH";
                    case 'k' -> "K";
                    case 'l' -> "L";
                    case 'm' -> "M";
                    case 'n' -> "N";
                    case 'o' -> "AO";
                    case 'p' -> "P";
                    case 'q' -> "K";
                    case 'r' -> "R";
                    case 's' -> "S";
                    case 't' -> "T";
                    case 'u' -> "AH";
                    case 'v' -> "V";
                    case 'w' -> "W";
                    case 'x' -> "K S";
                    // y is a vowel only at the end of a word: "happy" ends in IY while "yes"
                    // starts with Y.
                    case 'y' -> index == compact.length() - 1 ? "IY" : "Y";
                    case 'z' -> "Z";
                    // Letters outside a to z give an empty string, which append skips.
                    default -> "";
                };
                append(output, phoneme);
            }
            index++;
        }
        return output.toString().trim();
    }

    /**
     * Returns the number of characters matched so the caller can advance past them, or 0 when no
     * cluster starts here.
     */
    private static int appendCluster(StringBuilder output, String remaining) {
        for (Cluster cluster : CLUSTERS) {
            if (remaining.startsWith(cluster.text())) {
                append(output, cluster.phonemes());
                return cluster.text().length();
            }
        }
        return 0;
    }

    /**
     * Joins codes with single spaces and skips blanks, so the result never has leading or doubled
     * spaces.
     */
    private static void append(StringBuilder output, String phoneme) {
        if (phoneme == null || phoneme.isBlank()) return;
        if (!output.isEmpty()) output.append(' ');
        output.append(phoneme);
    }

    /**
     * Base durations in milliseconds by sound class: vowels 118, sonorants 92, fricatives 82,
     * affricates 88, and stops or any other code 64. These are later scaled by timeScale.
     */
    private static int durationFor(String phoneme) {
        return switch (phoneme) {
            case "AA", "AE", "AH", "AO", "AW", "AY", "EH", "ER", "EY", "IH", "IY",
                 "OW", "OY", "UH", "UW" -> 118;
            case "M", "N", "NG", "L", "R", "W", "Y" -> 92;
            case "F", "V", "TH", "DH", "S", "Z", "SH", "ZH", "H" -> 82;
            case "CH", "JH" -> 88;
            default -> 64;
        };
    }

    private static double phonemeSample(String phoneme, int global, double progress, double noise) {
        // Time comes from the global counter, so the vibrato of about 188 Hz ± 9 Hz at 1.7 Hz and
        // each sine phase stay continuous between phonemes.
        double t = global / (double) SAMPLE_RATE;
        double voiceFrequency = 188.0 + 9.0 * Math.sin(t * Math.PI * 2.0 * 1.7);
        if (isVowel(phoneme)) {
            double[] formant = formants(phoneme);
            return voiced(t, voiceFrequency, formant[0], formant[1], formant[2]);
        }
        return switch (phoneme) {
            case "M" -> voiced(t, voiceFrequency * 0.96, 280, 1050, 2100) * 0.72;
            case "N" -> voiced(t, voiceFrequency, 350, 1450, 2200) * 0.70;
            case "NG" -> voiced(t, voiceFrequency * 0.95, 300, 1850, 2250) * 0.68;
            case "L" -> voiced(t, voiceFrequency, 430, 1350, 2600) * 0.76;
            case "R" -> voiced(t, voiceFrequency * 0.98, 420, 1120, 1650) * 0.78;
            case "W" -> voiced(t, voiceFrequency, 310, 820, 2150) * 0.74;
            case "Y" -> voiced(t, voiceFrequency, 280, 2050, 2750) * 0.72;
            case "S", "Z" -> highNoise(noise, global, 5600, phoneme.equals("Z") ? 0.50 : 0.78)
                    + (phoneme.equals("Z") ? voiced(t, voiceFrequency, 420, 1650, 2500) * 0.30 : 0.0);
            case "SH", "ZH" -> highNoise(noise, global, 3500, phoneme.equals("ZH") ? 0.45 : 0.70)
                    + (phoneme.equals("ZH") ? voiced(t, voiceFrequency, 430, 1550, 2300) * 0.30 : 0.0);
            case "F", "V" -> noise * (phoneme.equals("V") ? 0.34 : 0.48)
                    + (phoneme.equals("V") ? Math.sin(Math.PI * 2.0 * voiceFrequency * t) * 0.24 : 0.0);
            case "TH", "DH" -> noise * (phoneme.equals("DH") ? 0.28 : 0.40)
                    + (phoneme.equals("DH") ? Math.sin(Math.PI * 2.0 * voiceFrequency * t) * 0.28 : 0.0);
            case "H" -> noise * 0.30 + Math.sin(Math.PI * 2.0 * 900.0 * t) * 0.12;
            // Voiceless stops are silent for the first 62% of the unit, then give a noise burst
            // that fades to zero at the end.
            case "P", "T", "K" -> progress < 0.62 ? 0.0 : noise * (1.0 - progress) * 1.75;
            // Voiced stops hum at the voice pitch before 55% of the unit, then switch to a weaker
            // decaying burst.
            case "B", "D", "G" -> progress < 0.55
                    ? Math.sin(Math.PI * 2.0 * voiceFrequency * t) * 0.18
                    : noise * (1.0 - progress) * 1.20;
            case "CH" -> progress < 0.30 ? 0.0 : highNoise(noise, global, 3800, 0.66);
            case "JH" -> progress < 0.25 ? Math.sin(Math.PI * 2.0 * voiceFrequency * t) * 0.16
                    : highNoise(noise, global, 3400, 0.42)
                      + Math.sin(Math.PI * 2.0 * voiceFrequency * t) * 0.18;
            // Any code not listed here, for example one from a dictionary entry, renders as
            // silence for its duration.
            default -> 0.0;
        };
    }

    /**
     * Sums three harmonics of the pitch, then adds fixed-frequency sines at the three formants,
     * weighted by 0.46 + 0.54 * |source|. The formants are therefore strongest at source peaks,
     * and the output stays below about 0.91 in magnitude.
     */
    private static double voiced(double t, double fundamental, double first, double second, double third) {
        double source = 0.46 * Math.sin(Math.PI * 2.0 * fundamental * t)
                + 0.22 * Math.sin(Math.PI * 2.0 * fundamental * 2.0 * t)
                + 0.10 * Math.sin(Math.PI * 2.0 * fundamental * 3.0 * t);
        double filtered = 0.18 * Math.sin(Math.PI * 2.0 * first * t)
                + 0.10 * Math.sin(Math.PI * 2.0 * second * t)
                + 0.055 * Math.sin(Math.PI * 2.0 * third * t);
        return source * 0.78 + filtered * (0.46 + Math.abs(source) * 0.54);
    }

    /**
     * Multiplies the noise by a sine at carrierHz, which moves its energy around that frequency,
     * giving the brighter hiss for S than for SH.
     */
    private static double highNoise(double noise, int global, double carrierHz, double amount) {
        double carrier = Math.sin(Math.PI * 2.0 * carrierHz * global / SAMPLE_RATE);
        return noise * carrier * amount;
    }

    // Xorshift step used as the noise source.
    private static int nextRawNoise(int state) {
        // Shifts of 13, 17 and 5 are each reversible, so a nonzero state stays nonzero.
        int value = state;
        value ^= value << 13;
        value ^= value >>> 17;
        value ^= value << 5;
        return value;
    }

    private static double nextNoise(int state) {
        // The low 16 bits, 0..65535, are mapped linearly onto -1.0..1.0.
        return (nextRawNoise(state) & 0xFFFF) / 32767.5 - 1.0;
    }

    private static double envelope(double progress, int samples) {
        // Ramps last 8 ms, which is 176 samples, but never more than a third of the unit; units
        // under 3 samples get no ramp. For 1000 samples, the first and last 17.6% fade linearly,
        // which avoids clicks at unit edges.
        int attack = Math.min(samples / 3, (int) (SAMPLE_RATE * 0.008));
        if (attack <= 0) return 1.0;
        double attackRatio = (double) attack / samples;
        if (progress < attackRatio) return progress / attackRatio;
        if (progress > 1.0 - attackRatio) return (1.0 - progress) / attackRatio;
        return 1.0;
    }

    private static boolean isVowel(String phoneme) {
        return switch (phoneme) {
            case "AA", "AE", "AH", "AO", "AW", "AY", "EH", "ER", "EY", "IH", "IY",
                 "OW", "OY", "UH", "UW" -> true;
            default -> false;
        };
    }

    /**
     * Returns the first, second and third formant frequencies in Hz for each vowel code accepted
     * by isVowel.
     */
    private static double[] formants(String phoneme) {
        return switch (phoneme) {
            case "AA" -> new double[]{730, 1090, 2440};
            case "AE" -> new double[]{660, 1720, 2410};
            case "AH" -> new double[]{640, 1190, 2390};
            case "AO" -> new double[]{570, 840, 2410};
            case "EH" -> new double[]{530, 1840, 2480};
            case "ER" -> new double[]{490, 1350, 1690};
            case "IH" -> new double[]{390, 1990, 2550};
            case "IY" -> new double[]{270, 2290, 3010};
            case "UH" -> new double[]{440, 1020, 2240};
            case "UW" -> new double[]{300, 870, 2240};
            case "EY" -> new double[]{480, 1900, 2500};
            case "AY" -> new double[]{640, 1350, 2400};
            case "OW" -> new double[]{500, 1000, 2300};
            case "AW" -> new double[]{650, 1150, 2350};
            case "OY" -> new double[]{520, 1300, 2450};
            default -> new double[]{640, 1190, 2390};
        };
    }

    /**
     * Writes a canonical 44-byte header: RIFF size 36 + data, PCM format 1, one channel, 22050 Hz,
     * 44100 bytes per second, 2-byte blocks and 16 bits per sample.
     */
    private static byte[] wav(byte[] pcm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(pcm.length + 44);
        writeAscii(out, "RIFF"); writeInt(out, 36 + pcm.length); writeAscii(out, "WAVE");
        writeAscii(out, "fmt "); writeInt(out, 16); writeShort(out, 1); writeShort(out, 1);
        writeInt(out, SAMPLE_RATE); writeInt(out, SAMPLE_RATE * 2); writeShort(out, 2);
        writeShort(out, 16); writeAscii(out, "data"); writeInt(out, pcm.length);
        out.writeBytes(pcm);
        return out.toByteArray();
    }

    /**
     * Clamps to the short range, then writes the low byte first, as WAV's little-endian PCM needs.
     */
    private static void writeSample(ByteArrayOutputStream out, int sample) {
        int clamped = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
        out.write(clamped & 0xFF);
        out.write((clamped >>> 8) & 0xFF);
    }

    private static void writeAscii(ByteArrayOutputStream out, String value) {
        out.writeBytes(value.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF); out.write((value >>> 8) & 0xFF);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF); out.write((value >>> 8) & 0xFF);
        out.write((value >>> 16) & 0xFF); out.write((value >>> 24) & 0xFF);
    }

    /**
     * Null becomes empty, and runs of whitespace collapse to single spaces; the length of this
     * result drives the target duration.
     */
    private static String normalize(String text) {
        return text == null ? "" : text.replace('\n', ' ').replace('\r', ' ')
                .replaceAll("\\s+", " ").trim();
    }

    private static String digitWord(char digit) {
        return switch (digit) {
            case '0' -> "zero"; case '1' -> "one"; case '2' -> "two";
            case '3' -> "three"; case '4' -> "four"; case '5' -> "five";
            case '6' -> "six"; case '7' -> "seven"; case '8' -> "eight";
            case '9' -> "nine"; default -> "";
        };
    }

    /**
     * One phoneme code, or PAUSE for silence, with its unscaled duration in milliseconds.
     */
    private record Unit(String phoneme, int millis) {}
    /**
     * A letter group and the phoneme codes it is read as.
     */
    private record Cluster(String text, String phonemes) {}
}
