// Stand-in for the host class net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: only the members the mod uses, with plain working bodies.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static volatile FMLJavaModLoadingContext current;
    private final IEventBus modEventBus;

    private FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
    }

    /** Host-internal: set by the loader while it constructs the mod, null otherwise. */
    public static void setCurrent(IEventBus modEventBus) {
        current = modEventBus == null ? null : new FMLJavaModLoadingContext(modEventBus);
    }

    public static FMLJavaModLoadingContext get() {
        if (current == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return current;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
