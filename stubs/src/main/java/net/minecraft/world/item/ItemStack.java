// Stand-in for the host class net.minecraft.world.item.ItemStack: only the members the mod uses, with plain working bodies.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * A count of one item plus an optional tag; it is empty when it is the shared empty stack, has no
 * item, holds air or has a count of zero or less.
 */
public class ItemStack {
    // EMPTY
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    // isEmpty
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    // getItem (air for an empty stack)
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    // is(item)
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    // getCount
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    // setCount
    public void m_41764_(int n) {
        count = n;
    }

    // shrink
    public void m_41774_(int n) {
        m_41764_(count - n);
    }

    public void grow(int n) {
        m_41764_(count + n);
    }

    public int getMaxStackSize() {
        return m_41720_().getMaxStackSize();
    }

    // copy
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.copy();
        return copy;
    }

    // getTag
    public CompoundTag m_41783_() {
        return tag;
    }

    // getOrCreateTag
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void setTag(CompoundTag tag) {
        this.tag = tag;
    }

    // getHoverName: the custom name in display.Name if set, else the item's name
    public Component m_41786_() {
        if (tag != null && tag.m_128425_("display", 10)) {
            CompoundTag display = tag.m_128469_("display");
            // The name is used as literal text, whereas Minecraft parses display.Name as a JSON
            // text component.
            if (display.m_128425_("Name", 8)) return Component.m_237113_(display.m_128461_("Name"));
        }
        return m_41720_().m_7626_(this);
    }

    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
