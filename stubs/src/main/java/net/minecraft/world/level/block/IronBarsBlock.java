// Stand-in for the host class net.minecraft.world.level.block.IronBarsBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

public class IronBarsBlock extends Block {
    public IronBarsBlock(Block.Settings settings) {
        super(settings);
    }
}
