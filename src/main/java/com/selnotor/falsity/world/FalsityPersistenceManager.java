/*
 * Keeps one FalsityWorldState per world folder and dimension in a static cache, loading it lazily
 * from that dimension's JSON file and writing it back through FalsityStateCodec. tick advances the
 * day count, ages memories when the day changes, and saves each level at most once per 1200 units
 * of m_46467_() time. merge and saveAll write immediately. clear removes one world's entries by
 * key prefix.
 */
package com.selnotor.falsity.world;

import com.selnotor.falsity.ai.memory.MemoryManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FalsityPersistenceManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Map<String, FalsityWorldState> STATES = new HashMap<>();
    private static final Map<String, Long> LAST_SAVE = new HashMap<>();

    private FalsityPersistenceManager() {}

    public static FalsityWorldState get(ServerLevel level) {
        // The loader runs only for a key not yet cached, and load never returns null, so every
        // call gets a state, and later calls for the same key share that instance.
        return STATES.computeIfAbsent(cacheKey(level), key -> load(level));
    }

    /**
     * Replaces the cached state for the level with the incoming state and saves it immediately.
     * The level's API keys are kept, since a state read from an item carries none.
     */
    public static void merge(ServerLevel level, FalsityWorldState incoming) {
        // The current state is read first, loading it from disk if it isn't cached yet, so the
        // keys copied onto the incoming state are the level's own rather than the blanks an item
        // carries.
        if (incoming != null) {
            FalsityWorldState current = get(level);
            incoming.llmApiKey = current.llmApiKey;
            incoming.ttsApiKey = current.ttsApiKey;
            incoming.sttApiKey = current.sttApiKey;
        }
        // A null incoming state resets the level to a fresh default state, and that state then
        // overwrites the file.
        STATES.put(cacheKey(level), incoming == null ? new FalsityWorldState() : incoming);
        save(level);
    }

    public static void tick(ServerLevel level) {
        FalsityWorldState state = get(level);
        int daysFromWorld = (int) (level.m_46468_() / 24000L) + 1;
        // The absolute count is m_46468_() / 24000 + 1, so 50000 gives 3. With a start day of 2
        // the result is 3 - 2 + 1 = 2, and a start day later than the absolute day still gives 1.
        state.worldDays = state.falsityStartWorldDay > 0 ? Math.max(1, daysFromWorld - state.falsityStartWorldDay + 1) : daysFromWorld;
        if (state.lastMemoryAgingDay != state.worldDays) {
            new MemoryManager(state).ageMemories();
            state.lastMemoryAgingDay = state.worldDays;
        }
        state.hoursPlayedTicks += 1L;
        long now = level.m_46467_();
        String key = cacheKey(level);
        // A save happens only after more than 1200 units since this key's last tick-driven save,
        // and the baseline is 0 when none is recorded; a save at 5000 means the next one comes at
        // 6201.
        if (now - LAST_SAVE.getOrDefault(key, 0L) > 1200L) {
            save(level);
            LAST_SAVE.put(key, now);
        }
    }

    public static void saveAll(MinecraftServer server) {
        // Each level goes through save, which calls get, so a level with no cached state is loaded
        // or created and its file written.
        for (ServerLevel level : server.m_129785_()) save(level);
    }

    /** Drops every cached state and save timestamp that belongs to this server's world. */
    public static void clear(MinecraftServer server) {
        // The trailing "|" matches the separator in cacheKey, so a world folder whose path merely
        // begins with this one's keeps its entries.
        String prefix = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize() + "|";
        STATES.keySet().removeIf(key -> key.startsWith(prefix));
        LAST_SAVE.keySet().removeIf(key -> key.startsWith(prefix));
    }

    public static void save(ServerLevel level) {
        try {
            Path file = stateFile(level);
            Files.createDirectories(file.getParent());
            // A write failure is logged and swallowed; the cached state is kept and the next save
            // writes it again.
            Files.writeString(file, FalsityStateCodec.toJson(get(level)), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.warn("Failed to save Falsity memory JSON for {}", level.m_46472_().m_135782_(), exception);
        }
    }

    private static FalsityWorldState load(ServerLevel level) {
        Path file = stateFile(level);
        // A missing file or a read error gives a fresh state, and malformed JSON becomes one
        // inside FalsityStateCodec.fromJson.
        if (!Files.exists(file)) return new FalsityWorldState();
        try {
            return FalsityStateCodec.fromJson(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            LOGGER.warn("Failed to load Falsity memory JSON for {}", level.m_46472_().m_135782_(), exception);
            return new FalsityWorldState();
        }
    }

    private static Path stateFile(ServerLevel level) {
        // A dimension outside the game's own namespace gets its namespace's folder, so that
        // equal paths in two namespaces keep separate files.
        String namespace = level.m_46472_().m_135782_().m_135827_();
        return level.m_7654_().m_129843_(LevelResource.f_78182_)
                .resolve("falsity")
                .resolve(("minecraft".equals(namespace) ? "" : namespace + "/") + level.m_46472_().m_135782_().m_135815_() + "_memory.json");
    }

    private static String cacheKey(ServerLevel level) {
        return level.m_7654_().m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize() + "|" + level.m_46472_().m_135782_();
    }
}
