// Stand-in for the host class net.minecraft.world.entity.EntityDimensions: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity;

public class EntityDimensions {
    public final float width;
    public final float height;

    public EntityDimensions(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static EntityDimensions m_20395_(float width, float height) {
        return new EntityDimensions(width, height);
    }

    @Override
    public String toString() {
        return "EntityDimensions w=" + width + ", h=" + height;
    }
}
