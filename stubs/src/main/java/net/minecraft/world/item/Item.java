// Stand-in for the host class net.minecraft.world.item.Item: only the members the mod uses, with plain working bodies.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * An item type that carries a stack size, durability and fire resistance. It is looked up by id
 * first among the built-in items and then in Forge's item registry.
 */
public class Item {
    // Vanilla items by id (filled by Items); the mod's items are found through ForgeRegistries.ITEMS.
    static final Map<ResourceLocation, Item> BY_ID = new ConcurrentHashMap<>();

    private final int maxStackSize;
    private final int maxDamage;
    private final boolean fireResistant;
    ResourceLocation vanillaId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.fireResistant = properties.fireResistant;
    }

    public static Item byId(ResourceLocation id) {
        Item item = BY_ID.get(id);
        return item != null ? item : ForgeRegistries.ITEMS.getValue(id);
    }

    public ResourceLocation id() {
        return vanillaId != null ? vanillaId : ForgeRegistries.ITEMS.getKey(this);
    }

    public String getDescriptionId() {
        ResourceLocation id = id();
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public boolean isFireResistant() {
        return fireResistant;
    }

    // getDefaultInstance
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    // use: by default nothing happens
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Minecraft starts eating here when the item is edible; these properties hold no food, so
        // every item passes.
        return InteractionResultHolder.pass(player.m_21120_(hand));
    }

    // useOn
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    // inventoryTick
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    // getName
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(getDescriptionId());
    }

    // isFoil: no enchantments exist here
    public boolean m_5812_(ItemStack stack) {
        return false;
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    @Override
    public String toString() {
        ResourceLocation id = id();
        return id == null ? super.toString() : id.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        boolean fireResistant;

        // stacksTo
        public Properties m_41487_(int max) {
            this.maxStackSize = max;
            return this;
        }

        // durability: damageable items do not stack
        public Properties m_41503_(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        // fireResistant
        public Properties m_41486_() {
            this.fireResistant = true;
            return this;
        }
    }
}
