// Stand-in for the host class net.minecraft.world.entity.ai.village.poi.PoiTypes: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PoiTypes {
    public static final ResourceKey<PoiType> f_218060_ = ResourceKey.create(
            new ResourceLocation("minecraft", "point_of_interest_type"), new ResourceLocation("minecraft", "meeting"));
}
