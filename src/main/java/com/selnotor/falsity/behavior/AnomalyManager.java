/*
 * Drives the timed horror events around a FalsityBallEntity: each server tick, tick() reads the
 * shared FalsityWorldState, checks night and game time, and picks the nearest player within 96
 * blocks as the target. It can spawn chase and distant-sighting anomalies, window-breaking and
 * fatal breakers, a once-per-night stalker, or a fatal greeting by the ball itself. Several
 * branches update state timestamps and day counters, which later checks read as cooldowns. Before
 * most spawns, nearby balls are locked for a set number of ticks. Cooldowns, pending warnings and
 * the scheduled repeat persist through FalsityPersistenceManager.
 */
package com.selnotor.falsity.behavior;

import com.selnotor.falsity.entity.FalsityAnomalyBreakerEntity;
import com.selnotor.falsity.entity.FalsityAnomalyEntity;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.entity.FalsityStalkerEntity;
import com.selnotor.falsity.registry.ModEntities;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AnomalyManager {
    private AnomalyManager() {
    }

    /**
     * Order matters: the scheduled repeat and the stalker are handled before the active-anomaly
     * check, so they run even when another event would be suppressed. The main anomaly, warning
     * and fatal branches each decide on their own. The window and sighting rolls can still fire on
     * the same tick as the fatal greeting, because that branch does not return.
     */
    public static void tick(FalsityBallEntity entity, ServerLevel level, FalsityWorldState state) {
        // Nothing happens during the first two world days, so worldDays 0 and 1 are skipped.
        if (state.worldDays < 2) {
            return;
        }

        long gameTime = level.m_46467_();
        boolean night = isNight(level);

        handleScheduledRepeat(level, entity, state, night, gameTime);
        handleNightStalker(level, entity, state, night, gameTime);

        // Only one anomaly-type entity is allowed within a 192-block inflated box around the ball;
        // any live anomaly, breaker or stalker there blocks every branch below.
        if (hasActiveAnomaly(level, entity.m_20183_(), 192.0D)) {
            return;
        }

        // A pending warning waits for its spawn time. If day arrives first, the warning is
        // cancelled and the music stops. If no player is in range, the warning stays pending and
        // is retried on the next tick.
        if (state.falsityAnomalyWarningPending) {
            if (!night) {
                state.falsityAnomalyWarningPending = false;
                state.falsityAnomalyWarningSpawnGameTime = 0L;
                FalsityMusicManager.stopFalsityTrack(level);
                FalsityPersistenceManager.save(level);
                return;
            }

            if (gameTime < state.falsityAnomalyWarningSpawnGameTime) {
                return;
            }

            pickTarget(level, entity).ifPresent(player -> {
                FalsityMusicManager.stopFalsityTrack(level);
                // spawnChase locks the balls again with its own 1460-tick duration after this
                // 860-tick lock.
                lockExistingBalls(level, player, 20 * 43);
                spawnChase(level, player, state);
                state.lastCycleAnomalyDay = state.worldDays;
                state.firstDistantSightingDelivered = true;
                state.lastAnomalyGameTime = gameTime;
                state.falsityAnomalyWarningPending = false;
                state.falsityAnomalyWarningSpawnGameTime = 0L;
                FalsityPersistenceManager.save(level);
            });
            return;
        }

        if (night && shouldRunMainAnomaly(state)) {
            // For this companion variant the chase is deferred: a warning track plays, and the
            // chase follows 1200 ticks (one minute) later through the pending branch above. If the
            // track does not start, nothing is recorded and the next tick tries again.
            if (CompanionIdentity.isHelpfulAssistant(state.companionVariant)) {
                if (FalsityMusicManager.playFalsityAnomalyWarning(level)) {
                    state.falsityAnomalyWarningPending = true;
                    state.falsityAnomalyWarningSpawnGameTime = gameTime + 20L * 60L;
                    FalsityPersistenceManager.save(level);
                }
                return;
            }

            pickTarget(level, entity).ifPresent(player -> {
                lockExistingBalls(level, player, 20 * 43);
                spawnChase(level, player, state);
                state.lastCycleAnomalyDay = state.worldDays;
                state.firstDistantSightingDelivered = true;
                state.lastAnomalyGameTime = gameTime;
            });
            return;
        }

        // Runs on a later day than the last cycle anomaly, at most once per world day, and only if
        // 12000 ticks (ten minutes) have passed since the last such event. Resetting
        // anomalyCycleDays to 2 feeds the spacing used by shouldRunMainAnomaly.
        if (night && state.lastCycleAnomalyDay > 0 && state.worldDays > state.lastCycleAnomalyDay
                && state.worldDays != state.lastAfterAnomalyEventDay
                && gameTime - state.lastAfterAnomalyEventGameTime > 20L * 60L * 10L) {
            pickTarget(level, entity).ifPresent(player -> {
                spawnFatalHello(level, player, entity, state);
                state.lastAfterAnomalyEventDay = state.worldDays;
                state.lastAfterAnomalyEventGameTime = gameTime;
                state.anomalyCycleDays = 2;
            });
        }

        // Needs 24000 ticks since the last window event, plus a random draw bounded by 900 that
        // returns zero. spawnWindowEvent may still decline if no base or window spot is found.
        if (night && gameTime - state.lastWindowEventGameTime > 20L * 60L * 20L && level.f_46441_.m_188503_(900) == 0) {
            pickTarget(level, entity).ifPresent(player -> spawnWindowEvent(level, player, state));
        }

        // The ball is hidden for 700 ticks even when no player is in range to be shown the
        // sighting.
        if (night && gameTime - state.lastAnomalyGameTime > 20L * 60L * 5L && level.f_46441_.m_188503_(1000) == 0) {
            entity.temporarilyHide(700);
            pickTarget(level, entity).ifPresent(player -> spawnDistantSighting(level, player, state));
        }
    }

    /**
     * Squared distances are compared, so the bound 96 * 96 = 9216 means within 96 blocks; of
     * those, the closest player wins, or the result is empty.
     */
    private static Optional<ServerPlayer> pickTarget(ServerLevel level, FalsityBallEntity entity) {
        return level.m_6907_().stream()
                .filter(player -> player.m_20280_(entity) < 96.0D * 96.0D)
                .min(Comparator.comparingDouble(player -> player.m_20280_(entity)));
    }

    /**
     * The first cycle always runs. After that the gap is at least two days; for example, last day
     * 5, cycle 1 and current day 7 gives 7 - 5 = 2 >= max(2, 1), so it runs.
     */
    private static boolean shouldRunMainAnomaly(FalsityWorldState state) {
        return state.lastCycleAnomalyDay == 0 || state.worldDays - state.lastCycleAnomalyDay >= Math.max(2, state.anomalyCycleDays);
    }

    /**
     * Fires only when the area within 14 blocks looks like a base and has an entry point with an
     * open, standable neighbour. On success it records both the window and the general anomaly
     * timestamps; on false nothing changes.
     */
    public static boolean spawnWindowEvent(ServerLevel level, ServerPlayer player, FalsityWorldState state) {
        if (!HouseDetector.scanBase(level, player.m_20183_(), 14).isLikelyBase()) {
            return false;
        }
        Optional<BlockPos> entry = HouseDetector.findBestEntryPoint(level, player.m_20183_(), 14);
        if (entry.isEmpty()) {
            return false;
        }
        BlockPos pos = findOutsideWindow(level, player, entry.get()).orElse(null);
        if (pos == null) {
            return false;
        }
        lockExistingBalls(level, player, 20 * 26);
        spawnBreaker(level, player, pos, false);
        state.lastWindowEventGameTime = level.m_46467_();
        state.lastAnomalyGameTime = level.m_46467_();
        return true;
    }

    public static void spawnDistantSighting(ServerLevel level, ServerPlayer player, FalsityWorldState state) {
        // findFallbackSpawn never returns null, so this position is always usable even when no
        // off-camera spot exists.
        BlockPos pos = FalsitySpawnManager.findOffCameraPosition(player, 18, 32)
                .orElseGet(() -> findFallbackSpawn(level, player));
        if (pos != null) {
            spawnAnomaly(level, player, pos, FalsityAnomalyEntity.STAGE_DISTANT_SIGHTING);
            state.lastAnomalyGameTime = level.m_46467_();
        }
    }

    public static void spawnChase(ServerLevel level, ServerPlayer player, FalsityWorldState state) {
        spawnChase(level, player, state, false);
    }

    /**
     * A repeat chase locks balls for 760 ticks instead of 1460, and passes the repeat flag to the
     * entity. It spawns at the distant-sighting stage.
     */
    private static void spawnChase(ServerLevel level, ServerPlayer player, FalsityWorldState state, boolean repeat) {
        BlockPos pos = FalsitySpawnManager.findOffCameraPosition(player, 16, 28)
                .orElseGet(() -> findFallbackSpawn(level, player));
        if (pos != null) {
            lockExistingBalls(level, player, repeat ? 38 * 20 : 73 * 20);
            spawnAnomaly(level, player, pos, FalsityAnomalyEntity.STAGE_DISTANT_SIGHTING, repeat);
            state.lastAnomalyGameTime = level.m_46467_();
        }
    }

    /**
     * One-shot per world: the used flag is set with the pending flag, so a second call never
     * reschedules, even after the repeat has run. The stand is due 600 ticks later, and the target
     * is stored as a UUID string.
     */
    public static void scheduleRepeatStand(ServerLevel level, ServerPlayer player) {
        FalsityWorldState state = FalsityPersistenceManager.get(level);
        if (state.repeatAnomalyStandUsed || state.repeatAnomalyStandPending) {
            return;
        }
        state.repeatAnomalyStandPending = true;
        state.repeatAnomalyStandUsed = true;
        state.repeatAnomalyStandGameTime = level.m_46467_() + 30L * 20L;
        state.repeatAnomalyTargetUuid = player.m_20148_().toString();
        FalsityPersistenceManager.save(level);
    }

    private static void handleScheduledRepeat(ServerLevel level, FalsityBallEntity entity, FalsityWorldState state,
                                              boolean night, long gameTime) {
        if (!state.repeatAnomalyStandPending || gameTime < state.repeatAnomalyStandGameTime) {
            return;
        }
        if (hasActiveAnomaly(level, entity.m_20183_(), 192.0D)) {
            return;
        }

        // The scheduled target is preferred. If they cannot be resolved, the nearest player in
        // range is used; if there is none, the repeat stays pending and is retried on every tick.
        ServerPlayer player = playerFromId(level, state.repeatAnomalyTargetUuid).orElse(null);
        if (player == null) {
            player = pickTarget(level, entity).orElse(null);
        }
        if (player != null) {
            spawnChase(level, player, state, true);
            state.repeatAnomalyStandPending = false;
            state.repeatAnomalyTargetUuid = "";
            state.lastAnomalyGameTime = gameTime;
        }
    }

    private static void handleNightStalker(ServerLevel level, FalsityBallEntity entity, FalsityWorldState state,
                                           boolean night, long gameTime) {
        if (!night || state.lastStalkerNightDay == state.worldDays) {
            return;
        }
        // Besides isNight's window, the stalker waits for time of day 17000 or later. For example,
        // day time 41500 gives 41500 % 24000 = 17500, which qualifies.
        long timeOfDay = level.m_46468_() % 24000L;
        if (timeOfDay < 17000L || hasActiveAnomaly(level, entity.m_20183_(), 192.0D)) {
            return;
        }

        pickTarget(level, entity).ifPresent(player -> spawnStalkerEvent(level, player, state));
    }

    public static boolean spawnStalkerEvent(ServerLevel level, ServerPlayer player, FalsityWorldState state) {
        // Re-checks night and anomaly proximity, and hasActiveStalker makes the stalker unique
        // across the whole level, not just nearby.
        if (!isNight(level) || state == null || hasActiveAnomaly(level, player.m_20183_(), 192.0D) || hasActiveStalker(level)) {
            return false;
        }

        Vec3 spawn = findStalkerSpawn(level, player).orElse(null);
        if (spawn == null) {
            return false;
        }
        FalsityStalkerEntity stalker = ModEntities.FALSITY_STALKER.get().m_20615_(level);
        if (stalker == null) {
            return false;
        }
        stalker.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, player.m_146908_() + 180.0F, 0.0F);
        stalker.m_21530_();
        level.m_7967_(stalker);
        // Recording the day makes handleNightStalker skip the rest of this world day, even if the
        // stalker later disappears.
        state.lastStalkerNightDay = state.worldDays;
        state.lastStalkerGameTime = level.m_46467_();
        return true;
    }

    /**
     * Moves the ball itself to the spot, centred on the block and turned 180 degrees from the
     * player's yaw. It then sets two flags to false before starting the greeting.
     */
    public static void spawnFatalHello(ServerLevel level, ServerPlayer player, FalsityBallEntity entity, FalsityWorldState state) {
        BlockPos pos = FalsitySpawnManager.findOffCameraPosition(player, 24, 38)
                .orElseGet(() -> findFallbackSpawn(level, player));
        if (pos != null) {
            entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, player.m_146908_() + 180.0F, 0.0F);
            entity.m_6842_(false);
            entity.m_21557_(false);
            entity.startFatalHello(player);
            state.lastAnomalyGameTime = level.m_46467_();
        }
    }

    /**
     * Variant without a ball: a fatal breaker entity takes the greeting's place, after locking
     * balls for 240 ticks.
     */
    public static void spawnFatalHello(ServerLevel level, ServerPlayer player, FalsityWorldState state) {
        BlockPos pos = FalsitySpawnManager.findOffCameraPosition(player, 24, 38)
                .orElseGet(() -> findFallbackSpawn(level, player));
        if (pos != null) {
            lockExistingBalls(level, player, 12 * 20);
            spawnBreaker(level, player, pos, true);
            state.lastAnomalyGameTime = level.m_46467_();
        }
    }

    public static void spawnFatalJumpscareFromBall(ServerLevel level, ServerPlayer player, BlockPos pos) {
        spawnBreaker(level, player, pos, true);
    }

    public static void spawnWindowBreaker(ServerLevel level, ServerPlayer player, BlockPos pos) {
        spawnBreaker(level, player, pos, false);
    }

    /**
     * Every breaker takes the persisted companion variant and the target player's UUID. The flag
     * chooses between the fatal jumpscare and the window-breaking behaviour.
     */
    private static void spawnBreaker(ServerLevel level, ServerPlayer player, BlockPos pos, boolean fatalJumpscare) {
        FalsityAnomalyBreakerEntity breaker = ModEntities.FALSITY_ANOMALY_BREAKER.get().m_20615_(level);
        if (breaker == null) {
            return;
        }
        breaker.setCompanionVariant(FalsityPersistenceManager.get(level).companionVariant);
        breaker.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, player.m_146908_() + 180.0F, 0.0F);
        breaker.setTargetPlayer(player.m_20148_());
        breaker.setFatalJumpscare(fatalJumpscare);
        breaker.m_21530_();
        level.m_7967_(breaker);
    }

    private static void lockExistingBalls(ServerLevel level, ServerPlayer player, int lockTicks) {
        // A one-block box inflated by 128 on each side, so balls in a 257-block cube around the
        // player are locked, not a sphere.
        AABB box = new AABB(player.m_20183_()).m_82400_(128.0D);
        for (FalsityBallEntity ball : level.m_45976_(FalsityBallEntity.class, box)) {
            ball.lockForAnomaly(lockTicks);
        }
    }

    /**
     * Checks three entity types inside the inflated box around pos; only entities matching the
     * predicate count.
     */
    public static boolean hasActiveAnomaly(ServerLevel level, BlockPos pos, double radius) {
        AABB box = new AABB(pos).m_82400_(radius);
        return !level.m_6443_(FalsityAnomalyEntity.class, box, Entity::m_6084_).isEmpty()
                || !level.m_6443_(FalsityAnomalyBreakerEntity.class, box, Entity::m_6084_).isEmpty()
                || !level.m_6443_(FalsityStalkerEntity.class, box, Entity::m_6084_).isEmpty();
    }

    private static void spawnAnomaly(ServerLevel level, ServerPlayer player, BlockPos pos, String stage) {
        spawnAnomaly(level, player, pos, stage, false);
    }

    /**
     * Shared by every anomaly spawn: the entity is centred on the block, faces 180 degrees from
     * the player's yaw, and takes the companion variant, target, stage and repeat flag before
     * being added to the level.
     */
    private static void spawnAnomaly(ServerLevel level, ServerPlayer player, BlockPos pos, String stage, boolean repeat) {
        FalsityAnomalyEntity anomaly = ModEntities.FALSITY_ANOMALY.get().m_20615_(level);
        if (anomaly == null) {
            return;
        }
        anomaly.setCompanionVariant(FalsityPersistenceManager.get(level).companionVariant);
        anomaly.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, player.m_146908_() + 180.0F, 0.0F);
        anomaly.setTargetPlayer(player.m_20148_());
        anomaly.setAnomalyStage(stage);
        anomaly.setRepeatSequence(repeat);
        anomaly.m_21530_();
        level.m_7967_(anomaly);
        SoundEvent sound = null;
        float volume = FalsityAnomalyEntity.STAGE_CHASE.equals(stage) ? 1.35F : 0.75F;
        float pitch = FalsityAnomalyEntity.STAGE_CHASE.equals(stage) ? 0.85F : 0.7F;
        if (sound != null) {
            level.m_5594_(null, pos, sound, SoundSource.HOSTILE, volume, pitch);
        }
        // Only the window-observation stage gives the player an extra 60-tick effect at amplifier
        // 0, with both boolean flags off.
        if (FalsityAnomalyEntity.STAGE_WINDOW_OBSERVATION.equals(stage)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false));
        }
    }

    /**
     * Tries the four horizontal neighbours of the entry point in order and takes the first that is
     * open and has a solid block below. The player must also not look almost straight at it: the
     * dot product with the view direction must stay under 0.85, about 32 degrees off-centre.
     */
    private static Optional<BlockPos> findOutsideWindow(ServerLevel level, ServerPlayer player, BlockPos entry) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = entry.m_121945_(direction);
            Vec3 toPlayer = Vec3.m_82512_(candidate).m_82546_(player.m_20182_()).m_82541_();
            if (level.m_8055_(candidate).m_60795_()
                    && toPlayer.m_82526_(player.m_20154_()) < 0.85D
                    && level.m_8055_(candidate.m_7495_()).m_280296_()) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private static BlockPos findFallbackSpawn(ServerLevel level, ServerPlayer player) {
        // The search centres 22 blocks opposite the view direction at the player's height; looking
        // along +x from (0, 64, 0) gives a centre of (-22, 64, 0).
        Vec3 look = player.m_20154_().m_82541_();
        BlockPos center = BlockPos.m_274561_(player.m_20185_() - look.f_82479_ * 22.0D, player.m_20186_(), player.m_20189_() - look.f_82481_ * 22.0D);
        // Scans the 9 x 7 x 9 box (567 positions) around that centre for two open blocks over a
        // solid one. If none is found, it falls back to the player's own position, so the result
        // is never null.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-4, -3, -4), center.m_7918_(4, 3, 4))) {
            if (level.m_8055_(pos).m_60795_()
                    && level.m_8055_(pos.m_7494_()).m_60795_()
                    && level.m_8055_(pos.m_7495_()).m_280296_()) {
                return pos.m_7949_();
            }
        }
        return player.m_20183_();
    }

    /**
     * Null, blank or malformed UUID strings give empty, as does a UUID that resolves to anything
     * other than a ServerPlayer.
     */
    private static Optional<ServerPlayer> playerFromId(ServerLevel level, String uuid) {
        if (uuid == null || uuid.isBlank()) {
            return Optional.empty();
        }
        try {
            return level.m_46003_(UUID.fromString(uuid)) instanceof ServerPlayer player
                    ? Optional.of(player)
                    : Optional.empty();
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private static boolean hasActiveStalker(ServerLevel level) {
        // The box spans 30,000,000 blocks on each horizontal side and the level's full height
        // range, so any live stalker in the level counts.
        AABB box = new AABB(-30_000_000.0D, level.m_141937_(), -30_000_000.0D,
                30_000_000.0D, level.m_151558_(), 30_000_000.0D);
        return !level.m_6443_(FalsityStalkerEntity.class, box, Entity::m_6084_).isEmpty();
    }

    private static Optional<Vec3> findStalkerSpawn(ServerLevel level, ServerPlayer player) {
        double baseYaw = Math.toRadians(player.m_146908_() + 180.0F);
        // 32 directions spaced 11.25 degrees apart at radius 25. For each, heights from 4 above
        // down to 8 below the player are tried. The exact ring x and z are returned with the found
        // block's y, so the stalker is not centred on the block.
        for (int i = 0; i < 32; i++) {
            double angle = baseYaw + (Math.PI * 2.0D * i / 32.0D);
            // The game's yaw faces (-sin, cos), so the ring starts straight behind the player.
            double x = player.m_20185_() - Math.sin(angle) * 25.0D;
            double z = player.m_20189_() + Math.cos(angle) * 25.0D;
            for (int y = 4; y >= -8; y--) {
                BlockPos pos = BlockPos.m_274561_(x, player.m_20186_() + y, z);
                if (level.m_8055_(pos).m_60795_()
                        && level.m_8055_(pos.m_7494_()).m_60795_()
                        && level.m_8055_(pos.m_7495_()).m_280296_()) {
                    return Optional.of(new Vec3(x, pos.m_123342_(), z));
                }
            }
        }
        return Optional.empty();
    }

    private static boolean isNight(ServerLevel level) {
        long timeOfDay = level.m_46468_() % 24000L;
        // Both bounds are exclusive: time of day 13000 and 23000 count as day, while 13001 through
        // 22999 count as night.
        return timeOfDay > 13000L && timeOfDay < 23000L;
    }
}
