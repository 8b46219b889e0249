// Stand-in for the host class net.minecraft.world.level.block.StainedGlassPaneBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

public class StainedGlassPaneBlock extends IronBarsBlock {
    public StainedGlassPaneBlock(Block.Settings settings) {
        super(settings);
    }
}
