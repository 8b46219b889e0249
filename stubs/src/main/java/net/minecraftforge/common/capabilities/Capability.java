// Stand-in for the host class net.minecraftforge.common.capabilities.Capability: a named kind of thing an object can expose.
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
