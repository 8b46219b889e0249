/*
 * Holds the companion's per-world data as public mutable fields, which Gson writes and reads by
 * field name, so the field names are also the JSON keys. Initializers supply the values of a new
 * world and of any field that saved JSON leaves out. Emotion and social state are kept as enum
 * names; the accessor methods convert them back, and setEmotion keeps currentExpression in step
 * with the emotion.
 */
package com.selnotor.falsity.world;

import com.selnotor.falsity.ai.conversation.ConversationTurn;
import com.selnotor.falsity.ai.memory.LocationMemory;
import com.selnotor.falsity.ai.memory.MemoryRecord;
import com.selnotor.falsity.ai.memory.ObservationRecord;
import com.selnotor.falsity.ai.personality.PersonalityProfile;
import com.selnotor.falsity.ai.personality.RelationshipProfile;
import com.selnotor.falsity.ai.tts.VoiceProfile;
import com.selnotor.falsity.behavior.EmotionalState;
import com.selnotor.falsity.behavior.SocialState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FalsityWorldState {
    public String globalFalsityUuid = "";
    public String ownerUuid = "";
    public String currentHolderUuid = "";
    /**
     * Every boolean starts false except anomalyBreaksDoorsAndWindows, which starts true.
     */
    public boolean initialSpawned = false;
    public boolean absent = false;
    public boolean hungryLineDelivered = false;
    public boolean day2ObservationDelivered = false;
    public boolean day3ConcernDelivered = false;
    public boolean firstDistantSightingDelivered = false;
    public boolean extremeEventUnlocked = false;
    public boolean languageVoteCompleted = false;
    public boolean languageVotePrompted = false;
    public boolean suspiciousNightActive = false;
    public boolean suspiciousNightStillnessUsed = false;
    public boolean suspiciousNightDisappearUsed = false;
    public boolean night2DisappearDelivered = false;
    public boolean day5StillNightActive = false;
    public boolean day5StillNightCompleted = false;
    public boolean stayCommandUsed = false;
    public boolean repeatAnomalyStandPending = false;
    public boolean repeatAnomalyStandUsed = false;
    public boolean cardboardIntroSpawned = false;
    public boolean cardboardIntroOpened = false;
    public boolean anomalyBreaksDoorsAndWindows = true;
    public boolean externalBrainEnabled = false;
    public boolean externalTtsEnabled = false;
    public boolean externalSttEnabled = false;
    public boolean versionSelectionCompleted = false;
    public boolean versionSelectionPrompted = false;
    public boolean falsityManualMusicPlayed = false;
    public boolean falsityAnomalyWarningPending = false;
    /**
     * FalsityPersistenceManager.tick recomputes worldDays on every call; a falsityStartWorldDay of
     * 0 gives the absolute day count, and a positive value makes the count relative to that day.
     */
    public int worldDays = 0;
    public int falsityStartWorldDay = 0;
    public int lastSuspiciousNightDay = 0;
    public int lastCycleAnomalyDay = 0;
    public int lastAfterAnomalyEventDay = 0;
    public int anomalyCycleDays = 2;
    /**
     * Grows by one on each FalsityPersistenceManager.tick call for this level.
     */
    public long hoursPlayedTicks = 0;
    public long timeNearEntityTicks = 0;
    public long lastObservationGameTime = 0;
    public long lastConversationGameTime = 0;
    public long lastAnomalyGameTime = 0;
    public long lastWindowEventGameTime = 0;
    public long lastDoorEventGameTime = 0;
    public long lastSuspiciousDialogueGameTime = 0;
    public long languageVoteStartedGameTime = 0;
    public long lastSuspiciousAlarmGameTime = 0;
    public long lastSuspiciousDisappearGameTime = 0;
    public long lastAfterAnomalyEventGameTime = 0;
    public long lastSpontaneousTalkGameTime = 0;
    public long lastQuestionGameTime = 0;
    public long lastMusicGameTime = 0;
    public long falsityAnomalyWarningSpawnGameTime = 0;
    public long pendingQuestionGameTime = 0;
    public long lastFarTeleportDialogueGameTime = 0;
    public long day5StillNightStartedGameTime = 0;
    public long stayUntilGameTime = 0;
    public long lastStalkerNightDay = 0;
    public long lastStalkerGameTime = 0;
    public long repeatAnomalyStandGameTime = 0;
    /**
     * tick compares this with worldDays so memory aging runs once per change of day.
     */
    public int lastMemoryAgingDay = 0;
    public String falsityLanguage = "en";
    public String pendingQuestionPlayerUuid = "";
    public String pendingQuestion = "";
    public String stayPlayerUuid = "";
    public String repeatAnomalyTargetUuid = "";
    public String cardboardBoxUuid = "";
    public String llmProvider = "local";
    public String llmModel = "";
    public String llmEndpoint = "";
    /**
     * Item-stack copies blank the three API keys, and FalsityPersistenceManager.merge copies them
     * back from the cached state.
     */
    public String llmApiKey = "";
    public String ttsProvider = "packaged";
    public String ttsModel = "";
    public String ttsEndpoint = "";
    public String ttsApiKey = "";
    public String sttProvider = "local";
    public String sttModel = "";
    public String sttEndpoint = "";
    public String sttApiKey = "";
    /**
     * "falsity" matches neither variant constant, so normalizeVariant turns it into "lies" when a
     * state is decoded.
     */
    public String companionVariant = "falsity";
    public String companionDisplayName = CompanionIdentity.defaultName(CompanionIdentity.FALSITY);
    /**
     * Left blank here; FalsityStateCodec.fromJson fills in the variant's default personality
     * whenever it decodes a blank value.
     */
    public String companionCustomPersonality = "";
    /**
     * CompanionIdentity.tint renders any value whose low 24 bits are zero as
     * DEFAULT_FALSITY_COLOR.
     */
    public int falsityColorRgb = CompanionIdentity.DEFAULT_FALSITY_COLOR;
    public String emotionalState = EmotionalState.IDLE.name();
    public String socialState = SocialState.FRIENDLY.name();
    public String currentExpression = EmotionalState.IDLE.expressionTexture();
    public PersonalityProfile personality = new PersonalityProfile();
    public VoiceProfile voiceProfile = new VoiceProfile();
    public Map<String, RelationshipProfile> relationships = new LinkedHashMap<>();
    /**
     * portableCopy removes this map's first iterated keys until 16 remain, so which locations
     * survive in an item copy follows the iteration order.
     */
    public Map<String, LocationMemory> knownLocations = new LinkedHashMap<>();
    public Map<String, Long> lastPromptGameTimes = new LinkedHashMap<>();
    public Map<String, Long> lastFalsityGiftGameTimes = new LinkedHashMap<>();
    /**
     * Item-stack copies keep only the last 24 memories, 16 observations, 8 conversation turns and
     * 12 response fingerprints; flashlightGivenPlayers is not trimmed.
     */
    public List<MemoryRecord> memories = new ArrayList<>();
    public List<ObservationRecord> observations = new ArrayList<>();
    public List<ConversationTurn> conversationHistory = new ArrayList<>();
    public List<String> recentResponseFingerprints = new ArrayList<>();
    public List<String> flashlightGivenPlayers = new ArrayList<>();

    public RelationshipProfile relationshipFor(String playerUuid, String playerName) {
        // Each player id gets one profile, created on first lookup. The name changes only when a
        // non-blank one is given, so a lookup with a blank name keeps the last known name.
        RelationshipProfile profile = relationships.computeIfAbsent(playerUuid, ignored -> new RelationshipProfile());
        if (playerName != null && !playerName.isBlank()) profile.playerName = playerName;
        return profile;
    }

    public EmotionalState emotionalState() { return EmotionalState.fromName(emotionalState); }

    public void setEmotion(EmotionalState state) {
        // Setting both fields here keeps currentExpression matching the emotion's texture; writing
        // emotionalState directly would leave them out of step.
        this.emotionalState = state.name();
        this.currentExpression = state.expressionTexture();
    }

    public SocialState socialState() { return SocialState.fromName(socialState); }
    public void setSocialState(SocialState state) { socialState = state.name(); }
}
