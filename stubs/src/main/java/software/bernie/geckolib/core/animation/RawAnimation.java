// Stand-in for the host class software.bernie.geckolib.core.animation.RawAnimation: only the members the mod uses, with plain working bodies.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        this.stages.add(new Stage(animationName, false));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        this.stages.add(new Stage(animationName, true));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return this.stages;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (Stage stage : this.stages) {
            if (out.length() > 0) out.append(" then ");
            out.append(stage.loop() ? "loop " : "play ").append(stage.animationName());
        }
        return out.toString();
    }

    /**
     * GeckoLib stages carry a loop type and extra wait ticks; here a stage only plays once or
     * loops.
     */
    public record Stage(String animationName, boolean loop) {
    }
}
