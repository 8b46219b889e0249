// Stand-in for the host class net.minecraft.world.level.block.LadderBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

public class LadderBlock extends Block {
    public LadderBlock(Block.Settings settings) {
        super(settings);
    }
}
