// Stand-in for the host class net.minecraft.world.entity.ai.attributes.DefaultAttributes: only the members the host needs, with plain working bodies.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    // The player's own supplier; the mod's come from EntityAttributeCreationEvent (standin.ModLoading.ATTRIBUTES).
    public static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    public static AttributeSupplier get(EntityType<?> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : standin.ModLoading.ATTRIBUTES.get(type);
    }
}
