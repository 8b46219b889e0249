/*
 * GeckoLib entity renderer that draws CardboardBoxModel with a white render color and always at
 * yaw 0. It passes 1.2 on all three axes to m_85841_, inside an m_85836_/m_85849_ pair that wraps
 * the base render.
 */
package com.selnotor.falsity.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selnotor.falsity.client.model.CardboardBoxModel;
import com.selnotor.falsity.entity.CardboardBoxEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class CardboardBoxRenderer extends GeoEntityRenderer<CardboardBoxEntity> {
    /**
     * f_114477_ is set to 0.36 here, the smallest value among these renderers.
     */
    public CardboardBoxRenderer(EntityRendererProvider.Context context) { super(context, new CardboardBoxModel()); this.f_114477_ = 0.36f; }

    @Override
    public Color getRenderColor(CardboardBoxEntity entity, float partialTicks, int packedLight) {
        // White leaves the texture chosen in CardboardBoxModel as the only source of color.
        return Color.WHITE;
    }

    @Override
    public void m_7392_(CardboardBoxEntity entity, float entityYaw, float partialTicks, PoseStack stack, MultiBufferSource source, int packedLight) {
        stack.m_85836_();
        stack.m_85841_(1.2f, 1.2f, 1.2f);
        // The box is always rendered with a fixed yaw
        super.m_7392_(entity, 0.0F, partialTicks, stack, source, packedLight);
        // This pairs with m_85836_ at the start, so the 1.2 values given to m_85841_ stay within
        // this call.
        stack.m_85849_();
    }

}
