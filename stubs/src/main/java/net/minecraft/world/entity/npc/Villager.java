// Stand-in for the host class net.minecraft.world.entity.npc.Villager: only the members the mod uses, with plain working bodies.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends net.minecraft.world.entity.PathfinderMob {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }
}
