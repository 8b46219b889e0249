// Stand-in for the host class net.minecraft.world.level.block.FarmBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

public class FarmBlock extends Block {
    public FarmBlock(Block.Settings settings) {
        super(settings);
    }
}
