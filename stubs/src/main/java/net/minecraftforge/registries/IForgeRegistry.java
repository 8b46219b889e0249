// Stand-in for the host class net.minecraftforge.registries.IForgeRegistry: only the members the mod uses, with plain working bodies.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    /** The entry under that id; a defaulted registry gives its default entry for unknown ids, others null. */
    V getValue(ResourceLocation key);

    /** The id of that entry, or null when it is not registered. */
    ResourceLocation getKey(V value);

    /** Host-internal: adds an entry; an id may be used only once. */
    void register(ResourceLocation key, V value);
}
