// Stand-in for the host class net.minecraft.world.entity.ai.control.MoveControl: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    private final Mob mob;
    private boolean hasWanted;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private double speedModifier;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }

    public boolean hasWanted() {
        return hasWanted;
    }

    // One straight horizontal step toward the wanted point at speed x movement speed blocks per
    // tick, facing the way it walks; no pathfinding.
    public void tick() {
        if (!hasWanted) {
            return;
        }
        hasWanted = false;
        double dx = wantedX - mob.m_20185_();
        double dz = wantedZ - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        double step = speedModifier * mob.m_21133_(Attributes.f_22279_);
        if (distance < 1.0E-4D || step <= 0.0D) {
            return;
        }
        double scale = Math.min(step, distance) / distance;
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        mob.m_146922_(yaw);
        mob.m_5618_(yaw);
        // Moves the mob directly and never jumps, while the real control only sets speed and
        // forward input for travel.
        mob.m_6478_(MoverType.SELF, new Vec3(dx * scale, 0.0D, dz * scale));
    }
}
