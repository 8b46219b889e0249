/*
 * Answers a chat request to make or imitate a sound. tryHandle first requires a trigger word. It
 * then looks for an animal name that maps to a vanilla sound event: the companion speaks a lead-in
 * line and the sound plays at its block position. Failing that, it looks for a phrase imitation,
 * which is spoken through text-to-speech. Both paths pick the voice and the wording from the world
 * state's emotional state. The vanilla path may also send a chat line when a mob of the named type
 * is close by, and tryHandle returns false when nothing matched.
 */
package com.selnotor.falsity.behavior;

import com.selnotor.falsity.ai.tts.TTSManager;
import com.selnotor.falsity.ai.tts.VoiceProfile;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public final class SoundImitationManager {
    /**
     * A single TTSManager is shared by every call on both imitation paths.
     */
    private static final TTSManager TTS = new TTSManager();
    /**
     * Each key needs a matching case in mentionNearby's switch; a key without one still plays its
     * sound but never produces the nearby message, because the switch falls to null.
     */
    private static final Map<String, SoundEvent> VANILLA_SOUNDS = new HashMap<>();
    /**
     * Checked only when no vanilla key matched; "car" and "car horn" both give the same text, so
     * overlapping keys cannot change the result.
     */
    private static final Map<String, String> TTS_IMITATIONS = new HashMap<>();

    static {
        VANILLA_SOUNDS.put("pig", SoundEvents.f_12233_);
        VANILLA_SOUNDS.put("cow", SoundEvents.f_11830_);
        VANILLA_SOUNDS.put("zombie", SoundEvents.f_12598_);
        VANILLA_SOUNDS.put("creeper", SoundEvents.f_11837_);
        VANILLA_SOUNDS.put("villager", SoundEvents.f_12503_);
        VANILLA_SOUNDS.put("cat", SoundEvents.f_11785_);
        VANILLA_SOUNDS.put("wolf", SoundEvents.f_12617_);
        VANILLA_SOUNDS.put("enderman", SoundEvents.f_11899_);

        TTS_IMITATIONS.put("dog", "Woof woof.");
        TTS_IMITATIONS.put("duck", "Quack quack.");
        TTS_IMITATIONS.put("car", "Honk honk.");
        TTS_IMITATIONS.put("car horn", "Honk honk.");
        TTS_IMITATIONS.put("airplane", "Nnnnyooom.");
        TTS_IMITATIONS.put("train", "Choo choo.");
        TTS_IMITATIONS.put("robot", "Beep. Boop.");
    }

    private SoundImitationManager() {
    }

    public static boolean tryHandle(FalsityBallEntity entity, ServerPlayer player, String message, FalsityWorldState state) {
        // Locale.ROOT keeps the lowercasing independent of the machine's default locale, so
        // keyword matching behaves the same everywhere.
        String lower = message.toLowerCase(Locale.ROOT);
        // Substring checks, so "imita" also matches inside "imitate" and "make" matches any
        // message containing it; the key lookups below then decide whether anything is played.
        if (!(lower.contains("sound") || lower.contains("imitate") || lower.contains("make") || lower.contains("suena") || lower.contains("imita"))) {
            return false;
        }

        // findFirst follows the HashMap's iteration order, not the word order of the message, so a
        // message naming two animals picks one by hash order; matching is by substring, so
        // "scatter" matches "cat".
        Optional<String> vanillaKey = VANILLA_SOUNDS.keySet().stream().filter(lower::contains).findFirst();
        // If the entity is not in a ServerLevel, a matched animal name is ignored and the
        // text-to-speech table is tried instead.
        if (vanillaKey.isPresent() && entity.m_9236_() instanceof ServerLevel level) {
            mentionNearby(level, entity, vanillaKey.get(), player, state);
            TTS.speak(entity, player, state.emotionalState().isSuspicious() ? "I think it sounds something like this." : "Like this.", voiceFor(state));
            // The null player argument means no listener is excluded, so the asking player hears
            // the sound too.
            level.m_5594_(null, entity.m_20183_(), VANILLA_SOUNDS.get(vanillaKey.get()), SoundSource.NEUTRAL, 1.0F, 1.0F);
            return true;
        }

        Optional<String> ttsKey = TTS_IMITATIONS.keySet().stream().filter(lower::contains).findFirst();
        if (ttsKey.isPresent()) {
            // The trailing space separates the suspicious prefix from the imitation text; without
            // suspicion the imitation is spoken alone.
            String prefix = state.emotionalState().isSuspicious() ? "I think it sounds something like this. " : "";
            TTS.speak(entity, player, prefix + TTS_IMITATIONS.get(ttsKey.get()), voiceFor(state));
            return true;
        }

        return false;
    }

    /**
     * A suspicious emotional state overrides the world's configured voice profile.
     */
    private static VoiceProfile voiceFor(FalsityWorldState state) {
        return state.emotionalState().isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile;
    }

    private static void mentionNearby(ServerLevel level, FalsityBallEntity entity, String soundName, ServerPlayer player, FalsityWorldState state) {
        // Maps the matched sound key back to the mob type it imitates; an unknown key yields null
        // and ends the method.
        EntityType<?> type = switch (soundName) {
            case "pig" -> EntityType.f_20510_;
            case "cow" -> EntityType.f_20557_;
            case "zombie" -> EntityType.f_20501_;
            case "creeper" -> EntityType.f_20558_;
            case "villager" -> EntityType.f_20492_;
            case "cat" -> EntityType.f_20553_;
            case "wolf" -> EntityType.f_20499_;
            case "enderman" -> EntityType.f_20566_;
            default -> null;
        };
        if (type == null) {
            return;
        }
        // Only living entities whose type equals the mapped one count, searched in a box built
        // from the companion's block position with the 14.0 argument.
        boolean nearby = !level.m_6443_(LivingEntity.class, new AABB(entity.m_20183_()).m_82400_(14.0D), e -> e.m_6095_() == type).isEmpty();
        if (nearby) {
            // Sent only to the asking player, prefixed with the companion's display name.
            player.m_213846_(Component.m_237113_(CompanionIdentity.displayName(state) + ": There is already a " + soundName + " over there."));
        }
    }
}
