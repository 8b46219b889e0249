// Stand-in for the host class net.minecraft.world.level.block.LightBlock: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LightBlock extends Block {
    // LEVEL: the light it gives, 0 to 15
    public static final IntegerProperty f_153657_ = IntegerProperty.create("level", 0, 15);

    public LightBlock(Block.Settings settings) {
        super(settings);
        registerDefaultState(new BlockState(this, Map.of(f_153657_, 15)));
    }

    @Override
    public int lightEmission(BlockState state) {
        return state.getValue(f_153657_);
    }
}
