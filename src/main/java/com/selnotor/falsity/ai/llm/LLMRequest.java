/*
 * Mutable bundle of what a reply generator may read about one player message. It holds the text,
 * companion settings, player position and surroundings, world time, provider settings, personality
 * and memory lists, and recent conversation lines. Fields are public and start with non-null
 * defaults, so a partly filled request can still be passed along. FalsityKnowledgeMatrix reads
 * message, gameTime and recentContext; GeneratedConversationBrain reads day.
 */
package com.selnotor.falsity.ai.llm;

import com.selnotor.falsity.ai.memory.LocationMemory;
import com.selnotor.falsity.ai.memory.MemoryRecord;
import com.selnotor.falsity.ai.memory.ObservationRecord;
import com.selnotor.falsity.ai.personality.PersonalityProfile;
import com.selnotor.falsity.ai.personality.RelationshipProfile;

import java.util.ArrayList;
import java.util.List;

public class LLMRequest {
    public String playerId = "";
    public String playerName = "";
    public String message = "";
    public String language = "en";
    public String companionVariant = "falsity";
    public String companionDisplayName = "Falsity";
    public String companionCustomPersonality = "";
    public int companionColorRgb = 0x4287f5;
    public String dimension = "";
    public String currentBiomeId = "";
    public String currentBiomeName = "";
    public int playerX = 0, playerY = 0, playerZ = 0;
    /**
     * Starts at -1 rather than 0, so an unset distance differs from a village at distance zero;
     * nearestMobDistance uses the same default.
     */
    public int nearestVillageDistance = -1;
    public String nearestVillageDirection = "";
    public int nearestVillageX = 0, nearestVillageY = 0, nearestVillageZ = 0;
    public String mainHandItem = "";
    public String offHandItem = "";
    public String lookedAtBlock = "";
    public String standingOnBlock = "";
    public String weather = "";
    public int lightLevel = 0;
    public int nearbyEntities = 0;
    public int nearbyHostiles = 0;
    public int nearbyAnimals = 0;
    public int nearbyVillagers = 0;
    public String nearbyMobSummary = "none detected";
    public String nearestMobName = "none";
    public int nearestMobDistance = -1;
    public String nearestMobDirection = "";
    public int nearbyChests = 0;
    public int nearbyBeds = 0;
    public int nearbyWorkstations = 0;
    public String nearbyMinerals = "none detected";
    public float playerHealth = 20.0f;
    /**
     * Default 1 matches the day that GeneratedConversationBrain.pick() assumes when the request
     * itself is null.
     */
    public int day = 1;
    public String emotionalState = "IDLE";
    /**
     * answer() groups this into buckets of 40 for its seed, while pick() casts it to int.
     */
    public long gameTime = 0L;
    public boolean externalBrainEnabled = false;
    public String llmProvider = "local";
    public String llmModel = "";
    public String llmEndpoint = "";
    public String llmApiKey = "";
    public PersonalityProfile personality = new PersonalityProfile();
    public RelationshipProfile relationship = new RelationshipProfile();
    public List<MemoryRecord> memories = new ArrayList<>();
    public List<LocationMemory> knownLocations = new ArrayList<>();
    public List<ObservationRecord> observations = new ArrayList<>();
    /**
     * answer() calls size() on this list directly, so it must stay non-null. Null or blank entries
     * are skipped when checking for repeated replies.
     */
    public List<String> recentContext = new ArrayList<>();
}
