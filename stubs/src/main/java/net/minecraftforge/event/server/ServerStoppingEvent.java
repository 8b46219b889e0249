// Stand-in for the host class net.minecraftforge.event.server.ServerStoppingEvent: only the members the mod uses, with plain working bodies.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends net.minecraftforge.eventbus.api.Event {
    private final MinecraftServer server;

    public ServerStoppingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
