// Stand-in for the host class net.minecraft.client.sounds.SoundManager: only the members the mod uses, with plain working bodies.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

// Records and prints what is played; there is no audio mixing.
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public synchronized void m_120367_(SoundInstance sound) {
        this.played.add(sound);
        standin.Terminal.print("[sound] " + sound.getLocation());
    }

    public synchronized List<SoundInstance> played() {
        return new ArrayList<>(this.played);
    }
}
