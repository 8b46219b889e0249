// Stand-in for the host class software.bernie.geckolib.renderer.GeoItemRenderer: only the members the mod uses, with plain working bodies.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

// Draws nothing: each frame it asks the model for its resources and runs the item's controllers.
public class GeoItemRenderer<T extends net.minecraft.world.item.Item & software.bernie.geckolib.core.animatable.GeoAnimatable> extends BlockEntityWithoutLevelRenderer {
    protected final GeoModel<T> model;

    public GeoItemRenderer(GeoModel<T> model) {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return this.model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void m_108829_(ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        T animatable = (T) stack.m_41720_();
        this.model.getModelResource(animatable);
        this.model.getAnimationResource(animatable);
        AnimatableInstanceCache cache = animatable.getAnimatableInstanceCache();
        // Managers are keyed by the stack object's identity hash, so a copied stack gets new
        // controllers, where GeckoLib uses an id stored on the stack; partial tick is always 0.
        AnimatableManager<T> manager = cache.getManagerForId(System.identityHashCode(stack));
        manager.handleAnimations(new AnimationState<>(animatable, 0.0F));
        bufferSource.m_6299_(RenderType.m_110458_(this.model.getTextureResource(animatable)));
    }
}
