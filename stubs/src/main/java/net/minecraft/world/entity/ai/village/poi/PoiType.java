// Stand-in for the host class net.minecraft.world.entity.ai.village.poi.PoiType: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.ai.village.poi;

public class PoiType {
}
