// Stand-in for the host class software.bernie.geckolib.core.animation.AnimationController: only the members the mod uses, with plain working bodies.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final int transitionLength;
    private final AnimationStateHandler<T> stateHandler;
    private RawAnimation currentAnimation;
    private PlayState playState = PlayState.STOP;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return this.name;
    }

    public int getTransitionLength() {
        return this.transitionLength;
    }

    public RawAnimation getCurrentRawAnimation() {
        return this.currentAnimation;
    }

    public PlayState getPlayState() {
        return this.playState;
    }

    public void setAnimation(RawAnimation animation) {
        this.currentAnimation = animation;
    }

    // Asks the mod's handler which animation plays now.
    public PlayState process(AnimationState<T> state) {
        state.withController(this);
        // Only the handler runs; the keyframe, transition and sound or particle work GeckoLib's
        // controller does each frame never happens here.
        this.playState = this.stateHandler.handle(state);
        return this.playState;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
