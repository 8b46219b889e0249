// Stand-in for the host class net.minecraft.world.Container: only the members the mod uses, with plain working bodies.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    // getContainerSize
    int m_6643_();

    // getItem
    ItemStack m_8020_(int slot);

    // setItem
    void m_6836_(int slot, ItemStack stack);

    // setChanged
    void m_6596_();
}
