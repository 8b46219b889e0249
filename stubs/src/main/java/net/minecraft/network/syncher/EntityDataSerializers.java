// Stand-in for the host class net.minecraft.network.syncher.EntityDataSerializers: only the members the mod uses, with plain working bodies.
package net.minecraft.network.syncher;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = () -> "int";
    public static final EntityDataSerializer<String> f_135030_ = () -> "string";
    public static final EntityDataSerializer<Boolean> f_135035_ = () -> "boolean";
    public static final EntityDataSerializer<Optional<BlockPos>> f_135039_ = () -> "optional_block_pos";
}
