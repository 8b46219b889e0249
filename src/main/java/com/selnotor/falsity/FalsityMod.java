/*
 * Mod entry point. Its constructor wires the item, entity, sound and creative tab registers to the
 * mod event bus, then initializes GeckoLib. It also registers the client mesh factory on the
 * client side only, sets up the network and registers the common config spec.
 */
package com.selnotor.falsity;

import com.selnotor.falsity.client.FalsityPolyMeshClientBootstrap;
import com.selnotor.falsity.config.FalsityConfig;
import com.selnotor.falsity.network.ModNetwork;
import com.selnotor.falsity.registry.ModCreativeTabs;
import com.selnotor.falsity.registry.ModEntities;
import com.selnotor.falsity.registry.ModItems;
import com.selnotor.falsity.registry.ModSounds;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.bernie.geckolib.GeckoLib;

@Mod(FalsityMod.MOD_ID)
public class FalsityMod {
    public static final String MOD_ID = "falsity";
    /**
     * With no argument, LogManager names the logger after this class.
     */
    public static final Logger LOGGER = LogManager.getLogger();

    public FalsityMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItems.ITEMS.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModSounds.SOUNDS.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        GeckoLib.initialize();
        // The nested lambda defers loading the client bootstrap class until the client side is
        // confirmed, keeping client-only code off a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FalsityPolyMeshClientBootstrap.registerFactory());
        ModNetwork.register();
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, FalsityConfig.COMMON_SPEC);
    }
}
