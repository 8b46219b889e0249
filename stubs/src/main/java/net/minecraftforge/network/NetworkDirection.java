// Stand-in for the host class net.minecraftforge.network.NetworkDirection: only the members the mod uses, with plain working bodies.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT
}
