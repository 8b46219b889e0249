// Stand-in for the host class net.minecraft.core.particles.ParticleTypes: only the members the mod uses, with plain working bodies.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    // CLOUD
    public static final SimpleParticleType f_123777_ = new SimpleParticleType(new ResourceLocation("minecraft", "cloud"));
}
