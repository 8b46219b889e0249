// Stand-in for the host class net.minecraftforge.registries.ForgeRegistry: the map behind IForgeRegistry (host-internal).
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final String name;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    public ForgeRegistry(String name, ResourceLocation defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        V value = key == null ? null : byId.get(key);
        return value != null || defaultKey == null ? value : byId.get(defaultKey);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return byValue.get(value);
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (value == null) {
            throw new IllegalArgumentException("Null value for " + key + " in registry " + name);
        }
        if (byId.containsKey(key)) {
            throw new IllegalStateException("Duplicate id " + key + " in registry " + name);
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Object registered twice in registry " + name + ": " + key + " and " + byValue.get(value));
        }
        byId.put(key, value);
        byValue.put(value, key);
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}
