/*
 * Immutable holder of the optional sound a synthesis produced; it is empty when no sound is
 * available.
 */
package com.selnotor.falsity.ai.tts;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class TTSResult {
    private final Optional<ResourceLocation> sound;

    public TTSResult(Optional<ResourceLocation> sound) {
        this.sound = sound;
    }

    public Optional<ResourceLocation> sound() {
        return sound;
    }
}
