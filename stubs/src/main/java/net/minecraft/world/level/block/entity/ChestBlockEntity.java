// Stand-in for the host class net.minecraft.world.level.block.entity.ChestBlockEntity: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity implements net.minecraft.world.Container {
    private final ItemStack[] items = new ItemStack[27];
    private int openCount;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() {
        return items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        // Out-of-range slots give the empty stack here; Minecraft's chest throws.
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.length) items[slot] = stack == null ? ItemStack.f_41583_ : stack;
    }

    // Block event 1 carries how many players have the lid open.
    @Override
    public boolean triggerEvent(int type, int data) {
        if (type == 1) {
            openCount = data;
            return true;
        }
        return false;
    }

    public int getOpenCount() {
        return openCount;
    }
}
