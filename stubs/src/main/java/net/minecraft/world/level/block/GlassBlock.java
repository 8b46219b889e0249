// Stand-in for the host class net.minecraft.world.level.block.GlassBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

public class GlassBlock extends Block {
    public GlassBlock(Block.Settings settings) {
        super(settings);
    }
}
