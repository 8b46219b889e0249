// Stand-in for the host class net.minecraft.core.Registry: only a type for registry keys here (the registries themselves are Forge's stand-in).
package net.minecraft.core;

public interface Registry<T> {
}
