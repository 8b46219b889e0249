// Stand-in for the host class net.minecraft.world.entity.decoration.ItemFrame: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends net.minecraft.world.entity.Entity {
    private ItemStack item = ItemStack.f_41583_;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public ItemStack m_31822_() {
        return item;
    }

    public void m_31805_(ItemStack stack) {
        this.item = stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
    }
}
