// Stand-in for the host class net.minecraft.world.level.block.CropBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

public class CropBlock extends Block {
    public CropBlock(Block.Settings settings) {
        super(settings);
    }
}
