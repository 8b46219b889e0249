// Stand-in for the host class net.minecraft.world.entity.ai.navigation.PathNavigation: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

// No pathfinding: the "path" is the straight line to the target, walked by the move control.
public class PathNavigation {
    private static final double REACHED = 0.5D;

    private final Mob mob;
    private boolean moving;
    private double targetX;
    private double targetY;
    private double targetZ;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speedModifier = speed;
        this.moving = true;
        // Always succeeds, while the real one returns false when no path is found.
        return true;
    }

    public boolean m_5624_(Entity entity, double speed) {
        return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed);
    }

    public void m_26573_() {
        moving = false;
    }

    public boolean m_26571_() {
        return !moving;
    }

    public void tick() {
        if (!moving) {
            return;
        }
        double dx = targetX - mob.m_20185_();
        double dz = targetZ - mob.m_20189_();
        if (dx * dx + dz * dz < REACHED * REACHED) {
            moving = false;
            return;
        }
        mob.m_21566_().m_6849_(targetX, targetY, targetZ, speedModifier);
    }
}
