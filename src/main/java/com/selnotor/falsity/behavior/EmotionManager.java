/*
 * Sets the world state's social state and emotion from its personality scores; the rules are
 * tested in order and only the first match applies.
 */
package com.selnotor.falsity.behavior;

import com.selnotor.falsity.ai.personality.PersonalityProfile;
import com.selnotor.falsity.world.FalsityWorldState;

public class EmotionManager {
    public void update(FalsityWorldState state) {
        PersonalityProfile p = state.personality;
        // Both strict bounds must hold: trust 10 with aggressiveness 71 is hostile, while
        // aggressiveness 70 falls through.
        if (p.trust < 15 && p.aggressiveness > 70) {
            state.setSocialState(SocialState.HOSTILE);
            state.setEmotion(EmotionalState.SUSPICIOUS);
        } else if (p.suspicion > 60) {
            state.setSocialState(SocialState.SUSPICIOUS);
            state.setEmotion(EmotionalState.SUSPICIOUS);
        } else if (p.independence > 68) {
            state.setSocialState(SocialState.DISTANT);
            state.setEmotion(EmotionalState.BORED_2);
        } else if (p.patience < 35) {
            state.setEmotion(EmotionalState.BORED);
        } else if (state.emotionalState() != EmotionalState.SPEAKING) {
            state.setEmotion(EmotionalState.IDLE);
        }
    }
}
