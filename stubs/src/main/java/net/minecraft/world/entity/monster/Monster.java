// Stand-in for the host class net.minecraft.world.entity.monster.Monster: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Monster extends net.minecraft.world.entity.PathfinderMob {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.HOSTILE;
    }
}
