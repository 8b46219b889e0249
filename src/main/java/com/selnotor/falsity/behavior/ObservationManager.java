/*
 * Periodically surveys the blocks and creatures around the ball and turns what it finds into
 * memories. tick runs at most once per 400 game-time units, tracked by lastObservationGameTime in
 * the shared FalsityWorldState. Each run counts storage, smelting, bed and farm blocks in a box
 * around the ball and counts nearby animals and living villagers. It then records a house or base
 * world event, plus one ObservationRecord for each threshold met. observation builds those
 * records, and rememberPlace merges repeat house sightings into state.knownLocations.
 */
package com.selnotor.falsity.behavior;

import com.selnotor.falsity.ai.memory.LocationMemory;
import com.selnotor.falsity.ai.memory.MemoryManager;
import com.selnotor.falsity.ai.memory.ObservationRecord;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.world.FalsityWorldState;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class ObservationManager {
    private ObservationManager() {
    }

    public static void tick(FalsityBallEntity ball, ServerLevel level, FalsityWorldState state) {
        long gameTime = level.m_46467_();
        // With lastObservationGameTime at 700, a call at 1000 (difference 300) returns early, and
        // one at 1100 goes ahead. The timestamp is stored before the scan, so the next survey
        // waits a full 400 even when this one records nothing.
        if (gameTime - state.lastObservationGameTime < 400) {
            return;
        }
        state.lastObservationGameTime = gameTime;
        BlockPos center = ball.m_20183_();
        int chests = 0;
        int furnaces = 0;
        int beds = 0;
        int farms = 0;
        // Offsets run from -8 to 8 on x and z and from -4 to 5 on y around the ball, so the box
        // reaches one block further above the ball than below it.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-8, -4, -8), center.m_7918_(8, 5, 8))) {
            BlockState blockState = level.m_8055_(pos);
            if (blockState.m_60734_() instanceof ChestBlock) {
                chests++;
            }
            if (blockState.m_60734_() instanceof AbstractFurnaceBlock) {
                furnaces++;
            }
            if (blockState.m_60734_() instanceof BedBlock) {
                beds++;
            }
            // Farmland and crops both count, so a planted tile can add two: six farmland tiles
            // with crops on them inside the box give 12, which passes the farms > 10 test below.
            if (blockState.m_60734_() instanceof FarmBlock || blockState.m_60734_() instanceof CropBlock) {
                farms++;
            }
        }
        // The entity searches reach further than the block scan: 12 for animals and 16 for
        // villagers, and the villager query also filters by LivingEntity::m_6084_.
        int animals = level.m_45976_(Animal.class, new AABB(center).m_82400_(12.0)).size();
        int villagers = level.m_6443_(Villager.class, new AABB(center).m_82400_(16.0), LivingEntity::m_6084_).size();
        MemoryManager memory = new MemoryManager(state);
        // The house and base events exclude each other: a likely house also updates knownLocations
        // and skips the utility-block check.
        if (HouseDetector.isLikelyHouse(level, center, 10)) {
            rememberPlace(state, level, center, "player_house", "Player house", "safe");
            memory.rememberWorldEvent("house", "There is a lived-in structure here. It feels like a home.", level, center, 70);
        } else if (HouseDetector.hasUtilityBlocks(level, center, 8)) {
            memory.rememberWorldEvent("base", "The player keeps useful blocks near this place.", level, center, 55);
        }
        // Each threshold below is checked on its own, so one survey can add up to six
        // observations, all located at the ball's position.
        if (farms > 10) {
            memory.rememberObservation(observation(level, center, "The player seems to be maintaining a farm.", "farm", state));
        }
        if (chests >= 2) {
            memory.rememberObservation(observation(level, center, "There are several chests here. The player stores things nearby.", "storage", state));
        }
        if (furnaces > 0) {
            memory.rememberObservation(observation(level, center, "The player has been smelting or preparing resources here.", "work_area", state));
        }
        if (beds > 0) {
            memory.rememberObservation(observation(level, center, "There is a bed here. The player may return to this place.", "home", state));
        }
        if (animals >= 4) {
            memory.rememberObservation(observation(level, center, "Animals gather near this area. It might be a farm or a favorite place.", "animals", state));
        }
        if (villagers > 0) {
            memory.rememberObservation(observation(level, center, "Villagers are nearby. This place seems socially interesting.", "village", state));
        }
    }

    /**
     * Stamps the record with the same value tick reads as gameTime and with state.worldDays,
     * places it at the given position in the level's dimension, and fixes importance at 45
     * whatever the constructor set.
     */
    private static ObservationRecord observation(ServerLevel level, BlockPos pos, String text, String category, FalsityWorldState state) {
        ObservationRecord record = new ObservationRecord(text, category, level.m_46467_(), state.worldDays);
        record.dimension = level.m_46472_().m_135782_().toString();
        record.x = pos.m_123341_();
        record.y = pos.m_123342_();
        record.z = pos.m_123343_();
        record.importance = 45;
        return record;
    }

    /**
     * The id keys on dimension, chunk-sized cells of x and z, and type, so repeat visits inside
     * one 16-block cell update the same entry and increment visits. The shift floors, so x = -5
     * is in cell -1 and x = 5 in cell 0.
     */
    private static void rememberPlace(FalsityWorldState state, ServerLevel level, BlockPos pos, String type, String name, String emotion) {
        // Only the id is lowercased; the stored dimension field keeps the string as returned.
        // Every descriptive field is overwritten on each call, so the latest position inside the
        // cell wins.
        String id = level.m_46472_().m_135782_().toString().toLowerCase(Locale.ROOT)
                + ":" + (pos.m_123341_() >> 4) + ":" + (pos.m_123343_() >> 4) + ":" + type;
        LocationMemory location = state.knownLocations.computeIfAbsent(id, key -> new LocationMemory());
        location.id = id;
        location.name = name;
        location.type = type;
        location.emotion = emotion;
        location.dimension = level.m_46472_().m_135782_().toString();
        location.x = pos.m_123341_();
        location.y = pos.m_123342_();
        location.z = pos.m_123343_();
        // visits counts calls for this id, and tick makes at most one such call per survey.
        location.visits++;
        location.lastVisitGameTime = level.m_46467_();
    }
}
