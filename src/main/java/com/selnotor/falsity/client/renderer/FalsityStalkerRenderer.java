package com.selnotor.falsity.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selnotor.falsity.client.model.FalsityStalkerModel;
import com.selnotor.falsity.entity.FalsityStalkerEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class FalsityStalkerRenderer extends GeoEntityRenderer<FalsityStalkerEntity> {
    /**
     * <p>{@code 0.0f} here controls only the entity shadow size.</p>
     */
    public FalsityStalkerRenderer(EntityRendererProvider.Context context) {
        super(context, new FalsityStalkerModel());
        // This field is the shadow radius; 0 means the stalker casts no shadow.
        this.f_114477_ = 0.0f;
    }

    /**
     * Renders the stalker 4 times larger.
     *
     * <p>The scale is visual-only and does not modify the entity AABB.</p>
     */
    @Override
    public void m_7392_(FalsityStalkerEntity entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The push/pop pair keeps the 4x scale from leaking into whatever is rendered after this
        // entity.
        poseStack.m_85836_();
        poseStack.m_85841_(4.0F, 4.0F, 4.0F);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }
}
