/*
 * Turns text into 16-bit mono WAV speech entirely in process. synthesize normalizes the text and
 * tokenizes it into words, digit runs and punctuation, and toUnits maps each token to phoneme
 * units with nominal durations, taken from DICTIONARY or guessed from spelling. Those durations
 * are rescaled so the total follows the text length and requested speed, then each unit is
 * rendered sample by sample from sine partials and xorshift noise before wav adds the header. The
 * only state carried across units is the absolute sample index, which keeps the pitch wobble
 * continuous, and the noise generator state; everything is static and rebuilt per call.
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
 * Fully offline synthesizer for Smiley's own custom voice. It uses a small pronunciation dictionary plus a
 * lightweight formant synthesizer and returns 16-bit mono WAV data.
 */
final class LocalSmileyVoiceSynthesizer {
    /**
     * Used both for rendering and in the WAV header, but several lengths are fixed in samples
     * rather than milliseconds: the 176-sample envelope ramp and the SAMPLE_RATE/16 tail.
     */
    private static final int SAMPLE_RATE = 22_050;
    /**
     * A token is a run of letters, digits and apostrophes or one punctuation mark; anything else,
     * such as hyphens or quotes, is skipped, so "3.5" yields "3", ".", "5".
     */
    private static final Pattern TOKENS = Pattern.compile("[\\p{L}\\p{N}']+|[.,!?;:]");
    /**
     * appendCluster takes the first entry in this order that the remaining letters start with,
     * consuming it whole, so "watch" becomes W AA then T CH... no: the 't' position matches "tch"
     * and yields a single CH.
     */
    private static final Cluster[] CLUSTERS = new Cluster[]{
        new Cluster("tion", "SH AH N"),
        new Cluster("sion", "ZH AH N"),
        new Cluster("tch", "CH"),
        new Cluster("igh", "AY"),
        new Cluster("sh", "SH"),
        new Cluster("ch", "CH"),
        new Cluster("th", "TH"),
        new Cluster("ph", "F"),
        new Cluster("ng", "NG"),
        new Cluster("qu", "K W"),
        new Cluster("ee", "IY"),
        new Cluster("ea", "IY"),
        new Cluster("oo", "UW"),
        new Cluster("ai", "EY"),
        new Cluster("ay", "EY"),
        new Cluster("oi", "OY"),
        new Cluster("oy", "OY"),
        new Cluster("ou", "AW"),
        new Cluster("ow", "OW"),
        new Cluster("er", "ER"),
        new Cluster("ir", "ER"),
        new Cluster("ur", "ER"),
        new Cluster("ar", "AA R"),
        new Cluster("or", "AO R"),
        new Cluster("ck", "K")
    };
    /**
     * Keys are matched exactly against lowercased tokens, apostrophes included; values are
     * space-separated phoneme codes that durationFor, isVowel and phonemeSample must recognise.
     * The digit words also serve toUnits through digitWord.
     */
    private static final Map<String, String> DICTIONARY = Map.ofEntries(
        Map.entry("a", "AH"),
        Map.entry("and", "AE N D"),
        Map.entry("are", "AA R"),
        Map.entry("assist", "AH S IH S T"),
        Map.entry("assistant", "AH S IH S T AH N T"),
        Map.entry("can", "K AE N"),
        Map.entry("custom", "K AH S T AH M"),
        Map.entry("do", "D UW"),
        Map.entry("friend", "F R EH N D"),
        Map.entry("get", "G EH T"),
        Map.entry("give", "G IH V"),
        Map.entry("hello", "H EH L OW"),
        Map.entry("helloo", "H EH L UW"),
        Map.entry("help", "H EH L P"),
        Map.entry("here", "H IY R"),
        Map.entry("hey", "H EY"),
        Map.entry("hi", "H AY"),
        Map.entry("how", "H AW"),
        Map.entry("i", "AY"),
        Map.entry("i'm", "AY M"),
        Map.entry("im", "AY M"),
        Map.entry("is", "IH Z"),
        Map.entry("it", "IH T"),
        Map.entry("let's", "L EH T S"),
        Map.entry("lets", "L EH T S"),
        Map.entry("me", "M IY"),
        Map.entry("my", "M AY"),
        Map.entry("name", "N EY M"),
        Map.entry("no", "N OW"),
        Map.entry("please", "P L IY Z"),
        Map.entry("ready", "R EH D IY"),
        Map.entry("smiley", "S M AY L IY"),
        Map.entry("started", "S T AA R T IH D"),
        Map.entry("thank", "TH AE NG K"),
        Map.entry("thanks", "TH AE NG K S"),
        Map.entry("that", "DH AE T"),
        Map.entry("the", "DH AH"),
        Map.entry("there", "DH EH R"),
        Map.entry("this", "DH IH S"),
        Map.entry("to", "T UW"),
        Map.entry("we", "W IY"),
        Map.entry("what", "W AH T"),
        Map.entry("who", "H UW"),
        Map.entry("why", "W AY"),
        Map.entry("yes", "Y EH S"),
        Map.entry("you", "Y UW"),
        Map.entry("your", "Y AO R"),
        Map.entry("zero", "Z IY R OW"),
        Map.entry("one", "W AH N"),
        Map.entry("two", "T UW"),
        Map.entry("three", "TH R IY"),
        Map.entry("four", "F AO R"),
        Map.entry("five", "F AY V"),
        Map.entry("six", "S IH K S"),
        Map.entry("seven", "S EH V AH N"),
        Map.entry("eight", "EY T"),
        Map.entry("nine", "N AY N")
    );

    private LocalSmileyVoiceSynthesizer() {}

    /**
     * Returns an empty array with no WAV header for null, blank or unit-less text. Example for
     * "hello" at speed 1: target is round(1500 + 5 × 67.5) = 1838 ms; base is H 82 + EH 118 + L 92
     * + OW 118 + pause 52 = 462 ms, so every unit is stretched by about 3.98.
     */
    static byte[] synthesize(String text, double requestedSpeed) {
        String cleaned = normalize(text);
        if (cleaned.isBlank()) {
            return new byte[0];
        }

        List<Unit> units = toUnits(cleaned);
        if (units.isEmpty()) {
            return new byte[0];
        }

        // Non-positive speed means 1.0; anything else is clamped to 0.82–1.18, and the target
        // length is then clamped to 1.75–9 seconds.
        double speed = Math.max(0.82D, Math.min(1.18D, requestedSpeed <= 0.0D ? 1.0D : requestedSpeed));
        int targetMillis = (int) Math.round(Math.max(1_750, Math.min(9_000, (1_500 + cleaned.length() * 67.5D) / speed)));
        int baseMillis = units.stream().mapToInt(Unit::millis).sum();
        double durationScale = baseMillis == 0 ? 1.0D : (double) targetMillis / baseMillis;
        // Only a capacity hint; the 24 ms floor, rounding and the tail make the real length
        // differ.
        ByteArrayOutputStream pcm = new ByteArrayOutputStream(targetMillis * SAMPLE_RATE * 2 / 1_000);
        int absoluteSample = 0;
        // Fixed seed, so the same text and speed always give identical bytes.
        int noiseState = 0x51F15EED;

        for (Unit unit : units) {
            // Each unit lasts at least 24 ms, which is 529 samples at this rate.
            int millis = Math.max(24, (int) Math.round(unit.millis() * durationScale));
            int samples = Math.max(1, millis * SAMPLE_RATE / 1_000);
            // Pauses write silence but still advance absoluteSample so the vibrato phase in
            // phonemeSample stays continuous.
            if ("PAUSE".equals(unit.phoneme())) {
                for (int i = 0; i < samples; i++) {
                    writeSample(pcm, 0);
                }
                absoluteSample += samples;
                continue;
            }
            for (int i = 0; i < samples; i++) {
                // Progress runs from 0 to 1 inclusive; the max avoids dividing by zero for a
                // one-sample unit.
                double progress = i / (double) Math.max(1, samples - 1);
                double envelope = envelope(progress, samples);
                // One 32-bit xorshift step per voiced sample; the low 16 bits are mapped to
                // roughly -1..1.
                noiseState ^= noiseState << 13;
                noiseState ^= noiseState >>> 17;
                noiseState ^= noiseState << 5;
                double noise = ((noiseState & 0xFFFF) / 32_767.5D) - 1.0D;
                double sample = phonemeSample(unit.phoneme(), absoluteSample + i, progress, noise);
                // The 0.72 gain leaves headroom, and the clamp keeps the scaled value within the
                // short range.
                int value = (int) Math.round(Math.max(-1.0D, Math.min(1.0D, sample * envelope * 0.72D)) * Short.MAX_VALUE);
                writeSample(pcm, value);
            }
            absoluteSample += samples;
        }
        // About 1/16 s of trailing silence, 1378 samples.
        int tailSamples = SAMPLE_RATE / 16;
        for (int i = 0; i < tailSamples; i++) {
            writeSample(pcm, 0);
        }
        return wav(pcm.toByteArray());
    }

    /**
     * Sentence-ending marks give 210 ms pauses and other punctuation 120 ms; all-digit tokens are
     * spoken digit by digit with 45 ms gaps; words get a 52 ms gap after their phonemes. Mixed
     * tokens like "a1" go to guessPronunciation, where the digit maps to nothing.
     */
    private static List<Unit> toUnits(String text) {
        List<Unit> units = new ArrayList<>();
        Matcher matcher = TOKENS.matcher(text.toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            String token = matcher.group();
            if (token.length() == 1 && ".,!?;:".contains(token)) {
                units.add(new Unit("PAUSE", token.equals(".") || token.equals("!") || token.equals("?") ? 210 : 120));
                continue;
            }
            // Character.isDigit also accepts non-ASCII digits; digitWord returns "" for them, and
            // getOrDefault then falls back to "AH".
            if (token.chars().allMatch(Character::isDigit)) {
                for (int i = 0; i < token.length(); i++) {
                    addPronunciation(units, DICTIONARY.getOrDefault(digitWord(token.charAt(i)), "AH"));
                    units.add(new Unit("PAUSE", 45));
                }
                continue;
            }
            String pronunciation = DICTIONARY.get(token);
            addPronunciation(units, pronunciation == null ? guessPronunciation(token) : pronunciation);
            units.add(new Unit("PAUSE", 52));
        }
        return units;
    }

    /**
     * A null or blank pronunciation, such as a guess that produced nothing, adds no units, so the
     * token contributes only its trailing pause.
     */
    private static void addPronunciation(List<Unit> units, String pronunciation) {
        if (pronunciation == null || pronunciation.isBlank()) {
            return;
        }
        for (String phoneme : pronunciation.split("\\s+")) {
            units.add(new Unit(phoneme, durationFor(phoneme)));
        }
    }

    /**
     * Apostrophes are removed first, then each position tries a letter cluster before a
     * single-letter rule. Example: "make" gives M, AE, K, and the final e is silent, so "M AE K";
     * "city" gives S IH T IY because c before i is soft and a final y is IY.
     */
    private static String guessPronunciation(String word) {
        String value = word.replace("'", "");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length();) {
            String remaining = value.substring(i);
            int clusterLength = appendCluster(out, remaining);
            if (clusterLength > 0) {
                i += clusterLength;
                continue;
            }
            char c = value.charAt(i);
            // A final e is silent only in words longer than two letters, so "be" keeps it as "B
            // EH" while "ate" becomes "AE T".
            boolean finalSilentE = c == 'e' && i == value.length() - 1 && value.length() > 2;
            if (!finalSilentE) {
                append(out, switch (c) {
                    case 'a' -> "AE";
                    case 'e' -> "EH";
                    case 'i' -> "IH";
                    case 'o' -> "AO";
                    case 'u' -> "AH";
                    case 'y' -> i == value.length() - 1 ? "IY" : "Y";
                    case 'b' -> "B";
                    // The lookahead reads the apostrophe-stripped value, and c or g before e, i or
                    // y is soft.
                    case 'c' -> i + 1 < value.length() && "eiy".indexOf(value.charAt(i + 1)) >= 0 ? "S" : "K";
                    case 'd' -> "D";
                    case 'f' -> "F";
                    case 'g' -> i + 1 < value.length() && "eiy".indexOf(value.charAt(i + 1)) >= 0 ? "JH" : "G";
                    case 'h' -> "H";
                    case 'j' -> "JH";
                    case 'k', 'q' -> "K";
                    case 'l' -> "L";
                    case 'm' -> "M";
                    case 'n' -> "N";
                    case 'p' -> "P";
                    case 'r' -> "R";
                    case 's' -> "S";
                    case 't' -> "T";
                    case 'v' -> "V";
                    case 'w' -> "W";
                    case 'x' -> "K S";
                    case 'z' -> "Z";
                    // Letters outside a–z, including accented letters and digits, map to "", which
                    // append ignores.
                    default -> "";
                });
            }
            i++;
        }
        return out.toString().trim();
    }

    /**
     * Returns how many letters were consumed, or 0 when no cluster matches at this position.
     */
    private static int appendCluster(StringBuilder out, String remaining) {
        for (Cluster cluster : CLUSTERS) {
            if (remaining.startsWith(cluster.text())) {
                append(out, cluster.phonemes());
                return cluster.text().length();
            }
        }
        return 0;
    }

    /**
     * Empty fragments are skipped so no doubled or leading spaces appear in the phoneme string.
     */
    private static void append(StringBuilder out, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        if (!out.isEmpty()) {
            out.append(' ');
        }
        out.append(value);
    }

    /**
     * Nominal milliseconds before the global rescale; the default covers the stops P, T, K, B, D,
     * G and any unknown code. Pauses carry their own durations and bypass this.
     */
    private static int durationFor(String phoneme) {
        return switch (phoneme) {
            case "IY", "IH", "EH", "AE", "AH", "AA", "AO", "UW", "UH", "AW", "AY", "OY", "ER", "EY", "OW" -> 118;
            case "M", "N", "NG", "L", "R", "W", "Y" -> 92;
            case "S", "SH", "F", "TH", "H", "Z", "ZH", "V", "DH" -> 82;
            case "CH", "JH" -> 88;
            default -> 64;
        };
    }

    /**
     * Pitch is 188 Hz with a ±9 Hz wobble at 1.7 Hz, computed from absolute time rather than per
     * unit. Vowels take their three resonances from formants; consonants mix voiced tones, shaped
     * noise or silence, and unknown codes render as silence.
     */
    private static double phonemeSample(String phoneme, int sampleIndex, double progress, double noise) {
        double t = sampleIndex / (double) SAMPLE_RATE;
        double pitch = 188.0D + 9.0D * Math.sin(t * Math.PI * 2.0D * 1.7D);
        if (isVowel(phoneme)) {
            double[] formants = formants(phoneme);
            return voiced(t, pitch, formants[0], formants[1], formants[2]);
        }
        return switch (phoneme) {
            case "M" -> voiced(t, pitch * 0.96D, 280.0D, 1_050.0D, 2_100.0D) * 0.72D;
            case "N" -> voiced(t, pitch, 350.0D, 1_450.0D, 2_200.0D) * 0.70D;
            case "NG" -> voiced(t, pitch * 0.95D, 300.0D, 1_850.0D, 2_250.0D) * 0.68D;
            case "L" -> voiced(t, pitch, 430.0D, 1_350.0D, 2_600.0D) * 0.76D;
            case "R" -> voiced(t, pitch * 0.98D, 420.0D, 1_120.0D, 1_650.0D) * 0.78D;
            case "W" -> voiced(t, pitch, 310.0D, 820.0D, 2_150.0D) * 0.74D;
            case "Y" -> voiced(t, pitch, 280.0D, 2_050.0D, 2_750.0D) * 0.72D;
            case "S", "Z" -> (highNoise(noise, sampleIndex, 5_600.0D, phoneme.equals("Z") ? 0.50D : 0.78D)
                + (phoneme.equals("Z") ? voiced(t, pitch, 420.0D, 1_650.0D, 2_500.0D) * 0.30D : 0.0D));
            case "SH", "ZH" -> (highNoise(noise, sampleIndex, 3_500.0D, phoneme.equals("ZH") ? 0.45D : 0.70D)
                + (phoneme.equals("ZH") ? voiced(t, pitch, 430.0D, 1_550.0D, 2_300.0D) * 0.30D : 0.0D));
            case "F", "V" -> noise * (phoneme.equals("V") ? 0.34D : 0.48D)
                + (phoneme.equals("V") ? Math.sin(2.0D * Math.PI * pitch * t) * 0.24D : 0.0D);
            case "TH", "DH" -> noise * (phoneme.equals("DH") ? 0.28D : 0.40D)
                + (phoneme.equals("DH") ? Math.sin(2.0D * Math.PI * pitch * t) * 0.28D : 0.0D);
            case "H" -> noise * 0.30D + Math.sin(2.0D * Math.PI * 900.0D * t) * 0.12D;
            // Unvoiced stops are silent for the first 62% of the unit and then a fading noise
            // burst, e.g. at progress 0.8 the amplitude is 0.2 × 1.75 = 0.35.
            case "P", "T", "K" -> progress < 0.62D ? 0.0D : noise * (1.0D - progress) * 1.75D;
            // Voiced stops hum quietly before the burst instead of staying silent.
            case "B", "D", "G" -> progress < 0.55D ? Math.sin(2.0D * Math.PI * pitch * t) * 0.18D : noise * (1.0D - progress) * 1.20D;
            case "CH" -> progress < 0.30D ? 0.0D : highNoise(noise, sampleIndex, 3_800.0D, 0.66D);
            case "JH" -> progress < 0.25D ? Math.sin(2.0D * Math.PI * pitch * t) * 0.16D : highNoise(noise, sampleIndex, 3_400.0D, 0.42D) + Math.sin(2.0D * Math.PI * pitch * t) * 0.18D;
            default -> 0.0D;
        };
    }

    /**
     * Three harmonics of the pitch are added to three fixed sines at the formant frequencies, and
     * the formant level grows with the instantaneous voice level from 0.46 up to 1.0. Peaks stay
     * below about 0.94, so the clamp in synthesize seldom engages.
     */
    private static double voiced(double t, double pitch, double f1, double f2, double f3) {
        double voice = 0.46D * Math.sin(2.0D * Math.PI * pitch * t)
            + 0.22D * Math.sin(2.0D * Math.PI * pitch * 2.0D * t)
            + 0.10D * Math.sin(2.0D * Math.PI * pitch * 3.0D * t);
        double resonance = 0.18D * Math.sin(2.0D * Math.PI * f1 * t)
            + 0.10D * Math.sin(2.0D * Math.PI * f2 * t)
            + 0.055D * Math.sin(2.0D * Math.PI * f3 * t);
        return voice * 0.78D + resonance * (0.46D + Math.abs(voice) * 0.54D);
    }

    /**
     * Multiplying noise by a sine carrier moves the noise energy around carrierHz, which gives the
     * brighter hiss of S versus SH.
     */
    private static double highNoise(double noise, int sampleIndex, double carrierHz, double gain) {
        double carrier = Math.sin(2.0D * Math.PI * carrierHz * sampleIndex / SAMPLE_RATE);
        return noise * carrier * gain;
    }

    /**
     * Linear fade in and out over at most 176 samples and at most a third of the unit; units under
     * three samples get no fade. For 529 samples the ramps are 176 samples each, about a third of
     * the unit.
     */
    private static double envelope(double progress, int samples) {
        int attack = Math.min(samples / 3, 176);
        if (attack <= 0) {
            return 1.0D;
        }
        double fraction = attack / (double) samples;
        if (progress < fraction) {
            return progress / fraction;
        }
        if (progress > 1.0D - fraction) {
            return (1.0D - progress) / fraction;
        }
        return 1.0D;
    }

    /**
     * Must list the same vowel codes that formants and durationFor treat as vowels, otherwise a
     * vowel would fall through to the consonant switch and render silent.
     */
    private static boolean isVowel(String phoneme) {
        return switch (phoneme) {
            case "AA", "AE", "AH", "AO", "AW", "AY", "EH", "ER", "EY", "IH", "IY", "OW", "OY", "UH", "UW" -> true;
            default -> false;
        };
    }

    /**
     * AH and any vowel without its own row use the default triple.
     */
    private static double[] formants(String phoneme) {
        return switch (phoneme) {
            case "IY" -> new double[]{270.0D, 2_290.0D, 3_010.0D};
            case "IH" -> new double[]{390.0D, 1_990.0D, 2_550.0D};
            case "EH" -> new double[]{530.0D, 1_840.0D, 2_480.0D};
            case "AE" -> new double[]{660.0D, 1_720.0D, 2_410.0D};
            case "AA" -> new double[]{730.0D, 1_090.0D, 2_440.0D};
            case "AO" -> new double[]{570.0D, 840.0D, 2_410.0D};
            case "UH" -> new double[]{440.0D, 1_020.0D, 2_240.0D};
            case "UW" -> new double[]{300.0D, 870.0D, 2_240.0D};
            case "ER" -> new double[]{490.0D, 1_350.0D, 1_690.0D};
            case "EY" -> new double[]{480.0D, 1_900.0D, 2_500.0D};
            case "AY" -> new double[]{640.0D, 1_350.0D, 2_400.0D};
            case "OW" -> new double[]{500.0D, 1_000.0D, 2_300.0D};
            case "AW" -> new double[]{650.0D, 1_150.0D, 2_350.0D};
            case "OY" -> new double[]{520.0D, 1_300.0D, 2_450.0D};
            default -> new double[]{640.0D, 1_190.0D, 2_390.0D};
        };
    }

    /**
     * A standard 44-byte PCM header, little-endian: format 1, one channel, byte rate SAMPLE_RATE ×
     * 2, block align 2, 16 bits, with the RIFF size set to 36 plus the data length.
     */
    private static byte[] wav(byte[] pcm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + pcm.length);
        writeAscii(out, "RIFF"); writeInt(out, 36 + pcm.length); writeAscii(out, "WAVE");
        writeAscii(out, "fmt "); writeInt(out, 16); writeShort(out, 1); writeShort(out, 1);
        writeInt(out, SAMPLE_RATE); writeInt(out, SAMPLE_RATE * 2); writeShort(out, 2); writeShort(out, 16);
        writeAscii(out, "data"); writeInt(out, pcm.length); out.writeBytes(pcm);
        return out.toByteArray();
    }

    /**
     * Clamps to the 16-bit range and writes the low byte first, as WAV expects.
     */
    private static void writeSample(ByteArrayOutputStream out, int value) {
        int clamped = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        out.write(clamped & 0xFF); out.write((clamped >>> 8) & 0xFF);
    }

    private static void writeAscii(ByteArrayOutputStream out, String value) { out.writeBytes(value.getBytes(StandardCharsets.US_ASCII)); }

    private static void writeShort(ByteArrayOutputStream out, int value) { out.write(value & 0xFF); out.write((value >>> 8) & 0xFF); }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF); out.write((value >>> 8) & 0xFF);
        out.write((value >>> 16) & 0xFF); out.write((value >>> 24) & 0xFF);
    }

    /**
     * Null becomes "", and whitespace runs become one space; the length of this string drives the
     * target duration in synthesize.
     */
    private static String normalize(String text) {
        return text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Only ASCII digits have words; anything else returns "".
     */
    private static String digitWord(char digit) {
        return switch (digit) {
            case '0' -> "zero";
            case '1' -> "one";
            case '2' -> "two";
            case '3' -> "three";
            case '4' -> "four";
            case '5' -> "five";
            case '6' -> "six";
            case '7' -> "seven";
            case '8' -> "eight";
            case '9' -> "nine";
            default -> "";
        };
    }

    /**
     * A phoneme code, or "PAUSE" for silence, with its nominal length in milliseconds before
     * rescaling.
     */
    private record Unit(String phoneme, int millis) {}
    private record Cluster(String text, String phonemes) {}
}
