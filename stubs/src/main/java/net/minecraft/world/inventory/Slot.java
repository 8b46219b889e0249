// Stand-in for the host class net.minecraft.world.inventory.Slot: only the members the mod uses, with plain working bodies.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    // container
    public final Container f_40218_;
    private final int slot;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
    }

    public int getContainerSlot() {
        return slot;
    }

    // getItem
    public ItemStack m_7993_() {
        return f_40218_.m_8020_(slot);
    }

    // set
    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        m_6654_();
    }

    // setChanged
    public void m_6654_() {
        f_40218_.m_6596_();
    }
}
