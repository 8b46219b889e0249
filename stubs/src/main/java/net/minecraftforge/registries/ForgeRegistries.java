// Stand-in for the host class net.minecraftforge.registries.ForgeRegistries: only the members the mod uses, with plain working bodies.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class ForgeRegistries {
    private static final ResourceLocation AIR = new ResourceLocation("minecraft", "air");

    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>("minecraft:block", AIR);
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>("minecraft:item", AIR);
    /**
     * Unknown entity type ids give null here; the real entity type registry is defaulted to pig.
     */
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>("minecraft:entity_type", null);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>("minecraft:sound_event", null);

    /** Registries named only by a ResourceKey (e.g. creative mode tabs), made on first use. */
    private static final Map<Object, ForgeRegistry<?>> BY_KEY = new LinkedHashMap<>();

    /** Host-internal: the registry behind a ResourceKey of a registry. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> ForgeRegistry<T> forKey(Object registryKey) {
        return (ForgeRegistry<T>) BY_KEY.computeIfAbsent(registryKey, k -> new ForgeRegistry<>(String.valueOf(k), null));
    }

    /** Host-internal: every registry, in the order entries are registered at load. */
    public static synchronized List<ForgeRegistry<?>> all() {
        List<ForgeRegistry<?>> list = new java.util.ArrayList<>(List.of((ForgeRegistry<?>) BLOCKS, (ForgeRegistry<?>) ITEMS,
                (ForgeRegistry<?>) ENTITY_TYPES, (ForgeRegistry<?>) SOUND_EVENTS));
        list.addAll(BY_KEY.values());
        return list;
    }
}
