// Stand-in for the host class software.bernie.geckolib.core.animation.AnimationState: only the members the mod uses, with plain working bodies.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final float partialTick;
    private AnimationController<T> controller;

    /**
     * GeckoLib's state also carries limb swing, its amount and a moving flag; this stub keeps only
     * these two.
     */
    public AnimationState(T animatable, float partialTick) {
        this.animatable = animatable;
        this.partialTick = partialTick;
    }

    public T getAnimatable() {
        return this.animatable;
    }

    public float getPartialTick() {
        return this.partialTick;
    }

    public AnimationController<T> getController() {
        return this.controller;
    }

    AnimationState<T> withController(AnimationController<T> controller) {
        this.controller = controller;
        return this;
    }

    public void setAnimation(RawAnimation animation) {
        this.controller.setAnimation(animation);
    }

    public PlayState setAndContinue(RawAnimation animation) {
        setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
