// Stand-in for the host class net.minecraft.world.entity.MobCategory: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity;

/**
 * Only three of the real enum's categories.
 */
public enum MobCategory {
    MONSTER,
    CREATURE,
    MISC;
}
