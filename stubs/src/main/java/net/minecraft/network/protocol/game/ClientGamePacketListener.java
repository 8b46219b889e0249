// Stand-in for the host class net.minecraft.network.protocol.game.ClientGamePacketListener: only the members the mod uses, with plain working bodies.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
