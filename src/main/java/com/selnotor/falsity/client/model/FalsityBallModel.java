/*
 * GeckoLib model for the ball entity. Geometry and animation are fixed files, while each call
 * builds the texture path from that entity's state.
 */
package com.selnotor.falsity.client.model;

import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.world.CompanionIdentity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FalsityBallModel extends GeoModel<FalsityBallEntity> {
    @Override public ResourceLocation getModelResource(FalsityBallEntity entity) { return new ResourceLocation("falsity", "geo/falsity_ball.geo.json"); }
    /**
     * CompanionIdentity.expressionPath combines the entity's companion variant and emotional
     * state, so each ball can show its own variant and expression.
     */
    @Override public ResourceLocation getTextureResource(FalsityBallEntity entity) { return new ResourceLocation("falsity", CompanionIdentity.expressionPath(entity.getCompanionVariant(), entity.getEmotionalState())); }
    @Override public ResourceLocation getAnimationResource(FalsityBallEntity entity) { return new ResourceLocation("falsity", "animations/falsity_ball.animation.json"); }
}
