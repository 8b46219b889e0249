/*
 * Routes Forge server events for the mod's companion. Chat that ConversationManager claims is
 * cancelled and passed to handleFalsityPrompt, which applies a per-player cooldown and a content
 * filter, then tries handlers in order until one claims the prompt. Login hands out a one-time
 * flashlight, sends a version prompt and may queue a delayed initial spawn, which the server tick
 * counts down. Server ticks also run ProtectedBallManager recovery at fixed intervals, and toss,
 * join, drop, clone and interaction hooks route protected balls through it. A static map tracks
 * one placed light block per player.
 */
package com.selnotor.falsity;

import com.selnotor.falsity.ai.conversation.ConversationManager;
import com.selnotor.falsity.ai.safety.ContentSafetyFilter;
import com.selnotor.falsity.ai.tts.TTSManager;
import com.selnotor.falsity.ai.tts.VoiceProfile;
import com.selnotor.falsity.behavior.FalsityItemGiftManager;
import com.selnotor.falsity.behavior.FalsityMusicManager;
import com.selnotor.falsity.behavior.FalsitySpawnManager;
import com.selnotor.falsity.behavior.ProtectedBallManager;
import com.selnotor.falsity.behavior.SoundImitationManager;
import com.selnotor.falsity.config.FalsityConfig;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.item.FalsityBallItem;
import com.selnotor.falsity.item.FlashlightItem;
import com.selnotor.falsity.network.FalsityVersionPromptPacket;
import com.selnotor.falsity.network.ModNetwork;
import com.selnotor.falsity.registry.ModItems;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityStateCodec;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "falsity", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForgeEvents {
    /**
     * Static, so this one instance serves every player and level for as long as the class is
     * loaded.
     */
    private static final ConversationManager CONVERSATIONS = new ConversationManager();
    private static final TTSManager TTS = new TTSManager();
    /**
     * Minimum gap between accepted prompts from one player; at 20 ticks per second, 160 ticks is 8
     * seconds.
     */
    private static final long TALK_COOLDOWN_TICKS = 160L;
    /**
     * Pending initial-spawn countdowns keyed by level. Only the Level.f_46428_ level is ever
     * added. An entry means a spawn is still due.
     */
    private static final Map<ResourceKey<Level>, Integer> INITIAL_WORLD_SPAWN_DELAYS = new HashMap<>();
    /**
     * Position of the light block each player's flashlight last placed, so it can be removed when
     * the beam moves or the player leaves. Held in memory only and emptied on server stop.
     */
    private static final Map<UUID, BlockPos> FLASHLIGHT_LIGHTS = new HashMap<>();
    /**
     * Incremented once per END server tick and tested with modulo to space out the periodic work
     * in onServerTick.
     */
    private static int serverTickCounter = 0;

    private ForgeEvents() {
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        String message = event.getMessage().getString();
        if (!(event.getPlayer().m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        FalsityWorldState state = FalsityPersistenceManager.get(serverLevel);
        // The message is consumed if ConversationManager recognises it. It is also consumed if an
        // external brain is active and either an entity already exists in this level or the player
        // carries a protected ball. Otherwise the chat passes through untouched.
        boolean consumed = CONVERSATIONS.shouldHandle(message, state)
                || (ConversationManager.isExternalBrainActive(state)
                && (FalsitySpawnManager.findExisting(serverLevel).isPresent() || ProtectedBallManager.hasProtectedBall(event.getPlayer())));
        if (!consumed) {
            return;
        }

        // Cancelling the chat event keeps the message out of the normal chat broadcast, so only
        // the companion handles it.
        event.setCanceled(true);
        handleFalsityPrompt(event.getPlayer(), message);
    }

    /**
     * Public entry point for a prompt. The checks run in a fixed order, and each handler that
     * claims the prompt returns early, so later handlers never see it. When no entity exists but
     * the player carries a protected ball, falsity stays null and only the gift and at-player
     * paths can answer.
     */
    public static void handleFalsityPrompt(ServerPlayer player, String message) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        FalsityWorldState state = FalsityPersistenceManager.get(serverLevel);
        FalsityBallEntity falsity = FalsitySpawnManager.findExisting(serverLevel).orElse(null);
        boolean protectedOnly = ProtectedBallManager.hasProtectedBall(player);
        if (falsity == null && !protectedOnly) {
            return;
        }
        String speechText = ConversationManager.extractPrompt(message, state);
        long gameTime = serverLevel.m_46467_();
        // Cooldown is tested before it is marked, so a prompt during cooldown is dropped without
        // resetting the timer. Example: accepted at tick 1000, a prompt at 1100 is dropped (100 <
        // 160), and one at 1160 is accepted.
        if (isOnTalkCooldown(state, player, gameTime)) {
            return;
        }
        // Marked before the content filter, so a rejected input still starts the player's
        // cooldown.
        markTalkCooldown(state, player, gameTime);
        // Rejected input gets only the fixed safe reply. It is spoken at the player or through the
        // entity, in the suspicious voice whenever the emotional state is suspicious.
        if (!ContentSafetyFilter.isAllowedInput(speechText)) {
            String reply = ContentSafetyFilter.safeReply();
            if (falsity == null) {
                TTS.speakAtPlayer(player, reply, state.emotionalState().isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile);
            } else {
                TTS.speak(falsity, player, reply, state.emotionalState().isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile);
            }
            state.lastConversationGameTime = gameTime;
            FalsityPersistenceManager.save(serverLevel);
            return;
        }
        // Receives falsity even when it is null. Like the safety branch, a claimed gift records
        // lastConversationGameTime and saves.
        if (FalsityItemGiftManager.tryHandle(falsity, player, speechText, state)) {
            state.lastConversationGameTime = gameTime;
            FalsityPersistenceManager.save(serverLevel);
            return;
        }
        if (falsity == null) {
            CONVERSATIONS.handleAtPlayer(player, message, state);
            state.lastConversationGameTime = gameTime;
            FalsityPersistenceManager.save(serverLevel);
            return;
        }
        // An unavailable entity ends the prompt here, but the cooldown has already been marked.
        if (!falsity.isAvailableForConversation()) {
            return;
        }
        // Stay and sound-imitation handlers get the extracted speechText, while the conversation
        // handlers get the raw message.
        if (tryHandleStayCommand(falsity, player, speechText, state, serverLevel)) {
            return;
        }
        if (SoundImitationManager.tryHandle(falsity, player, speechText, state)) {
            return;
        }
        CONVERSATIONS.handle(falsity, player, message, state);
    }

    private static boolean isOnTalkCooldown(FalsityWorldState state, ServerPlayer player, long gameTime) {
        // Keyed by the player's UUID string. With no stored time, the player is never on cooldown.
        Long last = state.lastPromptGameTimes.get(player.m_20148_().toString());
        return last != null && gameTime - last < TALK_COOLDOWN_TICKS;
    }

    private static void markTalkCooldown(FalsityWorldState state, ServerPlayer player, long gameTime) {
        state.lastPromptGameTimes.put(player.m_20148_().toString(), gameTime);
        // Keep the stored prompt times bounded to 16 entries.
        while (state.lastPromptGameTimes.size() > 16) {
            // Evicts whichever key the map's iterator yields first until at most 16 remain.
            // Re-putting an existing player does not grow the map.
            String first = state.lastPromptGameTimes.keySet().iterator().next();
            state.lastPromptGameTimes.remove(first);
        }
    }

    /**
     * Case-insensitive substring match on six phrases, where true means the prompt is consumed.
     * After stayCommandUsed is set once, later stay phrases are still swallowed but get no reply
     * and no new stay window.
     */
    private static boolean tryHandleStayCommand(FalsityBallEntity falsity, ServerPlayer player, String message, FalsityWorldState state, ServerLevel serverLevel) {
        String lower = message == null ? "" : message.toLowerCase(Locale.ROOT);
        boolean stayCommand = lower.contains("stay here")
                || lower.contains("stay in one spot")
                || lower.contains("stay still")
                || lower.contains("dont move")
                || lower.contains("don't move")
                || lower.contains("wait here");
        if (!stayCommand) {
            return false;
        }
        if (state.stayCommandUsed) {
            return true;
        }
        state.stayCommandUsed = true;
        // 20 × 60 = 1200 ticks, one minute at 20 ticks per second, recorded together with the
        // player who asked.
        state.stayUntilGameTime = serverLevel.m_46467_() + 20L * 60L;
        state.stayPlayerUuid = player.m_20148_().toString();
        falsity.m_21573_().m_26573_();
        falsity.m_20334_(0.0, falsity.m_20184_().f_82480_, 0.0);
        TTS.speak(falsity, player, "Ok I'll stay here.", state.emotionalState().isSuspicious() ? VoiceProfile.suspicious() : state.voiceProfile);
        // Saved so stayCommandUsed survives a restart, keeping the command one-use per world
        // state.
        FalsityPersistenceManager.save(serverLevel);
        return true;
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The result of relationshipFor is ignored, so the call matters only for its effect on
        // state. The steps after it run in order: flashlight, version prompt, then spawn
        // scheduling.
        FalsityWorldState state = FalsityPersistenceManager.get(serverLevel);
        state.relationshipFor(player.m_20148_().toString(), player.m_36316_().getName());
        giveFlashlightIfNeeded(player, state);
        promptVersionSelectionIfNeeded(player, state);
        scheduleInitialSpawnForWorld(player, serverLevel, state);
    }


    /**
     * Sent on every login until versionSelectionCompleted is set. versionSelectionPrompted is
     * written here but not read in this file.
     */
    private static void promptVersionSelectionIfNeeded(ServerPlayer player, FalsityWorldState state) {
        if (state.versionSelectionCompleted) {
            return;
        }
        state.versionSelectionPrompted = true;
        ModNetwork.sendToPlayer(player, new FalsityVersionPromptPacket(state.companionVariant));
        FalsityPersistenceManager.save(player.m_284548_());
    }

    /**
     * Only the Level.f_46428_ level takes part. Skipped when the companion is marked absent or has
     * already spawned once.
     */
    private static void scheduleInitialSpawnForWorld(ServerPlayer player, ServerLevel serverLevel, FalsityWorldState state) {
        if (serverLevel.m_46472_() != Level.f_46428_) {
            return;
        }
        if (state.absent || state.initialSpawned) {
            return;
        }
        // An entity that already exists counts as the initial spawn, so later logins stop
        // scheduling.
        if (FalsitySpawnManager.findExisting(serverLevel).isPresent()) {
            state.initialSpawned = true;
            FalsityPersistenceManager.save(serverLevel);
            return;
        }
        // Negative config values clamp to 0. With 0, the spawn is tried at once; if spawnInitial
        // fails, control falls through and the spawn is queued with a one-tick delay. putIfAbsent
        // means a second login does not restart a countdown already running.
        int delay = Math.max(0, FalsityConfig.INITIAL_SPAWN_DELAY_TICKS.get());
        if (delay <= 0) {
            if (FalsitySpawnManager.spawnInitial(player)) {
                INITIAL_WORLD_SPAWN_DELAYS.remove(serverLevel.m_46472_());
                return;
            }
        }
        // Spawn later from the server tick, at least one tick from now.
        INITIAL_WORLD_SPAWN_DELAYS.putIfAbsent(serverLevel.m_46472_(), Math.max(1, delay));
    }

    /**
     * Runs every server tick for each level. The countdown advances only while the level's player
     * list is non-empty. Example: a delay of 3 goes to 2, then 1, and on the third tick reaches 0
     * and spawns.
     */
    private static void tickInitialSpawnForWorld(ServerLevel serverLevel) {
        if (serverLevel.m_46472_() != Level.f_46428_) {
            return;
        }
        Integer remaining = INITIAL_WORLD_SPAWN_DELAYS.get(serverLevel.m_46472_());
        if (remaining == null) {
            return;
        }
        FalsityWorldState state = FalsityPersistenceManager.get(serverLevel);
        // State may have changed since scheduling, so these checks repeat here and drop a
        // countdown that is no longer needed.
        if (state.absent || state.initialSpawned) {
            INITIAL_WORLD_SPAWN_DELAYS.remove(serverLevel.m_46472_());
            return;
        }
        if (FalsitySpawnManager.findExisting(serverLevel).isPresent()) {
            state.initialSpawned = true;
            FalsityPersistenceManager.save(serverLevel);
            INITIAL_WORLD_SPAWN_DELAYS.remove(serverLevel.m_46472_());
            return;
        }
        List<ServerPlayer> players = serverLevel.m_6907_();
        if (players.isEmpty()) {
            return;
        }
        remaining -= 1;
        if (remaining > 0) {
            INITIAL_WORLD_SPAWN_DELAYS.put(serverLevel.m_46472_(), remaining);
            return;
        }
        // The first player in the list is the spawn target. On failure, the entry is reset to 40,
        // so the next attempt comes 40 ticks later: 39 decrements, then the attempt.
        ServerPlayer target = players.get(0);
        if (FalsitySpawnManager.spawnInitial(target)) {
            INITIAL_WORLD_SPAWN_DELAYS.remove(serverLevel.m_46472_());
        } else {
            // Retry after a short wait if the spawn failed.
            INITIAL_WORLD_SPAWN_DELAYS.put(serverLevel.m_46472_(), 40);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }

        // Incremented once before the loop, so every level sees the same counter value in a tick.
        serverTickCounter++;
        for (ServerLevel serverLevel : event.getServer().m_129785_()) {
            FalsityPersistenceManager.tick(serverLevel);
            tickInitialSpawnForWorld(serverLevel);
            handleWorldOnceSystems(serverLevel);
            // The periodic jobs repeat every 100, 40 and 80 ticks. At tick 400 all three coincide
            // in the same tick.
            FalsityMusicManager.tick(serverLevel, FalsityPersistenceManager.get(serverLevel));
            if (serverTickCounter % 100 == 0) {
                ProtectedBallManager.recoverMisplaced(serverLevel);
            }
            if (serverTickCounter % 40 == 0) {
                ProtectedBallManager.tickPendingDeliveries(serverLevel);
                ProtectedBallManager.deduplicateLevelInventories(serverLevel);
                // onPlayerTick also calls recoverFromOpenMenu every tick, so on multiples of 40 it
                // runs twice for each player.
                for (ServerPlayer player : serverLevel.m_6907_()) {
                    ProtectedBallManager.recoverFromOpenMenu(player);
                }
            }
            if (serverTickCounter % 80 == 0) {
                scanNearbyContainers(serverLevel);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // END phase only. Non-server players, as on a client, are ignored.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (event.player instanceof ServerPlayer player) {
            ProtectedBallManager.recoverFromOpenMenu(player);
            tickFlashlight(player);
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        FalsityCommands.register(event.getDispatcher());
    }

    /**
     * Removes each tracked flashlight light for players still found on the server list, then saves
     * and clears persistence. The key set is copied because clearFlashlightLight removes map
     * entries during the loop. The static maps are emptied last so that a later server in the same
     * JVM starts with no stale entries.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Players still online when the server stops log out after this, so their lights go now.
        for (UUID id : List.copyOf(FLASHLIGHT_LIGHTS.keySet())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(id);
            if (player != null) clearFlashlightLight(player.m_284548_(), id);
        }
        // Saving comes before clearing so no loaded state is discarded unsaved.
        FalsityPersistenceManager.saveAll(event.getServer());
        FalsityPersistenceManager.clear(event.getServer());
        INITIAL_WORLD_SPAWN_DELAYS.clear();
        FLASHLIGHT_LIGHTS.clear();
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Removes this player's light block as they leave, so none stays in the world
            // untracked.
            clearFlashlightLight(player.m_284548_(), player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        // Every toss of a protected ball is cancelled, on any side.
        ItemStack stack = event.getEntity().m_32055_();
        if (!ProtectedBallManager.isProtectedBall(stack)) {
            return;
        }

        event.setCanceled(true);
        // On the server, a copy is thrown by throwStackFalsity. If that reports failure, a second
        // copy is sent back to the owner instead.
        if (event.getPlayer() instanceof ServerPlayer player && player.m_9236_() instanceof ServerLevel serverLevel) {
            ItemStack thrown = stack.m_41777_();
            if (!FalsityBallItem.throwStackFalsity(player, thrown, 4)) {
                ProtectedBallManager.returnToOwner(serverLevel, stack.m_41777_());
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!(event.getEntity() instanceof ItemEntity itemEntity)) {
            return;
        }
        if (!ProtectedBallManager.isProtectedBall(itemEntity.m_32055_())) {
            return;
        }
        // The item entity is kept out of the world only when returnToOwner reports success.
        // Otherwise it joins normally.
        if (ProtectedBallManager.returnToOwner(serverLevel, itemEntity.m_32055_().m_41777_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onInteractEntity(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getTarget() instanceof ItemFrame frame)) {
            return;
        }
        // Blocks the interaction when either the held stack or the frame's m_31822_ stack is a
        // protected ball, and reports FAIL.
        if (ProtectedBallManager.isProtectedBall(event.getItemStack()) || ProtectedBallManager.isProtectedBall(frame.m_31822_())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Main hand only, so one click is not handled a second time for the off hand.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getLevel().m_7702_(event.getPos()) instanceof ChestBlockEntity)) {
            return;
        }
        // Only entities whose isInsideFalsityChestAt matches this exact chest position count. The
        // box just narrows the search.
        AABB box = new AABB(event.getPos()).m_82400_(1.5D);
        FalsityBallEntity inside = event.getLevel().m_6443_(FalsityBallEntity.class, box,
                        entity -> entity.isInsideFalsityChestAt(event.getPos()))
                .stream()
                .findFirst()
                .orElse(null);
        boolean offhandFalsity = FalsityBallItem.isFalsityBall(event.getEntity().m_21206_());
        if (!offhandFalsity && inside == null) {
            return;
        }
        // Cancelled with SUCCESS in both cases, so the block's own use does not run. An entity
        // already inside takes priority over inserting the off-hand ball.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (inside != null) {
            inside.showInsideFalsityChest();
        } else if (event.getEntity() instanceof ServerPlayer player) {
            FalsityBallItem.insertOffhandFalsityIntoChest(player, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only respawns after death, not other clones such as dimension returns.
        if (!event.isWasDeath()) {
            return;
        }
        // If the new player already carries a protected ball, nothing is copied, which avoids a
        // second ball.
        if (event.getEntity() instanceof ServerPlayer player && ProtectedBallManager.hasProtectedBall(player)) {
            return;
        }
        // Protected balls from the old player's f_35974_ and f_35976_ lists are copied into the
        // new inventory via m_36054_, and its result is ignored.
        for (ItemStack stack : event.getOriginal().m_150109_().f_35974_) {
            if (ProtectedBallManager.isProtectedBall(stack)) {
                event.getEntity().m_150109_().m_36054_(stack.m_41777_());
            }
        }
        for (ItemStack stack : event.getOriginal().m_150109_().f_35976_) {
            if (ProtectedBallManager.isProtectedBall(stack)) {
                event.getEntity().m_150109_().m_36054_(stack.m_41777_());
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        Collection<ItemEntity> drops = event.getDrops();
        // Every protected ball is removed from the player's drops, whether or not returnToOwner
        // succeeds with its copy.
        drops.removeIf(entity -> {
            ItemStack stack = entity.m_32055_();
            if (!ProtectedBallManager.isProtectedBall(stack)) {
                return false;
            }
            ProtectedBallManager.returnToOwner(player.m_284548_(), stack.m_41777_());
            return true;
        });
    }

    private static void scanNearbyContainers(ServerLevel serverLevel) {
        // Disabled entirely unless RECOVER_FROM_CONTAINERS is true.
        if (!FalsityConfig.RECOVER_FROM_CONTAINERS.get()) {
            return;
        }
        for (ServerPlayer player : serverLevel.m_6907_()) {
            BlockPos center = player.m_20183_();
            // Scans offsets −6..6, −3..3 and −6..6 around each player: 13 × 7 × 13 = 1183
            // positions, every 80 ticks. Players standing close together scan the same blocks more
            // than once.
            for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-6, -3, -6), center.m_7918_(6, 3, 6))) {
                BlockEntity blockEntity = serverLevel.m_7702_(pos);
                if (blockEntity != null) {
                    ProtectedBallManager.recoverFromContainer(serverLevel, blockEntity);
                }
            }
        }
    }

    /**
     * Builds a new state with owner and holder both set to this player, and encodes it only into
     * the returned stack. Nothing is saved to the level's persisted state.
     */
    public static ItemStack createFreshProtectedBall(ServerPlayer player) {
        FalsityWorldState state = new FalsityWorldState();
        state.ownerUuid = player.m_20148_().toString();
        state.currentHolderUuid = player.m_20148_().toString();
        ItemStack stack = new ItemStack(ModItems.FALSITY_BALL.get());
        FalsityStateCodec.writeToStack(stack, state);
        return stack;
    }


    /**
     * Runs every tick on the Level.f_46428_ level. It fills a null or blank language with "en" and
     * marks the language vote complete, without calling save itself.
     */
    private static void handleWorldOnceSystems(ServerLevel serverLevel) {
        if (serverLevel.m_46472_() != Level.f_46428_) {
            return;
        }
        FalsityWorldState state = FalsityPersistenceManager.get(serverLevel);
        if (state.falsityLanguage == null || state.falsityLanguage.isBlank()) {
            state.falsityLanguage = "en";
        }
        if (!state.languageVoteCompleted) {
            state.languageVoteCompleted = true;
        }
    }

    /**
     * Given once per player UUID per world state. When m_36054_ reports the inventory could not
     * take it, m_19983_ is used instead. The UUID is recorded either way.
     */
    private static void giveFlashlightIfNeeded(ServerPlayer player, FalsityWorldState state) {
        String uuid = player.m_20148_().toString();
        if (state.flashlightGivenPlayers.contains(uuid)) {
            return;
        }
        ItemStack flashlight = new ItemStack(ModItems.FLASHLIGHT.get());
        if (!player.m_150109_().m_36054_(flashlight)) {
            player.m_19983_(flashlight);
        }
        state.flashlightGivenPlayers.add(uuid);
        FalsityPersistenceManager.save(player.m_284548_());
    }

    /**
     * Runs every player tick. Without a lit flashlight or a usable beam spot, the tracked light is
     * removed.
     */
    private static void tickFlashlight(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        ItemStack flashlight = activeFlashlight(player);
        if (flashlight.m_41619_()) {
            clearFlashlightLight(level, player.m_20148_());
            return;
        }

        BlockPos lightPos = findFlashlightLightPos(player);
        if (lightPos == null) {
            clearFlashlightLight(level, player.m_20148_());
            return;
        }

        // The old light is removed only when the beam moved, so a steady beam does not break and
        // replace its block each tick.
        BlockPos previous = FLASHLIGHT_LIGHTS.get(player.m_20148_());
        if (previous != null && !previous.equals(lightPos)) {
            clearLightBlock(level, previous);
        }
        // Place a full-strength light block where the beam lands.
        if (level.m_8055_(lightPos).m_60795_() || level.m_8055_(lightPos).m_60713_(Blocks.f_152480_)) {
            // Placed only when the spot passes the same free-or-light test used by
            // findFlashlightLightPos, and only then is the position recorded.
            level.m_7731_(lightPos, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 15), 3);
            FLASHLIGHT_LIGHTS.put(player.m_20148_(), lightPos);
        }
    }

    /**
     * The main hand is checked before the off hand, so the main-hand flashlight wins when both are
     * on. With neither, the ItemStack.f_41583_ constant is returned, which tickFlashlight tests
     * with m_41619_.
     */
    private static ItemStack activeFlashlight(ServerPlayer player) {
        ItemStack main = player.m_21205_();
        if (main.m_150930_(ModItems.FLASHLIGHT.get()) && FlashlightItem.isOn(main)) {
            return main;
        }
        ItemStack off = player.m_21206_();
        if (off.m_150930_(ModItems.FLASHLIGHT.get()) && FlashlightItem.isOn(off)) {
            return off;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Samples 7 points from 2 to 8 blocks along the normalised look vector from the eye. The first
     * sample passing the free test wins, so in open air the light sits 2 blocks ahead. A solid
     * sample stops the search with null, and a sample failing both tests is skipped.
     */
    private static BlockPos findFlashlightLightPos(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 dir = player.m_20154_().m_82541_();
        ServerLevel level = player.m_284548_();
        // Walk along the look direction; stop at the first free spot or a solid block.
        for (int i = 2; i <= 8; i++) {
            BlockPos pos = BlockPos.m_274446_(eye.m_82549_(dir.m_82490_(i)));
            if (level.m_8055_(pos).m_60795_() || level.m_8055_(pos).m_60713_(Blocks.f_152480_)) {
                return pos;
            }
            if (level.m_8055_(pos).m_60804_(level, pos)) {
                return null;
            }
        }
        return null;
    }

    /**
     * Tracking is dropped even if the block is already gone.
     */
    private static void clearFlashlightLight(ServerLevel level, UUID playerId) {
        BlockPos old = FLASHLIGHT_LIGHTS.remove(playerId);
        if (old != null) {
            clearLightBlock(level, old);
        }
    }

    /**
     * Removes the block only if it is still the light block type, so anything placed over that
     * spot since is left alone.
     */
    private static void clearLightBlock(ServerLevel level, BlockPos pos) {
        if (level.m_8055_(pos).m_60713_(Blocks.f_152480_)) {
            level.m_7471_(pos, false);
        }
    }
}
