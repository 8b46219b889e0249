// Stand-in for the host class net.minecraftforge.registries.RegistryObject: only the members the mod uses, with plain working bodies.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        T current = value;
        if (current == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return current;
    }

    public ResourceLocation getId() {
        return id;
    }
}
