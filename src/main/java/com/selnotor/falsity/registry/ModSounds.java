/*
 * Declares the mod's sound events in a deferred register under the "falsity" namespace. These are
 * a fixed set of named effects and music tracks, plus a generated series of numbered voice lines
 * reachable through a lookup map. Each entry's registry path equals the path of its resource
 * location. SOUNDS has to be registered on the mod event bus for the entries to be created, and
 * the RegistryObject fields resolve only after that.
 */
package com.selnotor.falsity.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    /**
     * Inclusive upper bound of the numbered series. Raising it registers more voice_line ids on
     * the next start.
     */
    private static final int PACKAGED_VOICE_LINE_COUNT = 643;

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "falsity");

    public static final RegistryObject<SoundEvent> FALSITY_JUMPSCARE =
            SOUNDS.register("falsity_jumpscare", () -> SoundEvent.m_262824_(new ResourceLocation("falsity",
                    "falsity_jumpscare")));

    public static final RegistryObject<SoundEvent> FALSITY_ANOMALY_JUMPSCARE =
            SOUNDS.register("falsity_anomaly_jumpscare", () -> SoundEvent.m_262824_(new ResourceLocation("falsity",
                    "falsity_anomaly_jumpscare")));

    public static final RegistryObject<SoundEvent> NEW_INTRO =
            SOUNDS.register("new_intro", () -> SoundEvent.m_262824_(new ResourceLocation("falsity",
                    "new_intro")));

    public static final RegistryObject<SoundEvent> FLASHLIGHT_ON_OFF =
            SOUNDS.register("flashlight_on_off", () -> SoundEvent.m_262824_(new ResourceLocation("falsity",
                    "flashlight_on_off")));

    /**
     * The registry path has no underscores, unlike the constant's name, so lookups by path must
     * use "falsitywindowbreak".
     */
    public static final RegistryObject<SoundEvent> FALSITY_WINDOW_BREAK =
            SOUNDS.register("falsitywindowbreak", () -> SoundEvent.m_262824_(new ResourceLocation("falsity",
                    "falsitywindowbreak")));

    public static final RegistryObject<SoundEvent> BONE_CRACK =
            SOUNDS.register("bone_crack", () -> SoundEvent.m_262824_(new ResourceLocation("falsity",
                    "bone_crack")));

    public static final RegistryObject<SoundEvent> FALSITY_ANOMALY_SCREAMING =
            SOUNDS.register("falsity_anomaly_screaming", () -> SoundEvent.m_262824_(new ResourceLocation("falsity",
                    "falsity_anomaly_screaming")));

    public static final RegistryObject<SoundEvent> FALSITY_ANOMALY_SCREAM1 =
            SOUNDS.register("falsity_anomaly_scream1", () -> SoundEvent.m_262824_(new ResourceLocation("falsity",
                    "falsity_anomaly_scream1")));

    public static final RegistryObject<SoundEvent> FALSITY_MONSTER_CHASE =
            SOUNDS.register("falsity_monster_chase", () -> SoundEvent.m_262824_(new ResourceLocation("falsity",
                    "falsity_monster_chase")));

    public static final RegistryObject<SoundEvent> FALSITY_MUSIC1 =
            SOUNDS.register("falsity_music1", () -> SoundEvent.m_262824_(new ResourceLocation("falsity",
                    "falsity_music1")));
    public static final RegistryObject<SoundEvent> FALSITY_MUSIC =
            SOUNDS.register("falsity_music", () -> SoundEvent.m_262824_(new ResourceLocation("falsity",
                    "falsity_music")));
    public static final RegistryObject<SoundEvent> WELCOME =
            SOUNDS.register("welcome", () -> SoundEvent.m_262824_(new ResourceLocation("falsity",
                    "welcome")));

    public static final RegistryObject<SoundEvent> FALSITY_OPEN_BOX =
            SOUNDS.register("falsity_open_box", () -> SoundEvent.m_262824_(new ResourceLocation("falsity",
                    "falsity_open_box")));

    /**
     * Static initializers run in textual order, so this must stay below SOUNDS. Moved above it,
     * registerVoiceLines would find SOUNDS still null.
     */
    public static final Map<String, RegistryObject<SoundEvent>> VOICE_LINES = registerVoiceLines();

    private ModSounds() {
    }

    private static Map<String, RegistryObject<SoundEvent>> registerVoiceLines() {
        Map<String, RegistryObject<SoundEvent>> voiceLines = new LinkedHashMap<>();
        for (int index = 1; index <= PACKAGED_VOICE_LINE_COUNT; index++) {
            // %03d zero-pads to three digits: index 7 gives "voice_line_007" and 643 gives
            // "voice_line_643". Indexes past 999 would produce four digits.
            String id = String.format("voice_line_%03d", index);
            // id is a fresh effectively-final local on each pass, so each supplier captures its
            // own id rather than the last one.
            voiceLines.put(id, SOUNDS.register(id, () -> SoundEvent.m_262824_(new ResourceLocation("falsity", id))));
        }
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // LinkedHashMap's numeric order is not carried over. Callers should look entries up by id
        // rather than rely on iteration order.
        return Map.copyOf(voiceLines);
    }
}
