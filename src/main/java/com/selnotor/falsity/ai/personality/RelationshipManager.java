/*
 * Looks up or creates a player's RelationshipProfile through FalsityWorldState and applies one
 * event to it. Unlike PersonalityManager, these calls change only the relationship, never the
 * personality traits or the social state.
 */
package com.selnotor.falsity.ai.personality;

import com.selnotor.falsity.world.FalsityWorldState;

public class RelationshipManager {
    private final FalsityWorldState state;
    public RelationshipManager(FalsityWorldState state) { this.state = state; }
    public RelationshipProfile get(String uuid, String name) { return state.relationshipFor(uuid,name); }
    public void recordConversation(String uuid, String name, long time) { state.relationshipFor(uuid,name).talked(time); }
    public void recordAttack(String uuid, String name, long time) { state.relationshipFor(uuid,name).attacked(time); }
    public void recordDeath(String uuid, String name) { state.relationshipFor(uuid,name).sawDeath(); }
}
