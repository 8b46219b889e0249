package com.selnotor.falsity.client;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.loading.object.BakedModelFactory;

/**
 * Model baking belongs to GeckoLib's renderer, which the stand-in does not rebuild; this factory only
 * claims the "falsity" namespace so its poly-mesh models are handed to it.
 */
public final class FalsityPolyMeshBakedModelFactory implements BakedModelFactory {
    /**
     * Empty body: a call bakes nothing and leaves no state behind, whatever resource it gets.
     */
    @Override
    public void bakeModel(ResourceLocation modelResource) {
    }
}
