/*
 * Mutable synthesis input whose defaults make an unset request usable.
 */
package com.selnotor.falsity.ai.tts;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class TTSRequest {
    public String text = "";
    public String companionVariant = "falsity";
    public VoiceProfile profile = new VoiceProfile();
    /**
     * NullTTSProvider returns this unchanged as its result sound.
     */
    public Optional<ResourceLocation> fallbackSound = Optional.empty();
}
