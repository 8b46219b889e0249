package com.selnotor.falsity.client.model;

import com.selnotor.falsity.client.renderer.FalsityLayeredTextures;
import com.selnotor.falsity.client.renderer.FalsityRenderState;
import com.selnotor.falsity.entity.FalsityAnomalyEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for the plain anomaly; its geometry, animation and texture source are the same as
 * the breaker model's.
 */
public class FalsityAnomalyModel extends GeoModel<FalsityAnomalyEntity> {
    @Override public ResourceLocation getModelResource(FalsityAnomalyEntity entity) { return new ResourceLocation("falsity", "geo/falsity_monster.geo.json"); }
    /**
     * The texture is chosen from the shared render color rather than from any state of this
     * entity.
     */
    @Override public ResourceLocation getTextureResource(FalsityAnomalyEntity entity) { return FalsityLayeredTextures.monster(FalsityRenderState.color()); }
    @Override public ResourceLocation getAnimationResource(FalsityAnomalyEntity entity) { return new ResourceLocation("falsity", "animations/falsity_monster.animation.json"); }
}
