// Stand-in for the host class software.bernie.geckolib.renderer.GeoEntityRenderer: only the members the mod uses, with plain working bodies.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;

// Draws nothing: each frame it asks the model for its resources, runs the animation controllers
// and asks a buffer for the texture's render type.
public class GeoEntityRenderer<T extends net.minecraft.world.entity.Entity & software.bernie.geckolib.core.animatable.GeoAnimatable> extends EntityRenderer<T> {
    protected final GeoModel<T> model;
    private ResourceLocation lastModelResource;
    private ResourceLocation lastAnimationResource;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return this.model;
    }

    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.WHITE;
    }

    @Override
    public ResourceLocation m_5478_(T animatable) {
        return this.model.getTextureResource(animatable);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // Resources are only recorded for the last...() getters; GeckoLib loads and bakes the
        // model here, which never happens in this stub.
        this.lastModelResource = this.model.getModelResource(entity);
        this.lastAnimationResource = this.model.getAnimationResource(entity);
        AnimatableManager<T> manager = entity.getAnimatableInstanceCache().getManagerForId(entity.m_19879_());
        // The state gets only the partial tick; GeckoLib also passes limb swing and whether the
        // entity moves.
        manager.handleAnimations(new AnimationState<>(entity, partialTick));
        getRenderColor(entity, partialTick, packedLight);
        bufferSource.m_6299_(RenderType.m_110458_(m_5478_(entity)));
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    public ResourceLocation lastModelResource() {
        return this.lastModelResource;
    }

    public ResourceLocation lastAnimationResource() {
        return this.lastAnimationResource;
    }
}
