// Stand-in for the host class net.minecraft.world.entity.ai.goal.RandomStrollGoal: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

// About once per interval ticks, walks to a random point up to 10 blocks away at the same height.
public class RandomStrollGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;
    private final int interval;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.interval = interval;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, 120);
    }

    @Override
    public boolean canUse() {
        if (mob.m_20159_() || mob.getRandom().m_188503_(interval) != 0) {
            return false;
        }
        // Any point in a ±10 square at this height, while the real goal picks a walkable spot.
        wantedX = mob.m_20185_() + mob.getRandom().m_188503_(21) - 10;
        wantedY = mob.m_20186_();
        wantedZ = mob.m_20189_() + mob.getRandom().m_188503_(21) - 10;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.m_21573_().m_26571_() && !mob.m_20159_();
    }

    @Override
    public void start() {
        mob.m_21573_().m_26519_(wantedX, wantedY, wantedZ, speedModifier);
    }

    @Override
    public void stop() {
        mob.m_21573_().m_26573_();
    }
}
