// Stand-in for the host class net.minecraftforge.event.entity.EntityAttributeCreationEvent: only the members the mod uses, with plain working bodies.
package net.minecraftforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public class EntityAttributeCreationEvent extends net.minecraftforge.eventbus.api.Event {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> sink;

    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> sink) {
        this.sink = sink;
    }

    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        // Forge instead rejects types with vanilla defaults and lets a later mod entry overwrite.
        if (sink.containsKey(type)) {
            throw new IllegalStateException("Duplicate DefaultAttributes entry: " + type);
        }
        sink.put(type, supplier);
    }
}
