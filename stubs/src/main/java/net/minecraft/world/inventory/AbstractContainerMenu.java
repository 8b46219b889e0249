// Stand-in for the host class net.minecraft.world.inventory.AbstractContainerMenu: only the members the mod uses, with plain working bodies.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    // slots
    public final List<Slot> f_38839_ = new ArrayList<>();

    protected Slot addSlot(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    // broadcastChanges: slots read their containers directly, so there is nothing to send.
    public void m_38946_() {
    }
}
