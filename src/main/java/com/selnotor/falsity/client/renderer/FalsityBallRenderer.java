/*
 * Renders the live ball entity through PolyMeshAnomalyRenderer, supplying its mesh, expression
 * texture, animation file and animation name. Each render samples a visual pose from
 * FalsityVisualDynamics and keeps it in activeVisualPose only while the parent render runs, so
 * that applyEntityModelTransform can add pitch and squash.
 */
package com.selnotor.falsity.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selnotor.falsity.entity.FalsityBallEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class FalsityBallRenderer extends PolyMeshAnomalyRenderer<FalsityBallEntity> {
    private static final float FALSITY_FORWARD_TILT = -10.0f;

    /**
     * Set only during m_7392_ and null at any other time, in which case applyEntityModelTransform
     * does nothing.
     */
    private FalsityVisualDynamics.VisualPose activeVisualPose;

    public FalsityBallRenderer(EntityRendererProvider.Context context) {
        super(
                context,
                falsity -> new ResourceLocation("falsity", "meshes/falsity_mesh_ball.geo.json"),
                falsity -> FalsityLayeredTextures.expression(falsity.getEmotionalState(), falsity.getCompanionTintColor()),
                falsity -> new ResourceLocation("falsity", "animations/falsity_ball.animation.json"),
                falsity -> normalizeAnimation(falsity.getClientAnimationName()),
                0.18f,
                0.04375f,
                true,
                0.0f,
                false
        );
    }

    @Override
    public void m_7392_(FalsityBallEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // Doubles the whole entity's size before the parent render; the paired poseStack call in
        // finally undoes this even if rendering throws.
        poseStack.m_85841_(2.0f, 2.0f, 2.0f);

        activeVisualPose = FalsityVisualDynamics.sample(entity, entityYaw, partialTicks);
        FalsityRenderState.updateColor(entity.getCompanionTintColor());
        try {
            // The sampled yaw replaces entityYaw for the parent render.
            super.m_7392_(entity, activeVisualPose.yaw(), partialTicks, poseStack, buffer, packedLight);
        } finally {
            activeVisualPose = null;
            poseStack.m_85849_();
        }
    }

    @Override
    protected int getRenderColor(FalsityBallEntity entity) {
        return 0xFFFFFFFF;
    }

    @Override
    protected boolean isFullBright(FalsityBallEntity entity) {
        return true;
    }

    @Override
    protected void applyEntityModelTransform(FalsityBallEntity entity, float partialTick, PoseStack poseStack) {
        if (activeVisualPose == null) {
            return;
        }
        // Sampled pitch plus a fixed -10 degree tilt about X, so a pitch of 5 gives -5 degrees. X
        // and Z share the radial scale, and Y uses the vertical one.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(activeVisualPose.pitch() + FALSITY_FORWARD_TILT));
        float radialSquash = activeVisualPose.radialScale();
        poseStack.m_85841_(radialSquash, activeVisualPose.verticalScale(), radialSquash);
    }

    /**
     * Null, blank and "watching" all map to "idle"; any other name passes through unchanged.
     */
    private static String normalizeAnimation(String animationName) {
        if (animationName == null || animationName.isBlank() || "watching".equals(animationName)) {
            return "idle";
        }
        return animationName;
    }
}
