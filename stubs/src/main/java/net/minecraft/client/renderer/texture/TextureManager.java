// Stand-in for the host class net.minecraft.client.renderer.texture.TextureManager: only the members the mod uses, with plain working bodies.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

// Keeps the textures registered under their locations until they are released.
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new LinkedHashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();

    public synchronized void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = this.byPath.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public synchronized ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int count = this.prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft", "dynamic/" + name + "_" + count);
        register(location, texture);
        return location;
    }

    // A texture drawn from a file is loaded under its location on first use.
    public synchronized AbstractTexture getTexture(ResourceLocation location) {
        // The placeholder reads no file, unlike the game, which loads the image from resources.
        return this.byPath.computeIfAbsent(location, FileTexture::new);
    }

    public synchronized void m_118513_(ResourceLocation location) {
        AbstractTexture texture = this.byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    public synchronized boolean isRegistered(ResourceLocation location) {
        return this.byPath.containsKey(location);
    }

    public synchronized Map<ResourceLocation, AbstractTexture> registered() {
        return new LinkedHashMap<>(this.byPath);
    }

    private static final class FileTexture extends AbstractTexture {
        private final ResourceLocation location;

        private FileTexture(ResourceLocation location) {
            this.location = location;
        }

        @Override
        public String toString() {
            return "FileTexture[" + this.location + "]";
        }
    }
}
