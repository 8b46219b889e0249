// Stand-in for the host class net.minecraft.world.level.block.AbstractFurnaceBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock extends Block {
    public AbstractFurnaceBlock(Block.Settings settings) {
        super(settings);
    }
}
