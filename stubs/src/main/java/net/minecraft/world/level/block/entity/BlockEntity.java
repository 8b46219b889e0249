// Stand-in for the host class net.minecraft.world.level.block.entity.BlockEntity: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class BlockEntity {
    private final BlockPos pos;
    private BlockState state;
    private Level level;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public BlockState getBlockState() {
        return state;
    }

    public void setBlockState(BlockState state) {
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    // setChanged: the world is kept in memory, nothing to mark
    public void m_6596_() {
    }

    // Chests are reached as a Container; no block entity here exposes capabilities.
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return LazyOptional.empty();
    }

    // A block event (e.g. a chest lid opening) sent to this block entity.
    public boolean triggerEvent(int type, int data) {
        return false;
    }
}
