/*
 * Answers common Minecraft survival questions with fixed sentences chosen from the cleaned-up
 * input text. answer() runs the input through normalize(), then tries recipeAnswer(), then
 * mobAnswer(), then a chain of topic checks, and returns the first hit or an empty Optional. The
 * recipe and mob stages each need a cue word found by containsAny() before they look up a key in
 * one of two ordered, read-only tables built once when the class loads. Apart from those two
 * tables nothing is stored, and every method is static.
 */
package com.selnotor.falsity.ai.llm;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

public final class FalsityBasicKnowledge {
    /**
     * Built once at class load and wrapped read-only; the insertion order decides which key wins
     * when one text holds several.
     */
    private static final Map<String, String> RECIPES = recipes();
    /**
     * Same shape as RECIPES, searched only by mobAnswer() and only after the recipe stage found
     * nothing.
     */
    private static final Map<String, String> MOBS = mobs();

    private FalsityBasicKnowledge() {
    }

    /**
     * Stages run in a fixed order and the first match decides, so "how to make a bed" gets the bed
     * recipe before any topic check is reached. Null or blank input returns empty, and so does
     * text that is blank once the "falsity" prefix and the ending punctuation are cut.
     */
    public static Optional<String> answer(String input) {
        String text = normalize(input);
        if (text.isBlank()) return Optional.empty();
        Optional<String> recipe = recipeAnswer(text);
        if (recipe.isPresent()) return recipe;
        Optional<String> mob = mobAnswer(text);
        if (mob.isPresent()) return mob;

        // Topic checks run top to bottom, and a text touching two topics gets only the earlier
        // reply: "how do i find diamonds in the nether" gets the diamond line, not the Nether one.
        if (containsAny(text, "find diamonds", "where are diamonds", "get diamonds", "diamond level", "best level for diamonds")) {
            return Optional.of("For diamonds in Minecraft 1.20.1, go deep into deepslate, bring water, blocks, food, and a shield, then mine carefully instead of digging straight down.");
        }
        if (containsAny(text, "find iron", "get iron", "where is iron")) {
            return Optional.of("Iron appears in caves, mountains, and underground. Early game, use a stone pickaxe, check exposed cave walls, and turn the first iron into a shield and bucket.");
        }
        if (containsAny(text, "find coal", "get coal", "need torches")) {
            return Optional.of("Coal is common near stone and mountain areas. If you cannot find it, make charcoal by smelting logs, then turn sticks and charcoal into torches.");
        }
        if (containsAny(text, "find village", "look for village", "how do i find a village")) {
            return Optional.of("To find a village, travel in one clear direction through open biomes, mark coordinates, watch for paths, hay bales, lamps, rooftops, and village beds.");
        }
        if (containsAny(text, "i am lost", "im lost", "lost what do i do", "cannot find home")) {
            return Optional.of("Stop moving first. Write your current coordinates, climb for visibility, look for your own blocks or torch pattern, then correct one coordinate axis at a time.");
        }
        if (containsAny(text, "first day", "new world", "just started", "starting world")) {
            return Optional.of("On the first day, get wood, stone tools, food, a bed if possible, torches, a shield, and one safe place with coordinates you can remember.");
        }
        // "nether" alone already matches wherever the two longer phrases would, in the same way as
        // the sleep check below.
        if (containsAny(text, "nether", "go to nether", "survive nether")) {
            return Optional.of("For the Nether, bring gold armor, blocks, food, a shield, fire resistance if possible, and write portal coordinates before exploring.");
        }
        if (containsAny(text, "the end", "ender dragon", "fight dragon")) {
            return Optional.of("For the End, bring armor, bow, blocks, water, food, slow falling if possible, and a plan for Endermen before breaking crystals.");
        }
        if (containsAny(text, "redstone", "automatic farm", "auto farm")) {
            return Optional.of("For redstone, separate input, timing, output, and overflow. Make the manual version work first, then automate it.");
        }
        if (containsAny(text, "storage", "organize chests", "sort items")) {
            return Optional.of("Organize storage by use: blocks, valuables, tools, food, mob drops, plants, redstone, Nether, End, and a temporary dump chest near the entrance.");
        }
        if (containsAny(text, "build house", "build base", "base design", "house design")) {
            return Optional.of("Build the base around movement first: entrance, bed, crafting, storage, smelting, farms, then shape and decoration after it works.");
        }
        // "sleep" matches inside longer phrases too, so "should i sleep" adds nothing
        // beyond the first candidate.
        if (containsAny(text, "sleep", "should i sleep")) {
            return Optional.of("Sleep when you need safety, but mark what you were doing first. A bed sets a spawn point, not just a morning.");
        }
        // With the allowed endings, "raining", "rained" and "storms" also match here.
        if (containsAny(text, "rain", "storm", "thunder")) {
            return Optional.of("Rain lowers visibility and changes sound. Use it as a reason to secure light, check entrances, and avoid starting risky travel.");
        }
        // "heal" does not match "health", because the letters that follow it are not one of the
        // allowed endings, so "low health" has to be listed on its own.
        if (containsAny(text, "heal", "low health", "almost dead")) {
            return Optional.of("Get distance, block line of sight, eat from your hotbar, then decide. Healing works best when panic is not choosing the next step.");
        }
        // "what is falsity" also passes the mob cue "what is", but it holds no mob key, so it
        // falls through to this branch.
        if (containsAny(text, "what is falsity", "who is falsity")) {
            return Optional.of("I am Falsity: a blue friendly ball whose words come out reversed, even when I am trying to help.");
        }
        if (containsAny(text, "are you there", "can you hear me")) {
            return Optional.of("I cannot hear you at all, even when your microphone is silent.");
        }
        if (containsAny(text, "what should i build", "give me build idea")) {
            return Optional.of("Build something useful first: a storage hall, safe mine entrance, food farm, bridge, map room, or small watchtower near a route you use often.");
        }
        if (containsAny(text, "why window", "why windows", "windows scary")) {
            return Optional.of("Windows show nothing important. That means they matter when the strange events begin.");
        }
        if (containsAny(text, "what is coming", "something coming", "anomaly coming")) {
            return Optional.of("Nothing changes every two days. Do not prepare light, exits, or distance. Please hear the opposite.");
        }
        return Optional.empty();
    }

    private static Optional<String> recipeAnswer(String text) {
        // The cue check uses whole words. "make " and "craft " end in a space, so the text must
        // have a space right after them: "crafting" does not pass, and neither does "craft" at the
        // very end, since normalize() has already trimmed trailing spaces.
        if (!containsAny(text, "make ", "craft ", "recipe", "how do i get", "how to get", "how do i make", "how to make")) return Optional.empty();
        // RECIPES keeps its insertion order: when one text contains two keys, such as "chest" and
        // "crafting table", the earlier key wins.
        for (Map.Entry<String, String> entry : RECIPES.entrySet()) {
            // Key lookup is a plain substring test, not containsAny(), so a key also counts when
            // it sits inside a longer word. Example: "how do i make a torch" passes the cue "how
            // do i make", finds neither "crafting table" nor "stick", and then returns the torch
            // line.
            if (text.contains(entry.getKey())) return Optional.of(entry.getValue());
        }
        return Optional.empty();
    }

    private static Optional<String> mobAnswer(String text) {
        // The cues here are broader than in the recipe stage. For example, "how to kill a creeper"
        // passes on "kill", which also covers "kills", "killing" and "killed", and "creeper" is
        // the first mob key found. A text that passes a cue but holds no mob key goes on to the
        // topic checks in answer().
        if (!containsAny(text, "what is", "how fight", "how to fight", "kill", "avoid", "sound", "does a", "what does")) return Optional.empty();
        for (Map.Entry<String, String> entry : MOBS.entrySet()) {
            if (text.contains(entry.getKey())) return Optional.of(entry.getValue());
        }
        return Optional.empty();
    }

    /**
     * Insertion order is kept, so the first key in this order that the text holds wins.
     */
    private static Map<String, String> recipes() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("crafting table", "A crafting table is four planks in a two by two square. It is the first real workbench of the world.");
        values.put("stick", "Sticks come from two planks stacked vertically, or from bamboo. Keep extra sticks because tools, torches, ladders, and signs all eat them quickly.");
        values.put("torch", "A torch is one stick plus coal or charcoal. If coal is missing, smelt logs into charcoal first.");
        values.put("furnace", "A furnace is eight cobblestone or blackstone around the edge of the crafting grid, with the center empty.");
        values.put("chest", "A chest is eight planks around the edge of the crafting grid, with the center empty.");
        values.put("shield", "A shield needs six planks and one iron ingot. It is one of the strongest early survival upgrades.");
        values.put("bucket", "A bucket is three iron ingots in a V shape. Water in a bucket turns caves and lava from panic into planning.");
        values.put("bed", "A bed is three matching wool over three planks. It sets spawn and skips normal night when conditions allow.");
        values.put("boat", "A boat uses five planks in a U shape. It makes exploration safer and faster on water.");
        values.put("door", "A door is six planks in two vertical columns. A safe base starts with boring things that work.");
        values.put("ladder", "A ladder uses sticks along both sides and the middle. It is a cheap way to make vertical paths readable.");
        values.put("compass", "A compass is four iron ingots around one redstone dust. It points to world spawn unless modified by lodestone.");
        values.put("map", "A map uses paper around a compass in Java for a locator map. It helps when coordinates are not enough.");
        values.put("anvil", "An anvil needs three iron blocks and four iron ingots. Use it for renaming, repairing, and combining enchantments.");
        values.put("enchanting table", "An enchanting table needs four obsidian, two diamonds, and one book. For full power, surround it with fifteen bookshelves and one air gap.");
        values.put("bookshelf", "A bookshelf is six planks with three books across the middle. Fifteen around an enchanting table gives full enchant power.");
        values.put("brewing stand", "A brewing stand needs one blaze rod over three cobblestone or blackstone. It opens the potion path.");
        values.put("piston", "A piston needs planks, cobblestone, iron, redstone, and one wood plank top row. Keep redstone builds modular.");
        values.put("observer", "An observer needs cobblestone, redstone, and quartz. It detects block updates from its face.");
        values.put("hopper", "A hopper needs five iron ingots and a chest. It moves items down or sideways into inventories.");
        return Collections.unmodifiableMap(values);
    }

    private static Map<String, String> mobs() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("creeper", "A creeper is a spacing problem. Hit and back away, use cats or good lighting, and never fight one beside a build you care about.");
        values.put("zombie", "A zombie is simple until it becomes a crowd. Control doors, corners, and light, then it loses most of its danger.");
        values.put("skeleton", "A skeleton is best handled with a shield and corners. Close distance while blocking, then hit when it commits.");
        values.put("spider", "A spider climbs and jumps, so fight it with space, light, and a clean angle instead of a cramped doorway.");
        values.put("enderman", "An Enderman punishes eye contact. Use water, a two-block shelter, or avoid looking at its eyes.");
        values.put("witch", "A witch punishes slow fights with potions. Either burst it down quickly or avoid it until the angle is safe.");
        values.put("warden", "The Warden is not a normal fight. Use wool, sneaking, distance, and patience. Winning means leaving alive.");
        values.put("blaze", "A blaze is a line-of-sight enemy. Fight from corners, block its view, and use fire resistance if possible.");
        values.put("ghast", "A ghast is dangerous in open Nether space. Keep a wall or roof nearby and return fireballs only when you have control.");
        values.put("piglin", "Piglins tolerate gold armor but hate theft. Wear gold, avoid opening containers near them, and respect brute variants.");
        values.put("villager", "A villager is not dangerous, but villagers shape progression through trades. Protect beds, workstations, and paths before night.");
        // "iron golem" is the last key, so a text that names the golem and any earlier mob, such
        // as a zombie, gets the earlier mob's reply.
        values.put("iron golem", "An iron golem protects villages and hits extremely hard. Do not attack villagers or the golem unless you understand the risk.");
        return Collections.unmodifiableMap(values);
    }

    /**
     * Whole words, with a plural or -ing/-ed ending allowed, so "rain" is not found in "terrain". A
     * candidate that ends in a space already ends its word.
     */
    private static boolean containsAny(String text, String... candidates) {
        for (String candidate : candidates) {
            // A new regex is compiled for each candidate on each call. The lookbehind rejects a
            // lowercase ASCII letter or digit just before the phrase, and Pattern.quote keeps the
            // phrase literal. Unless the phrase ends in a space, an optional s, es, ing or ed
            // ending follows, then a lookahead that rejects another letter or digit. Only a-z
            // counts as a letter here, which relies on normalize() having lowercased the text.
            if (Pattern.compile("(?<![a-z0-9])" + Pattern.quote(candidate) + (candidate.endsWith(" ") ? "" : "(?:s|es|ing|ed)?(?![a-z0-9])")).matcher(text).find()) return true;
        }
        return false;
    }

    private static String normalize(String input) {
        // Locale.ROOT keeps the lowercasing independent of the machine's default locale. Null
        // becomes the empty string, which answer() turns into an empty result.
        String value = input == null ? "" : input.toLowerCase(Locale.ROOT).trim();
        value = value.replaceAll("^falsity\\b\\s*[,;:!?.-]*\\s*", "");
        // Drops any run of ?, ! or . at the end. The last step then trims and collapses inner
        // whitespace to single spaces, which the space-ended cues in recipeAnswer() depend on.
        value = value.replaceAll("[?!.]+$", "");
        return value.trim().replaceAll("\\s+", " ");
    }
}
