// Stand-in for the host class net.minecraft.server.network.ServerGamePacketListenerImpl: only the members the mod uses, with plain working bodies.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import standin.Terminal;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        player.m_7678_(x, y, z, yRot, xRot);
    }

    public void m_9829_(Packet<?> packet) {
        // Only stop-sound packets do anything here, printing a line, while the game's listener
        // sends every packet to the client.
        if (packet instanceof ClientboundStopSoundPacket stop) {
            Terminal.print("[sound-stop] " + (stop.getName() == null ? "*" : stop.getName())
                    + (stop.getSource() == null ? "" : " (" + stop.getSource() + ")"));
        }
    }
}
