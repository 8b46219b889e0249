// Stand-in for the host class net.minecraftforge.fml.config.ModConfig: only the members the mod uses, with plain working bodies.
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON
    }
}
