// Stand-in for the host class net.minecraft.network.syncher.EntityDataSerializer: only the members the mod uses, with plain working bodies.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    String name();
}
