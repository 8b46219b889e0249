// Stand-in for the host class software.bernie.geckolib.core.animation.AnimatableManager: only the members the mod uses, with plain working bodies.
package software.bernie.geckolib.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(this));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return this.controllers;
    }

    // Runs every controller's handler with this frame's state.
    public void handleAnimations(AnimationState<T> state) {
        for (AnimationController<T> controller : this.controllers.values()) {
            // Controllers run in registration order and only pick an animation; unlike GeckoLib,
            // no bones or keyframes are updated.
            controller.process(state);
        }
    }

    public static class ControllerRegistrar {
        private final AnimatableManager<?> manager;

        ControllerRegistrar(AnimatableManager<?> manager) {
            this.manager = manager;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) {
                ((Map) this.manager.controllers).put(controller.getName(), controller);
            }
            return this;
        }
    }
}
