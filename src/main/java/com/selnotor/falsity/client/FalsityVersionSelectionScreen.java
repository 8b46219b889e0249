/*
 * Empty hooks: queue and clientTick are called from the packet handler and from every client tick,
 * but both bodies do nothing.
 */
package com.selnotor.falsity.client;

import net.minecraftforge.event.TickEvent;

public final class FalsityVersionSelectionScreen {
    private FalsityVersionSelectionScreen() {
    }

    public static void queue(String currentVariant) {
        // Intencionalmente vacio.
    }

    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Intencionalmente vacio.
    }
}
