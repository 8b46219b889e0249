// Stand-in for the host class net.minecraft.client.resources.sounds.SoundInstance: only the members the mod uses, with plain working bodies.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    float getVolume();

    float getPitch();
}
