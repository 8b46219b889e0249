/*
 * GeckoLib model for the anomaly breaker entity. It supplies the shared monster geometry and
 * animation files, and a texture that FalsityLayeredTextures.monster picks from the color
 * FalsityRenderState holds when GeckoLib asks for it. None of the three resources depends on the
 * entity that is passed in.
 */
package com.selnotor.falsity.client.model;

import com.selnotor.falsity.client.renderer.FalsityLayeredTextures;
import com.selnotor.falsity.client.renderer.FalsityRenderState;
import com.selnotor.falsity.entity.FalsityAnomalyBreakerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FalsityAnomalyBreakerModel extends GeoModel<FalsityAnomalyBreakerEntity> {
    @Override public ResourceLocation getModelResource(FalsityAnomalyBreakerEntity entity) { return new ResourceLocation("falsity", "geo/falsity_monster.geo.json"); }
    /**
     * The result follows whatever FalsityRenderState.color() returns at call time, so two breakers
     * rendered under the same state get the same texture.
     */
    @Override public ResourceLocation getTextureResource(FalsityAnomalyBreakerEntity entity) { return FalsityLayeredTextures.monster(FalsityRenderState.color()); }
    @Override public ResourceLocation getAnimationResource(FalsityAnomalyBreakerEntity entity) { return new ResourceLocation("falsity", "animations/falsity_monster.animation.json"); }
}
