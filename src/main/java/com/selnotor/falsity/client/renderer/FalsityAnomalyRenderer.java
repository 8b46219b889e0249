/*
 * Entity renderer matching FalsityAnomalyBreakerRenderer except for the model and the 2.7 given to
 * f_114477_. It uses a white render color, passes the entity yaw through, and gives 2.0 on every
 * axis to m_85841_ between m_85836_ and m_85849_.
 */
package com.selnotor.falsity.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selnotor.falsity.client.model.FalsityAnomalyModel;
import com.selnotor.falsity.entity.FalsityAnomalyEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class FalsityAnomalyRenderer extends GeoEntityRenderer<FalsityAnomalyEntity> {
    public FalsityAnomalyRenderer(EntityRendererProvider.Context context) { super(context, new FalsityAnomalyModel()); this.f_114477_ = 2.7f; }

    @Override
    public Color getRenderColor(FalsityAnomalyEntity entity, float partialTicks, int packedLight) {
        // White keeps the tint neutral, so the monster's color comes from the texture
        // FalsityAnomalyModel picks.
        return Color.WHITE;
    }

    @Override
    public void m_7392_(FalsityAnomalyEntity entity, float entityYaw, float partialTicks, PoseStack stack, MultiBufferSource source, int packedLight) {
        stack.m_85836_();
        stack.m_85841_(2.0f, 2.0f, 2.0f);
        super.m_7392_(entity, entityYaw, partialTicks, stack, source, packedLight);
        stack.m_85849_();
    }
}
