// Stand-in for the host class net.minecraft.world.entity.ai.goal.LookAtPlayerGoal: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

// Now and then looks at the nearest entity of the class within range, for 40 to 80 ticks.
public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;
    private Entity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().m_188501_() >= 0.02F) {
            return false;
        }
        // The mob's attack target gets no preference here; the game's goal looks at that target
        // whenever one is set.
        Entity nearest = null;
        double best = (double) lookDistance * lookDistance;
        for (Entity e : mob.m_9236_().m_6443_(lookAtType, mob.m_20191_().m_82400_(lookDistance), e -> e != mob && e.m_6084_())) {
            double d = mob.m_20280_(e);
            if (d <= best) {
                best = d;
                nearest = e;
            }
        }
        lookAt = nearest;
        return lookAt != null;
    }

    @Override
    public boolean canContinueToUse() {
        return lookAt != null && lookAt.m_6084_() && mob.m_20280_(lookAt) <= (double) lookDistance * lookDistance && lookTime > 0;
    }

    @Override
    public void start() {
        lookTime = 40 + mob.getRandom().m_188503_(40);
    }

    @Override
    public void stop() {
        lookAt = null;
    }

    @Override
    public void tick() {
        if (lookAt != null && lookAt.m_6084_()) {
            mob.m_21563_().m_24960_(lookAt, 10.0F, 40.0F);
            lookTime--;
        }
    }
}
