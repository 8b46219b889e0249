// Stand-in for the host class net.minecraft.world.level.block.BedBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    public BedBlock(Block.Settings settings) {
        super(settings);
    }
}
