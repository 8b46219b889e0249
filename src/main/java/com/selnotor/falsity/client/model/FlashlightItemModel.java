/*
 * GeckoLib model for the flashlight item. Each of the three methods returns one fixed resource
 * location in the falsity namespace and ignores the animatable it is given.
 */
package com.selnotor.falsity.client.model;

import com.selnotor.falsity.item.FlashlightItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FlashlightItemModel extends GeoModel<FlashlightItem> {
    @Override public ResourceLocation getModelResource(FlashlightItem animatable) { return new ResourceLocation("falsity", "geo/flashlight.geo.json"); }
    @Override public ResourceLocation getTextureResource(FlashlightItem animatable) { return new ResourceLocation("falsity", "textures/item/flashlight_item_texture.png"); }
    @Override public ResourceLocation getAnimationResource(FlashlightItem animatable) { return new ResourceLocation("falsity", "animations/flashlight.animation.json"); }
}
