// Stand-in for the host class net.minecraft.world.level.block.Blocks: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

// Blocks the mod names plus the ones the flat world and :setblock need.
public class Blocks {
    public static final Block AIR = register("air", new Block(Block.Settings.of(0.0F).air()));
    public static final Block STONE = register("stone", new Block(Block.Settings.of(1.5F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Block.Settings.of(0.6F)));
    public static final Block DIRT = register("dirt", new Block(Block.Settings.of(0.5F)));
    public static final Block BEDROCK = register("bedrock", new Block(Block.Settings.of(-1.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Block.Settings.of(2.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Block.Settings.of(2.0F)));
    public static final Block OAK_LOG = register("oak_log", new Block(Block.Settings.of(2.0F)));
    public static final Block BRICKS = register("bricks", new Block(Block.Settings.of(2.0F)));
    public static final Block SAND = register("sand", new Block(Block.Settings.of(0.5F)));
    public static final Block GRAVEL = register("gravel", new Block(Block.Settings.of(0.6F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Block.Settings.of(50.0F)));
    public static final Block GLOWSTONE = register("glowstone", new Block(Block.Settings.of(0.3F).light(15)));
    public static final Block COAL_ORE = register("coal_ore", new Block(Block.Settings.of(3.0F)));
    public static final Block IRON_ORE = register("iron_ore", new Block(Block.Settings.of(3.0F)));
    public static final Block COPPER_ORE = register("copper_ore", new Block(Block.Settings.of(3.0F)));
    public static final Block GOLD_ORE = register("gold_ore", new Block(Block.Settings.of(3.0F)));
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(Block.Settings.of(3.0F)));
    public static final Block LAPIS_ORE = register("lapis_ore", new Block(Block.Settings.of(3.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Block.Settings.of(3.0F)));
    public static final Block EMERALD_ORE = register("emerald_ore", new Block(Block.Settings.of(3.0F)));
    // GLASS
    public static final GlassBlock f_50058_ = register("glass", new GlassBlock(Block.Settings.of(0.3F).seeThrough()));
    // GLASS_PANE
    public static final IronBarsBlock f_50185_ = register("glass_pane", new IronBarsBlock(Block.Settings.of(0.3F).seeThrough()));
    public static final StainedGlassPaneBlock WHITE_STAINED_GLASS_PANE = register("white_stained_glass_pane", new StainedGlassPaneBlock(Block.Settings.of(0.3F).seeThrough()));
    public static final IronBarsBlock IRON_BARS = register("iron_bars", new IronBarsBlock(Block.Settings.of(5.0F).seeThrough()));
    public static final DoorBlock OAK_DOOR = register("oak_door", new DoorBlock(Block.Settings.of(3.0F).seeThrough()));
    public static final DoorBlock IRON_DOOR = register("iron_door", new DoorBlock(Block.Settings.of(5.0F).seeThrough()));
    public static final TrapDoorBlock OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(Block.Settings.of(3.0F).seeThrough()));
    public static final LadderBlock LADDER = register("ladder", new LadderBlock(Block.Settings.of(0.4F).noCollision()));
    public static final Block TORCH = register("torch", new Block(Block.Settings.of(0.0F).noCollision().light(14)));
    public static final Block LANTERN = register("lantern", new Block(Block.Settings.of(3.5F).seeThrough().light(15)));
    public static final BedBlock WHITE_BED = register("white_bed", new BedBlock(Block.Settings.of(0.2F).seeThrough()));
    public static final BedBlock RED_BED = register("red_bed", new BedBlock(Block.Settings.of(0.2F).seeThrough()));
    public static final CropBlock WHEAT = register("wheat", new CropBlock(Block.Settings.of(0.0F).noCollision()));
    public static final FarmBlock FARMLAND = register("farmland", new FarmBlock(Block.Settings.of(0.6F).seeThrough()));
    // CHEST
    public static final ChestBlock f_50087_ = register("chest", new ChestBlock(Block.Settings.of(2.5F).seeThrough()));
    // TRAPPED_CHEST
    public static final ChestBlock f_50325_ = register("trapped_chest", new ChestBlock(Block.Settings.of(2.5F).seeThrough()));
    // BARREL
    public static final BarrelBlock f_50618_ = register("barrel", new BarrelBlock(Block.Settings.of(2.5F)));
    // ENDER_CHEST
    public static final Block f_50265_ = register("ender_chest", new Block(Block.Settings.of(22.5F).seeThrough().light(7)));
    // CRAFTING_TABLE
    public static final CraftingTableBlock f_50091_ = register("crafting_table", new CraftingTableBlock(Block.Settings.of(2.5F)));
    // FURNACE
    public static final AbstractFurnaceBlock f_50094_ = register("furnace", new AbstractFurnaceBlock(Block.Settings.of(3.5F)));
    // SMOKER
    public static final AbstractFurnaceBlock f_50619_ = register("smoker", new AbstractFurnaceBlock(Block.Settings.of(3.5F)));
    // BLAST_FURNACE
    public static final AbstractFurnaceBlock f_50620_ = register("blast_furnace", new AbstractFurnaceBlock(Block.Settings.of(3.5F)));
    // ENCHANTING_TABLE
    public static final Block f_50201_ = register("enchanting_table", new Block(Block.Settings.of(5.0F).seeThrough().light(7)));
    // ANVIL
    public static final Block f_50322_ = register("anvil", new Block(Block.Settings.of(5.0F).seeThrough()));
    // BREWING_STAND
    public static final Block f_50255_ = register("brewing_stand", new Block(Block.Settings.of(0.5F).seeThrough().light(1)));
    // BARRIER
    public static final Block f_50375_ = register("barrier", new Block(Block.Settings.of(-1.0F).seeThrough()));
    // COMMAND_BLOCK
    public static final Block f_50272_ = register("command_block", new Block(Block.Settings.of(-1.0F)));
    // REPEATING_COMMAND_BLOCK
    public static final Block f_50447_ = register("repeating_command_block", new Block(Block.Settings.of(-1.0F)));
    // CHAIN_COMMAND_BLOCK
    public static final Block f_50448_ = register("chain_command_block", new Block(Block.Settings.of(-1.0F)));
    // END_PORTAL
    public static final Block f_50257_ = register("end_portal", new Block(Block.Settings.of(-1.0F).noCollision().light(15)));
    // END_PORTAL_FRAME
    public static final Block f_50258_ = register("end_portal_frame", new Block(Block.Settings.of(-1.0F).seeThrough().light(1)));
    // NETHER_PORTAL
    public static final Block f_50142_ = register("nether_portal", new Block(Block.Settings.of(-1.0F).noCollision().light(11)));
    // STRUCTURE_BLOCK
    public static final Block f_50677_ = register("structure_block", new Block(Block.Settings.of(-1.0F)));
    // JIGSAW
    public static final Block f_50678_ = register("jigsaw", new Block(Block.Settings.of(-1.0F)));
    // LIGHT
    public static final LightBlock f_152480_ = register("light", new LightBlock(Block.Settings.of(-1.0F).noCollision()));

    static {
        // The tag is set in code on these eight stone ores only. In Forge, forge:ores comes from
        // data packs and also holds deepslate and nether ores, so a test against it matches fewer
        // blocks here.
        ResourceLocation ores = new ResourceLocation("forge", "ores");
        for (Block b : new Block[] {COAL_ORE, IRON_ORE, COPPER_ORE, GOLD_ORE, REDSTONE_ORE, LAPIS_ORE, DIAMOND_ORE, EMERALD_ORE}) {
            b.tags().add(ores);
        }
    }

    private static <T extends Block> T register(String path, T block) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        block.setId(id);
        Block.BY_ID.put(id, block);
        ForgeRegistries.BLOCKS.register(id, block);
        return block;
    }
}
