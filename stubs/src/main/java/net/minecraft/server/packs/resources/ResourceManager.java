// Stand-in for the host class net.minecraft.server.packs.resources.ResourceManager: only the members the mod uses, with plain working bodies.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

// Reads assets/<namespace>/<path> from the classpath, where the mod's resources are.
public class ResourceManager {
    private final ClassLoader loader;

    public ResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    public Optional<Resource> m_213713_(ResourceLocation location) {
        URL url = this.loader.getResource(assetPath(location));
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    public InputStream m_215595_(ResourceLocation location) throws IOException {
        Optional<Resource> resource = m_213713_(location);
        if (resource.isEmpty()) {
            throw new FileNotFoundException(location.toString());
        }
        return resource.get().open();
    }

    private static String assetPath(ResourceLocation location) {
        return "assets/" + location.m_135827_() + "/" + location.m_135815_();
    }
}
