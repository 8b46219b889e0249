/*
 * Registers the mod's chat commands and implements each as a thin handler. Each handler looks up
 * the per-level FalsityWorldState through FalsityPersistenceManager, then either reports its
 * fields or hands it, with the executing player, to a behavior manager. Three roots are
 * registered: falsity with its debug subcommands, connectfalsity for choosing a language, and
 * falsityconfig, which sends the current settings to the player's client. Handlers return 1,
 * except playFalsityMusic and stalkerEvent, which return 0 when their manager reports that nothing
 * happened.
 */
package com.selnotor.falsity;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.selnotor.falsity.behavior.AnomalyManager;
import com.selnotor.falsity.behavior.FalsityMusicManager;
import com.selnotor.falsity.behavior.FalsitySpawnManager;
import com.selnotor.falsity.network.FalsityConfigOpenPacket;
import com.selnotor.falsity.network.ModNetwork;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityWorldState;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public final class FalsityCommands {
    private FalsityCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Both falsity anomaly and falsity event anomaly reach anomalyEvent, and music with or
        // without play reaches playFalsityMusic. The requires check on the root applies to every
        // subcommand below it.
        dispatcher.register(Commands.m_82127_("falsity")
                .requires(FalsityCommands::cheatsAvailable)
                .then(Commands.m_82127_("status")
                        .executes(FalsityCommands::status))
                .then(Commands.m_82127_("timer")
                        .executes(FalsityCommands::timerStatus))
                .then(Commands.m_82127_("music")
                        .executes(FalsityCommands::playFalsityMusic)
                        .then(Commands.m_82127_("play")
                                .executes(FalsityCommands::playFalsityMusic)))
                .then(Commands.m_82127_("spawn")
                        .executes(FalsityCommands::spawn))
                .then(Commands.m_82127_("give_ball")
                        .executes(FalsityCommands::giveBall))
                .then(Commands.m_82127_("anomaly")
                        .executes(FalsityCommands::anomalyEvent))
                .then(Commands.m_82127_("event")
                        .then(Commands.m_82127_("window")
                                .executes(FalsityCommands::windowEvent))
                        .then(Commands.m_82127_("jumpscare")
                                .executes(FalsityCommands::jumpscare))
                        .then(Commands.m_82127_("anomaly")
                                .executes(FalsityCommands::anomalyEvent))
                        .then(Commands.m_82127_("stalker")
                                .executes(FalsityCommands::stalkerEvent))));
        // This root has no requires check, so any source can set the language. The portugues and
        // portuguese literals are aliases that both store pt.
        dispatcher.register(Commands.m_82127_("connectfalsity")
                .then(Commands.m_82127_("english")
                        .executes(context -> setLanguage(context.getSource(), "en", "English")))
                .then(Commands.m_82127_("spanish")
                        .executes(context -> setLanguage(context.getSource(), "es", "Spanish")))
                .then(Commands.m_82127_("russian")
                        .executes(context -> setLanguage(context.getSource(), "ru", "Russian")))
                .then(Commands.m_82127_("portugues")
                        .executes(context -> setLanguage(context.getSource(), "pt", "Portuguese")))
                .then(Commands.m_82127_("portuguese")
                        .executes(context -> setLanguage(context.getSource(), "pt", "Portuguese"))));
        dispatcher.register(Commands.m_82127_("falsityconfig")
                .requires(FalsityCommands::cheatsAvailable)
                .executes(FalsityCommands::openConfig));
    }

    /**
     * Shared gate for the falsity and falsityconfig roots.
     */
    private static boolean cheatsAvailable(CommandSourceStack stack) {
        return stack.m_6761_(2);
    }

    private static int openConfig(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        FalsityWorldState state = FalsityPersistenceManager.get(player.m_284548_());
        // For each API key only a boolean is sent, true when the stored key is non-null and not
        // blank, while the key text itself is not among the packet arguments. The other fields go
        // across as stored, in the order the packet constructor takes them.
        ModNetwork.sendToPlayer(player, new FalsityConfigOpenPacket(state.anomalyBreaksDoorsAndWindows, state.externalBrainEnabled,
                state.llmProvider, state.llmModel, state.llmEndpoint, state.llmApiKey != null && !state.llmApiKey.isBlank(),
                state.externalTtsEnabled, state.ttsProvider, state.ttsModel, state.ttsEndpoint,
                state.ttsApiKey != null && !state.ttsApiKey.isBlank(), state.externalSttEnabled,
                state.sttProvider, state.sttModel, state.sttEndpoint, state.sttApiKey != null && !state.sttApiKey.isBlank(),
                state.companionVariant, state.companionDisplayName, state.companionCustomPersonality, state.falsityColorRgb));
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().m_81372_();
        FalsityWorldState state = FalsityPersistenceManager.get(level);
        // The memories figure is only the size of the stored memory list, not its contents.
        context.getSource().m_288197_(() -> Component.m_237113_("Falsity status: day=" + state.worldDays
                        + ", emotion=" + state.emotionalState
                        + ", social=" + state.socialState
                        + ", memories=" + state.memories.size()),
                false);
        return 1;
    }

    private static int timerStatus(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().m_81372_();
        FalsityWorldState state = FalsityPersistenceManager.get(level);
        // Reduces the level's time value to a position within a 24000-tick day, e.g. 30000 becomes
        // 6000. The stalker countdown below works from this value.
        long daytime = level.m_46468_() % 24000L;
        // Counts down 5000 ticks from the last suspicious alarm and clamps at zero, e.g. an alarm
        // 1200 ticks ago leaves 3800, and one 6000 ticks ago gives 0.
        long nextAlarmTicks = Math.max(0L, 5000L
                - (level.m_46467_() - state.lastSuspiciousAlarmGameTime));
        // A lastCycleAnomalyDay of 0 is treated as no cycle anomaly yet, so the count runs to day
        // 2, e.g. day 1 gives 1. Otherwise it is the cycle length minus the days since the last
        // one, e.g. cycle 3, day 10, last 8 gives 1.
        int nextMainAnomalyInDays = state.lastCycleAnomalyDay == 0
                ? Math.max(0, 2 - state.worldDays)
                : Math.max(0, state.anomalyCycleDays - (state.worldDays - state.lastCycleAnomalyDay));
        // Zero once the stalker night is recorded for the current day. Otherwise it counts the
        // ticks until daytime reaches 17000, e.g. 6000 gives 11000, and it is clamped to zero past
        // 17000.
        long stalkerTicks = state.lastStalkerNightDay == state.worldDays
                ? 0L
                : Math.max(0L, 17000L - daytime);
        // Zero unless a repeat stand is pending. Otherwise it counts the ticks until the scheduled
        // time, clamped to zero once that time has passed.
        long repeatAnomalyTicks = state.repeatAnomalyStandPending ? Math.max(0L, state.repeatAnomalyStandGameTime - level.m_46467_()) : 0L;
        // Ticks left of the music manager's interval since the music last played.
        long musicTicks = Math.max(0L, FalsityMusicManager.MUSIC_INTERVAL_TICKS
                - (level.m_46467_() - state.lastMusicGameTime));
        context.getSource().m_288197_(() -> Component.m_237113_("Falsity timers: day=" + state.worldDays
                        + ", dayTime=" + daytime
                        + ", language=" + state.falsityLanguage
                        + ", suspiciousNight=" + state.suspiciousNightActive
                        + ", nextAlarmTicks=" + nextAlarmTicks
                        + ", nextMusicTicks=" + musicTicks
                        + ", stalkerTicks=" + stalkerTicks
                        + ", repeatStandTicks=" + repeatAnomalyTicks
                        + ", nextMainAnomalyDays=" + nextMainAnomalyInDays
                        + ", lastWindowTick=" + state.lastWindowEventGameTime
                        + ", lastAfterAnomalyDay=" + state.lastAfterAnomalyEventDay),
                false);
        return 1;
    }

    /**
     * The music manager's boolean result drives both the feedback text and the command's return
     * value.
     */
    private static int playFalsityMusic(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().m_81372_();
        boolean played = FalsityMusicManager.play(level, FalsityPersistenceManager.get(level));
        context.getSource().m_288197_(() -> Component.m_237113_(played
                ? "Falsity music played."
                : "Falsity music needs a player in this world."), false);
        return played ? 1 : 0;
    }

    private static int spawn(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        // The flag is set to false before spawnInitial is called, and this change is not followed
        // by an explicit save, unlike setLanguage.
        FalsityPersistenceManager.get(player.m_284548_()).initialSpawned = false;
        FalsitySpawnManager.spawnInitial(player);
        return 1;
    }

    /**
     * Gives a newly created protected ball rather than moving an existing one.
     */
    private static int giveBall(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        // What the full inventory leaves of the ball is dropped at the player, and the protected
        // ball's return then waits for a free slot.
        ItemStack ball = ForgeEvents.createFreshProtectedBall(player);
        player.m_150109_().m_36054_(ball);
        if (!ball.m_41619_()) player.m_19983_(ball);
        return 1;
    }

    private static int anomalyEvent(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        FalsityWorldState state = FalsityPersistenceManager.get(player.m_284548_());
        // Returns 1 whatever spawnChase does, and sends no feedback message.
        AnomalyManager.spawnChase(player.m_284548_(), player, state);
        return 1;
    }

    private static int windowEvent(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        FalsityWorldState state = FalsityPersistenceManager.get(player.m_284548_());
        // Falls back to a distant sighting when the window event reports it could not spawn. The
        // command still returns 1 either way.
        if (!AnomalyManager.spawnWindowEvent(player.m_284548_(), player, state)) {
            AnomalyManager.spawnDistantSighting(player.m_284548_(), player, state);
        }
        return 1;
    }

    private static int jumpscare(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        FalsityWorldState state = FalsityPersistenceManager.get(player.m_284548_());
        // Triggers spawnFatalHello directly, always returns 1 and sends no feedback.
        AnomalyManager.spawnFatalHello(player.m_284548_(), player, state);
        return 1;
    }

    private static int stalkerEvent(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        FalsityWorldState state = FalsityPersistenceManager.get(player.m_284548_());
        // Unlike the other event triggers, the spawn result here decides both the message and the
        // returned value.
        boolean success = AnomalyManager.spawnStalkerEvent(player.m_284548_(), player, state);
        context.getSource().m_288197_(() -> Component.m_237113_(success
                ? "Falsity stalker event spawned."
                : "Falsity stalker event could not spawn now."), false);
        return success ? 1 : 0;
    }

    /**
     * Stores the language code, marks the language vote completed and saves the level's state at
     * once. The name argument is used only in the feedback text, so aliases sharing a code also
     * share the same stored state.
     */
    private static int setLanguage(CommandSourceStack source, String code, String name) {
        ServerLevel level = source.m_81372_();
        FalsityWorldState state = FalsityPersistenceManager.get(level);
        state.falsityLanguage = code;
        state.languageVoteCompleted = true;
        FalsityPersistenceManager.save(level);
        source.m_288197_(() -> Component.m_237113_("Falsity language connected: " + name), false);
        return 1;
    }
}
