// Stand-in for the host class net.minecraft.world.level.block.state.BlockState: only the members the mod uses, with plain working bodies.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    // getBlock
    public Block m_60734_() {
        return block;
    }

    // is(block)
    public boolean m_60713_(Block other) {
        return block == other;
    }

    // is(tag)
    public boolean m_204336_(TagKey<Block> tag) {
        return block.tags().contains(tag.location());
    }

    // isAir
    public boolean m_60795_() {
        return block.isAir();
    }

    // getDestroySpeed: the block's hardness, negative for unbreakable blocks
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.destroyTime();
    }

    // isRedstoneConductor: full opaque cubes
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        // Ignores level and pos, which Minecraft passes to the block's own conductor predicate.
        return block.conductor();
    }

    // isSolid
    public boolean m_280296_() {
        return block.solid();
    }

    public int getLightEmission(BlockGetter level, BlockPos pos) {
        return block.lightEmission(this);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }

    // setValue
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.isValid(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        // Always builds a fresh object, even for an unchanged value. Minecraft hands back its
        // shared, pre-built state instead, so states compare there with == but not here.
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    @Override
    public boolean equals(Object o) {
        // Uses value equality, whereas Minecraft's BlockState keeps Object's identity equals and
        // hashCode.
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return 31 * block.hashCode() + values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Block{" + block.id() + "}");
        if (!values.isEmpty()) {
            sb.append('[');
            values.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k.getName()).append('=').append(v));
            sb.append(']');
        }
        return sb.toString();
    }
}
