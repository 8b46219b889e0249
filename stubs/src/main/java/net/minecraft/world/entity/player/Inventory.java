// Stand-in for the host class net.minecraft.world.entity.player.Inventory: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Holds 36 main, 4 armor and 1 offhand stacks, addressed in that order as slots 0 to 40. Adding
 * merges into matching stacks through all main slots before the offhand, whereas Minecraft tries
 * the selected slot and then the offhand first. Every add that moves anything also prints a line
 * to the terminal, which Minecraft does not do.
 */
public class Inventory implements net.minecraft.world.Container {
    public static final int MAIN_SIZE = 36;

    public final List<ItemStack> f_35974_ = emptyList(MAIN_SIZE);
    public final List<ItemStack> f_35975_ = emptyList(4);
    public final List<ItemStack> f_35976_ = emptyList(1);
    public int f_35977_;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    private static List<ItemStack> emptyList(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.f_41583_);
        return Arrays.asList(stacks);
    }

    public ItemStack getSelected() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    // Puts the stack into matching stacks first, then into empty main slots; what fits is taken
    // out of the given stack. True when anything was added.
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        int before = stack.m_41613_();
        Object id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        for (List<ItemStack> list : List.of(f_35974_, f_35976_)) {
            for (ItemStack existing : list) {
                if (stack.m_41619_()) {
                    break;
                }
                if (!existing.m_41619_() && ItemStack.isSameItemSameTags(existing, stack)) {
                    int room = Math.min(existing.getMaxStackSize(), 64) - existing.m_41613_();
                    int moved = Math.min(room, stack.m_41613_());
                    if (moved > 0) {
                        existing.grow(moved);
                        stack.m_41774_(moved);
                    }
                }
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int moved = Math.min(stack.getMaxStackSize(), stack.m_41613_());
                ItemStack placed = stack.m_41777_();
                placed.m_41764_(moved);
                f_35974_.set(i, placed);
                stack.m_41774_(moved);
            }
        }
        if (stack.m_41613_() != before) {
            m_6596_();
            standin.Terminal.print("[inventory] " + player.m_7755_().getString() + " got " + (before - stack.m_41613_()) + " " + id);
            return true;
        }
        return false;
    }

    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    public ItemStack m_8020_(int slot) {
        List<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.f_41583_ : list.get(indexIn(slot));
    }

    public void m_6836_(int slot, ItemStack stack) {
        List<ItemStack> list = listFor(slot);
        if (list != null) {
            list.set(indexIn(slot), stack);
            m_6596_();
        }
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < 0) {
            return null;
        }
        if (slot < f_35974_.size()) {
            return f_35974_;
        }
        if (slot < f_35974_.size() + f_35975_.size()) {
            return f_35975_;
        }
        return slot < m_6643_() ? f_35976_ : null;
    }

    private int indexIn(int slot) {
        if (slot < f_35974_.size()) {
            return slot;
        }
        if (slot < f_35974_.size() + f_35975_.size()) {
            return slot - f_35974_.size();
        }
        return slot - f_35974_.size() - f_35975_.size();
    }

    public void m_6596_() {
        timesChanged++;
    }

    public int getTimesChanged() {
        return timesChanged;
    }

    public void clearContent() {
        for (List<ItemStack> list : List.of(f_35974_, f_35975_, f_35976_)) {
            for (int i = 0; i < list.size(); i++) {
                list.set(i, ItemStack.f_41583_);
            }
        }
    }
}
