/*
 * Supplies an attribute set for each of the five entity types in ModEntities when Forge fires its
 * attribute creation event on the mod bus.
 */
package com.selnotor.falsity.registry;

import com.selnotor.falsity.entity.CardboardBoxEntity;
import com.selnotor.falsity.entity.FalsityAnomalyBreakerEntity;
import com.selnotor.falsity.entity.FalsityAnomalyEntity;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.entity.FalsityStalkerEntity;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The annotation subscribes the static method below to the mod event bus on its own, so no
 * listener has to be added by hand.
 */
@Mod.EventBusSubscriber(modid = "falsity", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModEventHandlers {
    private ModEventHandlers() {}

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each call pairs a registered type with the builder from its own class's
        // createAttributes. A living type added to ModEntities needs a matching line here, or it
        // gets no attributes.
        event.put(ModEntities.FALSITY_BALL.get(), FalsityBallEntity.createAttributes().m_22265_());
        event.put(ModEntities.FALSITY_ANOMALY.get(), FalsityAnomalyEntity.createAttributes().m_22265_());
        event.put(ModEntities.FALSITY_ANOMALY_BREAKER.get(), FalsityAnomalyBreakerEntity.createAttributes().m_22265_());
        event.put(ModEntities.FALSITY_STALKER.get(), FalsityStalkerEntity.createAttributes().m_22265_());
        event.put(ModEntities.CARDBOARD_BOX.get(), CardboardBoxEntity.createAttributes().m_22265_());
    }
}
