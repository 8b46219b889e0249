/*
 * Client-only mod-bus setup. It registers renderer factories for five entity types and, during
 * client setup, registers the PolyMesh factory and queues the voice warmup.
 * FalsityPolyMeshClientBootstrap.registerFactory runs both when the class loads and again in
 * clientSetup, so it is called twice per launch.
 */
package com.selnotor.falsity.client;

import com.selnotor.falsity.client.renderer.CardboardBoxRenderer;
import com.selnotor.falsity.client.renderer.FalsityAnomalyBreakerRenderer;
import com.selnotor.falsity.client.renderer.FalsityAnomalyRenderer;
import com.selnotor.falsity.client.renderer.FalsityBallRenderer;
import com.selnotor.falsity.client.renderer.FalsityStalkerRenderer;
import com.selnotor.falsity.registry.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registered on the MOD bus and only on the physical client, so neither handler runs on a
 * dedicated server.
 */
@Mod.EventBusSubscriber(modid = "falsity", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {
    static {
        // Runs at class load, before either event handler fires.
        FalsityPolyMeshClientBootstrap.registerFactory();
    }

    private ClientSetup() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each entry resolves the registered entity type with get() and pairs it with a renderer
        // constructor used as the factory.
        event.registerEntityRenderer(ModEntities.FALSITY_BALL.get(), FalsityBallRenderer::new);
        event.registerEntityRenderer(ModEntities.FALSITY_ANOMALY.get(), FalsityAnomalyRenderer::new);
        event.registerEntityRenderer(ModEntities.FALSITY_ANOMALY_BREAKER.get(), FalsityAnomalyBreakerRenderer::new);
        event.registerEntityRenderer(ModEntities.FALSITY_STALKER.get(), FalsityStalkerRenderer::new);
        event.registerEntityRenderer(ModEntities.CARDBOARD_BOX.get(), CardboardBoxRenderer::new);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        FalsityPolyMeshClientBootstrap.registerFactory();
        // enqueueWork defers warmupVoice to the main client thread instead of running it inside
        // the setup event handler.
        event.enqueueWork(ClientPacketHandlers::warmupVoice);
    }
}
