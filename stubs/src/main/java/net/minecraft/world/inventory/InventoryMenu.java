// Stand-in for the host class net.minecraft.world.inventory.InventoryMenu: the player's own inventory as a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        // Menu slot i is inventory slot i, unlike Minecraft's slot order.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            addSlot(new Slot(inventory, i, 0, 0));
        }
    }
}
