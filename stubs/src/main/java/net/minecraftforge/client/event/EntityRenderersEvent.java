// Stand-in for the host class net.minecraftforge.client.event.EntityRenderersEvent: only the members the mod uses, with plain working bodies.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderersEvent extends net.minecraftforge.eventbus.api.Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
            synchronized (PROVIDERS) {
                PROVIDERS.put(entityType, provider);
            }
        }

        // What the game builds its entity renderers from.
        public static Map<EntityType<?>, EntityRendererProvider<?>> providers() {
            synchronized (PROVIDERS) {
                return new LinkedHashMap<>(PROVIDERS);
            }
        }
    }
}
