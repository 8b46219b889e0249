// Stand-in for the host class net.minecraft.world.item.Items: only the members the mod uses, with plain working bodies.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Creates each built-in item with only a stack size when the class loads, and records it under its
 * minecraft id both in Item's own map and in Forge's item registry. Only the items listed here
 * exist. Unlike Minecraft, none of them has durability, food or other properties, so even the
 * tools, bow, shield, shears, fishing rod and flint and steel have a maximum damage of zero.
 */
public class Items {
    public static final Item f_41852_ = register("air", 64);
    public static final Item f_41837_ = register("oak_log", 64);
    public static final Item f_42647_ = register("oak_planks", 64);
    public static final Item f_42594_ = register("cobblestone", 64);
    public static final Item f_41905_ = register("stone", 64);
    public static final Item f_42329_ = register("dirt", 64);
    public static final Item f_41830_ = register("sand", 64);
    public static final Item f_41832_ = register("gravel", 64);
    public static final Item f_41904_ = register("glass", 64);
    public static final Item f_41995_ = register("bricks", 64);
    public static final Item f_42000_ = register("torch", 64);
    public static final Item f_42778_ = register("lantern", 64);
    public static final Item f_42413_ = register("coal", 64);
    public static final Item f_42414_ = register("charcoal", 64);
    public static final Item f_42416_ = register("iron_ingot", 64);
    public static final Item f_151052_ = register("copper_ingot", 64);
    public static final Item f_42417_ = register("gold_ingot", 64);
    public static final Item f_42415_ = register("diamond", 64);
    public static final Item f_42616_ = register("emerald", 64);
    public static final Item f_42451_ = register("redstone", 64);
    public static final Item f_42534_ = register("lapis_lazuli", 64);
    public static final Item f_42692_ = register("quartz", 64);
    public static final Item f_151049_ = register("amethyst_shard", 64);
    public static final Item f_42406_ = register("bread", 64);
    public static final Item f_42674_ = register("baked_potato", 64);
    public static final Item f_42580_ = register("cooked_beef", 64);
    public static final Item f_42582_ = register("cooked_chicken", 64);
    public static final Item f_42486_ = register("cooked_porkchop", 64);
    public static final Item f_42659_ = register("cooked_mutton", 64);
    public static final Item f_42410_ = register("apple", 64);
    public static final Item f_42619_ = register("carrot", 64);
    public static final Item f_42620_ = register("potato", 64);
    public static final Item f_42405_ = register("wheat", 64);
    public static final Item f_42404_ = register("wheat_seeds", 64);
    public static final Item f_42799_ = register("oak_sapling", 64);
    public static final Item f_42499_ = register("bone_meal", 64);
    public static final Item f_42401_ = register("string", 64);
    public static final Item f_42454_ = register("leather", 64);
    public static final Item f_42500_ = register("bone", 64);
    public static final Item f_42403_ = register("gunpowder", 64);
    public static final Item f_42518_ = register("slime_ball", 64);
    public static final Item f_42584_ = register("ender_pearl", 16);
    public static final Item f_42585_ = register("blaze_rod", 64);
    public static final Item f_41999_ = register("obsidian", 64);
    public static final Item f_42446_ = register("bucket", 16);
    public static final Item f_42447_ = register("water_bucket", 1);
    public static final Item f_42455_ = register("milk_bucket", 1);
    public static final Item f_42522_ = register("compass", 64);
    public static final Item f_42524_ = register("clock", 64);
    public static final Item f_42676_ = register("map", 64);
    public static final Item f_42503_ = register("white_bed", 1);
    public static final Item f_41960_ = register("crafting_table", 64);
    public static final Item f_41962_ = register("furnace", 64);
    public static final Item f_42009_ = register("chest", 64);
    public static final Item f_42740_ = register("shield", 1);
    public static final Item f_42411_ = register("bow", 1);
    public static final Item f_42412_ = register("arrow", 64);
    public static final Item f_42523_ = register("fishing_rod", 1);
    public static final Item f_42574_ = register("shears", 1);
    public static final Item f_42409_ = register("flint_and_steel", 1);
    public static final Item f_42385_ = register("iron_pickaxe", 1);
    public static final Item f_42386_ = register("iron_axe", 1);
    public static final Item f_42384_ = register("iron_shovel", 1);
    public static final Item f_42383_ = register("iron_sword", 1);
    public static final Item f_42427_ = register("stone_pickaxe", 1);
    public static final Item f_42428_ = register("stone_axe", 1);
    public static final Item f_42426_ = register("stone_shovel", 1);
    public static final Item f_42425_ = register("stone_sword", 1);

    private static Item register(String path, int maxStackSize) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        Item item = new Item(new Item.Properties().m_41487_(maxStackSize));
        item.vanillaId = id;
        Item.BY_ID.put(id, item);
        ForgeRegistries.ITEMS.register(id, item);
        return item;
    }
}
