// Stand-in for the host class net.minecraft.world.entity.item.ItemEntity: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A dropped stack that nearby players pick up once its delay ends; unlike Minecraft, it never
 * despawns with age, never merges with other drops and gets no random initial motion.
 */
public class ItemEntity extends net.minecraft.world.entity.Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay = 10;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    // Falls, then a player touching it takes what fits into the inventory once the delay is over.
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (!m_9236_().f_46443_ && pickupDelay == 0 && !item.m_41619_()) {
            for (Player player : m_9236_().m_45976_(Player.class, m_20191_().m_82377_(1.0D, 0.5D, 1.0D))) {
                if (player.m_6084_() && !player.m_5833_()) {
                    player.m_150109_().m_36054_(item);
                }
                if (item.m_41619_()) {
                    break;
                }
            }
        }
        if (item.m_41619_()) {
            m_146870_();
        }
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
