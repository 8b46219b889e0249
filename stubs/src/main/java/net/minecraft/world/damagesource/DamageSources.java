// Stand-in for the host class net.minecraft.world.damagesource.DamageSources: only the members the mod uses, with plain working bodies.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    private final DamageSource generic = new DamageSource("generic", null, null);

    public DamageSource m_269425_() {
        return generic;
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return new DamageSource("mob", mob, mob);
    }
}
