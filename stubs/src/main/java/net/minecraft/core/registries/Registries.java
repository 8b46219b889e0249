// Stand-in for the host class net.minecraft.core.registries.Registries: only the members the mod uses, with plain working bodies.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;

public class Registries {
    private static final ResourceLocation ROOT = new ResourceLocation("minecraft", "root");
    // CREATIVE_MODE_TAB
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = ResourceKey.create(ROOT, new ResourceLocation("minecraft", "creative_mode_tab"));
    public static final ResourceKey<Registry<Block>> BLOCK = ResourceKey.create(ROOT, new ResourceLocation("minecraft", "block"));
    /**
     * Typed over Object here; the game types these keys by Biome and Level.
     */
    public static final ResourceKey<Registry<Object>> BIOME = ResourceKey.create(ROOT, new ResourceLocation("minecraft", "worldgen/biome"));
    public static final ResourceKey<Registry<Object>> DIMENSION = ResourceKey.create(ROOT, new ResourceLocation("minecraft", "dimension"));
}
