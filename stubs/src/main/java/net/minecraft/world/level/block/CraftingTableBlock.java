// Stand-in for the host class net.minecraft.world.level.block.CraftingTableBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

public class CraftingTableBlock extends Block {
    public CraftingTableBlock(Block.Settings settings) {
        super(settings);
    }
}
