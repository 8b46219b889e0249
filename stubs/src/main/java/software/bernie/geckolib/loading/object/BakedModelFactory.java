// Stand-in for the host class software.bernie.geckolib.loading.object.BakedModelFactory: only the members the mod uses, with plain working bodies.
package software.bernie.geckolib.loading.object;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

// Baking geometry into models is GeckoLib's renderer's work, which this stand-in does not rebuild; it
// keeps the factories registered per namespace and the one question a renderer would ask them.
public interface BakedModelFactory {
    void bakeModel(ResourceLocation modelResource);

    static void register(String namespace, BakedModelFactory factory) {
        Factories.BY_NAMESPACE.put(namespace, factory);
    }

    static BakedModelFactory getForNamespace(String namespace) {
        // An unregistered namespace gives null, where GeckoLib returns its default factory.
        return Factories.BY_NAMESPACE.get(namespace);
    }

    final class Factories {
        private static final Map<String, BakedModelFactory> BY_NAMESPACE = new ConcurrentHashMap<>();

        private Factories() {
        }
    }
}
