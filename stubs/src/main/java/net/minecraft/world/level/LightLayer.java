// Stand-in for the host class net.minecraft.world.level.LightLayer: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK;
}
