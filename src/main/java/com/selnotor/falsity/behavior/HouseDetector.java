/*
 * Judges whether the blocks around a position look like a player base, and locates ways into it.
 * scanBase counts feature blocks, solid blocks and air in one box, and BaseScan turns those counts
 * into a yes/no verdict or a 0–100 confidence. findBestEntryPoint prefers the best-scoring window
 * that has an air neighbour and falls back to the nearest such door. windowScore and
 * findOutsideAccess rate how reachable and how furnished a window's surroundings are. Every method
 * here only reads block states from the level.
 */
package com.selnotor.falsity.behavior;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class HouseDetector {
    private HouseDetector() {}

    public static boolean isLikelyHouse(ServerLevel level, BlockPos center, int radius) {
        return scanBase(level, center, radius).isLikelyBase();
    }

    /**
     * Scans x and z from −radius to +radius and y from −3 to +4 (radius 4 gives 9×8×9 = 648
     * blocks); one block can raise several counters, such as a solid block at or below centre y
     * counting as both wall and floor.
     */
    public static BaseScan scanBase(ServerLevel level, BlockPos center, int radius) {
        int beds = 0;
        int storage = 0;
        int doors = 0;
        int lights = 0;
        int craftingTables = 0;
        int furnaces = 0;
        int windows = 0;
        int ladders = 0;
        int floorSolid = 0;
        int airInside = 0;
        int wallCount = 0;

        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -3, -radius), center.m_7918_(radius, 4, radius))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof BedBlock) beds++;
            if (state.m_60734_() instanceof ChestBlock || state.m_60734_() instanceof BarrelBlock || state.m_60713_(Blocks.f_50265_)) storage++;
            if (state.m_60734_() instanceof DoorBlock) doors++;
            if (state.m_60734_() instanceof CraftingTableBlock || state.m_60713_(Blocks.f_50091_) || state.m_60713_(Blocks.f_50201_) || state.m_60713_(Blocks.f_50322_)) craftingTables++;
            if (state.m_60734_() instanceof AbstractFurnaceBlock || state.m_60713_(Blocks.f_50619_) || state.m_60713_(Blocks.f_50620_)) furnaces++;
            if (isWindowBlock(state)) windows++;
            if (state.m_60734_() instanceof LadderBlock || state.m_60734_() instanceof TrapDoorBlock) ladders++;
            if (state.getLightEmission(level, pos) > 0) lights++;
            if (state.m_60804_(level, pos)) wallCount++;
            if (pos.m_123342_() <= center.m_123342_() && state.m_60804_(level, pos)) floorSolid++;
            // Air only counts in the four layers from centre y to centre y + 3.
            if (level.m_8055_(pos).m_60795_() && pos.m_123342_() >= center.m_123342_() && pos.m_123342_() <= center.m_123342_() + 3) airInside++;
        }

        // The arguments follow the record's field order, so wallCount fills solidWalls and
        // floorSolid fills floorBlocks.
        return new BaseScan(beds, storage, doors, lights, craftingTables, furnaces, windows, ladders, wallCount, floorSolid, airInside);
    }

    public static Optional<BlockPos> findWindow(ServerLevel level, BlockPos center, int radius) {
        // Keeps window blocks with at least one horizontal air neighbour in the y −2..+3 box and
        // returns the one with the highest windowScore; empty when none qualify.
        return BlockPos.m_121990_(center.m_7918_(-radius, -2, -radius), center.m_7918_(radius, 3, radius)).map(BlockPos::m_7949_)
                .filter(pos -> {
                    BlockState state = level.m_8055_(pos);
                    if (!isWindowBlock(state)) return false;
                    return hasOutsideAir(level, pos);
                })
                .max(Comparator.comparingInt(pos -> windowScore(level, center, pos)));
    }

    public static Optional<BlockPos> findBestEntryPoint(ServerLevel level, BlockPos base, int radius) {
        Optional<BlockPos> window = findWindow(level, base, radius);
        // A qualifying window always wins over a door, even a closer one.
        if (window.isPresent()) return window;

        // Fallback: the nearest door block with a horizontal air neighbour; both halves of a door
        // are door blocks, so either may be returned.
        return BlockPos.m_121990_(base.m_7918_(-radius, -2, -radius), base.m_7918_(radius, 3, radius)).map(BlockPos::m_7949_)
                .filter(pos -> {
                    BlockState state = level.m_8055_(pos);
                    return state.m_60734_() instanceof DoorBlock && hasOutsideAir(level, pos);
                })
                .min(Comparator.comparingDouble(pos -> pos.m_123331_(base)));
    }

    /**
     * Returns the first horizontal neighbour that is air with a solid block below, in
     * Direction.Plane.HORIZONTAL order; windowScore only checks whether one exists.
     */
    public static Optional<BlockPos> findOutsideAccess(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.m_121945_(direction);
            if (level.m_8055_(side).m_60795_() && level.m_8055_(side.m_7495_()).m_280296_()) return Optional.of(side);
        }
        return Optional.empty();
    }

    /**
     * Example: solid below (+8), a reachable side (+16), 10 blocks away (−10), and one chest plus
     * two lights in the 5×3×5 box (+2, +2) give 18.
     */
    private static int windowScore(ServerLevel level, BlockPos base, BlockPos window) {
        int score = 0;
        if (level.m_8055_(window.m_7495_()).m_280296_()) score += 8;
        if (findOutsideAccess(level, window).isPresent()) score += 16;
        // Example: a window 10 blocks away (squared distance 100) loses 10.
        score -= (int) Math.sqrt(window.m_123331_(base));
        for (BlockPos pos : BlockPos.m_121940_(window.m_7918_(-2, -1, -2), window.m_7918_(2, 1, 2))) {
            BlockState state = level.m_8055_(pos);
            // Bed, chest and furnace blocks add 2 each and any light-emitting block adds 1, so a
            // single block can score both.
            if (state.m_60734_() instanceof BedBlock || state.m_60734_() instanceof ChestBlock || state.m_60734_() instanceof AbstractFurnaceBlock) score += 2;
            if (state.getLightEmission(level, pos) > 0) score += 1;
        }
        return score;
    }

    /**
     * Only tests for air beside the block, so an air neighbour inside a room also counts.
     */
    private static boolean hasOutsideAir(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (level.m_8055_(pos.m_121945_(direction)).m_60795_()) return true;
        }
        return false;
    }

    private static boolean isWindowBlock(BlockState state) {
        return state.m_60734_() instanceof GlassBlock
                || state.m_60734_() instanceof StainedGlassPaneBlock
                || state.m_60734_() instanceof IronBarsBlock;
    }

    /**
     * Returns the first window in iteration order that has an air neighbour, without scoring it;
     * when no side is air, nearestOpenSide gives NORTH, whose neighbour then fails the air test,
     * so that window is skipped.
     */
    public static Optional<BlockPos> findWindowLegacy(ServerLevel level, BlockPos center, int radius) {
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -2, -radius), center.m_7918_(radius, 3, radius))) {
            BlockState state = level.m_8055_(pos);
            if (isWindowBlock(state) && level.m_8055_(pos.m_121945_(nearestOpenSide(level, pos))).m_60795_()) {
                return Optional.of(pos);
            }
        }
        return Optional.empty();
    }

    /**
     * Stops at the first chest, furnace or bed in the y −2..+3 box and returns false when there is
     * none.
     */
    public static boolean hasUtilityBlocks(ServerLevel level, BlockPos center, int radius) {
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -2, -radius), center.m_7918_(radius, 3, radius))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof ChestBlock || state.m_60734_() instanceof AbstractFurnaceBlock || state.m_60734_() instanceof BedBlock) {
                return true;
            }
        }
        return false;
    }

    private static Direction nearestOpenSide(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (level.m_8055_(pos.m_121945_(direction)).m_60795_()) return direction;
        }
        return Direction.NORTH;
    }

    public record BaseScan(
            int beds,
            int storage,
            int doors,
            int lights,
            int crafting,
            int furnaces,
            int windows,
            int ladders,
            int solidWalls,
            int floorBlocks,
            int airInside
    ) {
        public boolean isLikelyBase() {
            // Beds and storage are worth 2 points each and every other feature 1, however many
            // blocks of it were counted.
            int coreFeatures = (beds > 0 ? 2 : 0)
                    + (storage > 0 ? 2 : 0)
                    + (doors > 0 ? 1 : 0)
                    + (lights > 0 ? 1 : 0)
                    + (crafting > 0 ? 1 : 0)
                    + (furnaces > 0 ? 1 : 0)
                    + (windows > 0 ? 1 : 0)
                    + (ladders > 0 ? 1 : 0);

            // Enclosure needs more than 34 solid blocks, more than 18 floor blocks and more than 8
            // inside air blocks.
            boolean enclosedEnough = solidWalls > 34 && floorBlocks > 18 && airInside > 8;
            // && binds tighter than ||, so any one of three patterns suffices: four feature
            // points, storage with a bed, or two storage blocks with crafting and a light.
            boolean usedEnough = coreFeatures >= 4 || storage > 0 && beds > 0 || storage > 1 && crafting > 0 && lights > 0;
            return enclosedEnough && usedEnough;
        }

        public int confidence() {
            // Example: 40 walls (5), 24 floor (4), 50 air (10), one bed (12), two storage (16) and
            // one door (4) give 51; larger totals are capped at 100.
            return Math.min(100, solidWalls / 8 + floorBlocks / 6 + airInside / 5
                    + beds * 12 + storage * 8 + doors * 4 + lights * 2 + crafting * 5 + furnaces * 5 + windows * 3 + ladders * 2);
        }
    }
}
