/*
 * Tracks how the companion relates to one player, with scores kept in 0..100 and event counters
 * that are not capped.
 */
package com.selnotor.falsity.ai.personality;

public class RelationshipProfile {
    public String playerName = "";
    public int friendship = 50;
    public int trust = 60;
    public int dependency = 20;
    public int respect = 50;
    public int attention = 50;
    public long lastInteractionGameTime = 0L;
    public long timeNearFalsity = 0L;
    public int conversations = 0;
    public int attacks = 0;
    public int deathsObserved = 0;

    /**
     * Each talk adds 2 friendship, 1 trust and 4 attention and stores the time, so friendship goes
     * from the default 50 to 100 in 25 talks.
     */
    public void talked(long time) { conversations++; friendship = clamp(friendship+2); trust = clamp(trust+1); attention = clamp(attention+4); lastInteractionGameTime = time; }
    public void ignored() { attention = clamp(attention-1); dependency = clamp(dependency-1); }
    /**
     * An attack costs 20 trust, so three attacks take the default 60 to 0. Attention rises by 8
     * and the time is also stored.
     */
    public void attacked(long time) { attacks++; trust = clamp(trust-20); friendship = clamp(friendship-15); respect = clamp(respect-4); attention = clamp(attention+8); lastInteractionGameTime = time; }
    /**
     * Each observed death nudges dependency and friendship up without changing the interaction
     * time.
     */
    public void sawDeath() { deathsObserved++; dependency = clamp(dependency+2); friendship = clamp(friendship+1); }
    private static int clamp(int v){ return Math.max(0, Math.min(100,v)); }
}
