/*
 * Answers a player's request for ordinary supplies from the companion, when the world state marks
 * it as a helpful assistant, by giving a clamped number of items from a fixed allow-list.
 * tryHandle works on free text: it normalizes the prompt, needs a request phrase, refuses
 * forbidden phrases, finds the longest matching gift name, enforces a per-player cooldown and
 * speaks the outcome. tryHandleExternalAction takes a bracketed GIVE action with an explicit item
 * id and count and never speaks. Both paths share the GIFTS table, the cooldown map in
 * FalsityWorldState and a save through FalsityPersistenceManager after each gift.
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

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class FalsityItemGiftManager {
    private static final TTSManager TTS = new TTSManager();
    /**
     * 20 × 30 = 600; a gift is refused while the difference between the current m_46467_ reading
     * and the player's last recorded one is below this.
     */
    private static final long GIFT_COOLDOWN_TICKS = 20L * 30L;
    /**
     * Only the first match counts, so in "give me 3 torches and 5 apples" the count is 3; \b keeps
     * words such as "someone" from matching "one".
     */
    private static final Pattern COUNT = Pattern.compile("\\b(\\d{1,3}|one|two|three|four|five|six|seven|eight|nine|ten|sixteen)\\b");
    /**
     * Example: "[ACTION: GIVE: minecraft:torch: 20]" yields id "minecraft:torch" and count "20";
     * the count is capped at two digits, so parsing it cannot overflow.
     */
    private static final Pattern EXTERNAL_GIFT_ACTION = Pattern.compile("\\[\\s*ACTION\\s*:\\s*GIVE\\s*:\\s*([a-z0-9_.-]+:[a-z0-9_./-]+)\\s*:\\s*(\\d{1,2})\\s*]", Pattern.CASE_INSENSITIVE);
    /**
     * Maps every display name and alias to its Gift, so several keys share one Gift; it is filled
     * only by the static block, and insertion order settles ties in findGift.
     */
    private static final Map<String, Gift> GIFTS = new LinkedHashMap<>();
    private static final String[] REQUEST_WORDS = {"give me", "can i have", "could i have", "bring me", "hand me", "provide me", "i need"};
    /**
     * Matched as whole phrases against normalized text, so entries must stay lowercase letters,
     * digits and single spaces to ever match.
     */
    private static final String[] FORBIDDEN_WORDS = {"command block", "chain command", "repeating command", "structure block", "structure void", "jigsaw", "barrier", "bedrock", "debug stick", "knowledge book", "spawn egg", "dragon egg", "end portal", "nether portal", "light block", "air block", "spawner"};
    /**
     * Consulted only when no gift name matches, so "give me advice on iron" still resolves to
     * iron.
     */
    private static final String[] NON_ITEM_REQUESTS = {"give me a plan", "give me advice", "give me help", "give me an idea", "give me directions", "i need help", "i need advice", "i need a plan", "provide me a plan", "provide me directions"};

    private FalsityItemGiftManager() {
    }

    /**
     * Returns false when the prompt is not treated as a supply request, leaving it unhandled; true
     * means a reply was spoken, with or without an item.
     */
    public static boolean tryHandle(FalsityBallEntity falsity, ServerPlayer player, String prompt, FalsityWorldState state) {
        if (player == null || state == null || !CompanionIdentity.isHelpfulAssistant(state.companionVariant)) return false;
        String normalized = normalize(prompt);
        if (!hasRequestWords(normalized)) return false;
        // Checked before the gift lookup, so "give me a chest and a command block" is refused even
        // though "chest" is allowed.
        for (String forbidden : FORBIDDEN_WORDS) {
            if (containsPhrase(normalized, forbidden)) {
                speak(falsity, player, state, "I can't provide technical, creative-only, portal, spawn, or unique progression items.");
                return true;
            }
        }

        Gift gift = findGift(normalized);
        if (gift == null) {
            for (String nonItemRequest : NON_ITEM_REQUESTS) {
                if (containsPhrase(normalized, nonItemRequest)) return false;
            }
            // Any request phrase without a known item and without a non-item phrase lands here,
            // e.g. "give me a saddle".
            speak(falsity, player, state, "I can provide ordinary survival supplies, but I don't have a safe match for that item.");
            return true;
        }

        long now = player.m_9236_().m_46467_();
        String key = player.m_20148_().toString();
        if (state.lastFalsityGiftGameTimes == null) state.lastFalsityGiftGameTimes = new LinkedHashMap<>();
        // The default of Long.MIN_VALUE / 2 makes the first gift pass the cooldown test while
        // keeping now - last from overflowing.
        long last = state.lastFalsityGiftGameTimes.getOrDefault(key, Long.MIN_VALUE / 2L);
        if (now - last < GIFT_COOLDOWN_TICKS) {
            speak(falsity, player, state, "Give me a moment before I provide another supply.");
            return true;
        }

        int requested = requestedCount(normalized);
        // Clamps to 1..maxCount: "give me 64 torches" gives 16, "give me 0 torches" gives 1, and
        // "give me diamonds" gives 1.
        int count = Math.max(1, Math.min(gift.maxCount, requested));
        ItemStack stack = new ItemStack(gift.item, count);
        player.m_150109_().m_36054_(stack);
        // Any part of the stack left non-empty after m_36054_ is passed on to m_19983_ instead of
        // being lost.
        if (!stack.m_41619_()) player.m_19983_(stack);
        // Recorded only after a successful gift, so refusals and unmatched requests never restart
        // the cooldown.
        state.lastFalsityGiftGameTimes.put(key, now);
        FalsityPersistenceManager.save(player.m_284548_());
        speak(falsity, player, state, "Here you go: " + (count == 1 ? "one" : Integer.toString(count)) + " " + gift.displayName + ".");
        return true;
    }

    /**
     * Returns false without speaking for every rejection: wrong variant, malformed action, item
     * outside the allow-list, or cooldown.
     */
    public static boolean tryHandleExternalAction(FalsityBallEntity falsity, ServerPlayer player, String action, FalsityWorldState state) {
        if (player == null || state == null || action == null || !CompanionIdentity.isHelpfulAssistant(state.companionVariant)) return false;
        Matcher matcher = EXTERNAL_GIFT_ACTION.matcher(action);
        if (!matcher.find()) return false;
        // Lowercased first because the pattern is case-insensitive but gift items are looked up by
        // exact id; a null result is handled on the next line.
        ResourceLocation itemId = ResourceLocation.m_135820_(matcher.group(1).toLowerCase(Locale.ROOT));
        Item item = itemId == null ? null : ForgeRegistries.ITEMS.getValue(itemId);
        Gift gift = allowedGift(item);
        // giftOnCooldown also creates the cooldown map if absent, which the put below relies on.
        if (gift == null || giftOnCooldown(player, state)) return false;
        int requested = Integer.parseInt(matcher.group(2));
        int count = Math.max(1, Math.min(gift.maxCount, requested));
        ItemStack stack = new ItemStack(gift.item, count);
        player.m_150109_().m_36054_(stack);
        if (!stack.m_41619_()) player.m_19983_(stack);
        state.lastFalsityGiftGameTimes.put(player.m_20148_().toString(), player.m_9236_().m_46467_());
        FalsityPersistenceManager.save(player.m_284548_());
        return true;
    }

    /**
     * Only items registered in GIFTS are allowed; the first Gift in insertion order with the same
     * Item is returned, which also supplies maxCount.
     */
    private static Gift allowedGift(Item item) {
        if (item == null || item == Items.f_41852_) return null;
        for (Gift gift : GIFTS.values()) if (gift.item == item) return gift;
        return null;
    }

    /**
     * Same rule as the inline check in tryHandle: 600 or more since the last gift, with the halved
     * minimum as default for a first gift.
     */
    private static boolean giftOnCooldown(ServerPlayer player, FalsityWorldState state) {
        if (state.lastFalsityGiftGameTimes == null) state.lastFalsityGiftGameTimes = new LinkedHashMap<>();
        long last = state.lastFalsityGiftGameTimes.getOrDefault(player.m_20148_().toString(), Long.MIN_VALUE / 2L);
        return player.m_9236_().m_46467_() - last < GIFT_COOLDOWN_TICKS;
    }

    private static void speak(FalsityBallEntity falsity, ServerPlayer player, FalsityWorldState state, String text) {
        // A suspicious emotional state overrides the stored voice profile; speech falls back to
        // speakAtPlayer when the entity is missing or not available for conversation.
        VoiceProfile profile = state.emotionalState().isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile;
        if (falsity == null || !falsity.isAvailableForConversation()) {
            TTS.speakAtPlayer(player, text, profile);
            return;
        }
        TTS.speak(falsity, player, text, profile);
    }

    /**
     * Returns null when no key appears as a whole phrase.
     */
    private static Gift findGift(String text) {
        // The longest key that appears as a whole phrase wins, so "iron pickaxe" beats "iron";
        // between keys of one length, the first in insertion order.
        Gift found = null;
        int foundLength = 0;
        for (Map.Entry<String, Gift> entry : GIFTS.entrySet()) {
            if (entry.getKey().length() > foundLength && containsPhrase(text, entry.getKey())) {
                found = entry.getValue();
                foundLength = entry.getKey().length();
            }
        }
        return found;
    }

    private static boolean hasRequestWords(String text) {
        for (String word : REQUEST_WORDS) if (containsPhrase(text, word)) return true;
        return false;
    }

    /**
     * Returns 1 when no count is present; the caller clamps whatever comes back.
     */
    private static int requestedCount(String text) {
        Matcher matcher = COUNT.matcher(text);
        if (!matcher.find()) return 1;
        String raw = matcher.group(1);
        return switch (raw) {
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
            default -> Integer.parseInt(raw);
        };
    }

    /**
     * Padding both strings with spaces gives whole-phrase matching: "iron" matches "give me iron"
     * but not "give me irons".
     */
    private static boolean containsPhrase(String text, String phrase) {
        return (" " + text + " ").contains(" " + phrase + " ");
    }

    /**
     * Example: "Give me IRON-pickaxe!!" becomes "give me iron pickaxe"; null becomes an empty
     * string, which matches no request phrase.
     */
    private static String normalize(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return lower.replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * A later call using an existing key replaces that key's Gift; the display name is stored as a
     * key too, so it always matches.
     */
    private static void add(Item item, int max, String display, String... aliases) {
        Gift gift = new Gift(item, max, display);
        GIFTS.put(display, gift);
        for (String alias : aliases) GIFTS.put(alias, gift);
    }

    static {
        // Order matters: aliases such as "iron" and "bucket" are shorter than "iron pickaxe" and
        // "water bucket", so the longest-match rule in findGift chooses the specific item.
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

    /**
     * maxCount caps every grant of this item; displayName is also used in the spoken confirmation.
     */
    private record Gift(Item item, int maxCount, String displayName) {
    }
}
