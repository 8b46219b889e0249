// Stand-in for the host class net.minecraft.world.level.block.TrapDoorBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(Block.Settings settings) {
        super(settings);
    }
}
