// Stand-in for the host class net.minecraft.world.entity.ai.control.LookControl: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    private boolean looking;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24960_(Entity target, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(target.m_20185_(), target.m_20188_(), target.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.looking = true;
    }

    // Turns the head toward the wanted point, at most yMaxRotSpeed degrees of yaw per tick.
    public void tick() {
        // With no target the head stays where it is; the game's look control instead turns it back
        // toward the body.
        if (!looking) {
            return;
        }
        looking = false;
        double dx = wantedX - mob.m_20185_();
        double dy = wantedY - mob.m_20188_();
        double dz = wantedZ - mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 1.0E-5D || Math.abs(dy) > 1.0E-5D) {
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
            mob.f_20885_ = rotateTowards(mob.f_20885_, yaw, yMaxRotSpeed);
            mob.m_146926_(rotateTowards(mob.m_146909_(), pitch, xMaxRotAngle));
        }
    }

    private static float rotateTowards(float from, float to, float maxDelta) {
        float delta = to - from;
        delta = delta % 360.0F;
        if (delta >= 180.0F) {
            delta -= 360.0F;
        }
        if (delta < -180.0F) {
            delta += 360.0F;
        }
        return from + Math.max(-maxDelta, Math.min(maxDelta, delta));
    }
}
