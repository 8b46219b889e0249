/*
 * GeckoLib model for the ball item. Its texture follows an expression held per thread, not
 * anything stored on the item. A caller sets the expression with setRenderEmotion before rendering
 * and can drop it with clearRenderEmotion. getTextureResource then builds the expressions path
 * from that state's expressionTexture().
 */
package com.selnotor.falsity.client.model;

import com.selnotor.falsity.behavior.EmotionalState;
import com.selnotor.falsity.item.FalsityBallItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FalsityBallItemModel extends GeoModel<FalsityBallItem> {
    // Expression used for the texture of the item currently being rendered on this thread
    private static final ThreadLocal<EmotionalState> RENDER_EMOTION = ThreadLocal.withInitial(() -> EmotionalState.IDLE);

    /**
     * A null argument is stored as IDLE, so getTextureResource never reads a null state.
     */
    public static void setRenderEmotion(EmotionalState emotionalState) { RENDER_EMOTION.set(emotionalState == null ? EmotionalState.IDLE : emotionalState); }
    /**
     * Removing the value makes the next get on this thread fall back to the IDLE initial value
     * instead of keeping the last expression.
     */
    public static void clearRenderEmotion() { RENDER_EMOTION.remove(); }

    @Override public ResourceLocation getModelResource(FalsityBallItem entity) { return new ResourceLocation("falsity", "geo/falsity_ball_item.geo.json"); }
    @Override public ResourceLocation getTextureResource(FalsityBallItem entity) { return new ResourceLocation("falsity", "textures/entity/falsity/expressions/" + RENDER_EMOTION.get().expressionTexture() + ".png"); }
    @Override public ResourceLocation getAnimationResource(FalsityBallItem entity) { return new ResourceLocation("falsity", "animations/falsity_ball.animation.json"); }
}
