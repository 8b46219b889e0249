/*
 * Sends a pathfinding mob toward a block, adding 0.5 to x and z so it aims at the block's
 * horizontal center, and offers a matching stop.
 */
package com.selnotor.falsity.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

public class PathfindingManager {
    public void moveWithPurpose(PathfinderMob mob, BlockPos target, double speed) {
        mob.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, speed);
    }

    public void stop(PathfinderMob mob) {
        mob.m_21573_().m_26573_();
    }
}
