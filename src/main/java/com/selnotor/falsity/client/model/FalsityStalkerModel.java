/*
 * GeckoLib model for the stalker entity. It returns fixed geometry, texture and animation
 * locations in the falsity namespace, so every stalker gets the same three resources and none of
 * them depends on the entity passed in.
 */
package com.selnotor.falsity.client.model;

import com.selnotor.falsity.entity.FalsityStalkerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FalsityStalkerModel extends GeoModel<FalsityStalkerEntity> {
    @Override public ResourceLocation getModelResource(FalsityStalkerEntity entity) { return new ResourceLocation("falsity", "geo/falsity_anomaly_stalker.geo.json"); }
    @Override public ResourceLocation getTextureResource(FalsityStalkerEntity entity) { return new ResourceLocation("falsity", "textures/entity/falsity/falsity_anomaly_stalker.png"); }
    @Override public ResourceLocation getAnimationResource(FalsityStalkerEntity entity) { return new ResourceLocation("falsity", "animations/falsity_anomaly_stalker.animation.json"); }
}
