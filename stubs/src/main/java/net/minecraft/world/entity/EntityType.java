// Stand-in for the host class net.minecraft.world.entity.EntityType: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = vanilla("player", null, MobCategory.MISC, 0.6F, 1.8F);
    public static final EntityType<ItemEntity> ITEM = vanilla("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<ItemFrame> ITEM_FRAME = vanilla("item_frame", ItemFrame::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<Villager> f_20492_ = vanilla("villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F);
    /**
     * These types have no factory here, so create returns null for them, whereas the game builds
     * the mob.
     */
    public static final EntityType<?> f_20499_ = vanilla("wolf", null, MobCategory.CREATURE, 0.6F, 0.85F);
    public static final EntityType<?> f_20501_ = vanilla("zombie", null, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<?> f_20510_ = vanilla("pig", null, MobCategory.CREATURE, 0.9F, 0.9F);
    public static final EntityType<?> f_20553_ = vanilla("cat", null, MobCategory.CREATURE, 0.6F, 0.7F);
    public static final EntityType<?> f_20557_ = vanilla("cow", null, MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<?> f_20558_ = vanilla("creeper", null, MobCategory.MONSTER, 0.6F, 1.7F);
    public static final EntityType<?> f_20566_ = vanilla("enderman", null, MobCategory.MONSTER, 0.6F, 2.9F);

    static {
        for (EntityType<?> type : new EntityType<?>[] {PLAYER, ITEM, ITEM_FRAME, f_20492_, f_20499_, f_20501_, f_20510_, f_20553_, f_20557_, f_20558_, f_20566_}) {
            ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(type.vanillaId), type);
        }
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String builtName;
    private final String vanillaId;
    private String descriptionId;

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, int clientTrackingRange,
                       int updateInterval, String builtName, String vanillaId) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.builtName = builtName;
        this.vanillaId = vanillaId;
    }

    private static <T extends Entity> EntityType<T> vanilla(String path, EntityFactory<T> factory, MobCategory category, float width, float height) {
        // Every vanilla type here gets tracking range 8 and update interval 3, while the game sets
        // these per type; the player, for one, uses 32 and 2.
        return new EntityType<>(factory, category, EntityDimensions.m_20395_(width, height), 8, 3, path, "minecraft:" + path);
    }

    // Null when the type has no factory in this host (vanilla mobs the stand-in does not model).
    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation key = vanillaId == null ? ForgeRegistries.ENTITY_TYPES.getKey(this) : new ResourceLocation(vanillaId);
            String id = key == null ? "minecraft:" + builtName : key.toString();
            descriptionId = "entity." + id.replace(':', '.');
        }
        return descriptionId;
    }

    public String id() {
        ResourceLocation key = vanillaId == null ? ForgeRegistries.ENTITY_TYPES.getKey(this) : new ResourceLocation(vanillaId);
        return key == null ? builtName : key.toString();
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public MobCategory getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return id();
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, dimensions, clientTrackingRange, updateInterval, id, null);
        }
    }
}
