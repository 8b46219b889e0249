// Stand-in for the host class net.minecraft.network.protocol.Packet: only the members the mod uses, with plain working bodies.
package net.minecraft.network.protocol;

/** A message to the listener of type T; the stand-in's packets carry their data as plain fields. */
public interface Packet<T> {
}
