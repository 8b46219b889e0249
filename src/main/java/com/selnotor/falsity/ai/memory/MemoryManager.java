/*
 * Stores and ranks the companion's memories in the shared FalsityWorldState, placing each entry in
 * a short, medium or long term layer by its kind and importance. Every remember method goes
 * through addMemory, which appends a MemoryRecord and then trims the list. relevantMemories ranks
 * entries by importance, visits and query word hits. ageMemories lowers the importance of entries
 * that are not important, so that trimming drops them first.
 */
package com.selnotor.falsity.ai.memory;

import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Three-layer memory with aging and query ranking. */
public class MemoryManager {
    private final FalsityWorldState state;

    public MemoryManager(FalsityWorldState state) { this.state = state; }

    public void rememberConversation(String player, String playerText, String reply, long gameTime, int day) {
        // The player's text is cleaned before it is stored as a short term conversation memory.
        addMemory("short_term", "conversation", player, player + " talked about: " + clean(playerText), gameTime, day, 40);
        // A null or blank reply stores nothing, so only the player's side is kept.
        if (reply != null && !reply.isBlank()) addMemory("short_term", "conversation_result", "Falsity", "The answer focused on: " + clean(reply), gameTime, day, 28);
    }

    public void rememberPlayerFact(String player, String fact, long gameTime, int day) {
        addMemory("medium_term", "player_fact", player, fact, gameTime, day, 60);
    }

    public void rememberWorldEvent(String subject, String text, ServerLevel level, BlockPos pos, int importance) {
        // Importance of 70 or more makes the memory long term, anything lower medium term; the
        // game time and day come from the level and the state, not from parameters.
        MemoryRecord record = addMemory(importance >= 70 ? "long_term" : "medium_term", "world_event", subject, text, level.m_46467_(), state.worldDays, importance);
        record.dimension = level.m_46472_().m_135782_().toString();
        record.x = pos.m_123341_(); record.y = pos.m_123342_(); record.z = pos.m_123343_();
    }

    public void rememberObservation(ObservationRecord observation) {
        // The raw observation is also kept in its own list, which trim caps at the newest 250
        // entries.
        state.observations.add(observation);
        addMemory(observation.importance >= 60 ? "medium_term" : "short_term", "observation", observation.type, observation.description, observation.gameTime, observation.day, observation.importance);
        trim();
    }

    public List<MemoryRecord> relevantMemories(String query, int limit) {
        // A null query becomes an empty string, which splits into one empty word that is skipped,
        // so ranking falls back to importance plus visits.
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        return state.memories.stream().sorted(Comparator.comparingInt((MemoryRecord m) -> score(m, q)).reversed()).limit(limit).collect(Collectors.toList());
    }

    public MemoryRecord addMemory(String layer, String category, String subject, String text, long gameTime, int day, int importance) {
        MemoryRecord record = new MemoryRecord(layer, category, subject, text, gameTime, day, importance);
        state.memories.add(record); trim(); return record;
    }

    public void ageMemories() {
        // Important memories, meaning importance 60 or more or any long term entry, never decay;
        // the rest lose one point per call and stop at 0.
        for (MemoryRecord m : state.memories) if (!m.isImportant() && m.importance > 0) m.importance--;
        trim();
    }

    private int score(MemoryRecord m, String q) {
        int score = m.importance + m.visits;
        String base = (m.text + " " + m.subject + " " + m.category).toLowerCase(Locale.ROOT);
        // Each query word found as a substring adds 20, so "iron" also matches "ironic";
        // importance 30, one visit and two matching words give 30 + 1 + 40 = 71.
        for (String word : q.split("\\s+")) if (!word.isBlank() && base.contains(word)) score += 20;
        return score;
    }

    private void trim() {
        // Past 500 entries the shared list is re-sorted by importance, highest first, and only the
        // first 500 are kept. Because List.sort is stable, entries with equal importance keep
        // their earlier order.
        if (state.memories.size() > 500) {
            state.memories.sort(Comparator.comparingInt(m -> -m.importance));
            state.memories = new java.util.ArrayList<>(state.memories.subList(0, 500));
        }
        // Observations keep only the 250 most recently added, with no regard to importance.
        if (state.observations.size() > 250) state.observations = new java.util.ArrayList<>(state.observations.subList(state.observations.size()-250, state.observations.size()));
    }


    private static String clean(String value) {
        String clean = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
        // These three patterns remove the labels "player message:" and "previous reply:" and any
        // "name said:" prefix with a 2 to 20 character word name, ignoring case, so that only the
        // content is stored.
        clean = clean.replaceAll("(?i)\\bplayer message:\\s*", "");
        clean = clean.replaceAll("(?i)\\bprevious reply:\\s*", "");
        clean = clean.replaceAll("(?i)\\b[a-z0-9_]{2,20}\\s+said:\\s*", "");
        clean = clean.replaceAll("\\s+", " ").trim();
        // Text longer than 180 characters is cut to 180 and then gets "..." appended.
        return clean.length() > 180 ? clean.substring(0, 180).trim() + "..." : clean;
    }
}
