// Stand-in for the host class net.minecraftforge.api.distmarker.Dist: only the members the mod uses, with plain working bodies.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
