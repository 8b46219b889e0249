// Stand-in for the host class net.minecraft.nbt.CompoundTag: only the members the mod uses, with plain working bodies.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

// Values are kept as boxed numbers (Byte for booleans), Strings, int[] (UUIDs), CompoundTag and ListTag.
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new HashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public static byte idOf(Object v) {
        if (v instanceof Byte) return TAG_BYTE;
        if (v instanceof Short) return TAG_SHORT;
        if (v instanceof Integer) return TAG_INT;
        if (v instanceof Long) return TAG_LONG;
        if (v instanceof Float) return TAG_FLOAT;
        if (v instanceof Double) return TAG_DOUBLE;
        if (v instanceof String) return TAG_STRING;
        if (v instanceof int[]) return TAG_INT_ARRAY;
        if (v instanceof Tag t) return t.getId();
        return 0;
    }

    // Host: the values themselves, for the host's world save.
    public Map<String, Object> raw() {
        return values;
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    public void put(String key, Tag tag) {
        // Stores a null tag as given; the game's put throws IllegalArgumentException for a null
        // value.
        values.put(key, tag);
    }

    public Tag get(String key) {
        // A value stored by putInt, putString or the other typed setters gives null here, where
        // the game returns its tag, such as an IntTag.
        Object v = values.get(key);
        return v instanceof Tag t ? t : null;
    }

    // putInt
    public void m_128405_(String key, int v) {
        values.put(key, v);
    }

    // putLong
    public void m_128356_(String key, long v) {
        values.put(key, v);
    }

    // putDouble
    public void m_128347_(String key, double v) {
        values.put(key, v);
    }

    // putString
    public void m_128359_(String key, String v) {
        values.put(key, v);
    }

    // putBoolean (a byte 1 or 0)
    public void m_128379_(String key, boolean v) {
        values.put(key, (byte) (v ? 1 : 0));
    }

    // putUUID (an int array of four)
    public void m_128362_(String key, UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        values.put(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    // hasUUID
    public boolean m_128403_(String key) {
        return values.get(key) instanceof int[] a && a.length == 4;
    }

    // getUUID
    public UUID m_128342_(String key) {
        if (!(values.get(key) instanceof int[] a) || a.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4");
        }
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    // contains(key)
    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    // contains(key, type id); 99 matches any number
    public boolean m_128425_(String key, int type) {
        Object v = values.get(key);
        if (v == null) return false;
        byte id = idOf(v);
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && v instanceof Number;
    }

    private Number number(String key) {
        return values.get(key) instanceof Number n ? n : null;
    }

    // getInt
    public int m_128451_(String key) {
        Number n = number(key);
        return n == null ? 0 : n.intValue();
    }

    // getLong
    public long m_128454_(String key) {
        Number n = number(key);
        return n == null ? 0L : n.longValue();
    }

    // getDouble
    public double m_128459_(String key) {
        Number n = number(key);
        return n == null ? 0.0D : n.doubleValue();
    }

    // getBoolean
    public boolean m_128471_(String key) {
        Number n = number(key);
        return n != null && n.byteValue() != 0;
    }

    // getString
    public String m_128461_(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    // getCompound: a new empty compound (not attached) when missing
    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    // isEmpty
    public boolean m_128456_() {
        return values.isEmpty();
    }

    // remove
    public void m_128473_(String key) {
        values.remove(key);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Tag t) v = t.copy();
            else if (v instanceof int[] a) v = a.clone();
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag c) || c.values.size() != values.size()) return false;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object a = e.getValue();
            Object b = c.values.get(e.getKey());
            if (a instanceof int[] x ? !(b instanceof int[] y && java.util.Arrays.equals(x, y)) : !a.equals(b)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the keys, where the game hashes the whole map; equal tags still hash alike.
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        // Prints numbers with no type suffix, int arrays as plain lists and keys in hash order;
        // the game's SNBT adds suffixes such as L and b, writes [I;...] and sorts the keys.
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            Object v = e.getValue();
            sb.append(e.getKey()).append(':');
            if (v instanceof String s) sb.append('"').append(s.replace("\"", "\\\"")).append('"');
            else if (v instanceof int[] a) sb.append(java.util.Arrays.toString(a));
            else sb.append(v);
        }
        return sb.append('}').toString();
    }
}
