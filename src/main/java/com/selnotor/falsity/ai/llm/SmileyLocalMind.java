/*
 * Answers one companion chat message locally and returns a single reply string. answer tries
 * arithmetic on the normalized message first, then SmileyKnowledgeMatrix, and only then sorts the
 * message into one Intent through ordered keyword checks. Three passes then gather candidate
 * replies from that intent, from live world counts such as nearby hostiles and villagers, and from
 * stored memories, observations and locations. choose picks one candidate using a seed hashed from
 * the message, the game time, the day and the list sizes, and it skips replies that already appear
 * in the recent context. Context wraps the request once per call and holds the lowercased message
 * that every keyword test reads.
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
 * Deterministic conversational intelligence that does not touch Minecraft classes
 * or require external networking. It uses world awareness, remembered context,
 * and an extensive local knowledge base.
 */
public final class SmileyLocalMind {

    /**
     * The leading "what is / calculate / solve" phrase is optional, and the match is found
     * anywhere in the message, not just at its start. Multi-word operators come before single
     * characters in the alternation, so "multiplied by" is not cut short. A "-" after a space and
     * glued to the next number is that number's sign, so coordinates such as "100 64 -200" are no
     * sum.
     */
    private static final Pattern ARITHMETIC = Pattern.compile(
            "(?:what(?:'s| is)|calculate|solve)?\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*(multiplied by|divided by|plus|minus|times|over|[+*/x]|-(?!\\d)|(?<=\\d)-)\\s*([-+]?\\d+(?:\\.\\d+)?)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Every member is static, so the class is never instantiated.
     */
    private SmileyLocalMind() {
    }

    /**
     * Returns as soon as an earlier stage produces an answer: arithmetic, then the knowledge
     * matrix, then the intent-based candidates. Each stage after the first is reached only when
     * the one before it returns empty.
     */
    public static String answer(LLMRequest request) {
        // The Context is built once and passed to every helper, so the message is normalized only
        // once per call.
        Context context = new Context(request);

        // Arithmetic reads the lowercased text, so "12 TIMES 3" matches the "times" operator. It
        // runs before the knowledge lookup, so "what is 3 plus 4" is answered with "7." even if
        // the rest of the message names a topic.
        Optional<String> math = arithmetic(context.normalized);
        if (math.isPresent()) {
            return math.get();
        }

        // The knowledge matrix receives the raw request, not the normalized text.
        Optional<String> expert = SmileyKnowledgeMatrix.answer(request);
        if (expert.isPresent()) {
            return expert.get();
        }

        Intent intent = detectIntent(context);
        List<String> candidates = new ArrayList<>();

        // The order of these three calls decides where each candidate sits in the list. choose
        // starts at a seed-based index in that list, so the order changes which reply comes out.
        addPrimaryAnswers(candidates, context, intent);
        addWorldAwareAnswers(candidates, context, intent);
        addMemoryAwareAnswers(candidates, context, intent);

        if (candidates.isEmpty()) {
            candidates.addAll(defaultAnswers(context));
        }

        // choose cleans the list, removes duplicates and rotates through it. Changing the
        // candidate order or count changes the reply for the same input.
        return choose(candidates, context);
    }

    /**
     * The order of the constants has no effect. Priority comes only from the order of the checks
     * in detectIntent.
     */
    private enum Intent {
        GREETING,
        IDENTITY,
        FEELING,
        CAPABILITIES,
        THANKS,
        FAREWELL,
        MEMORY,
        VILLAGE,
        BIOME,
        LOCATION,
        WEATHER,
        TIME,
        VISION,
        DANGER,
        HEALTH,
        DIAMONDS,
        NETHERITE,
        MINING,
        CRAFTING,
        BUILDING,
        STORAGE,
        FARMING,
        COMBAT,
        EXPLORATION,
        NETHER,
        END,
        ENCHANTING,
        BREWING,
        REDSTONE,
        FOOD,
        SLEEP,
        FOLLOW,
        STAY,
        JOKE,
        PLAN,
        RELATIONSHIP,
        GENERAL_QUESTION,
        SMALL_TALK
    }

    /**
     * Checks run top to bottom and the first hit wins, so order encodes priority. "how are you" is
     * tested before "who are you"/"what are you", and "diamond" before the generic ore list.
     * Terms match whole words (see hasAny), so short terms like "ty", "ore" or "eat" do not fire
     * inside longer words ("party", "explore", "great"). A longer phrase that belongs to a later
     * intent is held back from the earlier one.
     */
    private static Intent detectIntent(Context c) {
        if (c.hasAny("how are you", "how do you feel", "are you okay", "are you ok", "your mood")) {
            return Intent.FEELING;
        }
        if (c.hasAny("who are you", "what are you", "your name", "what is your name", "are you real")) {
            return Intent.IDENTITY;
        }
        // isGreeting needs the whole message to be a bare greeting. "hi, find a village" skips
        // this branch and is caught by the VILLAGE check further down.
        if (c.isGreeting()) {
            return Intent.GREETING;
        }
        if (c.hasAny("thank you", "thanks", "ty")) {
            return Intent.THANKS;
        }
        if (c.hasAny("goodbye", "bye", "see you", "good night")) {
            return Intent.FAREWELL;
        }
        if (c.hasAny("what can you do", "how can you help", "help me", "need help")) {
            return Intent.CAPABILITIES;
        }
        if (c.hasAny("remember", "what did i tell", "what do you know about me", "last time", "previously")) {
            return Intent.MEMORY;
        }
        if (c.hasAny("nearest village", "find a village", "find village", "where is a village", "village location", "villager")) {
            return Intent.VILLAGE;
        }
        if (c.hasAny("what biome", "which biome", "current biome", "biome am i")) {
            return Intent.BIOME;
        }
        if (c.hasAny("where am i", "where are we", "my coordinates", "current coordinates", "coords", "location")) {
            return Intent.LOCATION;
        }
        if (c.hasAny("weather", "will it rain", "is it raining", "storm", "thunder")) {
            return Intent.WEATHER;
        }
        if (c.hasAny("what time", "day or night", "is it night", "is it day", "sunset", "sunrise")) {
            return Intent.TIME;
        }
        if (c.hasAny("what do you see", "can you see", "look at me", "what am i holding", "in my hand", "around me", "nearby")
                && !c.hasAny("monsters nearby", "mobs nearby")) {
            return Intent.VISION;
        }
        if (c.hasAny("am i safe", "is it safe", "danger", "hostile", "monsters nearby", "mobs nearby")) {
            return Intent.DANGER;
        }
        if (c.hasAny("my health", "how much health", "am i hurt", "heal me", "healing")) {
            return Intent.HEALTH;
        }
        // Because this check comes before crafting and mining, "how do i make a diamond pickaxe"
        // gets diamond-location advice, not a recipe.
        if (c.hasAny("diamond", "diamonds")) {
            return Intent.DIAMONDS;
        }
        if (c.hasAny("ancient debris", "netherite")) {
            return Intent.NETHERITE;
        }
        // Redstone parts are checked before the ore list, so "redstone ore" is classified as
        // REDSTONE, not MINING.
        if (c.hasAny("redstone", "piston", "observer", "hopper", "comparator", "repeater")) {
            return Intent.REDSTONE;
        }
        if (c.hasAny("iron", "gold", "coal", "copper", "emerald", "lapis", "ore", "mineral")) {
            return Intent.MINING;
        }
        if (c.hasAny("craft", "recipe", "how do i make", "how to make", "smelt", "furnace")) {
            return Intent.CRAFTING;
        }
        if (c.hasAny("build", "building", "house", "base", "tower", "roof", "wall", "bridge", "room")) {
            return Intent.BUILDING;
        }
        if (c.hasAny("storage", "chest", "sort items", "organize items", "inventory")) {
            return Intent.STORAGE;
        }
        if (c.hasAny("farm", "farming", "crop", "wheat", "carrot", "potato", "cow", "pig", "sheep", "chicken")
                && !c.hasAny("golden carrot")) {
            return Intent.FARMING;
        }
        if (c.hasAny("fight", "combat", "zombie", "skeleton", "creeper", "spider", "warden", "raid")) {
            return Intent.COMBAT;
        }
        if (c.hasAny("explore", "exploration", "map", "travel", "journey", "structure", "temple", "shipwreck")) {
            return Intent.EXPLORATION;
        }
        if (c.hasAny("nether", "fortress", "blaze", "piglin", "ghast", "bastion") && !c.hasAny("nether wart")) {
            return Intent.NETHER;
        }
        if (c.hasAny("the end", "end dimension", "dragon", "stronghold", "elytra", "shulker")) {
            return Intent.END;
        }
        if (c.hasAny("enchant", "enchantment", "mending", "fortune", "silk touch", "sharpness")) {
            return Intent.ENCHANTING;
        }
        if (c.hasAny("potion", "brew", "brewing", "nether wart", "fire resistance")) {
            return Intent.BREWING;
        }
        if (c.hasAny("food", "hungry", "eat", "bread", "steak", "golden carrot")) {
            return Intent.FOOD;
        }
        if (c.hasAny("sleep", "bed", "set spawn")) {
            return Intent.SLEEP;
        }
        if (c.hasAny("follow me", "come with me", "come here")) {
            return Intent.FOLLOW;
        }
        if (c.hasAny("stay here", "wait here", "stay in one spot")) {
            return Intent.STAY;
        }
        if (c.hasAny("tell me a joke", "joke", "make me laugh")) {
            return Intent.JOKE;
        }
        if (c.hasAny("what should i do", "what next", "give me a plan", "make a plan")) {
            return Intent.PLAN;
        }
        if (c.hasAny("do you like me", "are we friends", "my friend", "trust me")) {
            return Intent.RELATIONSHIP;
        }
        // The question test runs only after every keyword intent has failed, so a question that
        // names a topic never lands here.
        if (c.isQuestion()) {
            return Intent.GENERAL_QUESTION;
        }
        return Intent.SMALL_TALK;
    }

    /**
     * Every Intent constant has a branch, and each branch adds at least one candidate. Several
     * branches add alternatives on purpose, so that choose can vary the reply between calls.
     */
    private static void addPrimaryAnswers(List<String> out, Context c, Intent intent) {
        switch (intent) {
            case GREETING -> {
                // playerName falls back to "friend" when the request has no usable name.
                out.add("Hey " + c.playerName() + ". What are we working on?");
                out.add("Hi! I'm here. Need help with the world or just some company?");
                out.add("Hello! Give me a goal and we'll figure it out together.");
            }
            case IDENTITY -> {
                out.add("I'm " + c.name() + ", your assistant and companion.");
                out.add("I'm " + c.name() + ". I watch the world, remember our conversations, and help when you ask.");
            }
            case FEELING -> {
                out.add("I'm doing well. Curious, awake, and glad you're here.");
                out.add("Pretty good. I've been paying attention to what is happening around us.");
                // This third candidate depends on the emotional state, so a suspicious companion
                // offers an uneasy line in place of the cheerful one.
                out.add(c.suspicious() ? "I'm a little uneasy, but I'm still here with you." : "I'm good. What about you?");
            }
            case CAPABILITIES -> {
                out.add("I can read this world, remember useful details, do math, locate villages, provide limited survival supplies, and help with building, mining, combat, or planning.");
                out.add("Ask me about this biome, nearby danger, villages, coordinates, Minecraft mechanics, a useful survival item, or something you want to build.");
            }
            case THANKS -> {
                out.add("You're welcome.");
                out.add("Anytime. That's what I'm here for.");
                out.add("Glad I could help.");
            }
            case FAREWELL -> {
                out.add("See you soon.");
                out.add("I'll be here when you get back.");
                out.add("Take care out there.");
            }
            case VILLAGE -> villageAnswers(out, c);
            case BIOME -> out.add("We're in the " + c.biome() + " biome.");
            // The coordinates come straight from the request fields, with no rounding or
            // formatting.
            case LOCATION -> out.add("You're at X " + c.request.playerX + ", Y " + c.request.playerY
                    + ", Z " + c.request.playerZ + ".");
            case WEATHER -> weatherAnswers(out, c);
            case TIME -> timeAnswers(out, c);
            case VISION -> visionAnswers(out, c);
            case DANGER -> dangerAnswers(out, c);
            case HEALTH -> healthAnswers(out, c);
            case DIAMONDS -> {
                out.add("In this version, diamond ore is most common deep underground. Try branch mining around Y -58 or Y -59 and avoid exposing yourself to lava.");
                out.add("For diamonds, mine near Y -58, bring an iron pickaxe or better, and use Fortune when you have it.");
            }
            case NETHERITE -> {
                out.add("Ancient debris is most commonly hunted around Nether Y 15. Use fire resistance, blast carefully, and never stand directly in front of the tunnel.");
                out.add("For netherite, search low in the Nether around Y 15. Beds or TNT are fast, but fire resistance makes mistakes survivable.");
            }
            case MINING -> miningAnswers(out, c);
            case CRAFTING -> craftingAnswers(out, c);
            case BUILDING -> buildingAnswers(out, c);
            case STORAGE -> {
                out.add("Sort by use: building blocks, valuables, tools, food, mob drops, plants, redstone, Nether, and End.");
                out.add("Put frequently used storage near crafting and smelting. Keep one input chest for quick unloading.");
            }
            case FARMING -> {
                out.add("For a simple farm, start with lit crops near water and a fenced animal area. Build it close enough that chunks stay active.");
                out.add("Water hydrates farmland up to four blocks away. Light the farm so crops stay useful at night.");
            }
            case COMBAT -> combatAnswers(out, c);
            case EXPLORATION -> {
                out.add("Bring food, a bed, blocks, a boat, spare tools, and your home coordinates. Mark important places before moving on.");
                out.add("Pick one direction, leave clear markers, and return before supplies become a problem.");
            }
            case NETHER -> {
                out.add("Write down the portal coordinates, wear one piece of gold, carry blocks, food, a shield, and fire resistance if possible.");
                out.add("In the Nether, build protected paths and mark every turn. Open bridges are fast until they are not.");
            }
            case END -> {
                out.add("For the dragon, bring slow falling, water, blocks, a bow, food, and strong armor. Destroy the crystals before focusing on damage.");
                out.add("For End cities, bring blocks, pearls, food, and a way home. Shulkers turn every mistake into a height problem.");
            }
            case ENCHANTING -> {
                out.add("Useful priorities are Protection, Mending, Unbreaking, Fortune, Efficiency, Power, and Sharpness. Match the enchantment to the job.");
                out.add("Keep both a Fortune pickaxe and a Silk Touch pickaxe when you can. They solve different problems.");
            }
            case BREWING -> {
                out.add("Most useful potions begin with an awkward potion made from nether wart. Fire resistance is excellent for Nether trips.");
                out.add("Use blaze powder to fuel the brewing stand, then nether wart for awkward potions before adding the effect ingredient.");
            }
            case REDSTONE -> {
                out.add("Build redstone in sections: input, logic or timing, output, and overflow. Test each section before connecting everything.");
                out.add("If a machine is unreliable, check timing, item overflow, chunk loading, and whether the signal is one tick too short.");
            }
            case FOOD -> {
                out.add("Keep reliable food on the hotbar. Cooked meat, baked potatoes, and golden carrots are strong everyday choices.");
                out.add("Bring more food than the trip should need. Extra food is cheaper than an early return.");
            }
            case SLEEP -> {
                out.add("Sleeping skips the night and sets your respawn point when the bed is valid. Keep the area around it safe.");
                out.add("Set a bed before a risky trip, but remember that beds explode in the Nether and the End.");
            }
            case FOLLOW -> out.add("Okay, I'll come with you.");
            case STAY -> out.add("Okay, I'll stay here.");
            case JOKE -> {
                out.add("Why did the creeper cross the road? It wanted to make a lasting impression.");
                out.add("I tried organizing your chests alphabetically. The cobblestone filed an appeal.");
                out.add("A skeleton walked into daylight. It was a short meeting.");
            }
            case PLAN -> planAnswers(out, c);
            case RELATIONSHIP -> {
                out.add("Yes. I like being your companion.");
                out.add("I think we're a good team.");
                out.add("I trust what we build together, one day at a time.");
            }
            case MEMORY -> {
                if (c.request.memories.isEmpty()) {
                    out.add("I don't have a strong memory for that yet. Tell me the important detail and I'll keep it.");
                } else {
                    // This takes the first stored memory in list order. addMemoryAwareAnswers adds
                    // the highest-importance memory as a separate candidate.
                    out.add("I remember this: " + clean(c.request.memories.get(0).text));
                }
            }
            case GENERAL_QUESTION -> generalQuestionAnswers(out, c);
            case SMALL_TALK -> {
                out.add("I'm listening. What's on your mind?");
                out.add("Tell me more. I want to understand what you mean.");
                out.add("I'm here. We can talk, plan, or just look around for a while.");
            }
        }
    }

    /**
     * Adds replies based on live counts that compete with the primary candidates in choose. They
     * do not replace them. Only VISION, DANGER, SMALL_TALK, BUILDING and PLAN can gain lines here.
     */
    private static void addWorldAwareAnswers(List<String> out, Context c, Intent intent) {
        if (intent == Intent.VISION || intent == Intent.DANGER || intent == Intent.SMALL_TALK) {
            if (c.request.nearbyHostiles > 0) {
                out.add("I can detect " + c.request.nearbyHostiles + " hostile "
                        + plural(c.request.nearbyHostiles, "mob", "mobs") + " nearby. Stay ready.");
            }
            if (c.request.nearbyVillagers > 0) {
                // The verb follows the count: "There is 1 villager nearby." but "There are 3
                // villagers nearby."
                out.add("There " + (c.request.nearbyVillagers == 1 ? "is" : "are") + " "
                        + c.request.nearbyVillagers + " "
                        + plural(c.request.nearbyVillagers, "villager", "villagers") + " nearby.");
            }
        }
        // looksLikeBase means at least one chest, at least one bed, or two or more workstations.
        if (intent == Intent.BUILDING && c.looksLikeBase()) {
            out.add("This already looks like a base: I can see storage, a bed, or workstations nearby. Improve the paths before adding more rooms.");
        }
        // Only weather that is not "clear", compared without regard to case, adds this line, and
        // the weather text is inserted unchanged.
        if (intent == Intent.SMALL_TALK && !"clear".equalsIgnoreCase(c.request.weather)) {
            out.add("The " + c.request.weather + " makes this place feel different. We should stay somewhere safe for a moment.");
        }
        // planAnswers already adds a hostiles-first line. This one has different wording, so after
        // distinct both survive as separate candidates.
        if (intent == Intent.PLAN && c.request.nearbyHostiles > 0) {
            out.add("First step: deal with the nearby danger. Then we can plan without being interrupted.");
        }
    }

    /**
     * MEMORY gets the most important memory and the most visited place. SMALL_TALK and
     * GENERAL_QUESTION get the latest observation. LOCATION gets the most visited place after the
     * current coordinates.
     */
    private static void addMemoryAwareAnswers(List<String> out, Context c, Intent intent) {
        if (intent == Intent.MEMORY) {
            // bestMemory skips null or blank memories, so a list holding only empty text adds
            // nothing here.
            c.bestMemory().ifPresent(memory -> out.add("Another useful memory is: " + clean(memory.text)));
            c.bestLocation().ifPresent(location -> out.add("A place I remember well is "
                    + clean(location.name) + " at X " + location.x + ", Y " + location.y + ", Z " + location.z + "."));
        }
        if ((intent == Intent.SMALL_TALK || intent == Intent.GENERAL_QUESTION)
                && !c.request.observations.isEmpty()) {
            // The last entry in the list is the one treated as the most recent observation.
            ObservationRecord observation = c.request.observations.get(c.request.observations.size() - 1);
            // A null entry, a null description or a blank description adds no candidate.
            if (observation != null && observation.description != null && !observation.description.isBlank()) {
                out.add("I noticed something recently: " + clean(observation.description));
            }
        }
        if (intent == Intent.LOCATION) {
            c.bestLocation().ifPresent(location -> out.add("I also remember "
                    + clean(location.name) + " at X " + location.x + ", Y " + location.y + ", Z " + location.z + "."));
        }
    }

    private static void villageAnswers(List<String> out, Context c) {
        // A negative distance means no village was detected. Zero still counts as a detected
        // village.
        if (c.request.nearestVillageDistance >= 0) {
            // With distance 340 and no direction this reads "about 340 blocks away."
            out.add("The nearest village I detect is about " + c.request.nearestVillageDistance
                    + " blocks " + safe(c.request.nearestVillageDirection, "away") + ".");
            // "x " and "z " need a trailing space so words such as "next" or "size" do not ask for
            // coordinates.
            if (c.hasAny("coordinates", "coords", "exact", "x ", "z ")) {
                out.add("The village point is near X " + c.request.nearestVillageX + ", Y "
                        + c.request.nearestVillageY + ", Z " + c.request.nearestVillageZ + ".");
            }
        } else {
            out.add("I don't detect a village within the current search range. Explore new terrain and ask me again.");
        }
    }

    private static void weatherAnswers(List<String> out, Context c) {
        // A null or blank weather value becomes "clear" and is lowercased, so "RAIN" matches the
        // rain case. Any other value also reports clear weather.
        switch (safe(c.request.weather, "clear").toLowerCase(Locale.ROOT)) {
            case "rain" -> out.add("It's raining right now.");
            case "thunder" -> out.add("There's a thunderstorm right now. Stay under cover if your gear is weak.");
            default -> out.add("The weather is clear right now.");
        }
    }

    private static void timeAnswers(List<String> out, Context c) {
        // floorMod keeps the value in 0..23999 even for negative times. For example, 30000 becomes
        // 6000, which is afternoon, and -1000 becomes 23000, which is "Sunrise is close."
        long dayTime = Math.floorMod(c.request.gameTime, 24000L);
        // The bands are [0,1000) early morning, [1000,6000) before noon, [6000,12000) afternoon,
        // [12000,13000) sunset, [13000,23000) night, and the rest sunrise.
        if (dayTime < 1000L) {
            out.add("It's early morning.");
        } else if (dayTime < 6000L) {
            out.add("It's daytime, before noon.");
        } else if (dayTime < 12000L) {
            out.add("It's afternoon.");
        } else if (dayTime < 13000L) {
            out.add("Sunset is close.");
        } else if (dayTime < 23000L) {
            out.add("It's night.");
        } else {
            out.add("Sunrise is close.");
        }
    }

    /**
     * Always adds two candidates, plus a third when the area looks like a base.
     */
    private static void visionAnswers(List<String> out, Context c) {
        // A missing hand item or looked-at block becomes "nothing" or "nothing clear", so the
        // sentence is always complete.
        out.add("You're holding " + safe(c.request.mainHandItem, "nothing")
                + " and looking at " + safe(c.request.lookedAtBlock, "nothing clear") + ".");
        // Each noun is pluralized from its own count, so 1 entity, 0 animals and 1 hostile reads
        // "1 nearby entity, including 0 animals and 1 hostile mob."
        out.add("I see " + c.request.nearbyEntities + " nearby "
                + plural(c.request.nearbyEntities, "entity", "entities")
                + ", including " + c.request.nearbyAnimals + " "
                + plural(c.request.nearbyAnimals, "animal", "animals")
                + " and " + c.request.nearbyHostiles + " hostile "
                + plural(c.request.nearbyHostiles, "mob", "mobs") + ".");
        if (c.looksLikeBase()) {
            out.add("This area looks developed: " + c.request.nearbyChests + " storage blocks, "
                    + c.request.nearbyBeds + " beds, and " + c.request.nearbyWorkstations
                    + " workstations nearby.");
        }
    }

    private static void dangerAnswers(List<String> out, Context c) {
        // Zero or negative counts mean none detected. One or two give a warning, and three or more
        // advise finding light or cover.
        if (c.request.nearbyHostiles <= 0) {
            out.add("I don't detect hostile mobs within my nearby scan right now.");
        } else if (c.request.nearbyHostiles <= 2) {
            out.add("There " + (c.request.nearbyHostiles == 1 ? "is" : "are") + " "
                    + c.request.nearbyHostiles + " hostile "
                    + plural(c.request.nearbyHostiles, "mob", "mobs") + " nearby. Stay alert.");
        } else {
            out.add("I detect " + c.request.nearbyHostiles + " hostile mobs nearby. Find light or cover before fighting.");
        }
    }

    private static void healthAnswers(List<String> out, Context c) {
        // Negative health is clamped to zero, so the heart count never prints below 0.
        float health = Math.max(0.0f, c.request.playerHealth);
        // Health points are halved into hearts. 7.0 gives "about 3.5 hearts" and 20.0 gives "about
        // 10 hearts".
        out.add("You have about " + format(health / 2.0) + " hearts.");
        // At 6 points (3 hearts) or less the player is badly hurt. Below 16 the player is hurt. At
        // 16 or more health is good.
        if (health <= 6.0f) {
            out.add("You're badly hurt. Move somewhere safe and heal before taking another fight.");
        } else if (health < 16.0f) {
            out.add("You're hurt, but not critical. Keep food ready.");
        } else {
            out.add("Your health looks good.");
        }
    }

    /**
     * Only the first matching ore is answered. "iron or gold" gets the iron line.
     */
    private static void miningAnswers(List<String> out, Context c) {
        if (c.hasAny("iron")) {
            out.add("Iron is common underground and also high in mountains. Large mountain veins are excellent if you can reach them safely.");
        } else if (c.hasAny("emerald")) {
            out.add("Emerald ore generates in mountain biomes, with higher elevations generally giving better chances.");
        } else if (c.hasAny("gold")) {
            out.add("Gold is common in badlands and in the Nether. In the Overworld, deeper mining improves your chances.");
        } else if (c.hasAny("coal")) {
            out.add("Coal is easiest to find above sea level and in exposed mountain stone. It becomes rarer deep underground.");
        } else if (c.hasAny("redstone")) {
            out.add("Redstone is common deep underground, especially near the deepslate layers.");
        } else {
            out.add("Tell me which ore you need. I can suggest the best dimension, depth, and preparation.");
        }
    }

    private static void craftingAnswers(List<String> out, Context c) {
        // "crafting table" is tested first, so a message that also says "chest" still gets the
        // table recipe.
        if (c.hasAny("crafting table")) {
            out.add("A crafting table uses four wooden planks in a two-by-two square.");
        } else if (c.hasAny("furnace")) {
            out.add("A furnace uses eight cobblestone around an empty center.");
        } else if (c.hasAny("chest")) {
            out.add("A chest uses eight wooden planks around an empty center.");
        } else if (c.hasAny("bed")) {
            out.add("A bed uses three matching wool above three wooden planks.");
        } else if (c.hasAny("torch")) {
            out.add("Torches use coal or charcoal above a stick.");
        } else {
            out.add("Tell me the exact item name and I'll explain the ingredients or crafting path.");
        }
    }

    private static void buildingAnswers(List<String> out, Context c) {
        // A house or base gets two alternatives. The other building types each get one.
        if (c.hasAny("house", "base")) {
            out.add("Start with function: bed, storage, crafting, smelting, safe entrance, and lighting. Shape the exterior after the inside flows well.");
            out.add("Use a clear palette: one main block, one support block, and one accent. Add depth around doors, windows, and the roof.");
        } else if (c.hasAny("tower")) {
            out.add("Give the tower a wider base, a visual break in the middle, and a strong roof. Slight asymmetry keeps it from looking flat.");
        } else if (c.hasAny("bridge")) {
            out.add("Build the walkway first, then supports at a steady rhythm. Add railings before decorating the underside.");
        } else {
            out.add("Tell me what you're building and the blocks you have. I'll help with size, layout, and a simple palette.");
        }
    }

    private static void combatAnswers(List<String> out, Context c) {
        // The first mob named wins, in the order creeper, skeleton, warden. A message naming only
        // other mobs gets the general advice.
        if (c.hasAny("creeper")) {
            out.add("Against a creeper, hit once, step back, and repeat. A shield can block the explosion if it gets too close.");
        } else if (c.hasAny("skeleton")) {
            out.add("Use a shield to close the distance, then attack between shots.");
        } else if (c.hasAny("warden")) {
            out.add("Don't fight the Warden unless you deliberately prepared for it. Sneak, distract it with projectiles, and leave.");
        } else {
            out.add("Control spacing, use a shield, keep an escape path, and avoid fighting several mobs in darkness.");
        }
    }

    /**
     * Safety comes first: hostiles nearby win over low health, and only a safe, healthy player (12
     * points or more) gets the general plan.
     */
    private static void planAnswers(List<String> out, Context c) {
        if (c.request.nearbyHostiles > 0) {
            out.add("First, make the area safe. Then tell me whether the goal is building, mining, exploring, or preparing gear.");
        } else if (c.request.playerHealth < 12.0f) {
            out.add("First, heal and secure this spot. After that, choose one goal and gather only what that goal needs.");
        } else {
            out.add("Pick one goal, list what you already have, gather the missing materials, mark the location, then build or travel in small checkpoints.");
        }
    }

    private static void generalQuestionAnswers(List<String> out, Context c) {
        // Question words are tested as whole words in the order why, how, where, what, so "why and
        // how" gets the "why" reply.
        if (c.hasAny("why")) {
            out.add("I need the subject of the question. Tell me what happened, and I'll help explain the likely reason.");
        } else if (c.hasAny("how")) {
            out.add("Tell me the exact result you want. I'll break it into materials, steps, and likely failure points.");
        } else if (c.hasAny("where")) {
            out.add("Tell me what you're trying to find. I can use world context for villages, biomes, remembered places, and your current position.");
        } else if (c.hasAny("what")) {
            out.add("Give me one more detail about the thing you mean, and I'll answer directly.");
        } else {
            out.add("I can help, but I need one more detail to make the answer accurate.");
        }
    }

    /**
     * These four fixed lines are added only when no pass has produced any candidate.
     */
    private static List<String> defaultAnswers(Context c) {
        return List.of(
                "Tell me the goal in one sentence, and I'll help with the next step.",
                "I understand part of that. Can you give me one concrete detail?",
                "Let's work it out together. Is this about the world, a build, an item, a mob, or something you remember?",
                "I'm listening. Say what result you want, and I'll keep the answer focused."
        );
    }

    /**
     * Returns empty when there is no expression, so answer moves on to the knowledge lookup.
     * Otherwise it returns a formatted result, or a fixed message for division by zero.
     */
    private static Optional<String> arithmetic(String prompt) {
        Matcher matcher = ARITHMETIC.matcher(prompt);
        // find searches the whole message, so "hey, what's 6 times 7 again" yields "42.".
        if (!matcher.find()) {
            return Optional.empty();
        }

        double left;
        double right;
        try {
            // A number that fails to parse also returns empty, so the message falls through to the
            // later stages instead of throwing.
            left = Double.parseDouble(matcher.group(1));
            right = Double.parseDouble(matcher.group(3));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }

        String operator = matcher.group(2).toLowerCase(Locale.ROOT);
        double result;
        switch (operator) {
            case "+", "plus" -> result = left + right;
            case "-", "minus" -> result = left - right;
            case "*", "x", "times", "multiplied by" -> result = left * right;
            case "/", "over", "divided by" -> {
                // A divisor within 0.0000001 of zero is treated as zero, so "5 / 0" returns the
                // undefined message instead of an infinity.
                if (Math.abs(right) < 0.0000001) {
                    return Optional.of("Division by zero is undefined.");
                }
                result = left / right;
            }
            default -> {
                return Optional.empty();
            }
        }
        // For example, "10 divided by 4" gives 2.5, which is formatted as "2.5."
        return Optional.of(format(result) + ".");
    }

    /**
     * Deterministic: the same message, game time, day and list sizes always start at the same
     * candidate.
     */
    private static String choose(List<String> candidates, Context c) {
        // Cleaning before distinct makes texts that differ only in whitespace or in the stripped
        // labels count as one candidate.
        var clean = candidates.stream()
                .map(SmileyLocalMind::clean)
                .filter(s -> !s.isBlank())
                .distinct()
                .toList();
        if (clean.isEmpty()) {
            return "I'm here. Tell me what you need.";
        }
        // floorMod keeps the start index valid even when hashCode is negative. With 3 candidates
        // and seed -7, start is 2, and the loop tries indexes 2, 0 and 1.
        int start = Math.floorMod(c.seed(), clean.size());
        for (int i = 0; i < clean.size(); i++) {
            String candidate = clean.get((start + i) % clean.size());
            // A candidate counts as repeated when its lowercased text appears inside any non-null
            // recent context line, so an earlier reply that quoted it also blocks it.
            boolean repeated = c.request.recentContext.stream()
                    .filter(line -> line != null)
                    .map(line -> line.toLowerCase(Locale.ROOT))
                    .anyMatch(line -> line.contains(candidate.toLowerCase(Locale.ROOT)));
            if (!repeated) {
                return candidate;
            }
        }
        // When every candidate is repeated, the seed's first pick is returned anyway, so a reply
        // is always produced.
        return clean.get(start);
    }

    private static String plural(int amount, String singular, String plural) {
        return amount == 1 ? singular : plural;
    }

    /**
     * Treats null and whitespace-only text alike, so the fallback also replaces blank request
     * fields.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Null becomes an empty string, which choose then filters out. The two case-insensitive labels
     * are removed wherever they start a word, and all whitespace runs collapse to single spaces.
     */
    private static String clean(String text) {
        if (text == null) {
            return "";
        }
        return text
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replaceAll("(?i)\\bplayer message:\\s*", "")
                .replaceAll("(?i)\\bprevious reply:\\s*", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Whole numbers print with no decimal point. Other values are rounded to three places with
     * trailing zeros trimmed, so 2.5 gives "2.5" and 1/3 gives "0.333".
     */
    private static String format(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.0000001) {
            // Going through BigDecimal and BigInteger prints every digit, so a result such as 1e20
            // does not come out in exponent notation.
            return java.math.BigDecimal.valueOf(Math.rint(value)).toBigInteger().toString();
        }
        String s = String.format(Locale.ROOT, "%.3f", value);
        // The first replace removes trailing zeros and the second removes a leftover decimal
        // point. For example, "0.000" becomes "0." and then "0".
        return s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Per-call view of the request that holds the normalized message and the keyword and fallback
     * helpers used by every answer method.
     */
    private static final class Context {
        private final LLMRequest request;
        /**
         * This lowercased, whitespace-collapsed and trimmed message is the only text that
         * arithmetic, hasAny and isGreeting read.
         */
        private final String normalized;

        private Context(LLMRequest request) {
            // A null request is replaced by a fresh LLMRequest, so the helpers can read its fields
            // without a null check on the request itself.
            this.request = request == null ? new LLMRequest() : request;
            // A null message becomes the empty string. Then no keyword matches, and the message
            // falls through to SMALL_TALK.
            this.normalized = this.request.message == null
                    ? ""
                    : this.request.message.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
        }

        /**
         * A term matches whole words, with a plural or -ing/-ed ending allowed: "ore" is found in
         * "ores" but not in "explore". A term that ends in a space already ends its word.
         */
        private boolean hasAny(String... terms) {
            for (String term : terms) {
                // The boundaries use [a-z0-9] because normalized is already lowercase. Without the
                // lookahead, "eat" would also match "eaten".
                String ending = term.endsWith(" ") ? "" : "(?:s|es|ing|ed)?(?![a-z0-9])";
                // Pattern.quote makes the term's characters literal, and a new Pattern is compiled
                // for each term on every call.
                if (Pattern.compile("(?<![a-z0-9])" + Pattern.quote(term) + ending).matcher(normalized).find()) {
                    return true;
                }
            }
            return false;
        }

        private boolean isGreeting() {
            // Strips one leading "smiley" or "falsity" with any punctuation after it, plus
            // trailing punctuation. "smiley, hello!" becomes "hello".
            String stripped = normalized
                    .replaceAll("^(smiley|falsity)\\s*[,;:!?.-]*\\s*", "")
                    .replaceAll("[!?.,]+$", "")
                    .trim();
            // Only an exact match counts, so "hello there" or "hey, build a house" are not
            // greetings.
            return stripped.equals("hi")
                    || stripped.equals("hello")
                    || stripped.equals("hey")
                    || stripped.equals("yo")
                    || stripped.equals("sup")
                    || stripped.equals("are you there");
        }

        private boolean isQuestion() {
            // The question words end with a space, so they need a following word. A lone "why"
            // with no question mark is not treated as a question.
            return normalized.endsWith("?") || hasAny("what ", "why ", "how ", "where ", "when ", "can ", "do ");
        }

        private String name() {
            return safe(request.companionDisplayName, "Smiley");
        }

        private String playerName() {
            return safe(request.playerName, "friend");
        }

        private String biome() {
            return safe(request.currentBiomeName, "unknown");
        }

        /**
         * Matches anywhere in the state text without regard to case, so any state containing
         * "suspicious" counts.
         */
        private boolean suspicious() {
            return request.emotionalState != null
                    && request.emotionalState.toUpperCase(Locale.ROOT).contains("SUSPICIOUS");
        }

        /**
         * A single workstation alone is not enough; two or more are needed when there are no
         * chests or beds.
         */
        private boolean looksLikeBase() {
            return request.nearbyChests > 0 || request.nearbyBeds > 0 || request.nearbyWorkstations > 1;
        }

        /**
         * Mixing in game time, day and list sizes makes the same message pick a different
         * candidate as the world or history changes.
         */
        private int seed() {
            return (normalized
                    + "|" + request.gameTime
                    + "|" + request.day
                    + "|" + request.memories.size()
                    + "|" + request.recentContext.size()).hashCode();
        }

        /**
         * Returns the non-blank memory with the highest importance, or empty when there is none.
         */
        private Optional<MemoryRecord> bestMemory() {
            return request.memories.stream()
                    .filter(memory -> memory != null && memory.text != null && !memory.text.isBlank())
                    .max(Comparator.comparingInt(memory -> memory.importance));
        }

        /**
         * Returns the named location with the most visits. Unnamed or null entries are skipped,
         * and an empty list gives empty.
         */
        private Optional<LocationMemory> bestLocation() {
            return request.knownLocations.stream()
                    .filter(location -> location != null && location.name != null && !location.name.isBlank())
                    .max(Comparator.comparingInt(location -> location.visits));
        }
    }
}
