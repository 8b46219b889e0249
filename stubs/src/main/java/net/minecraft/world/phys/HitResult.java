// Stand-in for the host class net.minecraft.world.phys.HitResult: only the members the mod uses, with plain working bodies.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    // getType
    public abstract Type m_6662_();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY;
    }
}
