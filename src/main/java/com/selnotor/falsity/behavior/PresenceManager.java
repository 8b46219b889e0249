/*
 * Decides when the companion may vanish: from world day four on, and only while suspicious or with
 * independence above 60. disappearLogically marks the shared state absent and ABSENT before acting
 * on the ball.
 */
package com.selnotor.falsity.behavior;

import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.world.FalsityWorldState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PresenceManager {
    public boolean mayDisappear(FalsityWorldState state) {
        return state.worldDays >= 4 && (state.emotionalState().isSuspicious() || state.personality.independence > 60);
    }

    public void disappearLogically(FalsityBallEntity ball, ServerLevel level, FalsityWorldState state) {
        state.absent = true;
        state.setEmotion(EmotionalState.ABSENT);
        ball.m_146870_();
    }

    public void reappearNear(ServerPlayer player) {
        FalsitySpawnManager.findOffCameraPosition(player, 8, 20);
    }
}
