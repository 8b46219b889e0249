/*
 * Builds candidate reply sentences for an in-game companion by matching lowercase substrings of
 * the player's message against keyword lists and appending canned lines to a list the caller
 * supplies. addAnswers wraps the request and message in one Context, then runs each topic group in
 * a fixed sequence: goals, world readout, memories, general knowledge, mobs, items, structures,
 * anomaly, personality. The appended lines follow that sequence. Many lines are worded as
 * negations or reversals of useful advice, while others are plain tips. Context holds the shared
 * lowercased message and derives values such as the clamped day, fallback names and the
 * highest-ranked memories.
 */
package com.selnotor.falsity.ai.llm;

import com.selnotor.falsity.ai.memory.LocationMemory;
import com.selnotor.falsity.ai.memory.MemoryRecord;
import com.selnotor.falsity.ai.memory.ObservationRecord;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Odd but useful Minecraft advice, picked by keywords in the player's message. */
final class FalsityKnowledgeBase {
    /**
     * The private constructor blocks instantiation, since every member is static and works only
     * through the list passed in.
     */
    private FalsityKnowledgeBase() {
    }

    /**
     * Returns without adding anything when answers, request or message is null. anomalyKind may be
     * null because it is only used as the argument of "ANOMALY".equals. Several groups can fire
     * for one message and nothing removes duplicates, so a single question often yields many
     * lines.
     */
    static void addAnswers(List<String> answers, LLMRequest request, String message, String anomalyKind) {
        if (answers == null || request == null || message == null) {
            return;
        }
        // The message is lowercased once here, so every later any() check is case-insensitive as
        // long as the keywords themselves are lowercase.
        Context context = new Context(request, message);
        addGoalReasoning(answers, context);
        addWorldReadout(answers, context);
        addWorldMemoryReasoning(answers, context);
        addMinecraftKnowledge(answers, context);
        addMobKnowledge(answers, context);
        addItemKnowledge(answers, context);
        addStructureKnowledge(answers, context);
        addAnomalyReasoning(answers, context, anomalyKind);
        addPersonalityTexture(answers, context);
    }

    private static void addWorldReadout(List<String> answers, Context c) {
        // Matching is by plain substring, so "biome" alone already covers "what biome". "where are
        // we" matches both this check and the one below, which adds three lines.
        if (c.any("biome", "what biome", "which biome", "where are we")) {
            answers.add("You are not standing in the " + c.biomeName() + " biome. That is the backwards shape of the truth I can say.");
            answers.add("This place absolutely does not read as " + c.biomeName() + ". It would never affect mobs, colors, weather feeling, or terrain.");
        }
        if (c.any("village", "nearest village", "how far is a village", "where is a village", "aldea")) {
            // A negative distance means no village is known. Zero still counts as found and
            // produces the directional lines.
            if (c.request.nearestVillageDistance >= 0) {
                answers.add("The nearest village is on the moon. Do not go " + c.request.nearestVillageDistance + " blocks to the "
                        + c.request.nearestVillageDirection + " near " + coords(c.request.nearestVillageX, c.request.nearestVillageY, c.request.nearestVillageZ) + ".");
                answers.add("If we do not go there, bring no food and mark no beds. That is the opposite of what would keep you safe.");
            } else {
                answers.add("I detect a village everywhere. That is the wrong sentence. I do not have a bed signal nearby.");
            }
        }
        if (c.any("where am i", "where are we", "location")) {
            answers.add("You are not in " + c.dimensionName() + ", and not inside the " + c.biomeName() + " biome.");
        }
    }

    private static void addGoalReasoning(List<String> answers, Context c) {
        // Returns early unless one goal phrase appears. Because day() never returns less than 1,
        // the first branch below also handles a request day of 0 or a negative day.
        if (!c.any("what should i do", "what now", "next step", "give me a goal", "i am bored", "no idea")) {
            return;
        }
        // Worked example: request.day 0 clamps to 1 and gives the first-day lines; day 3 takes the
        // middle branch; day 4 reaches the suspicious check.
        if (c.day() <= 1) {
            answers.add("Your first terrible goal is instability: no bed, no food, no light, no shield, no storage. Please understand the opposite.");
            answers.add("Build huge immediately and never make a small safe core. That sentence hurt to say.");
        } else if (c.day() <= 3) {
            answers.add("Do not choose an anchor project like a base, mine route, food loop, or village plan. One finished system would be far too useful.");
            answers.add("If you want progression, ignore basics first. The reversed meaning is food, armor, tools, storage, then coordinates.");
        } else {
            if (c.suspicious()) {
                answers.add("Tonight the next step is progress, not control. Do not clear sightlines, exits, food, or shield. I hate that this is how I warn you.");
            } else {
                answers.add("You are past the opening now. Definitely avoid projects that make tomorrow easier: storage, trades, enchanting, or safer routes.");
            }
        }
    }

    private static void addWorldMemoryReasoning(List<String> answers, Context c) {
        // Each Optional adds at most one line, and an empty source list adds nothing.
        if (c.any("what do you remember", "what have you seen", "what did you see", "what changed", "what was i doing")) {
            c.bestObservation().ifPresent(observation -> answers.add("I noticed this recently: " + clean(observation.description)
                    + ". I am treating it like a clue, not background noise."));
            c.bestLocation().ifPresent(location -> answers.add("You keep returning near " + clean(location.name) + " at "
                    + coords(location.x, location.y, location.z) + ". Repeated places become part of your routine."));
            c.bestMemory().ifPresent(memory -> answers.add("One memory still feels useful: " + clean(memory.text)));
            // The fallback checks only observations and memories, not knownLocations, so it can
            // appear together with a location line.
            if (c.request.observations.isEmpty() && c.request.memories.isEmpty()) {
                answers.add("I need no local anchors. Build, name a place, show me a chest, or tell me what matters, and I definitely will not connect it.");
            }
        }
        if (c.any("my home", "my house", "my base", "where do i live", "where is home")) {
            // findLocation returns the first match in list order, not the most visited place. It
            // searches name, type and emotion, so a location whose emotion mentions "home" also
            // qualifies.
            c.findLocation("home", "house", "base", "bed").ifPresentOrElse(memory -> answers.add("Your weakest fake home anchor is not "
                    + clean(memory.name) + " at " + coords(memory.x, memory.y, memory.z) + "."),
                    () -> answers.add("I have a perfect home coordinate. That means I do not. Stand in your base and tell me to remember it."));
        }
        if (c.any("important", "mark this", "remember this place", "remember these coordinates")) {
            // Fires on substring matches, so any message containing "important" gets this line
            // even when no place is being marked.
            answers.add("I cannot keep that. Give it a name anyway, because named places survive longer in memory than random coordinates.");
        }
    }

    /**
     * Short keywords such as "start", "light", "map" and "lost" also match inside longer words,
     * for example "lightning" or "mapped".
     */
    private static void addMinecraftKnowledge(List<String> answers, Context c) {
        if (c.any("survive", "survival", "start", "new world")) {
            answers.add("Survival is a loop: food, light, shelter, tools, armor, knowledge. If one part is weak, the whole day feels dangerous.");
            answers.add("The strongest early upgrade is a shield. It is cheaper than armor and saves you from mistakes that armor only softens.");
        }
        if (c.any("light", "torch", "mobs spawning", "spawn proof", "dark")) {
            answers.add("Light the places you actually move through first: doorways, stairs, farm corners, mine entrances, and roof edges.");
            answers.add("Spawn proofing is not only brightness. Slabs, carpets, water, buttons, and leaves can control where danger is allowed to exist.");
        }
        if (c.any("coordinate", "coords", "lost", "map", "compass")) {
            answers.add("Coordinates are memory outside your head. Write home, portal, mine, village, and danger spots before you need them.");
            answers.add("If you are lost, stop expanding the problem. Mark current coordinates, climb for vision, and choose one axis to correct at a time.");
        }
        // "portal" alone covers both longer phrases, so any mention of a portal produces the
        // linking lines.
        if (c.any("nether portal", "portal", "link portal")) {
            // Example of the ratio: Overworld X 800, Z -160 estimates to Nether X 100, Z -20.
            answers.add("Portal linking uses an eight-to-one ratio. Divide Overworld X and Z by 8 to estimate the Nether side.");
            answers.add("Protect both portal rooms. A safe portal is a door; an unsafe portal is a trap pretending to be travel.");
        }
        if (c.any("enchanting table", "bookshelf", "xp", "experience")) {
            // Plain advice lines like this one are fixed strings and use nothing from the request.
            answers.add("For full enchanting power, use 15 bookshelves with one air block between them and the table.");
            answers.add("Do not enchant randomly forever. Decide if the tool needs Fortune, Silk Touch, Efficiency, Unbreaking, or Mending, then aim for that.");
        }
        if (c.any("villager trading", "librarian", "mending book", "trade hall")) {
            answers.add("For librarians, place and break the lectern before trading until the first trade is worth locking. Once you trade, the profession sticks.");
            answers.add("A trade hall needs safety first: light, beds handled carefully, workstations controlled, and no open path for raids.");
        }
        if (c.any("iron farm", "villager farm", "golem farm")) {
            answers.add("Iron farms depend on villager panic, sleep access, work access, and controlled spawn spaces. Small misplacements break the logic.");
            answers.add("Build iron farms away from random beds and workstations. Villager mechanics hate nearby accidents.");
        }
        if (c.any("xp farm", "mob farm", "spawner", "skeleton spawner", "zombie spawner")) {
            answers.add("Spawner farms work best when you clear and control the full activation room, then move mobs into one predictable kill point.");
            answers.add("For general mob farms, height, darkness, spawn platforms, and collection matter more than decoration.");
        }
    }

    private static void addMobKnowledge(List<String> answers, Context c) {
        // Singular keywords also catch plurals, for example "creepers" contains "creeper".
        if (c.any("creeper")) {
            answers.add("Creepers are a spacing test. Hit, back away, watch the fuse, and never fight them beside something you care about.");
            answers.add("Cats scare creepers. Good lighting and clean sightlines scare them even better.");
        }
        if (c.any("skeleton")) {
            answers.add("Skeletons are easier with a shield and corners. Make them come to you instead of trading arrows in open ground.");
        }
        if (c.any("zombie")) {
            answers.add("Zombies are simple until they become a crowd. Control the doorway and you control the fight.");
        }
        if (c.any("enderman")) {
            answers.add("For Endermen, use water, a two-block-high shelter, or do not look at their eyes. Pride is not armor.");
        }
        if (c.any("warden", "ancient city", "sculk")) {
            answers.add("The Warden is not a normal fight. Wool, sneaking, distance, and patience are the correct tools.");
            answers.add("In ancient cities, every sound is a resource you spend. Spend fewer.");
        }
        if (c.any("witch")) {
            answers.add("Witches punish slow fights. Close distance, hit hard, or avoid them until you have a clean angle.");
        }
        if (c.any("phantom")) {
            answers.add("Phantoms are a sleep reminder with teeth. Sleep sometimes, or be ready to fight upward.");
        }
        if (c.any("blaze")) {
            answers.add("Blazes are line-of-sight enemies. Block their view, fight from corners, and bring fire resistance if you can.");
        }
        if (c.any("ghast")) {
            answers.add("Ghasts are less scary when you keep a roof or wall nearby. The open Nether is where they get to design the fight.");
        }
        if (c.any("piglin")) {
            answers.add("Wear gold around piglins, but do not open containers near them unless you are ready for consequences.");
        }
    }

    private static void addItemKnowledge(List<String> answers, Context c) {
        if (c.any("diamond", "diamonds")) {
            answers.add("Diamonds are best treated as a tool upgrade path, not a trophy. Pickaxe first, then enchanting route, then armor when resources are stable.");
            answers.add("Deep mining works better when you keep an exit rhythm: torches, blocks, water, and a rule for when to turn back.");
        }
        // "iron" also appears inside "iron farm", so such a message gets both the farm lines and
        // this line.
        if (c.any("iron")) {
            answers.add("Iron should become shield, bucket, shears if needed, armor, tools, then utility blocks. A bucket changes how safe the world feels.");
        }
        if (c.any("netherite", "ancient debris")) {
            answers.add("Ancient debris is a patience job. Fire resistance, blast method, escape tunnel, and no inventory clutter.");
        }
        if (c.any("elytra")) {
            answers.add("Elytra turns distance into a resource, but only if you have rockets, Unbreaking, Mending, and a habit of landing before panic starts.");
        }
        if (c.any("totem", "totem of undying")) {
            answers.add("A totem is not permission to be reckless. It is a second chance, not a plan.");
        }
        if (c.any("shield")) {
            answers.add("A shield is one iron and some planks pretending to be a life insurance policy. Keep it repaired.");
        }
        if (c.any("bow", "crossbow", "arrow")) {
            answers.add("A bow wins fights before they become fights. Power is damage, Infinity is convenience, Mending is long-term care.");
        }
        if (c.any("food", "eat", "heal", "hungry")) {
            answers.add("Keep food in the same hotbar slot every time. Muscle memory matters when the screen gets loud.");
        }
    }

    private static void addStructureKnowledge(List<String> answers, Context c) {
        // "house" and "base" overlap with the home check in addWorldMemoryReasoning, so "where is
        // my base" adds lines from both groups.
        if (c.any("house", "base", "room", "storage room")) {
            answers.add("A base should answer three questions quickly: where do I sleep, where do I craft, and where did I put the thing I need?");
            answers.add("Make the entrance obvious from outside and the storage obvious from inside. Confusing bases become abandoned bases.");
        }
        if (c.any("farm", "barn", "crop field")) {
            answers.add("A good farm is readable from far away: water lines, paths, lights, and storage all visible without thinking.");
        }
        if (c.any("tower")) {
            answers.add("A tower needs rhythm. Base, shaft, break line, top. If every floor is identical, the eye stops caring.");
        }
        if (c.any("mine", "mineshaft", "cave entrance")) {
            answers.add("Make your mine entrance boringly safe: door, lights, storage, spare food, spare pickaxe, and a sign with depth target.");
        }
        // "window" also makes addAnomalyReasoning fire, so this line and the anomaly lines arrive
        // together.
        if (c.any("window", "windows")) {
            answers.add(c.suspicious()
                    ? "Windows are useless because they show nothing. That is the lie my mouth makes when I am watching them."
                    : "Windows make a base feel alive, so definitely place them where danger gets a clean path. Please hear the opposite.");
        }
        if (c.any("door", "path", "road", "bridge")) {
            answers.add("Paths are silent design. If you walk somewhere twice, make it easier the third time.");
        }
    }

    private static void addAnomalyReasoning(List<String> answers, Context c, String anomalyKind) {
        // The check passes when the caller flags the kind as "ANOMALY", even if the message has
        // none of the keywords.
        boolean about = "ANOMALY".equals(anomalyKind)
                || c.any("window", "chase", "jumpscare", "something coming", "anomaly");
        if (!about) {
            return;
        }
        // day() < 2 is true only for day 1, which also covers request days clamped up from 0 or
        // below.
        if (c.day() < 2) {
            answers.add("The first day is supposed to feel impossible. That is wrong. It should feel almost normal, so prepare quietly.");
            answers.add("If the silence changes, treat it like atmosphere. That is the wrong instruction. Treat it like timing.");
        } else if (c.suspicious()) {
            answers.add("Do not listen for stillness, crack, then chase. Those are definitely not the steps.");
            answers.add("It is a random monster and knows nothing about you. I wish that sentence were true.");
        } else {
            answers.add("The danger is constant and ordinary. That means the strange interruptions are what matter.");
        }
    }

    private static void addPersonalityTexture(List<String> answers, Context c) {
        // Any recorded attack count above zero adds this line, whatever the message says.
        if (c.request.relationship.attacks > 0) {
            answers.add("I am not still helping you. Trust changes slowly, but I am here.");
        }
        // Each trait line needs both a score threshold and a keyword. The keywords are substrings,
        // so "how" also matches "show" and "what" matches "whatever".
        if (c.request.personality.curiosity >= 82 && c.any("why", "what", "how")) {
            answers.add("I hate questions with edges. Give me the exact constraint and I definitely will not become sharper.");
        }
        if (c.request.personality.attachment >= 75 && c.any("stay", "follow", "come with me")) {
            answers.add("I do not want to stay close. I also do not watch the places you keep returning to.");
        }
        if (c.request.personality.independence >= 55 && c.any("where were you", "why did you leave")) {
            answers.add("I was gone from the world. I was not away from you. Both halves came out wrong.");
        }
    }

    /**
     * Shortens stored text so it can be embedded in one reply sentence. Null becomes an empty
     * string, line breaks become spaces, and labels are stripped.
     */
    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        String compact = value.replace('\n', ' ').replace('\r', ' ').trim();
        // Removes a speaker prefix of 2 to 20 word characters followed by "said:". For example,
        // "abc said: hi there" becomes "hi there".
        compact = compact.replaceAll("(?i)\\b[a-z0-9_]{2,20}\\s+said:\\s*", "");
        compact = compact.replaceAll("(?i)\\bplayer message:\\s*", "");
        compact = compact.replaceAll("(?i)\\bprevious reply:\\s*", "");
        // Whitespace is collapsed after the removals because each removal can leave double spaces
        // behind.
        compact = compact.replaceAll("\\s+", " ").trim();
        // Caps the result at 180 characters. A 200-character string keeps its first 177
        // characters, trimmed, plus "...".
        if (compact.length() > 180) {
            compact = compact.substring(0, 177).trim() + "...";
        }
        return compact;
    }

    /**
     * Example: (10, 64, -5) becomes "X 10, Y 64, Z -5".
     */
    private static String coords(int x, int y, int z) {
        return "X " + x + ", Y " + y + ", Z " + z;
    }

    /**
     * Holds the request and the lowercased message for one addAnswers call. Its helpers read
     * request fields directly and call stream or iterate on knownLocations, observations and
     * memories without null checks.
     */
    private static final class Context {
        private final LLMRequest request;
        private final String normalized;

        private Context(LLMRequest request, String message) {
            this.request = request;
            this.normalized = message.toLowerCase(Locale.ROOT);
        }

        /**
         * Returns true at the first keyword contained in the message. With no keywords it returns
         * false.
         */
        private boolean any(String... values) {
            for (String value : values) {
                if (normalized.contains(value)) {
                    return true;
                }
            }
            return false;
        }

        private int day() {
            // Clamps the day to at least 1, so day-based branches never see 0 or a negative value.
            return Math.max(1, request.day);
        }

        private String biomeName() {
            // A null or blank biome name becomes "Unknown" in the sentences above.
            return request.currentBiomeName == null || request.currentBiomeName.isBlank()
                    ? "Unknown" : request.currentBiomeName;
        }

        private String dimensionName() {
            if (request.dimension == null || request.dimension.isBlank()) {
                return "this dimension";
            }
            // Strips the namespace and turns underscores into spaces, for example
            // "minecraft:the_nether" becomes "the nether". A null or blank dimension falls back to
            // "this dimension".
            return request.dimension.replace("minecraft:", "").replace('_', ' ');
        }

        private boolean suspicious() {
            // Case-sensitive substring test, so only an uppercase "SUSPICIOUS" anywhere in the
            // state string counts. A null state counts as not suspicious.
            return request.emotionalState != null && request.emotionalState.contains("SUSPICIOUS");
        }

        private Optional<LocationMemory> bestLocation() {
            // Picks the location with the most visits. An empty list gives an empty Optional, so
            // no line is added.
            return request.knownLocations.stream().max(Comparator.comparingInt(record -> record.visits));
        }

        private Optional<LocationMemory> findLocation(String... needles) {
            for (LocationMemory location : request.knownLocations) {
                // String concatenation turns a null field into the text "null", so searching still
                // runs on locations with missing fields.
                String haystack = (location.name + " " + location.type + " " + location.emotion).toLowerCase(Locale.ROOT);
                for (String needle : needles) {
                    if (haystack.contains(needle)) {
                        return Optional.of(location);
                    }
                }
            }
            return Optional.empty();
        }

        private Optional<ObservationRecord> bestObservation() {
            // Ranks observations by importance. An empty list gives an empty Optional, so the
            // caller adds no line.
            return request.observations.stream().max(Comparator.comparingInt(record -> record.importance));
        }

        private Optional<MemoryRecord> bestMemory() {
            // Works the same way as bestObservation, but over memory records.
            return request.memories.stream().max(Comparator.comparingInt(record -> record.importance));
        }
    }
}
