// Stand-in for the host class net.minecraft.world.level.block.Block: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class Block {
    // Vanilla blocks by id (filled by Blocks).
    static final Map<ResourceLocation, Block> BY_ID = new ConcurrentHashMap<>();

    private final Settings settings;
    private final Set<ResourceLocation> tags = new HashSet<>();
    private BlockState defaultState;
    private ResourceLocation id;
    private Holder.Reference<Block> holder;

    public Block(Settings settings) {
        this.settings = settings;
        this.defaultState = new BlockState(this, Map.of());
    }

    public static Block byId(ResourceLocation id) {
        Block block = BY_ID.get(id);
        return block != null ? block : ForgeRegistries.BLOCKS.getValue(id);
    }

    void setId(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id != null ? id : ForgeRegistries.BLOCKS.getKey(this);
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    // defaultBlockState
    public BlockState m_49966_() {
        return defaultState;
    }

    // builtInRegistryHolder
    public Holder.Reference<Block> m_204297_() {
        if (holder == null) {
            holder = new Holder.Reference<>(ResourceKey.create(Registries.BLOCK.m_135782_(), id()), this);
        }
        return holder;
    }

    // The item that places this block, if any.
    public Item asItem() {
        // Looks the item up by the block's own id, while Minecraft maps each block to the item
        // registered for it. A block whose item has another id falls back to Items.f_41852_ here.
        ResourceLocation key = id();
        Item item = key == null ? null : Item.byId(key);
        return item == null ? Items.f_41852_ : item;
    }

    public Set<ResourceLocation> tags() {
        return tags;
    }

    public boolean isAir() {
        return settings.air;
    }

    public float destroyTime() {
        return settings.destroyTime;
    }

    public boolean solid() {
        return settings.solid;
    }

    public boolean conductor() {
        return settings.conductor;
    }

    /**
     * Ignores the state, so each block has one light level unless a subclass overrides this. In
     * Minecraft the light can depend on the state.
     */
    public int lightEmission(BlockState state) {
        return settings.light;
    }

    @Override
    public String toString() {
        return "Block{" + id() + "}";
    }

    // How a block behaves here: hardness, whether it is solid / a full opaque cube, its light.
    public static final class Settings {
        float destroyTime;
        boolean solid = true;
        boolean conductor = true;
        boolean air;
        int light;

        public static Settings of(float destroyTime) {
            Settings s = new Settings();
            s.destroyTime = destroyTime;
            return s;
        }

        // Not a full opaque cube (glass, chests, doors...).
        public Settings seeThrough() {
            conductor = false;
            return this;
        }

        // Nothing to stand on (torches, plants, portals...).
        public Settings noCollision() {
            solid = false;
            conductor = false;
            return this;
        }

        public Settings air() {
            noCollision();
            air = true;
            return this;
        }

        public Settings light(int light) {
            this.light = light;
            return this;
        }
    }
}
