// Stand-in for the host class net.minecraft.world.level.block.BarrelBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

public class BarrelBlock extends Block {
    public BarrelBlock(Block.Settings settings) {
        super(settings);
    }
}
