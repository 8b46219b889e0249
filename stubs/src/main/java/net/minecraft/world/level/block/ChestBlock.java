// Stand-in for the host class net.minecraft.world.level.block.ChestBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

public class ChestBlock extends Block {
    public ChestBlock(Block.Settings settings) {
        super(settings);
    }
}
