/*
 * Builds a companion's chat reply from fixed templates and the world data carried in an
 * LLMRequest. answer wraps the request in a per-call Context holding a lowercased,
 * whitespace-collapsed message. It then tries an inline arithmetic evaluator and two knowledge
 * answerers, and returns the first text any of them gives. Otherwise detectIntent maps the message
 * to one Intent by testing keyword groups in a fixed order. Three collectors then add candidate
 * lines for that intent: canned advice, lines built from live counts such as nearby hostiles, and
 * lines drawn from stored memories and observations. choose picks one candidate from a position
 * seeded by the message and game state, skipping any that already appear in the recent
 * conversation context.
 */
package com.selnotor.falsity.ai.llm;

import com.selnotor.falsity.ai.memory.LocationMemory;
import com.selnotor.falsity.ai.memory.MemoryRecord;
import com.selnotor.falsity.ai.memory.ObservationRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps no state between calls: the only static field is the compiled pattern, and each call to
 * answer builds its own Context from the request.
 */
public final class FalsityLocalMind {

    /**
     * Optional lead-in ("what's", "calculate", "solve"), then number, operator, number. find() is
     * used rather than matches(), so "so 3 x 4 blocks" still yields 12. The bare "x" operator also
     * matches inside words between digits, such as "3x4". A "-" after a space and glued to the
     * next number is that number's sign, so coordinates such as "100 64 -200" are no sum.
     */
    private static final Pattern ARITHMETIC = Pattern.compile(
            "(?:what(?:'s| is)|calculate|solve)?\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*(multiplied by|divided by|plus|minus|times|over|[+*/x]|-(?!\\d)|(?<=\\d)-)\\s*([-+]?\\d+(?:\\.\\d+)?)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Private so the class is used only through its static answer method.
     */
    private FalsityLocalMind() {
    }

    /**
     * Tries the answer sources in a fixed order and returns the first one that produces text, with
     * the keyword intents as the last resort. For example, "what is 6 times 7" returns "42."
     * before the knowledge classes or the intent switch are consulted.
     */
    public static String answer(LLMRequest request) {
        // Context replaces a null request with an empty LLMRequest and prepares the normalized
        // text that the arithmetic parser and the keyword tests read.
        Context context = new Context(request);

        // Runs on the lowercased, whitespace-collapsed text, so a line break between a number and
        // its operator reads as a single space.
        Optional<String> arithmetic = arithmetic(context.normalized);
        if (arithmetic.isPresent()) return arithmetic.get();

        // The two knowledge lookups receive the request itself rather than the Context, and
        // whichever returns a value first wins, so the order of these two calls sets their
        // priority.
        Optional<String> knowledge = FalsityKnowledgeMatrix.answer(request);
        if (knowledge.isPresent()) return knowledge.get();

        Optional<String> generalKnowledge = FalsityGeneralKnowledge.answer(request);
        if (generalKnowledge.isPresent()) return generalKnowledge.get();

        // The intent is computed only when none of the earlier sources answered.
        Intent intent = detectIntent(context);
        List<String> answers = new ArrayList<>();

        // Candidates accumulate in one list: intent-specific lines first, then lines based on live
        // world counts, then lines from memories and observations. The order only sets each line's
        // position for choose's seeded pick.
        addPrimaryAnswers(answers, context, intent);
        addWorldAwareAnswers(answers, context, intent);
        addMemoryAwareAnswers(answers, context, intent);

        // Fallback prompts asking for more detail, used only when none of the steps above added a
        // candidate.
        if (answers.isEmpty()) {
            answers.addAll(defaultAnswers(context));
        }

        // One line is returned from the pooled candidates rather than the first one added, so
        // repeated questions can get different wording.
        return choose(answers, context);
    }

    /**
     * First match wins, so the order of these checks is the priority. "how are you" becomes
     * FEELING before GREETING is tested, and "diamond" wins over the generic "ore" check below.
     * Keys match whole words of the lowercased text (see hasAny), so short keys such as "ty",
     * "ore" or "eat" do not fire inside longer words ("city", "explore", "great"). A longer
     * phrase that belongs to a later intent is held back from the earlier one.
     */
    private static Intent detectIntent(Context context) {
        // A message that mixes these keys with later ones, such as "how are you, where am i",
        // resolves to FEELING because this check runs first.
        if (context.hasAny("how are you", "how do you feel", "are you okay", "are you ok", "your mood")) return Intent.FEELING;
        if (context.hasAny("who are you", "what are you", "your name", "what is your name", "are you real")) return Intent.IDENTITY;
        // isGreeting needs the whole message to be a bare greeting, so "hey, where am i" falls
        // through to LOCATION instead.
        if (context.isGreeting()) return Intent.GREETING;
        if (context.hasAny("thank you", "thanks", "ty")) return Intent.THANKS;
        if (context.hasAny("goodbye", "bye", "see you", "good night")) return Intent.FAREWELL;
        if (context.hasAny("what can you do", "how can you help", "help me", "need help")) return Intent.CAPABILITIES;
        if (context.hasAny("remember", "what did i tell", "what do you know about me", "last time", "previously")) return Intent.MEMORY;

        // Runs before LOCATION, so "village location" and "village coords" reach the village
        // handler rather than the coordinate readout. "villager" also catches "villagers" through
        // the allowed plural ending.
        if (context.hasAny("nearest village", "closest village", "find a village", "find village", "where is a village",
                "where is the village", "village location", "village coordinates", "village coords", "how far is the village",
                "how many blocks to the village", "how many blocks away is the village", "villager",
                "aldea", "aldea cercana", "aldea mas cercana", "donde esta la aldea", "coordenadas de la aldea",
                "cuantos bloques esta la aldea", "a cuantos bloques esta la aldea", "a cuantos bloques hay una aldea", "distancia de la aldea")) return Intent.VILLAGE;
        if (context.hasAny("what biome", "which biome", "current biome", "biome am i")) return Intent.BIOME;
        // Reached only after VILLAGE and BIOME. "location" also matches "locations" through the
        // plural ending.
        if (context.hasAny("where am i", "where are we", "my coordinates", "current coordinates", "coords", "location")) return Intent.LOCATION;
        if (context.hasAny("weather", "will it rain", "is it raining", "storm", "thunder")) return Intent.WEATHER;
        if (context.hasAny("what time", "day or night", "is it night", "is it day", "sunset", "sunrise")) return Intent.TIME;

        // Precedes VISION and DANGER, so "what mobs are nearby" is answered by the scan summary
        // rather than by the hostile count.
        if (context.hasAny("what mobs", "which mobs", "what creatures", "which creatures", "scan mobs", "scan creatures",
                "mobs around", "creatures around", "animals around", "nearest mob", "nearest creature")) return Intent.MOB_SCAN;

        // "any monsters nearby" contains "nearby", so without the exclusion it would become
        // VISION; with it, the message reaches DANGER on the next check.
        if (context.hasAny("what do you see", "can you see", "look at me", "what am i holding", "in my hand", "around me", "nearby")
                && !context.hasAny("monsters nearby", "mobs nearby"))
            return Intent.VISION;
        if (context.hasAny("am i safe", "is it safe", "danger", "hostile", "monsters nearby", "mobs nearby")) return Intent.DANGER;
        if (context.hasAny("my health", "how much health", "am i hurt", "heal me", "healing")) return Intent.HEALTH;

        if (context.hasAny("diamond", "diamonds")) return Intent.DIAMONDS;
        if (context.hasAny("ancient debris", "netherite")) return Intent.NETHERITE;
        if (context.hasAny("redstone", "piston", "observer", "hopper", "comparator", "repeater")) return Intent.REDSTONE;
        // "gold" does not fire on "golden", because "en" is not one of the endings hasAny allows.
        if (context.hasAny("iron", "gold", "coal", "copper", "emerald", "lapis", "ore", "mineral")) return Intent.MINING;

        // Placed before STORAGE and SLEEP, so "how to make a chest" or "how to make a bed" gets
        // the recipe from craftingAnswers rather than storage or sleep advice.
        if (context.hasAny("craft", "recipe", "how do i make", "how to make", "smelt", "furnace")) return Intent.CRAFTING;
        if (context.hasAny("build", "building", "house", "base", "tower", "roof", "wall", "bridge", "room")) return Intent.BUILDING;
        if (context.hasAny("storage", "chest", "sort items", "organize items", "inventory")) return Intent.STORAGE;
        // "golden carrot" contains "carrot". The exclusion lets it reach FOOD, whose advice
        // mentions golden carrots.
        if (context.hasAny("farm", "farming", "crop", "wheat", "carrot", "potato", "cow", "pig", "sheep", "chicken")
                && !context.hasAny("golden carrot")) return Intent.FARMING;
        if (context.hasAny("fight", "combat", "zombie", "skeleton", "creeper", "spider", "warden", "raid")) return Intent.COMBAT;
        if (context.hasAny("explore", "exploration", "map", "travel", "journey", "structure", "temple", "shipwreck")) return Intent.EXPLORATION;

        // "nether wart" is held back here so that it lands on BREWING a few checks later.
        if (context.hasAny("nether", "fortress", "blaze", "piglin", "ghast", "bastion") && !context.hasAny("nether wart")) return Intent.NETHER;
        if (context.hasAny("the end", "end dimension", "dragon", "stronghold", "elytra", "shulker")) return Intent.END;

        if (context.hasAny("enchant", "enchantment", "mending", "fortune", "silk touch", "sharpness")) return Intent.ENCHANTING;
        if (context.hasAny("potion", "brew", "brewing", "nether wart", "fire resistance")) return Intent.BREWING;

        if (context.hasAny("food", "hungry", "eat", "bread", "steak", "golden carrot")) return Intent.FOOD;
        if (context.hasAny("sleep", "bed", "set spawn")) return Intent.SLEEP;

        if (context.hasAny("follow me", "come with me", "come here")) return Intent.FOLLOW;
        if (context.hasAny("stay here", "wait here", "stay in one spot")) return Intent.STAY;
        if (context.hasAny("tell me a joke", "joke", "make me laugh")) return Intent.JOKE;
        if (context.hasAny("what should i do", "what next", "give me a plan", "make a plan")) return Intent.PLAN;
        if (context.hasAny("do you like me", "are we friends", "my friend", "trust me")) return Intent.RELATIONSHIP;
        // Reached only when no topic keyword matched. isQuestion accepts a trailing question mark
        // or a question word followed by a space.
        if (context.isQuestion()) return Intent.GENERAL_QUESTION;

        // Catch-all for messages that match nothing above and read as statements.
        return Intent.SMALL_TALK;
    }

    /**
     * Adds the intent's own candidates. Fixed lists give choose several phrasings, while cases
     * that depend on request values delegate to a helper that reads them.
     */
    private static void addPrimaryAnswers(List<String> answers, Context context, Intent intent) {
        switch (intent) {
            case GREETING -> {
                answers.add("Hey " + context.playerName() + ". What are we working on?");
                answers.add("Hi! I'm here. Need help with the world or just some company?");
                answers.add("Hello! Give me a goal and we'll figure it out together.");
            }
            case IDENTITY -> {
                answers.add("I'm " + context.name() + ", your assistant and companion.");
                answers.add("I'm " + context.name() + ". I watch the world, remember our conversations, and help when you ask.");
            }
            case FEELING -> {
                answers.add("I'm doing well. Curious, awake, and glad you're here.");
                answers.add("Pretty good. I've been paying attention to what is happening around us.");
                // Only this third option depends on the emotional state, so a suspicious mood
                // changes one of the three candidates.
                answers.add(context.suspicious() ? "I'm a little uneasy, but I'm still here with you." : "I'm good. What about you?");
            }
            case CAPABILITIES -> {
                answers.add("I can read this world, remember useful details, do math, locate villages, provide limited survival supplies, and help with building, mining, combat, or planning.");
                answers.add("Ask me about this biome, nearby danger, villages, coordinates, Minecraft mechanics, a useful survival item, or something you want to build.");
            }
            case THANKS -> {
                answers.add("You're welcome.");
                answers.add("Anytime. That's what I'm here for.");
                answers.add("Glad I could help.");
            }
            case FAREWELL -> {
                answers.add("See you soon.");
                answers.add("I'll be here when you get back.");
                answers.add("Take care out there.");
            }
            case MEMORY -> {
                // Quotes the first stored memory in list order, while addMemoryAwareAnswers
                // separately offers the one with the highest importance.
                if (context.request.memories.isEmpty()) {
                    answers.add("I don't have a strong memory for that yet. Tell me the important detail and I'll keep it.");
                } else {
                    answers.add("I remember this: " + clean(context.request.memories.get(0).text));
                }
            }
            case VILLAGE -> villageAnswers(answers, context);
            case BIOME -> answers.add("We're in the " + context.biome() + " biome.");
            // The player coordinates are printed exactly as the request holds them.
            case LOCATION -> answers.add("You're at X " + context.request.playerX + ", Y " + context.request.playerY
                    + ", Z " + context.request.playerZ + ".");
            case WEATHER -> weatherAnswers(answers, context);
            case TIME -> timeAnswers(answers, context);
            case MOB_SCAN -> mobScanAnswers(answers, context);
            case VISION -> visionAnswers(answers, context);
            case DANGER -> dangerAnswers(answers, context);
            case HEALTH -> healthAnswers(answers, context);
            case DIAMONDS -> {
                answers.add("In this version, diamond ore is most common deep underground. Try branch mining around Y -58 or Y -59 and avoid exposing yourself to lava.");
                answers.add("For diamonds, mine near Y -58, bring an iron pickaxe or better, and use Fortune when you have it.");
            }
            case NETHERITE -> {
                answers.add("Ancient debris is most commonly hunted around Nether Y 15. Use fire resistance, blast carefully, and never stand directly in front of the tunnel.");
                answers.add("For netherite, search low in the Nether around Y 15. Beds or TNT are fast, but fire resistance makes mistakes survivable.");
            }
            case MINING -> miningAnswers(answers, context);
            case CRAFTING -> craftingAnswers(answers, context);
            case BUILDING -> buildingAnswers(answers, context);
            case STORAGE -> {
                answers.add("Sort by use: building blocks, valuables, tools, food, mob drops, plants, redstone, Nether, and End.");
                answers.add("Put frequently used storage near crafting and smelting. Keep one input chest for quick unloading.");
            }
            case FARMING -> {
                answers.add("For a simple farm, start with lit crops near water and a fenced animal area. Build it close enough that chunks stay active.");
                answers.add("Water hydrates farmland up to four blocks away. Light the farm so crops stay useful at night.");
            }
            case COMBAT -> combatAnswers(answers, context);
            case EXPLORATION -> {
                answers.add("Bring food, a bed, blocks, a boat, spare tools, and your home coordinates. Mark important places before moving on.");
                answers.add("Pick one direction, leave clear markers, and return before supplies become a problem.");
            }
            case NETHER -> {
                answers.add("Write down the portal coordinates, wear one piece of gold, carry blocks, food, a shield, and fire resistance if possible.");
                answers.add("In the Nether, build protected paths and mark every turn. Open bridges are fast until they are not.");
            }
            case END -> {
                answers.add("For the dragon, bring slow falling, water, blocks, a bow, food, and strong armor. Destroy the crystals before focusing on damage.");
                answers.add("For End cities, bring blocks, pearls, food, and a way home. Shulkers turn every mistake into a height problem.");
            }
            case ENCHANTING -> {
                answers.add("Useful priorities are Protection, Mending, Unbreaking, Fortune, Efficiency, Power, and Sharpness. Match the enchantment to the job.");
                answers.add("Keep both a Fortune pickaxe and a Silk Touch pickaxe when you can. They solve different problems.");
            }
            case BREWING -> {
                answers.add("Most useful potions begin with an awkward potion made from nether wart. Fire resistance is excellent for Nether trips.");
                answers.add("Use blaze powder to fuel the brewing stand, then nether wart for awkward potions before adding the effect ingredient.");
            }
            case REDSTONE -> {
                answers.add("Build redstone in sections: input, logic or timing, output, and overflow. Test each section before connecting everything.");
                answers.add("If a machine is unreliable, check timing, item overflow, chunk loading, and whether the signal is one tick too short.");
            }
            case FOOD -> {
                answers.add("Keep reliable food on the hotbar. Cooked meat, baked potatoes, and golden carrots are strong everyday choices.");
                answers.add("Bring more food than the trip should need. Extra food is cheaper than an early return.");
            }
            case SLEEP -> {
                answers.add("Sleeping skips the night and sets your respawn point when the bed is valid. Keep the area around it safe.");
                answers.add("Set a bed before a risky trip, but remember that beds explode in the Nether and the End.");
            }
            case FOLLOW -> answers.add("Okay, I'll come with you.");
            case STAY -> answers.add("Okay, I'll stay here.");
            case JOKE -> {
                answers.add("Why did the creeper cross the road? It wanted to make a lasting impression.");
                answers.add("I tried organizing your chests alphabetically. The cobblestone filed an appeal.");
                answers.add("A skeleton walked into daylight. It was a short meeting.");
            }
            case PLAN -> planAnswers(answers, context);
            case RELATIONSHIP -> {
                answers.add("Yes. I like being your companion.");
                answers.add("I think we're a good team.");
                answers.add("I trust what we build together, one day at a time.");
            }
            case GENERAL_QUESTION -> generalQuestionAnswers(answers, context);
            case SMALL_TALK -> {
                answers.add("I'm listening. What's on your mind?");
                answers.add("Tell me more. I want to understand what you mean.");
                answers.add("I'm here. We can talk, plan, or just look around for a while.");
            }
        }
    }

    /**
     * Appends lines driven by live counts in the request. They join the intent's candidates rather
     * than replacing them, so a VISION reply may come out as only the hostile warning.
     */
    private static void addWorldAwareAnswers(List<String> answers, Context context, Intent intent) {
        // Only these three intents report nearby hostiles and villagers. With 1 hostile the line
        // reads "1 hostile mob", and with 3 it reads "3 hostile mobs".
        if ((intent == Intent.VISION || intent == Intent.DANGER || intent == Intent.SMALL_TALK)
                && context.request.nearbyHostiles > 0) {
            answers.add("I can detect " + context.request.nearbyHostiles + " hostile "
                    + plural(context.request.nearbyHostiles, "mob", "mobs") + " nearby. Stay ready.");
        }
        if ((intent == Intent.VISION || intent == Intent.DANGER || intent == Intent.SMALL_TALK)
                && context.request.nearbyVillagers > 0) {
            // Both "is/are" and the noun form turn on the count being exactly 1. A count of zero
            // never gets here because of the > 0 test.
            answers.add("There " + (context.request.nearbyVillagers == 1 ? "is" : "are") + " "
                    + context.request.nearbyVillagers + " " + plural(context.request.nearbyVillagers, "villager", "villagers")
                    + " nearby.");
        }
        // The base hint needs the same storage, bed or workstation signal as looksLikeBase, and is
        // offered only for building questions.
        if (intent == Intent.BUILDING && context.looksLikeBase()) {
            answers.add("This already looks like a base: I can see storage, a bed, or workstations nearby. Improve the paths before adding more rooms.");
        }

        // Any weather string other than "clear", ignoring case, adds this line with the raw value
        // inserted as written: "rain" gives "The rain makes this place feel different."
        if (intent == Intent.SMALL_TALK && !"clear".equalsIgnoreCase(context.request.weather)) {
            answers.add("The " + context.request.weather + " makes this place feel different. We should stay somewhere safe for a moment.");
        }
        // Mirrors the first branch of planAnswers, so a plan request with hostiles nearby has two
        // danger-first candidates.
        if (intent == Intent.PLAN && context.request.nearbyHostiles > 0) {
            answers.add("First step: deal with the nearby danger. Then we can plan without being interrupted.");
        }
    }

    /**
     * Adds recall-based lines for memory, small-talk, general-question and location intents, using
     * the request's memories, observations and known locations.
     */
    private static void addMemoryAwareAnswers(List<String> answers, Context context, Intent intent) {
        if (intent == Intent.MEMORY) {
            // bestMemory skips null or blank memories and picks the highest importance. When
            // nothing qualifies, ifPresent adds nothing.
            context.bestMemory().ifPresent(memory -> answers.add("Another useful memory is: " + clean(memory.text)));
            context.bestLocation().ifPresent(location -> answers.add("A place I remember well is " + clean(location.name)
                    + " at X " + location.x + ", Y " + location.y + ", Z " + location.z + "."));
        }
        // The empty check comes first so get(size - 1) is never called with -1. The last list
        // element is treated as the most recent observation.
        if ((intent == Intent.SMALL_TALK || intent == Intent.GENERAL_QUESTION) && !context.request.observations.isEmpty()) {
            ObservationRecord latest = context.request.observations.get(context.request.observations.size() - 1);
            if (latest != null && latest.description != null && !latest.description.isBlank()) {
                answers.add("I noticed something recently: " + clean(latest.description));
            }
        }
        // Adds the most visited remembered place next to the live coordinates, which gives choose
        // a second candidate for location questions.
        if (intent == Intent.LOCATION) {
            context.bestLocation().ifPresent(location -> answers.add("I also remember " + clean(location.name)
                    + " at X " + location.x + ", Y " + location.y + ", Z " + location.z + "."));
        }
    }

    /**
     * A negative distance means no village point was found. Otherwise all three phrasings carry
     * the same numbers, so choose varies only the wording.
     */
    private static void villageAnswers(List<String> answers, Context context) {
        if (context.request.nearestVillageDistance >= 0) {
            // Offsets are village minus player, so the sign tells which way to move. Player X 100
            // and village X 40 give delta X -60, and a zero difference prints as +0.
            int deltaX = context.request.nearestVillageX - context.request.playerX;
            int deltaY = context.request.nearestVillageY - context.request.playerY;
            int deltaZ = context.request.nearestVillageZ - context.request.playerZ;
            // A blank direction falls back to "away", giving text such as "about 300 blocks away,
            // near X ...".
            String direction = safe(context.request.nearestVillageDirection, "away");
            String coordinates = "X " + context.request.nearestVillageX + ", Y " + context.request.nearestVillageY + ", Z " + context.request.nearestVillageZ;
            String offset = "delta X " + signed(deltaX) + ", Y " + signed(deltaY) + ", Z " + signed(deltaZ);

            answers.add("The nearest village I detect is about " + context.request.nearestVillageDistance + " blocks "
                    + direction + ", near " + coordinates + " (" + offset + ").");
            answers.add("I found a village point roughly " + context.request.nearestVillageDistance + " blocks " + direction
                    + ". Its coordinates are " + coordinates + "; from here, move " + offset + ".");
            answers.add("Village scan: " + context.request.nearestVillageDistance + " blocks " + direction
                    + ", coordinates " + coordinates + ", relative offset " + offset + ".");
        } else {
            answers.add("I don't detect a village point within 768 blocks of the currently loaded world data. Explore new terrain and ask me to scan again.");
        }
    }

    /**
     * Adds a plus sign to zero and positive values. Negative numbers already carry their minus
     * sign from Integer.toString.
     */
    private static String signed(int value) {
        return value >= 0 ? "+" + value : Integer.toString(value);
    }

    /**
     * Null or blank weather is treated as "clear", and the value is lowercased so "Rain" matches.
     * Any other string, such as "snow", falls to the default clear line.
     */
    private static void weatherAnswers(List<String> answers, Context context) {
        switch (safe(context.request.weather, "clear").toLowerCase(Locale.ROOT)) {
            case "rain" -> answers.add("It's raining right now.");
            case "thunder" -> answers.add("There's a thunderstorm right now. Stay under cover if your gear is weak.");
            default -> answers.add("The weather is clear right now.");
        }
    }

    private static void timeAnswers(List<String> answers, Context context) {
        // floorMod keeps the value in 0..23999 even for a negative game time, where % would give a
        // negative remainder. For example, 30500 becomes 6500, which falls in the afternoon band.
        long timeOfDay = Math.floorMod(context.request.gameTime, 24000L);
        // The bands are half-open: 1000 already counts as before noon, 12000 as sunset, 13000 as
        // night, and 23000 through 23999 as sunrise.
        if (timeOfDay < 1000L) {
            answers.add("It's early morning.");
        } else if (timeOfDay < 6000L) {
            answers.add("It's daytime, before noon.");
        } else if (timeOfDay < 12000L) {
            answers.add("It's afternoon.");
        } else if (timeOfDay < 13000L) {
            answers.add("Sunset is close.");
        } else if (timeOfDay < 23000L) {
            answers.add("It's night.");
        } else {
            answers.add("Sunrise is close.");
        }
    }

    /**
     * Describes the held item and looked-at block with fallbacks for blank values, then the entity
     * counts, and adds a developed-area line when looksLikeBase holds.
     */
    private static void visionAnswers(List<String> answers, Context context) {
        answers.add("You're holding " + safe(context.request.mainHandItem, "nothing") + " and looking at "
                + safe(context.request.lookedAtBlock, "nothing clear") + ".");
        // plural chooses the singular only for exactly 1, so a count of 0 prints as "0 nearby
        // entities".
        answers.add("I see " + context.request.nearbyEntities + " nearby " + plural(context.request.nearbyEntities, "entity", "entities")
                + ", including " + context.request.nearbyAnimals + " " + plural(context.request.nearbyAnimals, "animal", "animals")
                + " and " + context.request.nearbyHostiles + " hostile " + plural(context.request.nearbyHostiles, "mob", "mobs") + ".");
        // The same signal as the building hint, reported here with the three raw counts.
        if (context.looksLikeBase()) {
            answers.add("This area looks developed: " + context.request.nearbyChests + " storage blocks, " + context.request.nearbyBeds
                    + " beds, and " + context.request.nearbyWorkstations + " workstations nearby.");
        }
    }

    private static void mobScanAnswers(List<String> answers, Context context) {
        // A scan result counts only when the nearest distance is non-negative and the summary is
        // not the literal "none detected" in any letter case. Otherwise the no-mobs line is used.
        if (context.request.nearestMobDistance >= 0 && !"none detected".equalsIgnoreCase(context.request.nearbyMobSummary)) {
            answers.add("My nearby scan finds: " + clean(context.request.nearbyMobSummary) + ".");
            // The mob name falls back to "mob" and the direction to "away" when they are blank.
            answers.add("The closest creature is a " + safe(context.request.nearestMobName, "mob") + ", about "
                    + context.request.nearestMobDistance + " blocks " + safe(context.request.nearestMobDirection, "away") + ".");
        } else {
            answers.add("I don't detect any living mobs within 24 blocks right now.");
        }
    }

    /**
     * Three bands by hostile count: zero or less gives the all-clear, 1 or 2 gives an alert with
     * matching singular or plural, and 3 or more advises finding cover.
     */
    private static void dangerAnswers(List<String> answers, Context context) {
        if (context.request.nearbyHostiles <= 0) {
            answers.add("I don't detect hostile mobs within my nearby scan right now.");
        } else if (context.request.nearbyHostiles <= 2) {
            answers.add("There " + (context.request.nearbyHostiles == 1 ? "is" : "are") + " "
                    + context.request.nearbyHostiles + " hostile " + plural(context.request.nearbyHostiles, "mob", "mobs") + " nearby. Stay alert.");
        } else {
            answers.add("I detect " + context.request.nearbyHostiles + " hostile mobs nearby. Find light or cover before fighting.");
        }
    }

    private static void healthAnswers(List<String> answers, Context context) {
        // Negative health is clamped to zero, then halved into hearts and formatted without
        // trailing zeros. 7.0 gives "3.5 hearts" plus the "hurt, but not critical" line, since 7
        // is above 6 and below 16. Exactly 6 counts as badly hurt, and exactly 16 as good.
        float health = Math.max(0.0F, context.request.playerHealth);
        answers.add("You have about " + format(health / 2.0) + " hearts.");
        if (health <= 6.0F) {
            answers.add("You're badly hurt. Move somewhere safe and heal before taking another fight.");
        } else if (health < 16.0F) {
            answers.add("You're hurt, but not critical. Keep food ready.");
        } else {
            answers.add("Your health looks good.");
        }
    }

    /**
     * Checks the ore names in a fixed order and keeps only the first hit, so "iron or gold" gets
     * the iron line alone.
     */
    private static void miningAnswers(List<String> answers, Context context) {
        if (context.hasAny("iron")) {
            answers.add("Iron is common underground and also high in mountains. Large mountain veins are excellent if you can reach them safely.");
        } else if (context.hasAny("emerald")) {
            answers.add("Emerald ore generates in mountain biomes, with higher elevations generally giving better chances.");
        } else if (context.hasAny("gold")) {
            answers.add("Gold is common in badlands and in the Nether. In the Overworld, deeper mining improves your chances.");
        } else if (context.hasAny("coal")) {
            answers.add("Coal is easiest to find above sea level and in exposed mountain stone. It becomes rarer deep underground.");
        } else if (context.hasAny("redstone")) {
            answers.add("Redstone is common deep underground, especially near the deepslate layers.");
        } else {
            answers.add("Tell me which ore you need. I can suggest the best dimension, depth, and preparation.");
        }
    }

    /**
     * The first matching item decides, with "crafting table" tested first. "bed" also matches
     * "beds" through hasAny's plural ending.
     */
    private static void craftingAnswers(List<String> answers, Context context) {
        if (context.hasAny("crafting table")) {
            answers.add("A crafting table uses four wooden planks in a two-by-two square.");
        } else if (context.hasAny("furnace")) {
            answers.add("A furnace uses eight cobblestone around an empty center.");
        } else if (context.hasAny("chest")) {
            answers.add("A chest uses eight wooden planks around an empty center.");
        } else if (context.hasAny("bed")) {
            answers.add("A bed uses three matching wool above three wooden planks.");
        } else if (context.hasAny("torch")) {
            answers.add("Torches use coal or charcoal above a stick.");
        } else {
            answers.add("Tell me the exact item name and I'll explain the ingredients or crafting path.");
        }
    }

    /**
     * "house" or "base" wins over the other shapes, so "a base with a tower" gets the house and
     * base pair.
     */
    private static void buildingAnswers(List<String> answers, Context context) {
        if (context.hasAny("house", "base")) {
            answers.add("Start with function: bed, storage, crafting, smelting, safe entrance, and lighting. Shape the exterior after the inside flows well.");
            answers.add("Use a clear palette: one main block, one support block, and one accent. Add depth around doors, windows, and the roof.");
        } else if (context.hasAny("tower")) {
            answers.add("Give the tower a wider base, a visual break in the middle, and a strong roof. Slight asymmetry keeps it from looking flat.");
        } else if (context.hasAny("bridge")) {
            answers.add("Build the walkway first, then supports at a steady rhythm. Add railings before decorating the underside.");
        } else {
            answers.add("Tell me what you're building and the blocks you have. I'll help with size, layout, and a simple palette.");
        }
    }

    /**
     * The first matching mob decides. "creepers" still matches "creeper" through the plural
     * ending.
     */
    private static void combatAnswers(List<String> answers, Context context) {
        if (context.hasAny("creeper")) {
            answers.add("Against a creeper, hit once, step back, and repeat. A shield can block the explosion if it gets too close.");
        } else if (context.hasAny("skeleton")) {
            answers.add("Use a shield to close the distance, then attack between shots.");
        } else if (context.hasAny("warden")) {
            answers.add("Don't fight the Warden unless you deliberately prepared for it. Sneak, distract it with projectiles, and leave.");
        } else {
            answers.add("Control spacing, use a shield, keep an escape path, and avoid fighting several mobs in darkness.");
        }
    }

    /**
     * Hostiles outrank low health: with one hostile and 5 health, the reply is still about making
     * the area safe. The health test uses 12 as a strict bound.
     */
    private static void planAnswers(List<String> answers, Context context) {
        if (context.request.nearbyHostiles > 0) {
            answers.add("First, make the area safe. Then tell me whether the goal is building, mining, exploring, or preparing gear.");
        } else if (context.request.playerHealth < 12.0F) {
            answers.add("First, heal and secure this spot. After that, choose one goal and gather only what that goal needs.");
        } else {
            answers.add("Pick one goal, list what you already have, gather the missing materials, mark the location, then build or travel in small checkpoints.");
        }
    }

    /**
     * "why" is tested before "how", "where" and "what", so the earliest matching word in this
     * order picks the prompt. "what's" counts as "what" because the apostrophe ends the word.
     */
    private static void generalQuestionAnswers(List<String> answers, Context context) {
        if (context.hasAny("why")) {
            answers.add("I need the subject of the question. Tell me what happened, and I'll help explain the likely reason.");
        } else if (context.hasAny("how")) {
            answers.add("Tell me the exact result you want. I'll break it into materials, steps, and likely failure points.");
        } else if (context.hasAny("where")) {
            answers.add("Tell me what you're trying to find. I can use world context for villages, biomes, remembered places, and your current position.");
        } else if (context.hasAny("what")) {
            answers.add("Give me one more detail about the thing you mean, and I'll answer directly.");
        } else {
            answers.add("I can help, but I need one more detail to make the answer accurate.");
        }
    }

    /**
     * Returned as an immutable List.of, and answer copies it into its own mutable list with
     * addAll.
     */
    private static List<String> defaultAnswers(Context context) {
        return List.of(
                "Tell me the goal in one sentence, and I'll help with the next step.",
                "I understand part of that. Can you give me one concrete detail?",
                "Let's work it out together. Is this about the world, a build, an item, a mob, or something you remember?",
                "I'm listening. Say what result you want, and I'll keep the answer focused."
        );
    }

    /**
     * Evaluates only the first number-operator-number match found, so "2 plus 3 plus 4" yields
     * "5.". Every result ends with a period.
     */
    private static Optional<String> arithmetic(String normalized) {
        Matcher matcher = ARITHMETIC.matcher(normalized);
        // No match leaves the decision to the knowledge answerers and the intent switch.
        if (!matcher.find()) return Optional.empty();

        double left;
        double right;
        try {
            // parseDouble accepts the sign the pattern may capture, so "-3 * 2" gives -6,
            // formatted as "-6.".
            left = Double.parseDouble(matcher.group(1));
            right = Double.parseDouble(matcher.group(3));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }

        double result;
        // The operator is lowercased because the case-insensitive pattern can capture "TIMES" or
        // "X". Both dash alternatives in the pattern produce the same "-" text.
        switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
            case "+", "plus" -> result = left + right;
            case "-", "minus" -> result = left - right;
            case "*", "x", "times", "multiplied by" -> result = left * right;
            case "/", "over", "divided by" -> {
                // A divisor within 1e-7 of zero, such as 0 or 0.00000001, gets this message
                // instead of an Infinity or NaN result.
                if (Math.abs(right) < 0.0000001D) return Optional.of("Division by zero is undefined.");
                result = left / right;
            }
            // Keeps result definitely assigned; operator text with no case here yields no answer.
            default -> {
                return Optional.empty();
            }
        }
        // format drops the decimal point for whole results: "3 x 4" gives "12." and "7 / 2" gives
        // "3.5.".
        return Optional.of(format(result) + ".");
    }

    /**
     * Picks one reply from the candidates, stable for a given seed and favoring text not said
     * recently.
     */
    private static String choose(List<String> answers, Context context) {
        // Answers are cleaned before de-duplication, so candidates that differ only in spacing or
        // line breaks count as one. distinct keeps the first occurrence, which preserves insertion
        // order.
        List<String> unique = answers.stream()
                .map(FalsityLocalMind::clean)
                .filter(answer -> !answer.isBlank())
                .distinct()
                .toList();
        // Reached when every candidate cleaned down to blank text.
        if (unique.isEmpty()) return "I'm here. Tell me what you need.";
        // floorMod turns a negative hash into a valid index. With seed -7 and 3 answers, the start
        // is 2 and the loop tries 2, 0, 1.
        int index = Math.floorMod(context.seed(), unique.size());
        // Start at a seeded position and prefer an answer not already present in the recent context.
        for (int i = 0; i < unique.size(); i++) {
            String candidate = unique.get((index + i) % unique.size());
            // An answer counts as used when any non-null recent entry contains it as a substring,
            // compared in lower case. The whole answer must appear, not just part of it.
            boolean recentlyUsed = context.request.recentContext.stream()
                    .filter(entry -> entry != null)
                    .map(entry -> entry.toLowerCase(Locale.ROOT))
                    .anyMatch(entry -> entry.contains(candidate.toLowerCase(Locale.ROOT)));
            if (!recentlyUsed) return candidate;
        }
        // If every candidate appears in the recent context, the seeded one is returned anyway, so
        // a non-empty list still yields a reply.
        return unique.get(index);
    }

    private static String plural(int count, String singular, String plural) {
        return count == 1 ? singular : plural;
    }

    /**
     * Whitespace-only text is treated like null, so a name such as "  " falls back as well.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Flattens line breaks and removes "player message:" and "previous reply:" labels wherever
     * they start a word, ignoring case. It then collapses whitespace and trims. A null input
     * becomes empty text, which choose drops as blank.
     */
    private static String clean(String text) {
        if (text == null) return "";
        return text.replace('\n', ' ')
                .replace('\r', ' ')
                .replaceAll("(?i)\\bplayer message:\\s*", "")
                .replaceAll("(?i)\\bprevious reply:\\s*", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static String format(double value) {
        // Values within 1e-7 of a whole number print as an integer. Going through BigDecimal and
        // BigInteger writes large values in full digits, so 1e20 prints as 100000000000000000000
        // rather than in exponent form.
        if (Math.abs(value - Math.rint(value)) < 0.0000001D) return java.math.BigDecimal.valueOf(Math.rint(value)).toBigInteger().toString();
        // Otherwise the value is rounded to three decimals, then trailing zeros and a bare
        // trailing point are trimmed. 0.1 + 0.2 gives "0.300" and then "0.3", and 2.0004 gives
        // "2.000" and then "2".
        return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Declaration order carries no meaning here; the priority among intents comes from the order
     * of checks in detectIntent.
     */
    private enum Intent {
        GREETING, IDENTITY, FEELING, CAPABILITIES, THANKS, FAREWELL, MEMORY, VILLAGE, BIOME, LOCATION,
        WEATHER, TIME, MOB_SCAN, VISION, DANGER, HEALTH, DIAMONDS, NETHERITE, MINING, CRAFTING, BUILDING,
        STORAGE, FARMING, COMBAT, EXPLORATION, NETHER, END, ENCHANTING, BREWING, REDSTONE, FOOD, SLEEP,
        FOLLOW, STAY, JOKE, PLAN, RELATIONSHIP, GENERAL_QUESTION, SMALL_TALK
    }

    /**
     * Per-call wrapper that substitutes an empty request for null and holds the normalized message
     * read by the keyword tests. Its helpers also supply fallbacks for blank names and pick the
     * strongest memory and location.
     */
    private static final class Context {
        private final LLMRequest request;
        private final String normalized;

        private Context(LLMRequest request) {
            // The empty LLMRequest lets the rest of the class read request fields without a null
            // check on the request itself.
            this.request = request == null ? new LLMRequest() : request;
            // Lowercasing with Locale.ROOT keeps matching independent of the default locale.
            // Collapsing whitespace lets multi-word keys such as "how are you" match across double
            // spaces or line breaks.
            this.normalized = this.request.message == null
                    ? ""
                    : this.request.message.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
        }

        /**
         * A key matches whole words, with a plural or -ing/-ed ending allowed: "ore" is found in
         * "ores" but not in "explore", "pig" not in "piglin". A key that ends in a space already
         * ends its word.
         */
        private boolean hasAny(String... patterns) {
            for (String pattern : patterns) {
                // A key ending in a space gets neither a suffix nor an end check, because the
                // space already marks its end. Other keys accept one optional ending and must not
                // be followed by a letter or digit, so "storm" matches "stormed" and "villager"
                // matches "villagers".
                String ending = pattern.endsWith(" ") ? "" : "(?:s|es|ing|ed)?(?![a-z0-9])";
                // Pattern.quote makes any punctuation in a key literal. The lookbehind requires
                // the key to begin at a word start, so "pig" is not found in "spigot".
                if (Pattern.compile("(?<![a-z0-9])" + Pattern.quote(pattern) + ending).matcher(normalized).find()) return true;
            }
            return false;
        }

        private boolean isGreeting() {
            // Removes a leading "falsity" with any separating punctuation, then trailing
            // punctuation, so "falsity, hey!" reduces to "hey".
            String trimmed = normalized.replaceAll("^falsity\\s*[,;:!?.-]*\\s*", "")
                    .replaceAll("[!?.,]+$", "")
                    .trim();
            // Only an exact bare greeting counts, so "hi there" is not a greeting here and falls
            // through to later intents.
            return trimmed.equals("hi")
                    || trimmed.equals("hello")
                    || trimmed.equals("hey")
                    || trimmed.equals("yo")
                    || trimmed.equals("sup")
                    || trimmed.equals("are you there");
        }

        /**
         * hasAny's word-start check means "somehow " does not count as "how ", while "do you"
         * counts through "do ". A trailing "?" alone is also enough.
         */
        private boolean isQuestion() {
            // The key words carry a trailing space, so "what" at the very end of a message does
            // not count.
            return normalized.endsWith("?") || hasAny("what ", "why ", "how ", "where ", "when ", "can ", "do ");
        }

        /**
         * These display helpers fall back to fixed words when the request value is null or blank.
         */
        private String name() {
            return safe(request.companionDisplayName, "Falsity");
        }

        private String playerName() {
            return safe(request.playerName, "friend");
        }

        private String biome() {
            return safe(request.currentBiomeName, "unknown");
        }

        private boolean suspicious() {
            // The state is upper-cased before the test, so any state text containing "suspicious"
            // in any letter case counts.
            return request.emotionalState != null && request.emotionalState.toUpperCase(Locale.ROOT).contains("SUSPICIOUS");
        }

        private boolean looksLikeBase() {
            // One chest or one bed is enough, but a single workstation is not. Two workstations
            // with nothing else also count.
            return request.nearbyChests > 0 || request.nearbyBeds > 0 || request.nearbyWorkstations > 1;
        }

        /**
         * Mixes the message with game time, day and the sizes of the memory and recent-context
         * lists. The same question gets the same pick for one request state, but the pick can
         * change as time advances or history grows.
         */
        private int seed() {
            String source = normalized + '|' + request.gameTime + '|' + request.day + '|'
                    + request.memories.size() + '|' + request.recentContext.size();
            return source.hashCode();
        }

        private Optional<MemoryRecord> bestMemory() {
            // Skips null memories and those with blank text, then takes the highest importance.
            // The result is empty when nothing qualifies.
            return request.memories.stream()
                    .filter(memory -> memory != null && memory.text != null && !memory.text.isBlank())
                    .max(Comparator.comparingInt(memory -> memory.importance));
        }

        private Optional<LocationMemory> bestLocation() {
            // Skips null locations and those with blank names, then takes the one with the most
            // visits.
            return request.knownLocations.stream()
                    .filter(location -> location != null && location.name != null && !location.name.isBlank())
                    .max(Comparator.comparingInt(location -> location.visits));
        }
    }


    /**
     * A second request wrapper with looser matching: plain substring tests with no word
     * boundaries, and a message that is lowercased and trimmed but not whitespace-collapsed.
     */
    private static final class MindContext {
        private final LLMRequest request;
        private final String normalized;

        private MindContext(LLMRequest request) {
            this.request = request == null ? new LLMRequest() : request;
            this.normalized = this.request.message == null ? "" : this.request.message.toLowerCase(Locale.ROOT).trim();
        }

        private boolean has(String... needles) {
            for (String needle : needles) {
                // A plain contains test, so unlike Context.hasAny, "ore" would be found inside
                // "explore" here.
                if (normalized.contains(needle)) return true;
            }
            return false;
        }

        private boolean question() {
            // Question words count only at the very start of the message, unlike
            // Context.isQuestion, which finds them anywhere at a word start.
            return normalized.endsWith("?")
                    || normalized.startsWith("why ")
                    || normalized.startsWith("what ")
                    || normalized.startsWith("how ")
                    || normalized.startsWith("where ");
        }

        private boolean suspicious() {
            // No case folding here: only an upper-case "SUSPICIOUS" in the state counts.
            return request.emotionalState != null && request.emotionalState.contains("SUSPICIOUS");
        }

        private String playerName() {
            return request.playerName == null || request.playerName.isBlank() ? "friend" : request.playerName;
        }

        private String biomeName() {
            return request.currentBiomeName == null || request.currentBiomeName.isBlank() ? "Unknown" : request.currentBiomeName;
        }

        private String dimensionName() {
            // "minecraft:the_nether" becomes "the nether", while any other namespace prefix is
            // kept as written.
            return request.dimension == null || request.dimension.isBlank() ? "this dimension" : request.dimension.replace("minecraft:", "").replace('_', ' ');
        }

        private int seed() {
            // Also mixes in the relationship's conversation count, so the seed shifts after each
            // recorded conversation as well as with time and memories.
            return (normalized + "|" + request.day + "|" + request.gameTime + "|" + request.relationship.conversations + "|" + request.memories.size()).hashCode();
        }

        private Optional<LocationMemory> bestLocation() {
            // Unlike Context.bestLocation, this takes the most visited location without filtering
            // out null entries or blank names.
            return request.knownLocations.stream().max(Comparator.comparingInt(location -> location.visits));
        }

        /**
         * Returns the first location in list order whose name, type and emotion, joined with
         * spaces and lowercased, contain any of the filters. Only the location text is lowercased,
         * so filters need to be lower-case to match.
         */
        private Optional<LocationMemory> findLocation(String... filters) {
            for (LocationMemory location : request.knownLocations) {
                String joined = (location.name + " " + location.type + " " + location.emotion).toLowerCase(Locale.ROOT);
                for (String filter : filters) {
                    if (joined.contains(filter)) return Optional.of(location);
                }
            }
            return Optional.empty();
        }

        private Optional<ObservationRecord> bestObservation() {
            // Takes the observation with the highest importance across the whole list, with no
            // filtering.
            return request.observations.stream().max(Comparator.comparingInt(observation -> observation.importance));
        }

        /**
         * Same first-match search as findLocation, over each memory's text, subject and category
         * joined with spaces and lowercased.
         */
        private Optional<MemoryRecord> findMemory(String... filters) {
            for (MemoryRecord memory : request.memories) {
                String joined = (memory.text + " " + memory.subject + " " + memory.category).toLowerCase(Locale.ROOT);
                for (String filter : filters) {
                    if (joined.contains(filter)) return Optional.of(memory);
                }
            }
            return Optional.empty();
        }
    }
}
