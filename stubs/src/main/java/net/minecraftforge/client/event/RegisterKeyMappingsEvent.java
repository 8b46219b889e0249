// Stand-in for the host class net.minecraftforge.client.event.RegisterKeyMappingsEvent: only the members the mod uses, with plain working bodies.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    /**
     * A key that is already registered is skipped, unlike Forge, which appends it again.
     */
    public void register(KeyMapping key) {
        synchronized (REGISTERED) {
            if (!REGISTERED.contains(key)) {
                REGISTERED.add(key);
            }
        }
    }

    // The key mappings shown in the game's controls, as registered.
    public static List<KeyMapping> registered() {
        synchronized (REGISTERED) {
            return new ArrayList<>(REGISTERED);
        }
    }
}
