/*
 * Decides whether a chat message is meant for the companion and turns it into a spoken, recorded
 * reply. Every entry point first strips the companion's name with extractPrompt and screens the
 * text with ContentSafetyFilter. It then tries a local direct answer, or builds an LLMRequest from
 * world, memory and recent-conversation context for the LLM service. Each reply passes through
 * refineResponse, which cleans, shortens, localizes and de-duplicates it against a rolling list of
 * fingerprints kept in FalsityWorldState. handle and handleAtPlayer finish asynchronous replies
 * inside an execute callback, append a ConversationTurn, store a memory and save the world.
 */
package com.selnotor.falsity.ai.conversation;

import com.selnotor.falsity.ai.llm.ConfigurableLLMService;
import com.selnotor.falsity.ai.llm.FalsityLocalMind;
import com.selnotor.falsity.ai.llm.LLMRequest;
import com.selnotor.falsity.ai.llm.LLMResponse;
import com.selnotor.falsity.ai.llm.LLMService;
import com.selnotor.falsity.ai.memory.LocationMemory;
import com.selnotor.falsity.ai.memory.MemoryManager;
import com.selnotor.falsity.ai.personality.PersonalityManager;
import com.selnotor.falsity.ai.personality.RelationshipProfile;
import com.selnotor.falsity.ai.safety.ContentSafetyFilter;
import com.selnotor.falsity.ai.tts.TTSManager;
import com.selnotor.falsity.ai.tts.VoiceProfile;
import com.selnotor.falsity.behavior.EmotionalState;
import com.selnotor.falsity.behavior.FalsityItemGiftManager;
import com.selnotor.falsity.behavior.FalsityMusicManager;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class ConversationManager {
    /**
     * Used only by the one-argument shouldHandle; the word boundaries keep "falsity" from matching
     * inside a longer word such as "falsityx".
     */
    private static final Pattern FALLBACK_COMPANION_NAME = Pattern.compile("\\bfalsity\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Asked only when no direct answer exists; handle and handleAtPlayer consume its
     * CompletableFuture, while generateImmediate never calls it.
     */
    private final LLMService llmService;
    private final TTSManager ttsManager;

    /**
     * Default wiring builds a configurable LLM service and a fresh TTSManager; the two-argument
     * constructor lets callers supply their own.
     */
    public ConversationManager() {
        this(new ConfigurableLLMService(), new TTSManager());
    }

    public ConversationManager(LLMService llmService, TTSManager ttsManager) {
        this.llmService = llmService;
        this.ttsManager = ttsManager;
    }

    public boolean shouldHandle(String message) {
        return message != null && FALLBACK_COMPANION_NAME.matcher(message).find();
    }

    /**
     * Unlike the one-argument overload, this matches the companion's current default and display
     * names from the world state.
     */
    public boolean shouldHandle(String message, FalsityWorldState state) {
        return mentionsCompanion(message, state);
    }

    public static boolean mentionsCompanion(String message, FalsityWorldState state) {
        return message != null && companionNamePattern(state).matcher(message).find();
    }

    /**
     * Provider text is trimmed and lower-cased first, so " Local " counts as local and returns
     * false; a null or blank provider is also inactive even when externalBrainEnabled is true.
     */
    public static boolean isExternalBrainActive(FalsityWorldState state) {
        if (state == null || !state.externalBrainEnabled) return false;
        String provider = state.llmProvider == null ? "" : state.llmProvider.trim().toLowerCase(Locale.ROOT);
        return !provider.isBlank() && !"local".equals(provider);
    }

    public static String extractPrompt(String message) {
        return extractPrompt(message, null);
    }

    /**
     * The first name match splits the message. Text after the name wins, with leading punctuation
     * removed: "Falsity, where is the village?" gives "where is the village?". With no match the
     * whole trimmed message is returned, and blank input gives "hello".
     */
    public static String extractPrompt(String message, FalsityWorldState state) {
        if (message == null || message.isBlank()) return "hello";
        Matcher matcher = companionNamePattern(state).matcher(message);
        if (!matcher.find()) return message.trim();
        String after = message.substring(matcher.end()).trim();
        if (!after.isBlank()) {
            return after.replaceFirst("^[,:;\\-!?.]+\\s*", "").trim();
        }
        // The player said the companion's name at the end. Use the text before the name when present, otherwise greet them.
        String before = message.substring(0, matcher.start()).trim();
        return before.isBlank() ? "hello" : before;
    }

    /**
     * Builds a fresh case-insensitive pattern on each call. Both names are quoted so characters in
     * a custom display name are matched literally. The lookarounds reject a letter, digit or
     * underscore on either side, so "falsity2" or "my_falsity" do not count as mentions. A display
     * name that equals the default ignoring case is not added twice.
     */
    private static Pattern companionNamePattern(FalsityWorldState state) {
        String variant = state == null ? "falsity" : CompanionIdentity.normalizeVariant(state.companionVariant);
        String defaultName = CompanionIdentity.defaultName(variant);
        String displayName = state == null ? defaultName : CompanionIdentity.displayName(state);
        String names = Pattern.quote(defaultName);
        if (!displayName.equalsIgnoreCase(defaultName)) {
            names += "|" + Pattern.quote(displayName);
        }
        return Pattern.compile("(?<![\\p{L}\\p{N}_])(?:" + names + ")(?![\\p{L}\\p{N}_])", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Full path for a companion entity: guard, prompt extraction, safety check, music shortcut,
     * memory and personality updates, then either a direct answer or an asynchronous LLM reply.
     * Every spoken reply is recorded in history and memory and followed by a save.
     */
    public void handle(FalsityBallEntity falsity, ServerPlayer player, String rawMessage, FalsityWorldState state) {
        long gameTime = falsity.m_9236_().m_46467_();
        if (isAnomalyPreludeLocked(state, gameTime)) {
            return;
        }

        String extracted = extractPrompt(rawMessage, state);
        // Defensive: extractPrompt never returns blank for the inputs it handles, but this keeps
        // the rest of the method from ever seeing an empty prompt.
        if (extracted.isBlank()) extracted = "hello";
        String prompt = extracted;

        // Rejected input gets the filter's fixed reply and nothing is recorded, so neither
        // history, memory nor fingerprints change.
        if (!ContentSafetyFilter.isAllowedInput(prompt)) {
            VoiceProfile safeVoice = falsity.getEmotionalState().isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile;
            ttsManager.speak(falsity, player, ContentSafetyFilter.safeReply(), safeVoice);
            return;
        }

        // Music requests are answered before any memory or LLM work; the chat confirmation is only
        // sent when the music manager reports it actually started, and the request is never stored
        // in history.
        if (isMusicRequest(prompt)) {
            boolean started = FalsityMusicManager.play(player.m_284548_(), state);
            if (started) {
                player.m_213846_(Component.m_237113_(CompanionIdentity.displayName(state) + ": Okay."));
            }
            return;
        }

        String playerId = player.m_20148_().toString();
        String language = playerLanguage(player, state);
        // The relationship is looked up before personality.onConversation runs, so the request
        // carries the profile as it stood when this message arrived.
        RelationshipProfile relationship = state.relationshipFor(playerId, player.m_36316_().getName());
        MemoryManager memory = new MemoryManager(state);
        PersonalityManager personality = new PersonalityManager(state);

        // Fact extraction and pending-question handling run on every non-music prompt, even when a
        // direct answer follows.
        extractFacts(prompt, player, memory, state, gameTime);
        rememberPendingQuestionAnswer(prompt, player, memory, state, gameTime);
        personality.onConversation(playerId, player.m_36316_().getName(), prompt, gameTime);

        boolean externalBrainActive = isExternalBrainActive(state);

        // Direct answers are synchronous, so this branch speaks, records and saves immediately. It
        // passes false to refineResponse because directAnswer only returns a value when the
        // external brain is inactive.
        Optional<String> direct = directAnswer(prompt, player, state, externalBrainActive);
        if (direct.isPresent()) {
            String answer = refineResponse(direct.get(), prompt, state, falsity.m_9236_().m_46467_(), false);
            VoiceProfile voiceProfile = falsity.getEmotionalState().isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile;
            ttsManager.speak(falsity, player, answer, voiceProfile);
            state.conversationHistory.add(new ConversationTurn(playerId, player.m_36316_().getName(), prompt, answer, language, falsity.m_9236_().m_46467_(), state.worldDays));
            memory.rememberConversation(player.m_36316_().getName(), prompt, answer, falsity.m_9236_().m_46467_(), state.worldDays);
            state.lastConversationGameTime = falsity.m_9236_().m_46467_();
            FalsityPersistenceManager.save(player.m_284548_());
            return;
        }

        // shouldAnswerWithLocalMind only rejects null or blank prompts, and the prompt has already
        // been forced non-blank above.
        if (!shouldAnswerWithLocalMind(prompt)) {
            String notUnderstood = "I heard you, but my words are slipping sideways. Ask me about a village, this biome, a number, where we are, danger, or what changed nearby.";
            VoiceProfile voiceProfile = falsity.getEmotionalState().isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile;
            ttsManager.speak(falsity, player, notUnderstood, voiceProfile);
            state.conversationHistory.add(new ConversationTurn(playerId, player.m_36316_().getName(), prompt, notUnderstood, language, falsity.m_9236_().m_46467_(), state.worldDays));
            memory.rememberConversation(player.m_36316_().getName(), prompt, notUnderstood, falsity.m_9236_().m_46467_(), state.worldDays);
            state.lastConversationGameTime = falsity.m_9236_().m_46467_();
            FalsityPersistenceManager.save(player.m_284548_());
            return;
        }

        LLMRequest request = new LLMRequest();
        request.playerId = playerId;
        request.playerName = player.m_36316_().getName();
        request.message = prompt;
        request.language = language;
        WorldContextReader.fill(request, player);
        request.day = state.worldDays;
        request.emotionalState = state.emotionalState;
        request.gameTime = gameTime;
        applyProviderSettings(request, state);
        request.personality = state.personality;
        request.relationship = relationship;
        // Asks for up to six relevant memories here, while handleAtPlayer and generateImmediate
        // ask for four.
        request.memories = memory.relevantMemories(prompt, 6);
        // Sorting by negative visit count puts the most-visited locations first; at most eight are
        // sent.
        request.knownLocations = state.knownLocations.values().stream()
                .sorted(Comparator.comparingInt((LocationMemory location) -> -location.visits))
                .limit(8L)
                .toList();
        // Only the last ten observations are sent; subList gives a view backed by the state's list
        // rather than a separate list.
        int start = Math.max(0, state.observations.size() - 10);
        request.observations = state.observations.subList(start, state.observations.size());

        // Looks at the last eight history turns from all players but keeps only this player's, so
        // the context can hold fewer than eight exchanges; each kept turn adds two lines, player
        // then companion.
        for (int i = Math.max(0, state.conversationHistory.size() - 8); i < state.conversationHistory.size(); i++) {
            ConversationTurn turn = state.conversationHistory.get(i);
            if (playerId.equals(turn.playerId)) {
                request.recentContext.add(player.m_36316_().getName() + ": " + turn.playerMessage);
                request.recentContext.add(CompanionIdentity.displayName(state) + ": " + turn.falsityResponse);
            }
        }

        CompletableFuture<LLMResponse> future = llmService.generate(request);
        // The completion is handed to execute on the object obtained from the entity's level, so
        // speaking, state changes and saving run there instead of directly on the thread that
        // completed the future.
        future.thenAccept(response -> falsity.m_9236_().m_7654_().execute(() -> {
            // A missing response or one flagged not to speak shows the provider status to the
            // player and records nothing.
            if (response == null || !response.shouldSpeak) {
                showProviderStatus(player, state, response == null ? "" : response.text);
                return;
            }

            VoiceProfile voiceProfile = falsity.getEmotionalState().isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile;
            // Entity actions are read from the raw response before refineResponse runs, because
            // sanitizeForOutput strips the [action:...] tags that this step looks for.
            applyExternalEntityActions(falsity, player, prompt, response.text, state, player.m_284548_());
            String answer = refineResponse(response.text, prompt, state, falsity.m_9236_().m_46467_(), externalBrainActive);
            ttsManager.speak(falsity, player, answer, voiceProfile);
            state.conversationHistory.add(new ConversationTurn(playerId, player.m_36316_().getName(), prompt, answer, language, falsity.m_9236_().m_46467_(), state.worldDays));
            memory.rememberConversation(player.m_36316_().getName(), prompt, answer, falsity.m_9236_().m_46467_(), state.worldDays);
            state.lastConversationGameTime = falsity.m_9236_().m_46467_();
            FalsityPersistenceManager.save(player.m_284548_());
        }));
    }

    /**
     * Synchronous variant that returns text instead of speaking. It never calls llmService and
     * never records history, memory or pending-question answers; only fact extraction and the
     * fingerprint list in refineResponse change state. When no direct answer exists,
     * FalsityLocalMind builds the reply from the same kind of request.
     */
    public String generateImmediate(ServerPlayer player, String rawMessage, FalsityWorldState state) {
        String prompt = extractPrompt(rawMessage, state);
        if (prompt.isBlank()) prompt = "hello";
        if (!ContentSafetyFilter.isAllowedInput(prompt)) {
            return ContentSafetyFilter.safeReply();
        }
        MemoryManager memory = new MemoryManager(state);
        long gameTime = player.m_9236_().m_46467_();
        extractFacts(prompt, player, memory, state, gameTime);
        boolean externalBrainActive = isExternalBrainActive(state);
        Optional<String> direct = directAnswer(prompt, player, state, externalBrainActive);
        if (direct.isPresent()) {
            return refineResponse(direct.get(), prompt, state, gameTime, false);
        }

        LLMRequest request = new LLMRequest();
        request.playerId = player.m_20148_().toString();
        request.playerName = player.m_36316_().getName();
        request.message = prompt;
        request.language = playerLanguage(player, state);
        WorldContextReader.fill(request, player);
        request.day = state.worldDays;
        request.emotionalState = state.emotionalState;
        request.gameTime = gameTime;
        applyProviderSettings(request, state);
        request.personality = state.personality;
        request.relationship = state.relationshipFor(request.playerId, request.playerName);
        request.memories = memory.relevantMemories(prompt, 4);
        populateRecentContext(request, state, request.playerId, request.playerName, 8);
        populateWorldMemory(request, state);
        String answer = CompanionIdentity.isHelpfulAssistant(state.companionVariant)
                ? FalsityLocalMind.answer(request)
                : FalsityLocalMind.answer(request);
        return refineResponse(answer, prompt, state, gameTime, false);
    }

    /**
     * Same flow as handle but without a companion entity: speech goes to the player through
     * speakAtPlayer. Music requests, pending-question answers and personality updates are not
     * handled here.
     */
    public void handleAtPlayer(ServerPlayer player, String rawMessage, FalsityWorldState state) {
        String extracted = extractPrompt(rawMessage, state);
        if (extracted.isBlank()) extracted = "hello";
        String prompt = extracted;
        if (!ContentSafetyFilter.isAllowedInput(prompt)) {
            ttsManager.speakAtPlayer(player, ContentSafetyFilter.safeReply(), state.emotionalState().isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile);
            return;
        }

        MemoryManager memory = new MemoryManager(state);
        long gameTime = player.m_9236_().m_46467_();
        String playerId = player.m_20148_().toString();
        String playerName = player.m_36316_().getName();
        String language = playerLanguage(player, state);
        extractFacts(prompt, player, memory, state, gameTime);

        boolean externalBrainActive = isExternalBrainActive(state);
        Optional<String> direct = directAnswer(prompt, player, state, externalBrainActive);
        if (direct.isPresent()) {
            String answer = refineResponse(direct.get(), prompt, state, gameTime, false);
            ttsManager.speakAtPlayer(player, answer, state.emotionalState().isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile);
            state.conversationHistory.add(new ConversationTurn(playerId, playerName, prompt, answer, language, gameTime, state.worldDays));
            memory.rememberConversation(playerName, prompt, answer, gameTime, state.worldDays);
            state.lastConversationGameTime = gameTime;
            FalsityPersistenceManager.save(player.m_284548_());
            return;
        }

        LLMRequest request = new LLMRequest();
        request.playerId = playerId;
        request.playerName = playerName;
        request.message = prompt;
        request.language = language;
        WorldContextReader.fill(request, player);
        request.day = state.worldDays;
        request.emotionalState = state.emotionalState;
        request.gameTime = gameTime;
        applyProviderSettings(request, state);
        request.personality = state.personality;
        request.relationship = state.relationshipFor(playerId, playerName);
        request.memories = memory.relevantMemories(prompt, 4);
        populateRecentContext(request, state, playerId, playerName, 8);
        populateWorldMemory(request, state);

        CompletableFuture<LLMResponse> future = llmService.generate(request);
        // The LLM completion is run through the execute call reached from the player's field,
        // mirroring handle, before any state is touched.
        future.thenAccept(response -> player.f_8924_.execute(() -> {
            if (response == null || !response.shouldSpeak) {
                showProviderStatus(player, state, response == null ? "" : response.text);
                return;
            }
            // Uses the externalBrainActive value captured before the request, not a fresh read of
            // the state when the reply arrives.
            String answer = refineResponse(response.text, prompt, state, player.m_9236_().m_46467_(), externalBrainActive);
            ttsManager.speakAtPlayer(player, answer, state.emotionalState().isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile);
            state.conversationHistory.add(new ConversationTurn(playerId, playerName, prompt, answer, language, player.m_9236_().m_46467_(), state.worldDays));
            memory.rememberConversation(playerName, prompt, answer, player.m_9236_().m_46467_(), state.worldDays);
            state.lastConversationGameTime = player.m_9236_().m_46467_();
            FalsityPersistenceManager.save(player.m_284548_());
        }));
    }

    /**
     * Simple substring check: any of the listed fragments anywhere in the lower-cased text selects
     * "es", otherwise "en".
     */
    private String detectLanguage(String message) {
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("que") || lower.contains("como") || lower.contains("donde") || lower.contains("recuerdas")
                ? "es"
                : "en";
    }

    /**
     * Copies provider and companion settings into the request, replacing null text with "" and a
     * null or blank provider with "local", so the LLM service always receives non-null strings for
     * these fields.
     */
    private void applyProviderSettings(LLMRequest request, FalsityWorldState state) {
        request.externalBrainEnabled = state.externalBrainEnabled;
        request.llmProvider = state.llmProvider == null || state.llmProvider.isBlank() ? "local" : state.llmProvider;
        request.llmModel = state.llmModel == null ? "" : state.llmModel;
        request.llmEndpoint = state.llmEndpoint == null ? "" : state.llmEndpoint;
        request.llmApiKey = state.llmApiKey == null ? "" : state.llmApiKey;
        request.companionVariant = CompanionIdentity.normalizeVariant(state.companionVariant);
        request.companionDisplayName = CompanionIdentity.displayName(state);
        request.companionCustomPersonality = state.companionCustomPersonality == null ? "" : state.companionCustomPersonality;
        request.companionColorRgb = CompanionIdentity.tint(state);
    }

    /**
     * Shown instead of speaking when the provider gives nothing usable; provider text is passed
     * through as-is, and blank text becomes a hint to check /falsityconfig.
     */
    private void showProviderStatus(ServerPlayer player, FalsityWorldState state, String text) {
        String message = text == null || text.isBlank() ? "External provider did not answer. Check /falsityconfig." : text;
        player.m_5661_(Component.m_237113_("[" + CompanionIdentity.displayName(state) + "] " + message), true);
    }

    /**
     * Returns empty whenever the external brain is active so the LLM always answers then. The
     * helpful variant uses the FalsityDirectAnswers class of this package; other variants try
     * contextual answers first and fall back to the llm package's FalsityDirectAnswers.
     */
    private Optional<String> directAnswer(String prompt, ServerPlayer player, FalsityWorldState state, boolean externalBrainActive) {
        if (externalBrainActive) return Optional.empty();
        if (CompanionIdentity.isHelpfulAssistant(state.companionVariant)) {
            return FalsityDirectAnswers.answer(prompt, player, state);
        }
        return FalsityContextualAnswers.answer(prompt, player, state)
                .or(() -> com.selnotor.falsity.ai.llm.FalsityDirectAnswers.answer(prompt));
    }

    /**
     * Runs only with an active external brain. Prompt and response are joined and lower-cased, so
     * trigger phrases typed by the player count as much as tags in the reply, and several actions
     * can fire for one exchange. Item gifts are decided from the response alone.
     */
    private void applyExternalEntityActions(FalsityBallEntity falsity, ServerPlayer player, String prompt, String response, FalsityWorldState state, ServerLevel level) {
        if (!isExternalBrainActive(state)) return;
        String combined = ((prompt == null ? "" : prompt) + " " + (response == null ? "" : response)).toLowerCase(Locale.ROOT);
        if (combined.contains("[action:music]") || combined.contains("play music") || combined.contains("put music")) {
            FalsityMusicManager.play(level, state);
        }
        if (combined.contains("[action:hide]") || combined.contains("hide for a moment") || combined.contains("disappear")) {
            // 120 is passed straight to temporarilyHide.
            falsity.temporarilyHide(120);
        }
        // The emotion is set on both the entity and the world state so they stay in step; if both
        // suspicious and calm tags appear, calm is applied last and wins.
        if (combined.contains("[action:suspicious]")) {
            falsity.setEmotionalState(EmotionalState.SUSPICIOUS);
            state.setEmotion(EmotionalState.SUSPICIOUS);
        }
        if (combined.contains("[action:calm]")) {
            falsity.setEmotionalState(EmotionalState.IDLE);
            state.setEmotion(EmotionalState.IDLE);
        }
        if (combined.contains("[action:follow]") || combined.contains("come here") || combined.contains("follow me")) {
            falsity.m_21573_().m_5624_(player, 1.0D);
        }
        FalsityItemGiftManager.tryHandleExternalAction(falsity, player, response, state);
    }

    /**
     * Matching is a lower-cased substring test, so "please play music now" counts while "play some
     * music" does not.
     */
    private boolean isMusicRequest(String prompt) {
        if (prompt == null || prompt.isBlank()) return false;
        String m = prompt.toLowerCase(Locale.ROOT);
        return m.contains("play music")
                || m.contains("put music")
                || m.contains("play a song")
                || m.contains("pon musica") || m.contains("pon música")
                || m.contains("toca musica") || m.contains("toca música")
                || m.contains("tocar musica") || m.contains("tocar música")
                || m.contains("включи музыку")
                || m.contains("tocar música");
    }

    /**
     * The player's client language wins, lower-cased; otherwise the state's configured companion
     * language, and "en_us" when that is unset.
     */
    private String playerLanguage(ServerPlayer player, FalsityWorldState state) {
        if (player != null) {
            String client = player.getLanguage();
            if (client != null && !client.isBlank()) return client.toLowerCase(Locale.ROOT);
        }
        return state.falsityLanguage == null || state.falsityLanguage.isBlank() ? "en_us" : state.falsityLanguage;
    }

    /**
     * Records the player's reply to the last question the companion asked. Only the player who was
     * asked, or anyone when no asker is stored, can answer, and the question expires once more
     * than 3600 units of game time have passed since it was asked.
     */
    private void rememberPendingQuestionAnswer(String prompt, ServerPlayer player, MemoryManager memory, FalsityWorldState state, long gameTime) {
        if (state.pendingQuestion == null || state.pendingQuestion.isBlank()) return;
        String playerUuid = player.m_20148_().toString();
        if (state.pendingQuestionPlayerUuid != null && !state.pendingQuestionPlayerUuid.isBlank() && !state.pendingQuestionPlayerUuid.equals(playerUuid)) return;
        if (gameTime - state.pendingQuestionGameTime > 3600L) {
            state.pendingQuestion = "";
            state.pendingQuestionPlayerUuid = "";
            state.pendingQuestionGameTime = 0L;
            return;
        }
        String lower = prompt == null ? "" : prompt.trim().toLowerCase(Locale.ROOT);
        // Replies that look like new questions leave the pending question in place, so "where is
        // it?" stores nothing while "near the river" is stored and clears it. Text shorter than
        // two characters is also skipped.
        boolean newQuestion = lower.length() < 2 || lower.endsWith("?")
                || lower.startsWith("where ") || lower.startsWith("what ") || lower.startsWith("why ")
                || lower.startsWith("how ") || lower.startsWith("when ");
        if (newQuestion) return;

        // prompt is non-null here because lower was built from it and the length check above would
        // have returned for an empty value.
        memory.rememberPlayerFact(player.m_36316_().getName(),
                player.m_36316_().getName() + " answered my question '" + state.pendingQuestion + "' with: " + prompt.trim(),
                gameTime, state.worldDays);
        // Clearing all three fields makes sure an answer is only stored once.
        state.pendingQuestion = "";
        state.pendingQuestionPlayerUuid = "";
        state.pendingQuestionGameTime = 0L;
    }

    private String refineResponse(String text, String prompt, FalsityWorldState state, long gameTime) {
        return refineResponse(text, prompt, state, gameTime, isExternalBrainActive(state));
    }

    /**
     * Pipeline order matters. For a non-helpful variant without an external brain, a deterministic
     * answer to the prompt replaces the text completely and skips the fingerprint check. Otherwise
     * the text is flattened to one line, cleaned, stripped of unrequested coordinates, shortened,
     * localized and adapted to the companion's identity before being fingerprinted.
     */
    private String refineResponse(String text, String prompt, FalsityWorldState state, long gameTime, boolean externalBrainActive) {
        Optional<String> deterministic = externalBrainActive
                ? Optional.empty()
                : (CompanionIdentity.isHelpfulAssistant(state.companionVariant)
                        ? Optional.empty()
                        : com.selnotor.falsity.ai.llm.FalsityDirectAnswers.deterministicAnswer(prompt));
        if (deterministic.isPresent()) {
            return localizeResponse(ContentSafetyFilter.cleanOutput(deterministic.get()), state.falsityLanguage);
        }
        String answer = text == null || text.isBlank() ? "I am listening. Say that again." : text.replace('\n', ' ').replace('\r', ' ').trim();
        answer = sanitizeForOutput(answer);
        answer = ContentSafetyFilter.cleanOutput(answer);
        if (!asksForLocation(prompt)) answer = removeUnaskedCoordinates(answer);
        answer = shortenResponse(answer);
        answer = localizeResponse(answer, state.falsityLanguage);
        answer = adaptIdentity(answer, state);

        // The fingerprint is taken after localization so it matches what the player actually
        // hears; a repeat or near-repeat is swapped for an alternate line, whose own fingerprint
        // is then stored.
        String fp = fingerprint(answer);
        if (isRecentlyUsed(fp, state)) {
            answer = localizeResponse(alternateResponse(prompt, state, gameTime), state.falsityLanguage);
            fp = fingerprint(answer);
        }
        // Keeps only the 32 newest fingerprints by dropping the oldest entries first.
        state.recentResponseFingerprints.add(fp);
        while (state.recentResponseFingerprints.size() > 32) {
            state.recentResponseFingerprints.remove(0);
        }
        return answer;
    }

    private String adaptIdentity(String text, FalsityWorldState state) {
        String adapted = CompanionIdentity.adaptSpokenIdentity(text, state);
        if (CompanionIdentity.isHelpfulAssistant(state.companionVariant)) {
            adapted = adapted
                    .replaceAll("(?i)cursed opposite[- ]truth companion", "archive assistant")
                    .replaceAll("(?i)opposite[- ]truth", "helpful")
                    .replaceAll("(?i)curse", "archive")
                    .replaceAll("(?i)\\blie", "answer");
        }
        return adapted.isBlank() ? "I am here." : adapted;
    }

    private String localizeResponse(String text, String lang) {
        return FalsityLocalization.translate(text, lang);
    }

    /**
     * Texts of 130 characters or fewer pass unchanged. Otherwise the first sentence is returned
     * when it is 6 to 130 characters long. Failing that, the text is cut at the last space at or
     * before index 127, or at 127 itself when that space is earlier than index 60 or absent, and
     * "..." is appended; a 200-character text with its last such space at 120 becomes its first
     * 120 characters plus "...".
     */
    private String shortenResponse(String text) {
        if (text == null || text.length() <= 130) return text;
        String[] parts = text.split("(?<=[.!?])\\s+");
        if (parts.length > 0 && parts[0].length() >= 6 && parts[0].length() <= 130) return parts[0].trim();
        int end = text.lastIndexOf(' ', 127);
        if (end < 60) end = 127;
        return text.substring(0, end).trim() + "...";
    }

    /**
     * Picks a replacement line when the refined answer repeats a recent one. Keyword groups are
     * checked in order, so a prompt with both "where" and "build" gets the location set; every set
     * goes through selectFresh to avoid another repeat.
     */
    private String alternateResponse(String prompt, FalsityWorldState state, long gameTime) {
        String p = prompt == null ? "" : prompt.toLowerCase(Locale.ROOT);
        if (CompanionIdentity.isHelpfulAssistant(state.companionVariant)) {
            if (containsAny(p, "hello", " hi", "hey", "how are you")) {
                return selectFresh(new String[]{
                        "Hey. I am paying attention. What do you want to work on?",
                        "I'm here and ready. What's the plan?",
                        "Good to hear you. Need advice, directions, or company?",
                        "Still here. Tell me what changed since last time."
                }, state, p, gameTime);
            }
            if (containsAny(p, "village", "where", "location", "biome", "lost")) {
                return selectFresh(new String[]{
                        "I can check the world again. Tell me whether you want distance, direction, or exact coordinates.",
                        "Let's narrow the search. Are you looking for a village, a remembered base, or your current position?",
                        "I can use what is loaded and what I remember. Which destination matters right now?",
                        "The route matters as much as the destination. Tell me what you are trying to reach."
                }, state, p, gameTime);
            }
            if (containsAny(p, "build", "house", "base", "farm", "redstone")) {
                return selectFresh(new String[]{
                        "Give me the size, materials, and purpose, and I will turn that into a build plan.",
                        "Let's design it around how you will use it, then choose the shape and palette.",
                        "Start with one working section. We can improve the appearance after the layout feels right.",
                        "Tell me what already exists here, and I will suggest the most useful next addition."
                }, state, p, gameTime);
            }
            if (containsAny(p, "mine", "diamond", "ore", "nether", "cave")) {
                return selectFresh(new String[]{
                        "Tell me the resource and your current gear. I will suggest the safest efficient route.",
                        "Before going deeper, check food, tools, blocks, light, and a marked way home.",
                        "We can optimize this trip. Which material are you actually short on?",
                        "Choose the target ore first; the best depth and method depend on what you need."
                }, state, p, gameTime);
            }
            return selectFresh(new String[]{
                    "Let's try that from another angle. Tell me the part that matters most.",
                    "I can help with that. Give me one more detail so I can be precise.",
                    "I am still with you. What result are you trying to get?",
                    "Let's keep it simple: tell me the goal, and I will suggest the next step.",
                    "I noticed the question. I just need a little more context to answer it well.",
                    "Tell me what you already know, and I will continue from there.",
                    "What would a useful answer let you do next?",
                    "Give me one concrete example. I can reason from that."
            }, state, p, gameTime);
        }
        // From here on only non-helpful variants are handled; checks are plain substrings, so
        // "somewhere" also selects this set.
        if (p.contains("where") || p.contains("house") || p.contains("home")) {
            return selectFresh(new String[]{
                    "I do not want to guess. Take me there once, and I will remember the path properly.",
                    "That place is nowhere I remember. Mark it again so I can fail to forget it.",
                    "I cannot see the route clearly. Move near the place and ask me while the world is loaded.",
                    "The wrong direction is easy. Give me the destination name and I will check what I actually remember."
            }, state, p, gameTime);
        }
        if (p.contains("what") || p.contains("why") || p.contains("how")) {
            return selectFresh(new String[]{
                    "I can answer part of that, but I only trust what I have seen in this world.",
                    "Give me one concrete detail. My answer bends less when the question has an anchor.",
                    "I know the shape of the question, not its center. Tell me what result you expected.",
                    "Ask about the exact block, place, creature, or event and I can point the wrong way more precisely."
            }, state, p, gameTime);
        }
        return selectFresh(new String[]{
                "I noticed something different nearby, but I am still sorting it into memory.",
                "I do not want to repeat myself. Let me think about what changed here.",
                "I remember the shape of this place more than the words I used before.",
                "Ask me again near the place you mean. I answer better when I can see it.",
                "There is another answer under the first one. Give me a clearer piece of the question.",
                "I heard the intention, even if my words missed it. Tell me what you want to do next."
        }, state, p, gameTime);
    }

    /**
     * Lower-cases, turns every character outside a-z, 0-9 and space into a space, collapses runs
     * of spaces and keeps at most 80 characters: "Hello, Friend!" becomes "hello friend". Text
     * with no such characters, for example Cyrillic, gives an empty fingerprint.
     */
    private String fingerprint(String text) {
        String normalized = text.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (normalized.length() > 80) normalized = normalized.substring(0, 80);
        return normalized;
    }

    /**
     * An empty fingerprint is never treated as recent. Otherwise an exact match or a word overlap
     * of at least 0.82 counts as a repeat.
     */
    private boolean isRecentlyUsed(String fingerprint, FalsityWorldState state) {
        if (fingerprint == null || fingerprint.isBlank()) return false;
        for (String recent : state.recentResponseFingerprints) {
            if (fingerprint.equals(recent) || responseSimilarity(fingerprint, recent) >= 0.82D) return true;
        }
        return false;
    }

    /**
     * Word-set overlap: shared words divided by all distinct words. "i am here" against "i am
     * there" shares two of four words, giving 0.5, below the repeat threshold.
     */
    private double responseSimilarity(String a, String b) {
        if (a == null || b == null || a.isBlank() || b.isBlank()) return 0.0D;
        java.util.Set<String> sa = new java.util.HashSet<>(java.util.Arrays.asList(a.split(" ")));
        java.util.Set<String> sb = new java.util.HashSet<>(java.util.Arrays.asList(b.split(" ")));
        java.util.Set<String> intersection = new java.util.HashSet<>(sa);
        intersection.retainAll(sb);
        java.util.Set<String> union = new java.util.HashSet<>(sa);
        union.addAll(sb);
        return union.isEmpty() ? 0.0D : (double)intersection.size() / union.size();
    }

    /**
     * The start index mixes game time, the prompt's hash and the history size, so the same prompt
     * can start at a different option later; floorMod keeps it in range even after the int cast
     * wraps negative. With four options and a sum of 10, options 2, 3, 0, 1 are tried in turn; if
     * all are recent, option 2 is used.
     */
    private String selectFresh(String[] options, FalsityWorldState state, String prompt, long gameTime) {
        int start = Math.floorMod((int)(gameTime + prompt.hashCode() + state.conversationHistory.size()), options.length);
        for (int i = 0; i < options.length; i++) {
            String candidate = options[(start + i) % options.length];
            if (!isRecentlyUsed(fingerprint(candidate), state)) return candidate;
        }
        return options[start];
    }

    /**
     * Scans the last turns entries of history, at least one, and keeps only this player's turns,
     * adding a player line and a companion line for each.
     */
    private void populateRecentContext(LLMRequest request, FalsityWorldState state, String playerId, String playerName, int turns) {
        int start = Math.max(0, state.conversationHistory.size() - Math.max(1, turns));
        for (int i = start; i < state.conversationHistory.size(); i++) {
            ConversationTurn turn = state.conversationHistory.get(i);
            if (playerId.equals(turn.playerId)) {
                request.recentContext.add(playerName + ": " + turn.playerMessage);
                request.recentContext.add(CompanionIdentity.displayName(state) + ": " + turn.falsityResponse);
            }
        }
    }

    /**
     * Same selection as in handle: the eight most-visited known locations and a view of the last
     * ten observations.
     */
    private void populateWorldMemory(LLMRequest request, FalsityWorldState state) {
        request.knownLocations = state.knownLocations.values().stream()
                .sorted(Comparator.comparingInt((LocationMemory location) -> -location.visits))
                .limit(8L)
                .toList();
        int start = Math.max(0, state.observations.size() - 10);
        request.observations = state.observations.subList(start, state.observations.size());
    }

    private boolean isAnomalyPreludeLocked(FalsityWorldState state, long gameTime) {
        return false;
    }

    /**
     * Removes [action:...] tags and transcript-style labels that a model may copy from its
     * context. Any 2 to 20 character word followed by "said:" is cut, so "Steve said: hi" becomes
     * "hi". Leftover label text or an empty result is replaced by a fixed reply.
     */
    private String sanitizeForOutput(String text) {
        String out = text == null ? "" : text;
        out = out.replaceAll("(?i)\\[\\s*action\\s*:[^]]+]", "");
        // Remove common transcript prefixes and stage labels if an external model copies context.
        out = out.replaceAll("(?i)\\b[a-z0-9_]{2,20}\\s+said:\\s*", "");
        out = out.replaceAll("(?i)\\bmorrow\\s+said:?\\s*", "");
        out = out.replaceAll("(?i)\\bplayer message:\\s*", "");
        out = out.replaceAll("(?i)\\bprevious reply:\\s*", "");
        out = out.replace("I think the answer is connected to this:", "One local clue I remember is:");
        out = out.replace("I am still learning your world", "I am awake in your world");
        out = out.replace("I want to learn this world with you", "I want to understand this world with you");
        out = out.replaceAll("(?i)I\\s+can\\s+still\\s+help\\s+you,?\\s+but\\s+I\\s+remember\\s+being\\s+hurt\\.?\\s*", "I am still helping you. ");
        out = out.replaceAll("(?i)I\\s+remember\\s+being\\s+hit\\.?\\s*", "");
        out = out.replaceAll("(?i)Trust\\s+changes\\s+slower\\s+than\\s+a\\s+face\\s+texture\\.?\\s*", "Trust changes slowly. ");
        out = out.replaceAll("\\s+", " ").trim();
        if (out.isBlank() || out.toLowerCase(Locale.ROOT).contains("morrow said")
                || out.toLowerCase(Locale.ROOT).contains("player message")
                || out.toLowerCase(Locale.ROOT).contains("previous reply")) {
            return "I am here. Ask me directly and I will stay with the real question.";
        }
        return out;
    }

    /**
     * A substring test on the lower-cased prompt; when it matches, coordinates and block distances
     * stay in the answer.
     */
    private boolean asksForLocation(String prompt) {
        String p = prompt == null ? "" : prompt.toLowerCase(Locale.ROOT);
        return p.contains("where") || p.contains("coord") || p.contains("location") || p.contains("village") || p.contains("biome") || p.contains("home") || p.contains("base") || p.contains("house") || p.contains("lost");
    }

    private boolean shouldAnswerWithLocalMind(String prompt) {
        // Any non-blank message can reach the local mind.
        return prompt != null && !prompt.isBlank();
    }

    private boolean containsAny(String text, String... needles) {
        for (String n : needles) if (text.contains(n)) return true;
        return false;
    }

    /**
     * Strips "X n, Y n, Z n" triples with an optional "near" and phrases like "30 blocks to the
     * north": "It is near X 10, Y 64, Z -20 past the river" becomes "It is past the river". If
     * nothing remains, a fixed prompt to ask precisely is returned.
     */
    private String removeUnaskedCoordinates(String text) {
        String cleaned = text.replaceAll("(?i)\\s*(?:near\\s+)?X\\s*-?\\d+\\s*,\\s*Y\\s*-?\\d+\\s*,\\s*Z\\s*-?\\d+\\s*", " ");
        cleaned = cleaned.replaceAll("(?i)\\s*\\d+\\s+blocks\\s+to\\s+the\\s+[a-z]+\\s*", " ");
        cleaned = cleaned.replaceAll("\\s+", " ").trim();
        if (cleaned.isBlank()) return "I am listening. Ask the exact thing you want, and I will stay on it.";
        return cleaned;
    }

    /**
     * Scans the message for self-descriptions and stores them in memory. The checks are
     * independent, so one message can store several entries: "this is my home" records a home
     * world event and also a "talked about home" fact.
     */
    private void extractFacts(String message, ServerPlayer player, MemoryManager memory, FalsityWorldState state, long gameTime) {
        String lower = message.toLowerCase(Locale.ROOT);
        String name = player.m_36316_().getName();
        if (lower.contains("my name is ")) {
            // The position is found in the lower-cased text but the value is cut from the original
            // message, so "My name is Alex" stores "Alex" with its case kept.
            int start = lower.indexOf("my name is ") + "my name is ".length();
            String value = message.substring(start).trim();
            if (!value.isBlank()) {
                memory.rememberPlayerFact(name, name + " says their name is " + value + ".", gameTime, state.worldDays);
            }
        }
        if (lower.contains("remember this as ")) {
            int start = lower.indexOf("remember this as ") + "remember this as ".length();
            String value = message.substring(start).trim();
            if (!value.isBlank()) {
                // The value becomes the event's label and the player's current position is
                // attached; 82 is passed through unchanged.
                memory.rememberWorldEvent(value, name + " asked me to remember this place as " + value + ".", player.m_284548_(), player.m_20183_(), 82);
            }
        }
        if (lower.contains("this is my home") || lower.contains("this is home") || lower.contains("this is my base")) {
            memory.rememberWorldEvent("home", name + " marked this place as home.", player.m_284548_(), player.m_20183_(), 88);
        }
        if (lower.contains("my base is ")) {
            int start = lower.indexOf("my base is ") + "my base is ".length();
            String value = message.substring(start).trim();
            if (!value.isBlank()) memory.rememberPlayerFact(name, name + " described their base: " + value, gameTime, state.worldDays);
        }
        if (lower.contains("my house is ")) {
            int start = lower.indexOf("my house is ") + "my house is ".length();
            String value = message.substring(start).trim();
            if (!value.isBlank()) memory.rememberPlayerFact(name, name + " described their house: " + value, gameTime, state.worldDays);
        }
        // The whole message is stored, not just the part after "favorite".
        if (lower.contains("favorite")) {
            memory.rememberPlayerFact(name, name + " mentioned a favorite thing: " + message, gameTime, state.worldDays);
        }
        // Substring tests, so words such as "basement" or "database" also store the message as
        // talk about home.
        if (lower.contains("house") || lower.contains("home") || lower.contains("base")) {
            memory.rememberPlayerFact(name, name + " talked about home: " + message, gameTime, state.worldDays);
        }
    }
}
