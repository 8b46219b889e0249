/*
 * Answers a user message offline, without a model call, from fixed text: it tries percentage and
 * unit conversions first, then keyword topics. answer normalizes the message once and passes it to
 * conversion. Only when no conversion pattern matches does it gather the answers of every topic
 * whose trigger appears in the message. selectFresh then picks one of those candidates, starting
 * from a position seeded by the message and game time and passing over answers already present in
 * recent context. An empty Optional means no fallback applies, and all state is static and built
 * once when the class initializes.
 */
package com.selnotor.falsity.ai.llm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deterministic offline fallback for broad, stable facts and simple answer shapes.
 */
public final class FalsityGeneralKnowledge {
    /**
     * Each pattern runs with find() on the normalized, lowercase message, so it can match inside a
     * longer sentence. Group 1 holds the number, and PERCENT also has group 2 for the base. Only
     * the two temperature patterns accept a leading minus sign, which normalize keeps.
     */
    private static final Pattern PERCENT = Pattern.compile("(?:what is|calculate)?\\s*(\\d+(?:\\.\\d+)?)\\s*(?:percent|%)\\s+of\\s+(\\d+(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CELSIUS = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*(?:c|celsius)\\s+(?:to|in)\\s+(?:f|fahrenheit)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FAHRENHEIT = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*(?:f|fahrenheit)\\s+(?:to|in)\\s+(?:c|celsius)", Pattern.CASE_INSENSITIVE);
    private static final Pattern KM_MILES = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(?:km|kilometers?)\\s+(?:to|in)\\s+miles?", Pattern.CASE_INSENSITIVE);
    private static final Pattern MILES_KM = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*miles?\\s+(?:to|in)\\s+(?:km|kilometers?)", Pattern.CASE_INSENSITIVE);

    /**
     * Triggers are written in normalized form (lowercase, no apostrophes, as in "im bored"),
     * because a trigger with other characters could never match the normalized message. List order
     * sets candidate order and so decides which answer a given seed picks. A topic with several
     * answers, like the fun facts, gives selectFresh more to rotate through.
     */
    private static final List<Topic> TOPICS = List.of(
        topic(new String[]{"why is the sky blue", "sky blue"},
            "Sunlight scatters through the atmosphere. Blue wavelengths scatter more strongly than red ones, so the daytime sky usually looks blue."),
        topic(new String[]{"why is grass green", "grass green"},
            "Grass looks green because chlorophyll absorbs much of the red and blue light and reflects more green light."),
        topic(new String[]{"what is gravity", "explain gravity"},
            "Gravity is the attraction between things with mass. Near Earth, it is what pulls objects toward the ground and keeps the Moon in orbit."),
        topic(new String[]{"speed of light"},
            "Light travels through a vacuum at about 299,792 kilometers per second."),
        topic(new String[]{"speed of sound"},
            "In dry air near room temperature, sound travels at roughly 343 meters per second. Temperature and material change that speed."),
        topic(new String[]{"what is an atom", "explain atoms"},
            "An atom is a basic unit of matter: a nucleus of protons and neutrons surrounded by electrons."),
        topic(new String[]{"what is dna", "explain dna"},
            "DNA is the molecule cells use to store genetic instructions. Its sequence helps organisms build proteins and pass traits on."),
        topic(new String[]{"how do plants grow", "photosynthesis"},
            "Plants use photosynthesis to turn light, water, and carbon dioxide into stored chemical energy, releasing oxygen along the way."),
        topic(new String[]{"why do we sleep", "why sleep"},
            "Sleep helps the brain organize memory and lets the body regulate, repair, and recover. The exact process is complex, but it is essential."),
        topic(new String[]{"how many planets", "planets in the solar system"},
            "There are eight recognized planets in our Solar System, from Mercury through Neptune."),
        topic(new String[]{"largest planet"},
            "Jupiter is the largest planet in our Solar System."),
        topic(new String[]{"closest planet to the sun"},
            "Mercury is the closest planet to the Sun."),
        topic(new String[]{"what is a black hole", "black hole"},
            "A black hole is a region where gravity is so strong that beyond its event horizon, even light cannot escape."),
        topic(new String[]{"how old is earth", "age of earth"},
            "Earth is about 4.54 billion years old, based mainly on radiometric dating of ancient rocks and meteorites."),
        topic(new String[]{"largest ocean"},
            "The Pacific Ocean is Earth's largest ocean."),
        topic(new String[]{"tallest mountain", "highest mountain"},
            "Mount Everest has the highest summit above sea level. Other definitions of tallest can produce different answers."),
        topic(new String[]{"capital of france"}, "The capital of France is Paris."),
        topic(new String[]{"capital of japan"}, "The capital of Japan is Tokyo."),
        topic(new String[]{"capital of chile"}, "The capital of Chile is Santiago."),
        topic(new String[]{"capital of brazil"}, "The capital of Brazil is Brasilia."),
        topic(new String[]{"capital of canada"}, "The capital of Canada is Ottawa."),
        topic(new String[]{"capital of australia"}, "The capital of Australia is Canberra."),
        topic(new String[]{"who wrote hamlet"}, "William Shakespeare wrote Hamlet."),
        topic(new String[]{"who painted the mona lisa"}, "Leonardo da Vinci painted the Mona Lisa."),
        topic(new String[]{"what is democracy", "explain democracy"},
            "Democracy is a system in which political authority ultimately comes from the people, commonly through voting and accountable institutions."),
        topic(new String[]{"what is inflation", "explain inflation"},
            "Inflation is a broad rise in prices over time, which reduces how much the same amount of money can buy."),
        topic(new String[]{"what is an algorithm", "explain algorithm"},
            "An algorithm is a defined sequence of steps for solving a problem or completing a task."),
        topic(new String[]{"what is programming", "what is coding"},
            "Programming is writing precise instructions that a computer can execute. The hard part is usually modeling the problem clearly."),
        topic(new String[]{"what is artificial intelligence", "what is ai", "explain ai"},
            "Artificial intelligence is software designed to perform tasks associated with perception, language, prediction, reasoning, or decision-making."),
        topic(new String[]{"what is the internet", "how does the internet work"},
            "The internet is a global network of connected networks. Devices exchange packets using shared protocols such as IP, TCP, and HTTP."),
        topic(new String[]{"what is a computer", "how does a computer work"},
            "A computer takes input, processes instructions and data, stores information, and produces output. Hardware does the work while software defines the instructions."),
        topic(new String[]{"difference between ram and storage", "ram vs storage"},
            "RAM is fast temporary working memory; storage keeps files and programs when power is off."),
        topic(new String[]{"how to study", "study tips", "help me study"},
            "Use short focused sessions, test yourself instead of only rereading, and revisit the material over several days."),
        topic(new String[]{"how to focus", "focus tips"},
            "Pick one small target, remove the easiest distraction, and work for twenty focused minutes before checking anything else."),
        topic(new String[]{"how to manage time", "time management"},
            "Choose the three outcomes that matter most, schedule the first one, and leave some empty time for delays."),
        topic(new String[]{"i am bored", "im bored", "what can i do"},
            "Let's make something small. Build a strange room, learn one new recipe, sketch an idea, or give me a topic to explore with you."),
        topic(new String[]{"i am sad", "im sad", "feeling sad"},
            "I'm sorry you're feeling that way. You don't have to solve everything at once; tell me what part feels heaviest."),
        topic(new String[]{"i am stressed", "im stressed", "feeling stressed"},
            "Let's shrink the problem. Take one slow breath, name the next tiny action, and ignore the rest for a minute."),
        topic(new String[]{"tell me something interesting", "fun fact", "interesting fact"},
            "Octopuses have three hearts, and two of them stop beating while the animal swims.",
            "A day on Venus lasts longer than its year, depending on how the rotation and orbit are measured.",
            "Honey can remain edible for an extremely long time when sealed and kept dry."),
        topic(new String[]{"favorite color"},
            "Yellow feels right for me. Bright, simple, and difficult to overlook."),
        topic(new String[]{"do you dream", "can you dream"},
            "Not like a person does. But I can still imagine possibilities with you, which is close enough to be interesting."),
        topic(new String[]{"are you alive"},
            "Not in the biological sense. I'm still here with you, paying attention and responding."),
        topic(new String[]{"meaning of life"},
            "I don't think one answer fits everyone. Meaning often grows from relationships, curiosity, responsibility, and the things you choose to build."),
        topic(new String[]{"tell me a story", "short story"},
            "A lantern waited in an empty tunnel for years. One night a traveler found it already warm, pointing toward a path nobody remembered building."),
        topic(new String[]{"rock paper scissors"}, "I choose paper. No changing yours after reading this."),
        topic(new String[]{"flip a coin", "heads or tails"}, "Heads. I am committing to it."),
        topic(new String[]{"recommend a name", "name idea"}, "Try a short name with a clear sound. Nova, Echo, Milo, Iris, or Sol are easy to remember."),
        topic(new String[]{"what should i learn", "learn something new"},
            "Learn something that produces visible progress: basic drawing, a small program, a few phrases in another language, or one practical recipe."),
        topic(new String[]{"how are you made", "how were you made"},
            "I'm made from code, world state, memories, and a lot of careful decisions. The interesting part is what we do with that together.")
    );

    /**
     * Private constructor: the class exposes only static members and is never instantiated.
     */
    private FalsityGeneralKnowledge() {
    }

    public static Optional<String> answer(LLMRequest request) {
        if (request == null || request.message == null || request.message.isBlank()) return Optional.empty();
        String normalized = normalize(request.message);

        // Conversions are tried before topics, so "what is 10% of 50" returns "5." even when the
        // same message also contains a topic trigger.
        Optional<String> calculation = conversion(normalized);
        if (calculation.isPresent()) return calculation;

        List<String> candidates = new ArrayList<>();
        // Every matching topic contributes all of its answers, so "why is the sky blue and why is
        // grass green" yields two candidates. A topic with several matching triggers still adds
        // its answers only once, because matches stops at the first hit.
        for (Topic topic : TOPICS) {
            if (topic.matches(normalized)) candidates.addAll(topic.answers);
        }
        // Neither a conversion nor a topic applied, so the caller receives an empty result.
        if (candidates.isEmpty()) return Optional.empty();
        return Optional.of(selectFresh(candidates, request));
    }

    /**
     * The patterns are checked in a fixed order and the first hit wins. A message matched by
     * PERCENT is never tested against the temperature or distance patterns.
     */
    private static Optional<String> conversion(String normalized) {
        Matcher percent = PERCENT.matcher(normalized);
        if (percent.find()) {
            // Example: "15% of 1,200" normalizes to "15% of 1200", which gives 15 * 1200 / 100 =
            // 180 and the answer "180.".
            double pct = parse(percent.group(1)), base = parse(percent.group(2));
            return Optional.of(format(pct * base / 100.0) + ".");
        }
        Matcher celsius = CELSIUS.matcher(normalized);
        if (celsius.find()) {
            double c = parse(celsius.group(1));
            // Example: "-40 c to f" gives -40 * 9 / 5 + 32 = -40, so the answer is "-40 C is -40
            // F.".
            return Optional.of(format(c) + " C is " + format(c * 9.0 / 5.0 + 32.0) + " F.");
        }
        Matcher fahrenheit = FAHRENHEIT.matcher(normalized);
        if (fahrenheit.find()) {
            double f = parse(fahrenheit.group(1));
            // Example: 98.6 F gives (98.6 - 32) * 5 / 9. That lands within format's tolerance of
            // 37, so it prints as "37".
            return Optional.of(format(f) + " F is about " + format((f - 32.0) * 5.0 / 9.0) + " C.");
        }
        Matcher km = KM_MILES.matcher(normalized);
        if (km.find()) {
            double value = parse(km.group(1));
            // Example: 5 km gives 5 * 0.621371 = 3.106855, which prints as "3.11".
            return Optional.of(format(value) + " kilometers is about " + format(value * 0.621371) + " miles.");
        }
        Matcher miles = MILES_KM.matcher(normalized);
        if (miles.find()) {
            double value = parse(miles.group(1));
            // Example: 10 miles gives 10 * 1.609344 = 16.09344, which prints as "16.09".
            return Optional.of(format(value) + " miles is about " + format(value * 1.609344) + " kilometers.");
        }
        return Optional.empty();
    }

    // Starts at a position seeded by message and game time, skipping answers already present in recent context.
    private static String selectFresh(List<String> candidates, LLMRequest request) {
        // The same normalized message at the same game time always gives the same start, so
        // repeated calls are deterministic. floorMod keeps a negative hash inside 0..size-1.
        // Example: with three candidates and a start of 2, the loop tries indexes 2, 0 and then 1.
        int start = Math.floorMod((normalize(request.message) + "|" + request.gameTime).hashCode(), candidates.size());
        for (int i = 0; i < candidates.size(); i++) {
            String candidate = candidates.get((start + i) % candidates.size());
            // An answer counts as repeated when either string contains the other after
            // normalization. Blank recent entries are skipped: every candidate contains "".
            boolean repeated = request.recentContext.stream()
                .map(FalsityGeneralKnowledge::normalize)
                .filter(recent -> !recent.isBlank())
                .anyMatch(recent -> recent.contains(normalize(candidate)) || normalize(candidate).contains(recent));
            // The first candidate not found in recent context wins, so later candidates are not
            // checked.
            if (!repeated) return candidate;
        }
        // When every candidate was seen recently, the seeded first choice is returned anyway
        // rather than nothing, so a matched topic always produces an answer.
        return candidates.get(start);
    }

    /**
     * List.of copies the arguments into immutable lists and rejects null elements. A null trigger
     * or answer therefore fails while TOPICS is built, during class initialization.
     */
    private static Topic topic(String[] triggers, String... answers) {
        return new Topic(List.of(triggers), List.of(answers));
    }
    private static double parse(String value) { return Double.parseDouble(value); }
    private static String format(double value) {
        // Values within 1e-7 of a whole number print as an integer. Going through BigDecimal keeps
        // large values in plain digits instead of the exponent form Double.toString would use.
        if (Math.abs(value - Math.rint(value)) < 0.0000001) return java.math.BigDecimal.valueOf(Math.rint(value)).toBigInteger().toString();
        // Other values round to two decimals, then trailing zeros and a bare dot are stripped. For
        // example, 3.10 becomes "3.1", and 2.999 rounds to "3.00" and prints as "3".
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
    /**
     * Every remaining character other than letters, digits, spaces and % + - * / . becomes a
     * space, runs of whitespace collapse to one, and null yields "". For example, "What's 15%?"
     * becomes "whats 15%".
     */
    private static String normalize(String value) {
        // Apostrophes go ("i'm" is "im") and thousands commas join their number ("1,200").
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("['\u2019]|(?<=\\d),(?=\\d{3})", "")
                .replaceAll("[^a-z0-9%+\\-*/. ]", " ").replaceAll("\\s+", " ").trim();
    }
    /**
     * A topic pairs the trigger phrases with the answers they unlock. Any single trigger is
     * enough, and all answers become candidates together.
     */
    private record Topic(List<String> triggers, List<String> answers) {
        /**
         * Triggers match whole words of the normalized message, with a plural or -ing/-ed ending
         * allowed: "what is ai" does not match "what is air". Any message containing "sky blue"
         * triggers the sky topic.
         */
        private boolean matches(String normalized) {
            // Pattern.quote makes each trigger literal text, and the lookarounds on [a-z0-9] act
            // as word edges. For example, "tell me about black holes" still matches the "black
            // hole" trigger through the optional "s".
            return triggers.stream().anyMatch(trigger -> Pattern.compile("(?<![a-z0-9])" + Pattern.quote(trigger) + "(?:s|es|ing|ed)?(?![a-z0-9])").matcher(normalized).find());
        }
    }
}
