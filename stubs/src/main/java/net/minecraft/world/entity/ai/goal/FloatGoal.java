// Stand-in for the host class net.minecraft.world.entity.ai.goal.FloatGoal: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

// Swims up while in water or lava.
public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return mob.m_20069_() || mob.m_20077_();
    }

    @Override
    public void tick() {
        // Lifts every tick, while the real goal jumps at random.
        mob.m_20334_(mob.m_20184_().f_82479_, Math.max(mob.m_20184_().f_82480_, 0.04D), mob.m_20184_().f_82481_);
    }
}
