// Stand-in for the host interface net.minecraftforge.items.IItemHandler: slots of items reachable through a capability.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Takes up to amount items out of the slot (only reports what it would take when simulate is true). */
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
