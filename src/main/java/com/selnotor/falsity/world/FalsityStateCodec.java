/*
 * Converts FalsityWorldState to and from pretty-printed JSON with Gson and stores that JSON under
 * one NBT key, either on an item stack or on any compound tag. fromJson never returns null: null,
 * blank, JSON-null or failing input all yield a fresh state. A decoded state also gets its variant
 * normalized, its name sanitized and, if blank, a default personality. Writing to a stack goes
 * through portableCopy, which caps list sizes and blanks API keys; writeToTag keeps the whole
 * state.
 */
package com.selnotor.falsity.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class FalsityStateCodec {
    public static final String FALSITY_STATE_TAG = "FalsityState";
    /** Marks item stacks that carry a Falsity state. */
    public static final String PROTECTED_BALL_TAG = "FalsityProtectedBall";
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private FalsityStateCodec() {}

    public static String toJson(FalsityWorldState state) { return GSON.toJson(state == null ? new FalsityWorldState() : state); }

    public static FalsityWorldState fromJson(String json) {
        if (json == null || json.isBlank()) return new FalsityWorldState();
        try {
            FalsityWorldState decoded = GSON.fromJson(json, FalsityWorldState.class);
            if (decoded == null) return new FalsityWorldState();
            decoded.companionVariant = CompanionIdentity.normalizeVariant(decoded.companionVariant);
            // Names are sanitized on every decode, so a blank stored name comes back as "Falsity"
            // and a long one is cut to 24 characters.
            decoded.companionDisplayName = CompanionIdentity.trimName(decoded.companionDisplayName, decoded.companionVariant);
            if (decoded.companionCustomPersonality == null || decoded.companionCustomPersonality.isBlank()) {
                decoded.companionCustomPersonality = CompanionIdentity.defaultPersonality(decoded.companionVariant);
            }
            return decoded;
        } catch (RuntimeException exception) {
            return new FalsityWorldState();
        }
    }

    /** Writes a trimmed copy of the state without its API keys, plus owner and holder ids, onto the stack. */
    public static void writeToStack(ItemStack stack, FalsityWorldState state) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(PROTECTED_BALL_TAG, true);
        tag.m_128359_(FALSITY_STATE_TAG, toJson(portableCopy(state)));
        // Owner and holder are also inside the JSON; these separate tags serve readFromStack only
        // as fallbacks when the decoded values are blank.
        if (state != null && state.ownerUuid != null && !state.ownerUuid.isBlank()) tag.m_128359_("FalsityOwner", state.ownerUuid);
        if (state != null && state.currentHolderUuid != null && !state.currentHolderUuid.isBlank()) tag.m_128359_("FalsityHolder", state.currentHolderUuid);
    }

    public static FalsityWorldState readFromStack(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(FALSITY_STATE_TAG)) return new FalsityWorldState();
        FalsityWorldState state = fromJson(tag.m_128461_(FALSITY_STATE_TAG));
        if ((state.ownerUuid == null || state.ownerUuid.isBlank()) && tag.m_128441_("FalsityOwner")) state.ownerUuid = tag.m_128461_("FalsityOwner");
        if ((state.currentHolderUuid == null || state.currentHolderUuid.isBlank()) && tag.m_128441_("FalsityHolder")) state.currentHolderUuid = tag.m_128461_("FalsityHolder");
        return state;
    }

    private static FalsityWorldState portableCopy(FalsityWorldState state) {
        // The JSON round trip gives lists and maps that aren't shared with the live state, so the
        // trimming below leaves the world's state untouched.
        FalsityWorldState copy = fromJson(toJson(state == null ? new FalsityWorldState() : state));
        // trimFront removes from index 0 and keeps the newest entries, so 11 conversation turns
        // become the last 8.
        trimFront(copy.conversationHistory, 8);
        trimFront(copy.memories, 24);
        trimFront(copy.observations, 16);
        trimFront(copy.recentResponseFingerprints, 12);
        while (copy.knownLocations.size() > 16) copy.knownLocations.remove(copy.knownLocations.keySet().iterator().next());
        // API keys stay in the world state: an item's data reaches clients and whoever holds it.
        copy.llmApiKey = "";
        copy.ttsApiKey = "";
        copy.sttApiKey = "";
        return copy;
    }

    private static <T> void trimFront(List<T> values, int maxSize) {
        if (values == null) return;
        while (values.size() > maxSize) values.remove(0);
    }

    /**
     * Unlike writeToStack, this stores the full state, with its API keys and no size caps.
     */
    public static void writeToTag(CompoundTag tag, FalsityWorldState state) { tag.m_128359_(FALSITY_STATE_TAG, toJson(state)); }
    public static FalsityWorldState readFromTag(CompoundTag tag) {
        // A missing tag or key gives a fresh state, and unlike readFromStack there is no owner or
        // holder fallback.
        if (tag == null || !tag.m_128441_(FALSITY_STATE_TAG)) return new FalsityWorldState();
        return fromJson(tag.m_128461_(FALSITY_STATE_TAG));
    }
}
