/*
 * Advances a per-world day counter and drives the companion entity's mood, silences and spoken
 * lines from it on each call to tick. tick first derives the day. The day-five still night can
 * then claim the whole call; otherwise the expression cycle, the question prompt and spontaneous
 * talk run in that order, followed by the one-time day-two remark. Every handler shares
 * FalsityWorldState as its memory of cooldown timestamps and once-per-night or once-per-world
 * flags. Each handler picks its listener through nearestPlayer.
 */
package com.selnotor.falsity.behavior;

import com.selnotor.falsity.ai.conversation.ConversationManager;
import com.selnotor.falsity.ai.tts.TTSManager;
import com.selnotor.falsity.ai.tts.VoiceProfile;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class DayProgressionManager {
    /**
     * One speech engine shared by every entity and every handler.
     */
    private static final TTSManager TTS = new TTSManager();

    private DayProgressionManager() {}

    public static void tick(FalsityBallEntity entity, ServerLevel level, FalsityWorldState state) {
        // Each 24000 units of m_46468_ count as one day, numbered from 1.
        int currentDay = (int)(level.m_46468_() / 24000L) + 1;
        // When a start day is recorded, days count from it: start 3 and current 7 give day 5, and
        // a current day before the start clamps to 1. Otherwise the raw day is used.
        int day = state.falsityStartWorldDay > 0 ? Math.max(1, currentDay - state.falsityStartWorldDay + 1) : currentDay;
        // Personality drift runs once per day change rather than on every call.
        if (state.worldDays != day) {
            state.worldDays = day;
            state.personality.driftForDay(day);
        }

        boolean suspiciousNight = isSuspiciousNightTime(level);
        long time = level.m_46468_() % 24000L;
        // A true result means the entity is held still for the day-five night, so all other
        // behaviour is skipped for this call.
        if (handleDayFiveStillNight(entity, level, state, day, suspiciousNight)) {
            return;
        }

        handleTimeExpressionCycle(entity, level, state, day, time, suspiciousNight);
        handleQuestionPrompt(entity, level, state, suspiciousNight);
        handleSpontaneousTalk(entity, level, state, suspiciousNight);

        // The flag is set inside the lambda, so with no player present the remark is retried on
        // later calls until someone can hear it; it plays at most once per world state.
        if (day >= 2 && !state.day2ObservationDelivered) {
            Optional<ServerPlayer> target = nearestPlayer(level, entity);
            target.ifPresent(player -> {
                state.day2ObservationDelivered = true;
                TTS.speak(entity, player, "This place does not feel the same anymore.", state.voiceProfile);
            });
        }
    }

    /**
     * Runs the day-five night scene and returns true while it holds the entity still. Once
     * started, the scene ends on the first call where the night is over or the day is no longer 5.
     * It then marks itself completed so it never restarts, returns the entity to idle and saves
     * the world state.
     */
    private static boolean handleDayFiveStillNight(FalsityBallEntity entity, ServerLevel level, FalsityWorldState state, int day, boolean suspiciousNight) {
        if (state.day5StillNightActive && (!suspiciousNight || day != 5)) {
            state.day5StillNightActive = false;
            state.day5StillNightCompleted = true;
            state.setEmotion(EmotionalState.IDLE);
            entity.setStillnessLocked(false);
            entity.setEmotionalState(EmotionalState.IDLE);
            FalsityPersistenceManager.save(level);
            return false;
        }

        // Starts only on day 5, inside the night window, if the scene has not completed before.
        // The setup block runs on the first such call; the locking lines run on every call.
        if (day == 5 && suspiciousNight && !state.day5StillNightCompleted) {
            if (!state.day5StillNightActive) {
                state.day5StillNightActive = true;
                state.day5StillNightStartedGameTime = level.m_46467_();
                state.lastSuspiciousNightDay = day;
                state.suspiciousNightActive = true;
                state.suspiciousNightStillnessUsed = true;
                state.lastSuspiciousAlarmGameTime = level.m_46467_();
                // The warning is spoken once, at start, and only if a player is present; the scene
                // proceeds without a listener.
                nearestPlayer(level, entity).ifPresent(player -> TTS.speak(entity, player, "Do not pick me up tonight. I need to listen.", VoiceProfile.suspicious()));
            }
            state.setEmotion(EmotionalState.SUSPICIOUS);
            entity.setStillnessLocked(true);
            entity.setEmotionalState(EmotionalState.SUSPICIOUS);
            // Repeated on every held call, not only at start, so movement stays stopped
            // throughout.
            entity.m_21573_().m_26573_();
            return true;
        }
        return false;
    }


    /**
     * Asks the nearest player a question and records it as pending. It returns early in these
     * cases: the external brain is handling talk, the last question was under 5000 ago, the last
     * conversation was under 2400 ago, an earlier non-blank pending question is under 3600 old, or
     * the entity is mid-speech or unavailable.
     */
    private static void handleQuestionPrompt(FalsityBallEntity entity, ServerLevel level, FalsityWorldState state, boolean suspiciousNight) {
        if (ConversationManager.isExternalBrainActive(state)) return;

        long now = level.m_46467_();
        if (now - state.lastQuestionGameTime < 5000L) return;
        if (now - state.lastConversationGameTime < 2400L) return;
        if (!state.pendingQuestion.isBlank() && now - state.pendingQuestionGameTime < 3600L) return;

        EmotionalState st = entity.getEmotionalState();
        if (st == EmotionalState.SPEAKING || st == EmotionalState.SUSPICIOUS_TALKING) return;
        if (!entity.isAvailableForConversation()) return;

        Optional<ServerPlayer> target = nearestPlayer(level, entity);
        target.ifPresent(player -> {
            String question = questionLine(state, now, suspiciousNight);
            state.lastQuestionGameTime = now;
            // Also resets the spontaneous-talk clock, so handleSpontaneousTalk, which runs right
            // after in the same tick, stays silent for 5000 more.
            state.lastSpontaneousTalkGameTime = now;
            state.pendingQuestionGameTime = now;
            state.pendingQuestionPlayerUuid = player.m_20148_().toString();
            state.pendingQuestion = question;
            VoiceProfile voice = st.isSuspicious() || suspiciousNight ? VoiceProfile.suspicious() : state.voiceProfile;
            TTS.speak(entity, player, question, voice);
        });
    }

    /**
     * Picks a question deterministically from the clock, the day and the conversation count.
     * Example: now 26000, worldDays 2 and 3 history entries give 10 + 2 + 3 = 15, and floorMod 15
     * by 5 selects the first question. floorMod keeps the index non-negative even if the int cast
     * overflows.
     */
    private static String questionLine(FalsityWorldState state, long now, boolean suspiciousNight) {
        String[] neutral = {
            "Why did you choose to stay near this place?",
            "What are you planning to build next?",
            "What makes this place feel safe to you?",
            "What should I remember about this world for you?",
            "If I disappeared for a while, where would you look first?"
        };
        String[] suspicious = {
            "Did you hear the quiet change before I did?",
            "Why do you keep leaving me where I can still find you?",
            "Which window do you check first when night gets quiet?",
            "If something copies my voice, how would you know it was not me?",
            "Do you think this world notices when we repeat ourselves?"
        };
        // The suspicious pool is used during the night window or whenever the stored emotion is
        // suspicious.
        String[] pool = suspiciousNight || state.emotionalState().isSuspicious() ? suspicious : neutral;
        int idx = Math.floorMod((int)(now / 2600L + state.worldDays + state.conversationHistory.size()), pool.length);
        return pool[idx];
    }

    /**
     * Speaks an unprompted line at most once per 5000 since the last line or question, and not
     * within 900 of a conversation. It uses the same availability checks as handleQuestionPrompt.
     */
    private static void handleSpontaneousTalk(FalsityBallEntity entity, ServerLevel level, FalsityWorldState state, boolean suspiciousNight) {
        if (ConversationManager.isExternalBrainActive(state)) return;

        long now = level.m_46467_();
        if (now - state.lastSpontaneousTalkGameTime < 5000L) return;
        if (now - state.lastConversationGameTime < 900L) return;

        EmotionalState st = entity.getEmotionalState();
        if (st == EmotionalState.SPEAKING || st == EmotionalState.SUSPICIOUS_TALKING) return;
        if (!entity.isAvailableForConversation()) return;

        Optional<ServerPlayer> target = nearestPlayer(level, entity);
        target.ifPresent(player -> {
            state.lastSpontaneousTalkGameTime = now;
            String line = spontaneousLine(state, now, suspiciousNight);
            VoiceProfile voice = st.isSuspicious() || suspiciousNight ? VoiceProfile.suspicious() : state.voiceProfile;
            TTS.speak(entity, player, line, voice);
        });
    }

    private static String spontaneousLine(FalsityWorldState state, long now, boolean suspiciousNight) {
        String[] neutral = {
            "I am still here.",
            "This place feels a little different now.",
            "I was watching the way you move through this world.",
            "You return to some places more than others.",
            "I like when the world is quiet for a moment.",
            "If you build something new, I will notice.",
            "I remember more than I say.",
            "Stay close enough that I can hear you."
        };
        String[] suspicious = {
            "The windows are quieter tonight.",
            "Something changed, but not loudly.",
            "I do not think we are the only thing listening.",
            "The dark makes patterns easier to see.",
            "I saw movement where there should not be movement.",
            "Do not ignore a pattern if it starts repeating.",
            "I am watching the edges of this place.",
            "Some nights repeat too carefully."
        };
        String[] pool = suspiciousNight || state.emotionalState().isSuspicious() ? suspicious : neutral;
        // Same scheme as questionLine with a 5000 step. Example: now 10000, no history and day 3
        // give 2 + 0 + 3 = 5, which selects the sixth line.
        int idx = Math.floorMod((int)(now / 5000L + state.conversationHistory.size() + state.worldDays), pool.length);
        return pool[idx];
    }

    /**
     * Sets the mood for the time of day. At night it opens a per-day suspicious night, keeps the
     * entity suspicious unless it is talking, and spends that night's single stillness or
     * disappearance. By day it closes the night and shows boredom in the midday window from day 2.
     * A speaking state is never overwritten.
     */
    private static void handleTimeExpressionCycle(FalsityBallEntity entity, ServerLevel level, FalsityWorldState state, int day, long time, boolean suspiciousNight) {
        EmotionalState s = entity.getEmotionalState();
        boolean talking = s == EmotionalState.SPEAKING || s == EmotionalState.SUSPICIOUS_TALKING;

        if (suspiciousNight && day >= 1) {
            // A new night is detected by a change of day as well as by the active flag. Either one
            // resets the once-per-night flags and restarts the 5000 alarm timer from now.
            if (!state.suspiciousNightActive || state.lastSuspiciousNightDay != day) {
                state.suspiciousNightActive = true;
                state.suspiciousNightStillnessUsed = false;
                state.suspiciousNightDisappearUsed = false;
                state.lastSuspiciousNightDay = day;
                state.lastSuspiciousAlarmGameTime = level.m_46467_();
            }
            if (!talking) {
                entity.setEmotionalState(EmotionalState.SUSPICIOUS);
                state.setEmotion(EmotionalState.SUSPICIOUS);
            }
            // Day two's night has a fixed disappearance after 14000 instead of the random one,
            // lasting past daybreak. At time 14500 the hide is 24000 - 14500 + 800 = 10300, and it
            // is never below 240. Returning skips this call's random draw.
            if (day == 2 && !state.night2DisappearDelivered && time > 14000L) {
                state.night2DisappearDelivered = true;
                state.suspiciousNightDisappearUsed = true;
                state.lastSuspiciousDisappearGameTime = level.m_46467_();
                entity.temporarilyHideUntilDaybreak((int)Math.max(240L, 24000L - time + 800L));
                return;
            }

            // After the first 5000 ticks, every following 5000 ticks gets an independent chance.
            // Each night has only one possible stillness moment and one possible disappearance moment.
            if (level.m_46467_() - state.lastSuspiciousAlarmGameTime >= 5000L) {
                state.lastSuspiciousAlarmGameTime = level.m_46467_();
                boolean canStill = !state.suspiciousNightStillnessUsed;
                boolean canDisappear = !state.suspiciousNightDisappearUsed;
                // Stillness wins when the m_188503_(3) draw is 1 and stillness is unused;
                // otherwise an unused disappearance is taken, so each alarm spends at most one of
                // the two.
                boolean doStill = level.f_46441_.m_188503_(3) == 1 && canStill;
                if (doStill) {
                    state.suspiciousNightStillnessUsed = true;
                    entity.setEmotionalState(EmotionalState.SUSPICIOUS_TALKING);
                    // The talking state falls back to suspicious through setReturnEmotion with
                    // 120.
                    entity.setReturnEmotion(EmotionalState.SUSPICIOUS, 120);
                } else if (canDisappear) {
                    state.suspiciousNightDisappearUsed = true;
                    state.lastSuspiciousDisappearGameTime = level.m_46467_();
                    // The hide length is 220 plus a draw from m_188503_(180).
                    entity.temporarilyHide(220 + level.f_46441_.m_188503_(180));
                }
            }
        } else {
            // Closes the night once, on the first daytime call, clearing the flags so the next
            // night starts fresh.
            if (state.suspiciousNightActive) {
                state.suspiciousNightActive = false;
                state.suspiciousNightStillnessUsed = false;
                state.suspiciousNightDisappearUsed = false;
                if (!talking) {
                    entity.setEmotionalState(EmotionalState.IDLE);
                    state.setEmotion(EmotionalState.IDLE);
                }
            }
            // Boredom appears during daytime from day 2.
            if (day >= 2 && time >= 5500L && time <= 7500L && !talking) {
                // The even or odd day picks one of the two bored variants, which then holds for
                // the whole spell.
                EmotionalState bored = day % 2 == 0 ? EmotionalState.BORED : EmotionalState.BORED_2;
                entity.setEmotionalState(bored);
                state.setEmotion(bored);
            } else if (!talking && (s == EmotionalState.BORED || s == EmotionalState.BORED_2)) {
                entity.setEmotionalState(EmotionalState.IDLE);
                state.setEmotion(EmotionalState.IDLE);
            }
        }
    }

    /**
     * The night window is the open range between 13000 and 23000 of each 24000 cycle, so 13000 and
     * 23000 themselves count as day.
     */
    private static boolean isSuspiciousNightTime(ServerLevel level) {
        long t = level.m_46468_() % 24000L;
        return t > 13000L && t < 23000L;
    }

    /**
     * Compares every listed player by m_20280_ against the entity and takes the smallest. The
     * result is empty when no players are listed, and callers then speak nothing.
     */
    private static Optional<ServerPlayer> nearestPlayer(ServerLevel level, FalsityBallEntity entity) {
        return level.m_6907_().stream().min(Comparator.comparingDouble(p -> p.m_20280_(entity)));
    }
}
