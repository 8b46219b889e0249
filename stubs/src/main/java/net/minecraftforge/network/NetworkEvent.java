// Stand-in for the host class net.minecraftforge.network.NetworkEvent: only the members the mod uses, with plain working bodies.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        /** Host-internal: made by SimpleChannel on the receiving side's thread. */
        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The player who sent the packet, on the server side; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** The handler already runs on the receiving side's main thread, so the work runs now. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }
    }
}
