// Stand-in for the host class net.minecraft.world.level.block.state.properties.Property: a named block state value.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean isValid(T value);

    @Override
    public String toString() {
        return name;
    }
}
