/*
 * Applies player events to the shared personality and to the per-player relationship in
 * FalsityWorldState, then maps the resulting traits to a social state and an emotion. Each event
 * handler changes the traits first and calls updateStateFromTraits last, so the state always
 * reflects the latest values.
 */
package com.selnotor.falsity.ai.personality;

import com.selnotor.falsity.behavior.EmotionalState;
import com.selnotor.falsity.behavior.SocialState;
import com.selnotor.falsity.world.FalsityWorldState;

public class PersonalityManager {
    private final FalsityWorldState state;
    public PersonalityManager(FalsityWorldState state) { this.state = state; }
    public void onConversation(String uuid, String name, String text, long time) {
        state.personality.applyConversation(text); state.relationshipFor(uuid,name).talked(time); updateStateFromTraits();
    }
    /**
     * An ignored tick only changes an existing relationship; an unknown uuid does not create one.
     */
    public void onIgnoredTick(String uuid) { state.personality.applyIgnoredTime(); RelationshipProfile r = state.relationships.get(uuid); if (r!=null) r.ignored(); updateStateFromTraits(); }
    public void onAttacked(String uuid, String name, long time) { state.personality.applyAttack(); state.relationshipFor(uuid,name).attacked(time); updateStateFromTraits(); }
    public void onDayPassed(int day) { state.personality.driftForDay(day); updateStateFromTraits(); }
    public void updateStateFromTraits() {
        PersonalityProfile p = state.personality;
        // The checks run in priority order and each returns early: hostility beats suspicion,
        // which beats distance and boredom. For example, trust 10 and aggressiveness 76 give
        // HOSTILE even when suspicion is also high.
        if (p.trust <= 10 && p.aggressiveness >= 75) { state.setSocialState(SocialState.HOSTILE); state.setEmotion(EmotionalState.SUSPICIOUS); return; }
        if (p.suspicion >= 65 || p.trust < 30) { state.setSocialState(SocialState.SUSPICIOUS); state.setEmotion(EmotionalState.SUSPICIOUS); return; }
        if (p.independence >= 70) { state.setSocialState(SocialState.DISTANT); state.setEmotion(EmotionalState.BORED_2); return; }
        // Low patience only sets the BORED emotion and leaves the social state unchanged.
        if (p.patience < 30) { state.setEmotion(EmotionalState.BORED); return; }
        // Only the FRIENDLY branch touches the emotion, turning a leftover suspicious emotion into
        // IDLE; ATTACHED and CURIOUS keep whatever emotion is current.
        if (p.attachment >= 70) state.setSocialState(SocialState.ATTACHED);
        else if (p.curiosity >= 70) state.setSocialState(SocialState.CURIOUS);
        else {
            state.setSocialState(SocialState.FRIENDLY);
            if (state.emotionalState().isSuspicious()) state.setEmotion(EmotionalState.IDLE);
        }
    }
}
