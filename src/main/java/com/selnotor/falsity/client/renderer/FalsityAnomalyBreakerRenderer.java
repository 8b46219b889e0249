/*
 * GeckoLib renderer for the anomaly breaker, built on FalsityAnomalyBreakerModel. It returns a
 * white render color, so any variation comes only from the texture picked via FalsityRenderState.
 * It passes the entity's own yaw through to the base render after giving 2.0 on each axis to
 * m_85841_, between m_85836_ and m_85849_.
 */
package com.selnotor.falsity.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selnotor.falsity.client.model.FalsityAnomalyBreakerModel;
import com.selnotor.falsity.entity.FalsityAnomalyBreakerEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class FalsityAnomalyBreakerRenderer extends GeoEntityRenderer<FalsityAnomalyBreakerEntity> {
    /**
     * f_114477_ gets 3.3, larger than the 2.7 FalsityAnomalyRenderer sets, even though both apply
     * the same 2.0 values.
     */
    public FalsityAnomalyBreakerRenderer(EntityRendererProvider.Context context) { super(context, new FalsityAnomalyBreakerModel()); this.f_114477_ = 3.3f; }

    @Override
    public Color getRenderColor(FalsityAnomalyBreakerEntity entity, float partialTicks, int packedLight) {
        return Color.WHITE;
    }
    
    @Override
    public void m_7392_(FalsityAnomalyBreakerEntity entity, float entityYaw, float partialTicks, PoseStack stack, MultiBufferSource source, int packedLight) {
        stack.m_85836_();
        stack.m_85841_(2.0f, 2.0f, 2.0f);
        super.m_7392_(entity, entityYaw, partialTicks, stack, source, packedLight);
        stack.m_85849_();
    }
}
