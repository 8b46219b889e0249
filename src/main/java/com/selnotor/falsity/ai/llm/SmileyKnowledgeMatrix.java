/*
 * Answers game-help questions offline by matching a chat message against a fixed table of topics,
 * each holding trigger phrases and canned replies, and returns nothing when no phrase matches.
 * answer normalizes the message, has every Topic score it using the same normalize rules, keeps
 * the highest scorer, then builds a reply from one of that topic's answers framed by an optional
 * opening and closing phrase. The answer, opening and closing are all picked from one integer
 * derived from the prompt text, request.gameTime and the size of request.recentContext, so
 * identical inputs give identical replies. Nothing in the class is written after initialization,
 * so calls need no setup or ordering.
 */
package com.selnotor.falsity.ai.llm;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Holds only static data and the single entry point answer; no method writes to shared state.
 */
public final class SmileyKnowledgeMatrix {
    public static final int VOICE_READY_VARIANTS = 3000;

    /**
     * Prefixes picked by (variant / 7) mod 5. The empty entry lets some replies start directly
     * with the answer, and each non-empty entry ends in a space so it joins the answer text.
     */
    private static final String[] OPENINGS = {
        "",
        "Quick answer: ",
        "Best move: ",
        "A solid approach is this: ",
        "I'd recommend this: "
    };

    /**
     * Suffixes picked by (variant / 13) mod 5. Non-empty entries begin with a space so they follow
     * the answer's final period as a new sentence.
     */
    private static final String[] CLOSINGS = {
        "",
        " Start small, then adjust.",
        " Keep spare supplies nearby.",
        " Check the area before committing.",
        " Tell me what you have and I can refine the plan."
    };

    /**
     * Order matters: answer keeps the first topic that reaches the top score, so on a tie the
     * earlier entry wins. For example, "creeper skeleton" scores 1 for creepers and 1 for
     * skeletons and gets a creepers reply. Keywords are matched as whole normalized words, so
     * characters other than letters, digits and spaces in a phrase would turn into spaces before
     * matching.
     */
    private static final List<Topic> TOPICS = List.of(
        topic("diamonds", keys("diamond", "diamonds", "diamond ore"),
            "Mine around Y -58 or -59 with an iron pickaxe or better, and watch for lava.",
            "Use Fortune for exposed diamond ore when possible; Silk Touch can save it for later.",
            "Branch mining deep underground is controlled and safe, while large caves expose more blocks quickly.",
            "Carry a water bucket, food, torches, and a clear route home before hunting diamonds."),
        topic("iron", keys("iron ore", "need iron", "find iron", "iron ingot"),
            "Iron is common underground, but tall mountains can expose excellent iron veins.",
            "Early iron priorities are a pickaxe, shield, bucket, armor, then utility tools.",
            "Mine visible cave walls for quick iron, or search high stone peaks for larger amounts.",
            "Smelt raw iron with any furnace fuel; a blast furnace is faster for ores and metal gear."),
        topic("gold", keys("gold ore", "need gold", "find gold", "gold ingot"),
            "Badlands expose extra gold, while Nether gold ore is abundant but attracts piglins when mined.",
            "Use an iron pickaxe or better for Overworld gold ore, then smelt the raw gold.",
            "A Fortune pickaxe increases raw gold drops from gold ore.",
            "Wear one piece of gold armor near piglins, but remember piglin brutes remain hostile."),
        topic("redstone", keys("redstone", "repeater", "comparator", "piston"),
            "Separate a redstone build into input, logic, timing, and output, then test each part alone.",
            "Repeaters extend signals and add delay; comparators read containers and compare signal strength.",
            "Observers emit a short pulse when the block in front changes.",
            "Protect exposed redstone from water and leave room to inspect each connection."),
        topic("netherite", keys("netherite", "ancient debris"),
            "Ancient debris is commonly searched for around Nether Y 15 using careful tunnels or controlled explosions.",
            "Bring fire resistance and blocks that survive ghast fire before mining for ancient debris.",
            "Smelt ancient debris into scraps, then combine four scraps and four gold ingots for one netherite ingot.",
            "Upgrade diamond gear at a smithing table with a netherite upgrade template and a netherite ingot."),
        topic("first_night", keys("first night", "new world", "starting survival", "just started"),
            "Get wood, stone tools, food, a bed if possible, and a lit shelter before the first night.",
            "Mark spawn, avoid risky caves without food, and make a shield as soon as you find iron.",
            "A small safe shelter is better than a large unfinished house on the first night.",
            "Keep crafting, smelting, storage, and your bed close together until supplies are stable."),
        topic("shelter", keys("shelter", "safe house", "mob proof", "protect my base"),
            "Light the interior and perimeter, close roof gaps, and use doors or gates at every entrance.",
            "Remove dark ledges where mobs can spawn and keep the bed away from exposed walls.",
            "A fence or two-block wall creates space to react before enemies reach the entrance.",
            "Build a safe retreat with food, spare tools, blocks, and a second exit."),
        topic("mining", keys("mining", "go mine", "mine safely", "caving"),
            "Carry food, torches, blocks, a water bucket, spare tools, and your entrance coordinates.",
            "Light one side of a cave consistently so the opposite side guides you home.",
            "Never dig straight down; use a staircase or inspect the block below first.",
            "Bank valuables regularly instead of carrying the entire trip in one inventory."),
        topic("crafting", keys("crafting recipe", "how to craft", "craft this", "make an item"),
            "Tell me the exact item name and I can give its ingredients and crafting layout.",
            "Use the recipe book to confirm unlocked recipes, then check whether ingredients must match.",
            "Keep logs, planks, sticks, iron, stone, and coal near the crafting area.",
            "If a recipe fails, verify the item version, ingredient order, and whether a smithing table is required."),
        topic("smelting", keys("smelt", "smelting", "furnace fuel", "blast furnace"),
            "Coal smelts eight items; a block of coal smelts eighty and is efficient for large batches.",
            "Blast furnaces process ores and metal gear twice as fast but cannot cook ordinary items.",
            "Smokers cook food twice as fast as a normal furnace.",
            "Use hoppers above and below furnaces for simple automatic input and output."),
        topic("storage", keys("storage", "organize chest", "sort my items", "chest room"),
            "Sort by use: blocks, valuables, tools, food, mob drops, plants, redstone, Nether, and End.",
            "Place frequent-use storage beside crafting and smelting, with an input chest for quick unloading.",
            "Use labels or item frames consistently and leave empty space for categories that grow.",
            "Keep emergency food, armor, tools, and blocks in one clearly marked chest."),
        topic("crop_farming", keys("crop farm", "wheat farm", "carrot farm", "potato farm"),
            "Water hydrates farmland up to four blocks away on the same level.",
            "Use enough light for crops to grow at night and fence the field from trampling mobs.",
            "Harvest mature crops and replant immediately so the farm never loses production.",
            "Villager farmers can automate crops when beds, workstations, inventories, and collection are arranged correctly."),
        topic("animals", keys("breed animals", "animal farm", "cow farm", "sheep farm", "chicken farm"),
            "Cows and sheep breed with wheat, pigs with carrots or potatoes, and chickens with seeds.",
            "Separate breeding stock from the collection area so the farm remains manageable.",
            "Keep animal pens lit, fenced, and far enough apart to avoid crowding and noise.",
            "A small reliable animal farm is more useful than a huge pen that causes lag."),
        topic("food", keys("best food", "need food", "food source", "what should i eat"),
            "Cooked meat, baked potatoes, and golden carrots are reliable survival foods.",
            "Carry more food than the trip should require and store a reserve at home.",
            "A wheat and cow setup provides bread, beef, leather, and a renewable breeding loop.",
            "Choose food by availability first; consistent supply matters more than perfect efficiency."),
        topic("combat", keys("combat tips", "fight mobs", "survive combat", "getting attacked"),
            "Control distance, use a shield, keep an escape path, and avoid fighting in darkness.",
            "Fight from stable ground and do not let several enemies surround you.",
            "Use terrain, doors, water, and two-block pillars to control how mobs approach.",
            "Repair gear, refill food, and clear inventory space before a planned fight."),
        topic("creepers", keys("creeper", "creepers"),
            "Hit the creeper once, step back, and repeat; do not trap yourself against a wall.",
            "A raised shield can block most explosion damage when you face the creeper.",
            "Cats repel creepers and help protect frequently used areas.",
            "Light and clear the perimeter so creepers cannot wait beside doors or corners."),
        topic("skeletons", keys("skeleton", "skeletons", "stray"),
            "Raise a shield while closing the distance, then attack between arrows.",
            "Move sideways unpredictably when you do not have a shield.",
            "Use solid cover to force the skeleton closer instead of crossing open ground.",
            "Strays apply Slowness, so fight them near cover and avoid deep snow traps."),
        topic("enchanting", keys("enchant", "enchantment", "mending", "fortune", "silk touch"),
            "Protection, Unbreaking, Mending, Efficiency, Fortune, Power, and Sharpness are strong priorities.",
            "Keep separate Fortune and Silk Touch pickaxes because they solve different collection problems.",
            "Fifteen bookshelves around an enchanting table unlock level-thirty offers when the path is clear.",
            "Combine books carefully because repeated anvil work increases the prior-work penalty."),
        topic("brewing", keys("potion", "brewing", "brew", "nether wart"),
            "Most useful potions begin with nether wart in water bottles to make awkward potions.",
            "Blaze powder fuels the brewing stand; effect ingredients are added after the awkward potion.",
            "Redstone extends many potion durations, while glowstone strengthens many effects.",
            "Fire resistance, slow falling, strength, and healing cover many dangerous trips."),
        topic("villager_trading", keys("villager trade", "trading hall", "librarian", "villager profession"),
            "A villager claims a profession from an available workstation during working hours.",
            "Break and replace an untraded villager's workstation to reroll offers; trading locks the profession.",
            "Protect villagers from zombies and lightning, and give trading halls enough space to identify links.",
            "Farmers, librarians, toolsmiths, armorers, and fletchers form a strong survival trading network."),
        topic("navigation", keys("lost", "find home", "navigate", "directions", "get back"),
            "Use coordinates, a compass near world spawn, maps, and visible landmarks together.",
            "Write down home and portal coordinates before long trips.",
            "Travel in one clear direction and leave markers that are visible from the return side.",
            "In the Nether, one horizontal block corresponds to eight horizontal Overworld blocks."),
        topic("nether", keys("go to nether", "nether trip", "nether fortress", "bastion"),
            "Wear one gold armor piece, record portal coordinates, and carry blocks, food, and fire resistance.",
            "Protect portal exits immediately so ghasts and lava cannot trap the return route.",
            "Nether fortresses favor long east-west searches when terrain allows.",
            "Bastions are dangerous even with gold armor because piglin brutes always attack."),
        topic("end", keys("end dimension", "ender dragon", "end city", "elytra", "shulker"),
            "Bring slow falling, water, blocks, a bow, food, and strong armor for the dragon.",
            "Destroy end crystals before focusing on dragon damage.",
            "For End cities, carry pearls, blocks, food, and a safe route back to the gateway.",
            "Shields do not solve levitation; use cover, slow falling, or careful ranged attacks against shulkers."),
        topic("ocean", keys("ocean", "shipwreck", "ocean monument", "drowned", "fishing"),
            "A boat, doors or water-breathing potions, and a marked shoreline make ocean trips safer.",
            "Shipwreck maps can lead to buried treasure, but verify the map orientation before digging.",
            "Ocean monuments require breathing, vision, milk, strong gear, and a plan for mining fatigue.",
            "Drowned with tridents are the main open-water threat; use cover and close distance carefully."),
        topic("caves", keys("deep dark", "lush cave", "dripstone cave", "big cave"),
            "Light a return route before exploring side passages in a large cave.",
            "Lush caves provide food and plants but can open into dangerous vertical spaces.",
            "Pointed dripstone can cause heavy fall damage, so watch ceilings and landing areas.",
            "In the deep dark, move quietly, avoid repeated sculk shrieker triggers, and plan an exit first."),
        topic("building", keys("building design", "build better", "block palette", "decorate"),
            "Use one main block, one structural block, and one accent before adding extra colors.",
            "Add depth with supports, frames, roof overhangs, windows, and recessed entrances.",
            "Build the functional interior first, then shape the exterior around room sizes.",
            "Repeat details at a steady rhythm, then break the pattern once for a focal point."),
        topic("automation", keys("automatic farm", "automation", "hopper system", "item sorter"),
            "Design automation as input, processing, output, overflow, and an off switch.",
            "Test one module at a time before connecting a full farm.",
            "Prevent hopper overflow with buffers and make maintenance points reachable.",
            "Build lag-sensitive machines only as large as the world actually needs."),
        topic("durability", keys("repair tool", "repair armor", "durability", "tool breaking"),
            "Use Mending with experience for long-term repairs and Unbreaking to reduce durability loss.",
            "Combine lightly used equipment early; expensive anvil histories make later repairs harder.",
            "Carry one spare critical tool on long trips and repair before the durability bar turns dangerous.",
            "A grindstone removes non-curse enchantments and repairs items, but it also removes useful enchantments."),
        topic("multiplayer", keys("multiplayer", "server base", "play with friends", "team"),
            "Agree on shared storage rules, protected personal space, and important coordinates.",
            "Divide large goals into materials, transport, building, lighting, and defense roles.",
            "Keep a common emergency chest and avoid taking another player's named equipment.",
            "Use signs and clear paths so returning players can understand what changed."),
        topic("performance", keys("lag", "fps", "server slow", "performance", "too many entities"),
            "Reduce loose items, excessive animals, always-running hoppers, and large redstone clocks first.",
            "Lower simulation distance before render distance when server ticks are the main problem.",
            "Spread heavy farms apart and add off switches to machines that do not need constant activity.",
            "Profile one system at a time; changing everything together hides the actual source of lag."));

    /**
     * Private so the class cannot be instantiated; everything is reached through answer.
     */
    private SmileyKnowledgeMatrix() {}

    /**
     * Returns empty for a null request, a null or blank message, or a message that no topic
     * keyword matches, so the caller can fall back to another responder; otherwise returns a
     * single-line reply. Expects request.recentContext to be non-null, because its size feeds the
     * variant.
     */
    public static Optional<String> answer(LLMRequest request) {
        if (request == null || request.message == null || request.message.isBlank()) {
            return Optional.empty();
        }
        // The prompt is normalized once here and keywords go through the same normalize inside
        // Topic.score, so "Mob-proof?" becomes "mob proof" and matches the shelter keyword "mob
        // proof".
        String prompt = normalize(request.message);
        Topic winner = null;
        // Starting at zero and comparing with a strict greater-than means a topic must score at
        // least 1 to win, and ties keep the earlier topic in TOPICS.
        int bestScore = 0;
        for (Topic topic : TOPICS) {
            int score = topic.score(prompt);
            if (score > bestScore) {
                bestScore = score;
                winner = topic;
            }
        }
        // bestScore stays zero, and winner stays null, exactly when no keyword from any topic
        // matched.
        if (winner == null || bestScore == 0) {
            return Optional.empty();
        }
        // Deterministic pick that shifts with the prompt, game time and conversation length
        int variant = prompt.hashCode() * 31
            + Long.hashCode(request.gameTime / 200L)
            + request.recentContext.size() * 17;
        // The variant can overflow and wrap to a negative value; floorMod still yields a valid
        // index where % would give a negative one. For variant = -20 and four answers,
        // floorMod(-20, 4) = 0 picks the first answer. Indexing by answers.length lets topics
        // carry different numbers of answers.
        String core = winner.answers[Math.floorMod(variant, winner.answers.length)];
        // Integer division truncates toward zero before floorMod, so with variant = -20 the
        // opening index is floorMod(-2, 5) = 3 and the closing index below is floorMod(-1, 5) = 4.
        // Dividing by 7 and by 13 makes the three indices change at different rates as the variant
        // moves.
        String opening = OPENINGS[Math.floorMod(variant / 7, OPENINGS.length)];
        String closing = CLOSINGS[Math.floorMod(variant / 13, CLOSINGS.length)];
        // Joining the pieces can leave doubled spaces or edge spaces when a piece is empty;
        // collapsing whitespace runs and trimming yields a single-spaced line with no leading or
        // trailing space.
        String response = (opening + core + closing)
            .replaceAll("\\s+", " ").trim();
        return Optional.of(response);
    }

    /**
     * Builder that keeps the TOPICS table compact: the first string becomes the id, and the
     * trailing strings become the answers array.
     */
    private static Topic topic(String id, String[] keywords, String... answers) {
        return new Topic(id, keywords, answers);
    }

    /**
     * Returns the varargs array itself. Wrapping keywords in their own array is what lets topic
     * take a second varargs list for the answers.
     */
    private static String[] keys(String... values) {
        return values;
    }

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the default locale. It then
     * turns every character other than a-z, 0-9 and space into a space, collapses the runs and
     * trims. Punctuation and non-ASCII letters therefore split words: "Diamond-ore!" becomes
     * "diamond ore".
     */
    private static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9 ]", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * One row of the knowledge table: trigger phrases, plus the candidate replies that answer
     * picks from.
     */
    private record Topic(String id, String[] keywords, String[] answers) {
        /**
         * Sums points over distinct keywords, not occurrences, so a keyword repeated in the prompt
         * still counts once.
         */
        private int score(String prompt) {
            int result = 0;
            // Padding both ends lets the space-delimited search below match a keyword at the very
            // start or end of the prompt while rejecting partial words. For example, "lag" matches
            // in "lag spikes" but not in "flag".
            String padded = " " + prompt + " ";
            for (String keyword : keywords) {
                // Keywords are normalized on every call, so a table entry with capitals or
                // punctuation still lines up with the normalized prompt.
                String normalized = normalize(keyword);
                if (padded.contains(" " + normalized + " ")) {
                    result += normalized.contains(" ") ? 3 : 1;
                }
            }
            // Zero means no keyword matched; answer never picks a topic with this score.
            return result;
        }
    }
}
