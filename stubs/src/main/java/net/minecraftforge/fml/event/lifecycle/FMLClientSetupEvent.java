// Stand-in for the host class net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: only the members the mod uses, with plain working bodies.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

public class FMLClientSetupEvent extends net.minecraftforge.eventbus.api.Event {
    /** The host posts this event on the client thread, so the work runs right away. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
