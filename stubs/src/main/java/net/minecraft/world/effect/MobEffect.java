// Stand-in for the host class net.minecraft.world.effect.MobEffect: only the members the mod uses, with plain working bodies.
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
