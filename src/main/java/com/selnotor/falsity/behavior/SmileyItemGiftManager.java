/*
 * Answers a player's chat request for an ordinary item by handing over a capped stack and speaking
 * a reply, but only for the helpful-assistant companion variant. Each prompt is normalized,
 * checked for request phrases and blocked terms, then matched against an alias table to pick one
 * gift. The per-player cooldown lives in the shared world state, keyed by UUID, and is saved right
 * after a successful gift. tryHandle returns true whenever it spoke a reply and false to let the
 * caller treat the prompt another way.
 */
package com.selnotor.falsity.behavior;

import com.selnotor.falsity.ai.tts.TTSManager;
import com.selnotor.falsity.ai.tts.VoiceProfile;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SmileyItemGiftManager {
    /**
     * 20 × 30 = 600 game ticks, which is 30 seconds at the standard 20 ticks per second.
     */
    private static final long GIFT_COOLDOWN_TICKS = 20L * 30L;
    /**
     * Only the first number found is used, so "give me 2 of 5 torches" asks for 2. Word boundaries
     * stop digits that are joined to letters, such as "x16", from matching.
     */
    private static final Pattern COUNT = Pattern.compile("\\b(\\d{1,3}|one|two|three|four|five|six|seven|eight|nine|ten|sixteen)\\b");
    /**
     * Matched as whole space-separated phrases against the normalized prompt, so punctuation in
     * the request does not matter.
     */
    private static final String[] REQUEST_WORDS = {
            "give me", "can i have", "could i have", "bring me", "hand me", "provide me", "i need"
    };
    /**
     * Checked before any gift lookup, so a prompt naming a blocked term is refused even when it
     * also names a listed item.
     */
    private static final String[] FORBIDDEN_WORDS = {
            "command block", "chain command", "repeating command", "structure block", "structure void",
            "jigsaw", "barrier", "bedrock", "debug stick", "knowledge book", "spawn egg", "dragon egg",
            "end portal", "nether portal", "light block", "air block", "spawner"
    };
    /**
     * Consulted only when no gift key matched, so such prompts return false and are not answered
     * with a refusal here.
     */
    private static final String[] NON_ITEM_REQUESTS = {
            "give me a plan", "give me advice", "give me help", "give me an idea", "give me directions",
            "i need help", "i need advice", "i need a plan", "provide me a plan", "provide me directions"
    };
    /**
     * Insertion order matters only between keys of one length: findGift returns the longest key
     * that appears in the prompt, the first of them in this order.
     */
    private static final Map<String, Gift> GIFTS = new LinkedHashMap<>();
    /**
     * One instance shared by every call, including replies for all players.
     */
    private static final TTSManager TTS = new TTSManager();

    static {
        // The display name and every alias become separate keys that map to the same Gift, so
        // "wood" and "oak log" both yield this entry.
        add(Items.f_41837_, 16, "oak logs", "oak log", "wood", "logs");
        add(Items.f_42647_, 16, "oak planks", "planks");
        add(Items.f_42594_, 16, "cobblestone", "cobble");
        add(Items.f_41905_, 16, "stone");
        add(Items.f_42329_, 16, "dirt");
        add(Items.f_41830_, 16, "sand");
        add(Items.f_41832_, 16, "gravel");
        add(Items.f_41904_, 16, "glass");
        add(Items.f_41995_, 16, "bricks", "brick blocks");
        add(Items.f_42000_, 16, "torches", "torch");
        add(Items.f_42778_, 4, "lanterns", "lantern");
        add(Items.f_42413_, 8, "coal");
        add(Items.f_42414_, 8, "charcoal");
        add(Items.f_42416_, 4, "iron ingots", "iron ingot", "iron");
        add(Items.f_151052_, 8, "copper ingots", "copper ingot", "copper");
        add(Items.f_42417_, 3, "gold ingots", "gold ingot", "gold");
        add(Items.f_42415_, 1, "diamonds", "diamond");
        add(Items.f_42616_, 2, "emeralds", "emerald");
        add(Items.f_42451_, 8, "redstone dust", "redstone");
        add(Items.f_42534_, 8, "lapis lazuli", "lapis");
        add(Items.f_42692_, 8, "nether quartz", "quartz");
        add(Items.f_151049_, 8, "amethyst shards", "amethyst");
        add(Items.f_42406_, 6, "bread");
        add(Items.f_42674_, 8, "baked potatoes", "baked potato");
        add(Items.f_42580_, 6, "cooked beef", "steak");
        add(Items.f_42582_, 6, "cooked chicken");
        add(Items.f_42486_, 6, "cooked porkchops", "cooked porkchop");
        add(Items.f_42659_, 6, "cooked mutton");
        add(Items.f_42410_, 6, "apples", "apple");
        add(Items.f_42619_, 8, "carrots", "carrot");
        add(Items.f_42620_, 8, "potatoes", "potato");
        add(Items.f_42405_, 8, "wheat");
        add(Items.f_42404_, 8, "wheat seeds", "seeds");
        add(Items.f_42799_, 4, "oak saplings", "oak sapling", "saplings", "sapling");
        add(Items.f_42499_, 8, "bone meal", "bonemeal");
        add(Items.f_42401_, 8, "string");
        add(Items.f_42454_, 6, "leather");
        add(Items.f_42500_, 8, "bones", "bone");
        add(Items.f_42403_, 4, "gunpowder");
        add(Items.f_42518_, 4, "slime balls", "slime ball");
        add(Items.f_42584_, 2, "ender pearls", "ender pearl");
        add(Items.f_42585_, 2, "blaze rods", "blaze rod");
        add(Items.f_41999_, 4, "obsidian");
        add(Items.f_42446_, 1, "bucket");
        // Also contains the "bucket" key; findGift prefers this longer key when both appear.
        add(Items.f_42447_, 1, "water bucket");
        add(Items.f_42455_, 1, "milk bucket");
        add(Items.f_42522_, 1, "compass");
        add(Items.f_42524_, 1, "clock");
        add(Items.f_42676_, 1, "empty map", "map");
        add(Items.f_42503_, 1, "white bed", "bed");
        add(Items.f_41960_, 1, "crafting table");
        add(Items.f_41962_, 1, "furnace");
        add(Items.f_42009_, 2, "chests", "chest");
        add(Items.f_42740_, 1, "shield");
        add(Items.f_42411_, 1, "bow");
        add(Items.f_42412_, 16, "arrows", "arrow");
        add(Items.f_42523_, 1, "fishing rod");
        add(Items.f_42574_, 1, "shears");
        add(Items.f_42409_, 1, "flint and steel");
        add(Items.f_42385_, 1, "iron pickaxe");
        add(Items.f_42386_, 1, "iron axe");
        add(Items.f_42384_, 1, "iron shovel");
        add(Items.f_42383_, 1, "iron sword");
        add(Items.f_42427_, 1, "stone pickaxe");
        add(Items.f_42428_, 1, "stone axe");
        add(Items.f_42426_, 1, "stone shovel");
        add(Items.f_42425_, 1, "stone sword");
    }

    private SmileyItemGiftManager() {
    }

    /**
     * Any null rawPrompt is tolerated because normalize turns it into an empty string, which then
     * fails the request-word check.
     */
    public static boolean tryHandle(FalsityBallEntity companion, ServerPlayer player, String rawPrompt, FalsityWorldState state) {
        if (player == null || state == null || !CompanionIdentity.isHelpfulAssistant(state.companionVariant)) return false;
        String prompt = normalize(rawPrompt);
        if (!hasRequestWords(prompt)) return false;

        for (String forbidden : FORBIDDEN_WORDS) {
            if (containsPhrase(prompt, forbidden)) {
                speak(companion, player, state, "I can't provide technical, creative-only, portal, spawn, or unique progression items.");
                return true;
            }
        }

        Gift gift = findGift(prompt);
        if (gift == null) {
            for (String words : NON_ITEM_REQUESTS) {
                if (containsPhrase(prompt, words)) return false;
            }
            speak(companion, player, state, "I can provide ordinary survival supplies, but I don't have a safe match for that item.");
            return true;
        }

        // The current world game time is compared against the stored time for this player's UUID.
        long now = player.m_9236_().m_46467_();
        String uuid = player.m_20148_().toString();
        // Older saved states may lack the map, so it is created here on first use.
        if (state.lastFalsityGiftGameTimes == null) state.lastFalsityGiftGameTimes = new LinkedHashMap<>();
        // Default far in the past without overflowing the subtraction below
        long last = state.lastFalsityGiftGameTimes.getOrDefault(uuid, Long.MIN_VALUE / 2);
        // With last = 1000 and now = 1500, the gap is 500 < 600, so the request is refused and the
        // stored time is left unchanged.
        if (now - last < GIFT_COOLDOWN_TICKS) {
            speak(companion, player, state, "Give me a moment before I provide another supply.");
            return true;
        }

        // Clamps to 1..maxCount, so "give me 64 diamonds" gives 1 and "give me 0 torches" also
        // gives 1.
        int count = Math.max(1, Math.min(gift.maxCount, requestedCount(prompt)));
        ItemStack stack = new ItemStack(gift.item, count);
        player.m_150109_().m_36054_(stack);
        if (!stack.m_41619_()) player.m_19983_(stack);
        // The cooldown is recorded only after a gift is handed out; refusals and cooldown replies
        // never reset it.
        state.lastFalsityGiftGameTimes.put(uuid, now);
        FalsityPersistenceManager.save(player.m_284548_());
        // With a count of 1 the reply reads "one", otherwise the digits, as in "Here you go: 16
        // torches."
        String amount = count == 1 ? "one" : Integer.toString(count);
        speak(companion, player, state, "Here you go: " + amount + " " + gift.displayName + ".");
        return true;
    }

    private static void speak(FalsityBallEntity companion, ServerPlayer player, FalsityWorldState state, String text) {
        // A suspicious emotional state overrides the stored voice profile for every reply in this
        // class.
        VoiceProfile profile = state.emotionalState().isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile;
        // When the companion is null or not free to talk, the reply is spoken at the player
        // instead.
        if (companion != null && companion.isAvailableForConversation()) {
            TTS.speak(companion, player, text, profile);
        } else {
            TTS.speakAtPlayer(player, text, profile);
        }
    }

    private static Gift findGift(String prompt) {
        // The longest matching key wins, so "water bucket" beats "bucket".
        Gift found = null;
        int foundLength = 0;
        for (Map.Entry<String, Gift> entry : GIFTS.entrySet()) {
            // For "give me a water bucket", "bucket" (6) matches first and then "water bucket"
            // (12) replaces it; a later key of equal length never does, because the test is
            // strictly greater.
            if (entry.getKey().length() > foundLength && containsPhrase(prompt, entry.getKey())) {
                found = entry.getValue();
                foundLength = entry.getKey().length();
            }
        }
        return found;
    }

    private static boolean hasRequestWords(String prompt) {
        for (String words : REQUEST_WORDS) if (containsPhrase(prompt, words)) return true;
        return false;
    }

    /**
     * Returns 1 when the prompt holds no number, so tryHandle then gives a single item.
     */
    private static int requestedCount(String prompt) {
        Matcher matcher = COUNT.matcher(prompt);
        if (!matcher.find()) return 1;
        return switch (matcher.group(1)) {
            case "one" -> 1;
            case "two" -> 2;
            case "three" -> 3;
            case "four" -> 4;
            case "five" -> 5;
            case "six" -> 6;
            case "seven" -> 7;
            case "eight" -> 8;
            case "nine" -> 9;
            case "ten" -> 10;
            case "sixteen" -> 16;
            // Reached only for digit strings of at most three characters, so parseInt cannot
            // overflow.
            default -> Integer.parseInt(matcher.group(1));
        };
    }

    private static boolean containsPhrase(String prompt, String phrase) {
        // Padding both sides with spaces makes the match work on whole words: "stone" does not
        // match "stones" or "cobblestone". Single spaces are enough because normalize has already
        // collapsed runs of whitespace.
        return (" " + prompt + " ").contains(" " + phrase + " ");
    }

    private static String normalize(String text) {
        // "Give me 3 Torches!" becomes "give me 3 torches". Every character other than a-z, 0-9
        // and space turns into a space before the runs of spaces are collapsed.
        return (text == null ? "" : text.toLowerCase(Locale.ROOT)).replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    private static void add(Item item, int maxCount, String displayName, String... aliases) {
        Gift gift = new Gift(item, maxCount, displayName);
        // A key that is added again replaces the earlier entry, and the new entry keeps the old
        // key's place in the map's order.
        GIFTS.put(displayName, gift);
        for (String alias : aliases) GIFTS.put(alias, gift);
    }

    /**
     * maxCount caps the stack given per request, and displayName is the text spoken back to the
     * player.
     */
    private record Gift(Item item, int maxCount, String displayName) {
    }
}
