/*
 * Turns a companion's reply into a chat line and voice for nearby players. Both speak methods pass
 * the text through adaptSpokenIdentity and then cleanOutput, shape a VoiceProfile with
 * VoiceDirector, and send a FalsitySpeechPacket plus the chat line to each player within range.
 * Unless the world state selects an external TTS provider, they then ask the provider for a
 * packaged clip and play it through the level's m_7654_ executor. speak anchors at a ball entity
 * and updates its speaking state. speakAtPlayer anchors at the player and sends entity id -1.
 */
package com.selnotor.falsity.ai.tts;

import com.selnotor.falsity.ai.safety.ContentSafetyFilter;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.network.FalsitySpeechPacket;
import com.selnotor.falsity.network.ModNetwork;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class TTSManager {
    private static final int MAX_VOICE_TEXT_LENGTH = 320;
    /**
     * Never null, because setProvider replaces null with a new packaged provider.
     */
    private TTSProvider provider = new PackagedVoiceProvider();

    public void setProvider(TTSProvider provider) {
        this.provider = provider == null ? new PackagedVoiceProvider() : provider;
    }

    public void speak(FalsityBallEntity ball, ServerPlayer player, String text, VoiceProfile profile) {
        if (!(ball.m_9236_() instanceof ServerLevel level)) return;
        if (!ball.isAvailableForConversation()) return;
        FalsityWorldState state = FalsityPersistenceManager.get(level);
        // Identity wording is adapted before filtering, so the filter sees the final sentence.
        String chatSpeech = ContentSafetyFilter.cleanOutput(CompanionIdentity.adaptSpokenIdentity(text, state));
        VoiceProfile directed = VoiceDirector.direct(profile, state, ball.getEmotionalState(), chatSpeech, level.m_46467_());
        String voiceText = voiceText(chatSpeech);
        MutableComponent line = Component.m_237113_(CompanionIdentity.displayName(state) + ": " + chatSpeech);
        // The speaking time is first estimated from the full voice text. It is set again at 279
        // from the actual clip's text once a clip is found.
        ball.setTemporarySpeakingState(directed, VoiceDirector.speakingTicks(voiceText, directed));
        for (ServerPlayer target : level.m_6907_()) {
            // Reaches players whose m_20280_ value to the ball is at most 2304, which is 48
            // squared.
            if (target.m_20280_(ball) <= 48 * 48) {
                ModNetwork.sendToPlayer(target, new FalsitySpeechPacket(
                    ball.m_19879_(),
                    voiceText,
                    buildVoiceStyle(directed, state),
                    directed.speed,
                    voicePitch(directed),
                    directed.sapiRate,
                    directed.interruptCurrentSpeech,
                    state.companionVariant
                ));
                target.m_213846_(line);
            }
        }
        // With an external provider, clients have already received the packet and the server plays
        // no sound.
        if (usesExternalTts(state)) return;

        TTSRequest request = new TTSRequest();
        request.text = voiceText;
        request.companionVariant = state.companionVariant;
        request.profile = directed;
        request.fallbackSound = Optional.empty();

        provider.synthesize(request).thenAccept(result -> {
            if (result.sound().isPresent()) {
                // Sound lookup and playback are posted through m_7654_().execute rather than run
                // directly in the callback, which may run on whichever thread completed the
                // future.
                level.m_7654_().execute(() -> {
                    SoundEvent event = ForgeRegistries.SOUND_EVENTS.getValue(result.sound().get());
                    // An id with no registered SoundEvent plays nothing and leaves the earlier
                    // speaking estimate in place.
                    if (event != null) {
                        String spoken = PackagedVoiceProvider.spokenText(result.sound().get()).orElse(voiceText);
                        ball.setTemporarySpeakingState(directed, VoiceDirector.speakingTicks(spoken, directed));
                        level.m_5594_(null, ball.m_20183_(), event, ball.m_5720_(), 1.0F, voicePitch(directed));
                    }
                });
            }
        });
    }

    public void speakAtPlayer(ServerPlayer player, String text, VoiceProfile profile) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
        FalsityWorldState state = FalsityPersistenceManager.get(level);
        String chatSpeech = ContentSafetyFilter.cleanOutput(CompanionIdentity.adaptSpokenIdentity(text, state));
        VoiceProfile directed = VoiceDirector.direct(profile, state, state.emotionalState(), chatSpeech, level.m_46467_());
        String voiceText = voiceText(chatSpeech);
        MutableComponent line = Component.m_237113_(CompanionIdentity.displayName(state) + ": " + chatSpeech);
        for (ServerPlayer target : level.m_6907_()) {
            if (target.m_20280_(player) <= 48 * 48) {
                ModNetwork.sendToPlayer(target, new FalsitySpeechPacket(
                    -1,
                    voiceText,
                    buildVoiceStyle(directed, state),
                    directed.speed,
                    voicePitch(directed),
                    directed.sapiRate,
                    directed.interruptCurrentSpeech,
                    state.companionVariant
                ));
                target.m_213846_(line);
            }
        }
        if (usesExternalTts(state)) return;

        TTSRequest request = new TTSRequest();
        request.text = voiceText;
        request.companionVariant = state.companionVariant;
        request.profile = directed;
        request.fallbackSound = Optional.empty();

        provider.synthesize(request).thenAccept(result -> {
            if (result.sound().isPresent()) {
                level.m_7654_().execute(() -> {
                    SoundEvent event = ForgeRegistries.SOUND_EVENTS.getValue(result.sound().get());
                    if (event != null) {
                        level.m_5594_(null, player.m_20183_(), event, player.m_5720_(), 1.0F, voicePitch(directed));
                    }
                });
            }
        });
    }

    /**
     * Caps the text at 320 characters. It cuts at the last space at or before index 317, or hard
     * at 317 if that space falls before index 180, then appends "...". For example, a
     * 400-character text whose last such space is at 300 becomes 300 characters plus "...".
     */
    private static String voiceText(String text) {
        if (text == null || text.isBlank()) return "...";
        String compact = text.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
        if (compact.length() <= MAX_VOICE_TEXT_LENGTH) return compact;
        int cut = compact.lastIndexOf(' ', MAX_VOICE_TEXT_LENGTH - 3);
        if (cut < 180) cut = MAX_VOICE_TEXT_LENGTH - 3;
        return compact.substring(0, cut).trim() + "...";
    }

    /**
     * The result is cut at 300 characters, which can land inside the DeliveryDirective braces.
     */
    private static String buildVoiceStyle(VoiceProfile profile, FalsityWorldState state) {
        String style = profile.style
            + " Pitch=" + profile.pitch
            + " Emotion=" + profile.emotion
            + " Tone=" + profile.tone
            + " CompanionVariant=" + (state == null ? "falsity" : CompanionIdentity.normalizeVariant(state.companionVariant))
            + " DeliveryDirective={" + profile.deliveryDirective + "}";
        if (style.length() <= 300) return style;
        return style.substring(0, 300);
    }

    /**
     * Uses the same 0.82–1.08 range that VoiceDirector clamps to, with 0.90 when there is no
     * profile.
     */
    private static float voicePitch(VoiceProfile profile) {
        if (profile == null) return 0.90F;
        return Math.max(0.82F, Math.min(1.08F, profile.pitchMultiplier));
    }

    /**
     * External TTS applies only when it is enabled and the provider name is non-blank and not
     * "packaged" in any casing.
     */
    private static boolean usesExternalTts(FalsityWorldState state) {
        if (state == null || !state.externalTtsEnabled) return false;
        String provider = state.ttsProvider == null ? "" : state.ttsProvider.trim();
        return !provider.isBlank() && !"packaged".equalsIgnoreCase(provider);
    }
}
