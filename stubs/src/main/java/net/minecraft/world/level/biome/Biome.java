// Stand-in for the host class net.minecraft.world.level.biome.Biome: the flat world's one biome, known by its key.
package net.minecraft.world.level.biome;

public class Biome {
}
