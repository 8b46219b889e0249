/*
 * Holds one memory entry with its layer, category, subject, text, optional world position, and an
 * importance from 0 to 100 that decides its layer and whether it decays.
 */
package com.selnotor.falsity.ai.memory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A persistent memory with layer, importance and spatial anchor. */
public class MemoryRecord {
    /**
     * Each record gets a random UUID string when it is created.
     */
    public String id = UUID.randomUUID().toString();
    public String layer = "short_term"; // short_term, medium_term, long_term
    public String category = "conversation"; // e.g. conversation, conversation_result, player_fact, world_event, observation
    public String subject = "";
    public String text = "";
    public String dimension = "";
    /**
     * The coordinates are only set for world events; other records keep 0, 0, 0.
     */
    public double x,y,z;
    public long gameTime;
    public int day;
    public int importance = 30; // 0..100
    /**
     * Visits start at 1 and count directly toward the ranking score.
     */
    public int visits = 1;
    public List<String> tags = new ArrayList<>();

    public MemoryRecord() {}
    public MemoryRecord(String layer, String category, String subject, String text, long gameTime, int day, int importance) {
        // Importance is clamped, so 150 is stored as 100 and -5 as 0.
        this.layer = layer; this.category = category; this.subject = subject; this.text = text; this.gameTime = gameTime; this.day = day; this.importance = Math.max(0, Math.min(100, importance));
    }
    /**
     * A long term record counts as important at any importance, so aging never lowers it.
     */
    public boolean isImportant() { return importance >= 60 || "long_term".equals(layer); }
    /**
     * The layer only moves up: 70 or more makes it long term and 45 or more medium term, for
     * example 40 + 10 = 50 gives medium_term. Falling below 45 leaves the layer as it was.
     */
    public void reinforce(int delta) { visits++; importance = Math.max(0, Math.min(100, importance + delta)); if (importance >= 70) layer = "long_term"; else if (importance >= 45) layer = "medium_term"; }
}
