// Stand-in for the host class net.minecraft.world.entity.MoverType: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity;

/**
 * Only one of the real enum's constants.
 */
public enum MoverType {
    SELF;
}
