// Stand-in for the host class net.minecraft.nbt.ListTag: only the members the mod uses, with plain working bodies.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> items = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public void add(Tag tag) {
        // Mixed tag types are accepted here; the game's ListTag throws when an added element's
        // type differs from the list's.
        items.add(tag);
    }

    public Tag get(int i) {
        return items.get(i);
    }

    public int size() {
        return items.size();
    }

    @Override
    public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : items) l.items.add(t.copy());
        return l;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && l.items.equals(items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
