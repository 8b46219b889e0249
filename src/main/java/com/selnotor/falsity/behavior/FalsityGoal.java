/*
 * Plain holder for one goal: its kind, reason, target position and priority, all public and
 * mutable; the constructor overwrites every field default.
 */
package com.selnotor.falsity.behavior;

import net.minecraft.core.BlockPos;

public class FalsityGoal {
    public String type = "observe";
    public String reason = "";
    public BlockPos target = BlockPos.f_121853_;
    public int priority = 0;
    public FalsityGoal(String type, String reason, BlockPos target, int priority){this.type=type; this.reason=reason; this.target=target; this.priority=priority;}
}
