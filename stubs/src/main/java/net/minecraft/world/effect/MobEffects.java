// Stand-in for the host class net.minecraft.world.effect.MobEffects: only the members the mod uses, with plain working bodies.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19597_ = new MobEffect("slowness");
    public static final MobEffect f_216964_ = new MobEffect("darkness");
}
