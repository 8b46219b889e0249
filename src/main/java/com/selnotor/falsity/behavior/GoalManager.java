/*
 * Picks one goal for the ball from the shared world state: a suspicious emotional state yields an
 * observe-player goal at the ball's own position, and otherwise the most-visited known location is
 * proposed.
 */
package com.selnotor.falsity.behavior;

import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GoalManager {
    public Optional<FalsityGoal> chooseGoal(FalsityBallEntity self, ServerLevel level, FalsityWorldState state) {
        if (state.emotionalState().isSuspicious()) {
            // The last argument is 80 here, against 50 for the revisit goal below.
            return Optional.of(new FalsityGoal("observe_player", "Trust is low, keep distance and watch.", self.m_20183_(), 80));
        }
        // With no known locations, the stream is empty and no goal is returned.
        return state.knownLocations.values().stream()
                .max(Comparator.comparingInt(m -> m.visits))
                .map(m -> new FalsityGoal("revisit_location", "This place has become familiar.", new BlockPos(m.x, m.y, m.z), 50));
    }
}
