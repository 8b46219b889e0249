package com.selnotor.falsity.client.model;

import com.selnotor.falsity.client.renderer.FalsityLayeredTextures;
import com.selnotor.falsity.client.renderer.FalsityRenderState;
import com.selnotor.falsity.entity.CardboardBoxEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for the cardboard box entity; only the texture varies, taken from the shared
 * render color rather than from the entity.
 */
public class CardboardBoxModel extends GeoModel<CardboardBoxEntity> {
    @Override public ResourceLocation getModelResource(CardboardBoxEntity entity) { return new ResourceLocation("falsity", "geo/falsity_cardboard_box.geo.json"); }
    /**
     * The entity argument is unused, so every box drawn in one pass gets the same current color.
     */
    @Override public ResourceLocation getTextureResource(CardboardBoxEntity entity) { return FalsityLayeredTextures.cardboard(FalsityRenderState.color()); }
    @Override public ResourceLocation getAnimationResource(CardboardBoxEntity entity) { return new ResourceLocation("falsity", "animations/falsity_cardboard_box.animation.json"); }
}
