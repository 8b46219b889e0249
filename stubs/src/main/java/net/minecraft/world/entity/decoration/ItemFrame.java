// Stand-in for the host class net.minecraft.world.entity.decoration.ItemFrame: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A frame entity filled by right-click; unlike Minecraft, a filled frame passes instead of
 * rotating its item, and creative players still lose the item they place.
 */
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

    // Right-click: an empty frame takes one of the held item.
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (!item.m_41619_() || held.m_41619_()) {
            return InteractionResult.PASS;
        }
        item = held.m_41777_();
        item.m_41764_(1);
        held.m_41774_(1);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        tag.put("Item", standin.WorldSave.stackTag(item));
    }

    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        item = standin.WorldSave.stackFrom(tag.m_128469_("Item"));
    }
}
