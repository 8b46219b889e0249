/*
 * Spawns the companion's cardboard box and ball, using the persisted FalsityWorldState to choose
 * between the intro box and the ball itself. spawnInitial first checks for a live ball and the
 * absent and initialSpawned flags. Until cardboardIntroOpened is set, it hands off to
 * spawnIntroBox; after that, it places a ball out of the player's view. spawnAfterCardboardIntro
 * places the ball once the box has been opened. Both ball-spawning paths write the owner, holder
 * and ball UUIDs into the shared state and save it before returning true. The position finders
 * scan boxes of blocks around the player for a two-block air gap over a solid floor.
 */
package com.selnotor.falsity.behavior;

import com.selnotor.falsity.entity.CardboardBoxEntity;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.registry.ModEntities;
import com.selnotor.falsity.world.CompanionIdentity;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FalsitySpawnManager {
    private FalsitySpawnManager() {
    }

    /**
     * Searches a box spanning ±30,000,000 horizontally and y −64 to 320 for a living ball and
     * returns the first hit, so callers treat any hit as the one ball; a ball outside that
     * vertical range is not found.
     */
    public static Optional<FalsityBallEntity> findExisting(ServerLevel level) {
        return level.m_142425_(ModEntities.FALSITY_BALL.get(), new AABB(-30_000_000, -64, -30_000_000, 30_000_000, 320, 30_000_000), entity -> entity.m_6084_()).stream().findFirst();
    }

    /**
     * Same level-wide search as findExisting, for a living cardboard box.
     */
    public static Optional<CardboardBoxEntity> findExistingBox(ServerLevel level) {
        return level.m_142425_(ModEntities.CARDBOARD_BOX.get(), new AABB(-30_000_000, -64, -30_000_000, 30_000_000, 320, 30_000_000), entity -> entity.m_6084_()).stream().findFirst();
    }

    public static boolean spawnInitial(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        FalsityWorldState state = FalsityPersistenceManager.get(level);
        // A live ball, an absent companion or an earlier initial spawn each block a new ball, so
        // repeated calls return false once any of them holds.
        if (findExisting(level).isPresent() || state.absent || state.initialSpawned) return false;
        // Until the box is opened, every call goes to the intro box; initialSpawned stays false on
        // that path, so later calls keep reaching this branch and reuse the existing box.
        if (!state.cardboardIntroOpened) return spawnIntroBox(player, level, state);

        // Prefers a spot 10–20 blocks away outside the view cone and falls back to the nearest
        // standable spot 3–9 blocks away; returns false if neither finds one.
        Optional<BlockPos> pos = findOffCameraPosition(player, 10, 20).or(() -> findSafeNearbyPosition(player, 3, 9));
        if (pos.isEmpty()) return false;

        FalsityBallEntity ball = ModEntities.FALSITY_BALL.get().m_20615_(level);
        if (ball == null) return false;
        BlockPos spawn = pos.get();
        // Adding 0.5 to x and z centres the ball on the block; the ball faces along the player's
        // yaw.
        ball.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
        ball.setOwner(player.m_20148_());
        ball.m_21530_();
        level.m_7967_(ball);
        // State changes only after the entity is added, and the save lets a restart see
        // initialSpawned so no second ball is spawned.
        state.initialSpawned = true;
        state.ownerUuid = player.m_20148_().toString();
        state.currentHolderUuid = player.m_20148_().toString();
        state.globalFalsityUuid = ball.m_20148_().toString();
        state.setEmotion(EmotionalState.IDLE);
        FalsityPersistenceManager.save(level);
        return true;
    }

    /**
     * Spawns or reuses the cardboard box; if a live box already exists, it only re-applies the
     * stored variant and marks the intro spawned, so no second box appears.
     */
    private static boolean spawnIntroBox(ServerPlayer player, ServerLevel level, FalsityWorldState state) {
        Optional<CardboardBoxEntity> existing = findExistingBox(level);
        if (existing.isPresent()) {
            existing.get().setCompanionVariant(state.companionVariant);
            state.cardboardIntroSpawned = true;
            FalsityPersistenceManager.save(level);
            return true;
        }
        // Fallback when no standable spot is 2–5 blocks away: 3 blocks from the player's block
        // along a horizontal direction derived from the player's facing, with no check of the
        // blocks there.
        Optional<BlockPos> pos = findSafeNearbyPosition(player, 2, 5).or(() -> Optional.of(player.m_20183_().m_5484_(player.m_6350_().m_122427_(), 3)));
        if (pos.isEmpty()) return false;
        CardboardBoxEntity box = ModEntities.CARDBOARD_BOX.get().m_20615_(level);
        if (box == null) return false;
        BlockPos spawn = pos.get();
        box.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, 0.0F, 0.0F);
        box.setCompanionVariant(state.companionVariant);
        box.m_21530_();
        level.m_7967_(box);
        state.cardboardIntroSpawned = true;
        // The box UUID is recorded only for a newly spawned box, not on the reuse path above.
        state.cardboardBoxUuid = box.m_20148_().toString();
        FalsityPersistenceManager.save(level);
        return true;
    }

    /**
     * If a ball already exists, this only sets initialSpawned and returns false, so no duplicate
     * is added; basePos serves as the fallback anchor.
     */
    public static boolean spawnAfterCardboardIntro(ServerPlayer player, BlockPos basePos) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        FalsityWorldState state = FalsityPersistenceManager.get(level);
        if (findExisting(level).isPresent()) {
            state.initialSpawned = true;
            FalsityPersistenceManager.save(level);
            return false;
        }
        FalsityBallEntity ball = ModEntities.FALSITY_BALL.get().m_20615_(level);
        if (ball == null) return false;
        boolean assistant = CompanionIdentity.isHelpfulAssistant(state.companionVariant);
        Vec3 look = player.m_20154_().m_82541_();
        // A point 3 blocks behind the player, found by subtracting 3 times the unit look vector:
        // looking along +x from x=10 gives x=7.
        Vec3 desired = player.m_20182_().m_82546_(look.m_82490_(3.0D));
        // Helpful-assistant variants appear 2 blocks above basePos; the others use the first
        // standable spot near the point behind the player, or the block above basePos if there is
        // none.
        BlockPos spawn = assistant ? basePos.m_6630_(2) : findSafeNear(level, BlockPos.m_274446_(desired)).orElse(basePos.m_7494_());
        ball.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
        ball.setOwner(player.m_20148_());
        ball.m_21530_();
        // Visual state and the intro sequence are applied before the entity enters the level.
        ball.applyVisualState(state);
        ball.startCardboardIntro(player);
        level.m_7967_(ball);
        state.initialSpawned = true;
        // Clears absent, which spawnInitial treats as a block, so this path can bring the
        // companion back.
        state.absent = false;
        state.ownerUuid = player.m_20148_().toString();
        state.currentHolderUuid = player.m_20148_().toString();
        state.globalFalsityUuid = ball.m_20148_().toString();
        // Helpful assistant variants start idle; the others start blank.
        state.setEmotion(assistant ? EmotionalState.IDLE : EmotionalState.BLANK);
        FalsityPersistenceManager.save(level);
        return true;
    }

    /**
     * Walks the 7×6×7 box from (−3,−2,−3) to (3,3,3) around origin and returns the first two-block
     * air gap over a solid block in iteration order, which is not necessarily the nearest.
     */
    private static Optional<BlockPos> findSafeNear(ServerLevel level, BlockPos origin) {
        for (BlockPos candidate : BlockPos.m_121940_(origin.m_7918_(-3, -2, -3), origin.m_7918_(3, 3, 3))) {
            if (level.m_8055_(candidate).m_60795_()
                    && level.m_8055_(candidate.m_7494_()).m_60795_()
                    && level.m_8055_(candidate.m_7495_()).m_280296_()) {
                // An immutable copy is returned because the iterator reuses one mutable position.
                return Optional.of(candidate.m_7949_());
            }
        }
        return Optional.empty();
    }

    /**
     * Collects standable spots in the distance shell, with y from −3 to +4, that lie outside a
     * cone around the look direction, then picks the one whose squared distance is closest to 196,
     * which is 14 squared.
     */
    public static Optional<BlockPos> findOffCameraPosition(ServerPlayer player, int minRadius, int maxRadius) {
        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_().m_82541_();
        BlockPos center = player.m_20183_();
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-maxRadius, -3, -maxRadius), center.m_7918_(maxRadius, 4, maxRadius))) {
            // Squared distance includes the vertical offset, so the radii are compared as squares:
            // with 10 and 20, distSqr must fall in 100..400.
            if (pos.m_123331_(center) < minRadius * minRadius || pos.m_123331_(center) > maxRadius * maxRadius) continue;
            if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) continue;
            if (!level.m_8055_(pos.m_7495_()).m_280296_()) continue;
            Vec3 toPos = Vec3.m_82512_(pos).m_82546_(player.m_20182_()).m_82541_();
            // The dot product of two unit vectors is the cosine of the angle between them; keeping
            // values below 0.25 leaves spots more than about 75.5 degrees off the look direction,
            // including everything behind.
            if (toPos.m_82526_(look) >= 0.25D) continue;
            candidates.add(pos.m_7949_());
        }
        // Example: squared distances 150 and 225 score 46 and 29, so the 225 spot (15 blocks)
        // wins; the 196 target stays fixed whatever radii are passed.
        return candidates.stream().min(Comparator.comparingDouble(pos -> Math.abs(pos.m_123331_(center) - 196.0D)));
    }

    /**
     * Same filters as findOffCameraPosition, minus the view test and with y from −4 to +5; returns
     * the nearest spot by squared distance, or empty when none fit.
     */
    public static Optional<BlockPos> findSafeNearbyPosition(ServerPlayer player, int minRadius, int maxRadius) {
        ServerLevel level = player.m_284548_();
        BlockPos center = player.m_20183_();
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-maxRadius, -4, -maxRadius), center.m_7918_(maxRadius, 5, maxRadius))) {
            if (pos.m_123331_(center) < minRadius * minRadius || pos.m_123331_(center) > maxRadius * maxRadius) continue;
            if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) continue;
            if (!level.m_8055_(pos.m_7495_()).m_280296_()) continue;
            candidates.add(pos.m_7949_());
        }
        return candidates.stream().min(Comparator.comparingDouble(pos -> pos.m_123331_(center)));
    }
}
