// Stand-in for the host class net.minecraft.world.level.block.DoorBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
    public DoorBlock(Block.Settings settings) {
        super(settings);
    }
}
