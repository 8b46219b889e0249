/*
 * Runs world events one after another in a single Host world in a temporary directory, each test
 * starting from what the earlier ones left, in Order annotation order. Results come from entities
 * in the level, fields of the persisted FalsityPersistenceManager data, and Terminal lines for
 * sounds, particles, chat, hurt and block changes. The helpers turn a command plus a tick count
 * into the lines printed meanwhile, and clearEvents() removes leftover anomaly, breaker and
 * stalker entities so one event cannot disturb the next. Tests that change the persisted variant
 * or door flag set it back at their end, since later tests share it.
 */
package com.selnotor.falsity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.falsity.behavior.HouseDetector;
import com.selnotor.falsity.behavior.ProtectedBallManager;
import com.selnotor.falsity.entity.CardboardBoxEntity;
import com.selnotor.falsity.entity.FalsityAnomalyBreakerEntity;
import com.selnotor.falsity.entity.FalsityAnomalyEntity;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.entity.FalsityStalkerEntity;
import com.selnotor.falsity.registry.ModItems;
import com.selnotor.falsity.world.FalsityPersistenceManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Terminal;

/** Jobs 3, 4, 13 to 19: world events from the start, in one world, and the rules they rest on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldEventsTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(gameDir);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Removed entities are skipped, so an entity taken out earlier in the test no longer counts.
     */
    static <T extends Entity> List<T> all(Class<T> type) {
        return host.level().allEntities().stream().filter(type::isInstance).map(type::cast).filter(e -> !e.isRemoved()).toList();
    }

    /**
     * Returns just the lines from this command and the ticks after it; with 0 ticks, only what the
     * command printed itself.
     */
    static List<String> run(String line, int ticks) {
        int from = Terminal.lines().size();
        host.handle(line);
        host.tick(ticks);
        return Terminal.lines().subList(from, Terminal.lines().size());
    }

    static boolean printed(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    static int flashlights() {
        return (int) host.player().m_150109_().f_35974_.stream().filter(s -> s.m_150930_(ModItems.FLASHLIGHT.get())).count();
    }

    /** Removes what earlier events left, so each event starts alone; restores day and full health. */
    static void clearEvents() {
        List<Entity> left = new ArrayList<>();
        left.addAll(all(FalsityAnomalyEntity.class));
        left.addAll(all(FalsityAnomalyBreakerEntity.class));
        left.addAll(all(FalsityStalkerEntity.class));
        left.forEach(Entity::m_146870_);
        // 1000 lies before the 13000 to 23000 night window, so a stalker test starts in daytime.
        host.level().setDayTime(1000);
        host.tick(1);
        host.player().m_21153_(20.0F);
    }

    /**
     * Builds walls two high at y 64 and 65 on the 5 by 5 ring around the origin, where x or z is
     * ±2: 16 columns, 32 blocks, with the column at x 0, z -2 an oak door instead.
     */
    static void ring(String block) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (Math.abs(x) == 2 || Math.abs(z) == 2) {
                    String id = x == 0 && z == -2 ? "minecraft:oak_door" : block;
                    host.handle(":setblock " + x + " 64 " + z + " " + id);
                    host.handle(":setblock " + x + " 65 " + z + " " + id);
                }
            }
        }
    }

    /**
     * Counts the positions from m_121940_ over the corners (-2, 64, -2) and (2, 65, 2) where
     * m_60795_ is false; test 8 only compares two counts, so the exact total does not matter.
     */
    static int ringBlocksLeft() {
        int left = 0;
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-2, 64, -2), new BlockPos(2, 65, 2))) {
            if (!host.level().m_8055_(pos).m_60795_()) left++;
        }
        return left;
    }

    @Test
    @Order(1)
    void firstJoinGivesOneFlashlightAndTheBoxAfterTheDelay() {
        assertEquals(1, flashlights());
        // The box must not come one tick early: there is none after 39 ticks and one after the
        // 40th.
        host.tick(39);
        assertTrue(all(CardboardBoxEntity.class).isEmpty());
        host.tick(1);
        CardboardBoxEntity box = all(CardboardBoxEntity.class).get(0);
        assertTrue(box.m_20280_(host.player()) < 6.0D * 6.0D);
        // A second login of the same player gives no second flashlight.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player()));
        assertEquals(1, flashlights());
    }

    @Test
    @Order(2)
    void openingTheBoxReleasesTheBallWhichWelcomesThePlayer() {
        // Depends on the box test 1 left; get(0) fails if test 1 did not run first.
        CardboardBoxEntity box = all(CardboardBoxEntity.class).get(0);
        List<String> lines = run(":interact falsity:cardboard_box", 1);
        // The phase turns to open within one tick of the interaction.
        assertEquals("open", box.getPhase());
        assertTrue(printed(lines, "[sound] falsity:falsity_open_box"), String.join("\n", lines));
        // ':tick 58' does the ticking itself, so run() adds none; after 58 ticks the box stays and
        // only clouds show, while the next 120 remove it and release one ball.
        lines = run(":tick 58", 0);
        assertFalse(box.isRemoved());
        assertTrue(all(FalsityBallEntity.class).isEmpty());
        assertTrue(printed(lines, "[particles] minecraft:cloud"));
        lines = run(":tick 120", 0);
        assertTrue(box.isRemoved());
        assertEquals(1, all(FalsityBallEntity.class).size());
        // This persisted flag is the 'intro done' state that spawn in test 3 needs.
        assertTrue(FalsityPersistenceManager.get(host.level()).cardboardIntroOpened);
        assertTrue(printed(lines, "Falsity: Helloo, I'm Falsity"), String.join("\n", lines));
    }

    @Test
    @Order(3)
    void musicGiveBallAndSpawn() {
        // In the default variant both '/falsity music' and '/falsity music play' play the sound
        // and confirm.
        List<String> lines = run("/falsity music", 1);
        assertTrue(printed(lines, "[sound] falsity:falsity_music"), String.join("\n", lines));
        assertTrue(printed(lines, "Falsity music played."));
        assertTrue(printed(run("/falsity music play", 1), "Falsity music played."));
        // The helpful variant gets one manual play, from the ball; the next is refused.
        FalsityPersistenceManager.get(host.level()).companionVariant = "helpful";
        assertTrue(printed(run("/falsity music", 1), "[sound] falsity:falsity_music at"));
        assertTrue(printed(run("/falsity music play", 1), "Falsity music needs a player in this world."));
        FalsityPersistenceManager.get(host.level()).companionVariant = "falsity";

        run("/falsity give_ball", 1);
        assertTrue(ProtectedBallManager.hasProtectedBall(host.player()));

        // With the intro done and no ball in the world, spawn places the ball near the player.
        all(FalsityBallEntity.class).forEach(Entity::m_146870_);
        host.tick(1);
        run("/falsity spawn", 1);
        List<FalsityBallEntity> balls = all(FalsityBallEntity.class);
        assertEquals(1, balls.size());
        assertTrue(balls.get(0).m_20280_(host.player()) <= 21.0D * 21.0D);
    }

    @Test
    @Order(4)
    void houseDetectionNeedsFurnitureBesidesWalls() {
        // The spot is 500 blocks from the origin, so blocks built near 0, 0 by other tests are far
        // from this scan.
        BlockPos far = new BlockPos(500, 64, 500);
        assertFalse(HouseDetector.scanBase(host.level(), far, 14).isLikelyBase());
        for (BlockPos pos : BlockPos.m_121940_(far.m_7918_(-3, 0, -3), far.m_7918_(3, 2, 3))) {
            if (Math.abs(pos.m_123341_() - 500) == 3 || Math.abs(pos.m_123343_() - 500) == 3) {
                host.level().m_7731_(pos, Blocks.OAK_PLANKS.m_49966_(), 3);
            }
        }
        // Plank walls alone still fail; the red bed and the f_50087_ block placed inside next make
        // the scan pass.
        assertFalse(HouseDetector.scanBase(host.level(), far, 14).isLikelyBase());
        host.level().m_7731_(far.m_7918_(-2, 0, -2), Blocks.RED_BED.m_49966_(), 3);
        host.level().m_7731_(far.m_7918_(2, 0, 2), Blocks.f_50087_.m_49966_(), 3);
        assertTrue(HouseDetector.scanBase(host.level(), far, 14).isLikelyBase());
        // Glass in the wall is the entry point.
        host.level().m_7731_(far.m_7918_(3, 0, 0), Blocks.f_50058_.m_49966_(), 3);
        assertEquals(Optional.of(far.m_7918_(3, 0, 0)), HouseDetector.findBestEntryPoint(host.level(), far, 14));
    }

    @Test
    @Order(5)
    void windowEventComesAtTheHouseWindowElseADistantSighting() {
        clearEvents();
        // Builds a 7 by 7 house three high around the origin with glass at x 3, z 0 in the lower
        // two layers as the window, then adds a bed and chest inside.
        for (int y = 64; y <= 66; y++) {
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    if (Math.abs(x) == 3 || Math.abs(z) == 3) {
                        String id = x == 3 && z == 0 && y < 66 ? "minecraft:glass" : "minecraft:oak_planks";
                        host.handle(":setblock " + x + " " + y + " " + z + " " + id);
                    }
                }
            }
        }
        host.handle(":setblock -2 64 -2 minecraft:red_bed");
        host.handle(":setblock -2 64 2 minecraft:chest");
        // The player stands in the middle looking toward +z, so the glass on the +x side is not
        // ahead.
        host.handle(":tp 0.5 64 0.5");
        host.handle(":look 0.5 64 10");
        run("/falsity event window", 1);
        FalsityAnomalyBreakerEntity breaker = all(FalsityAnomalyBreakerEntity.class).get(0);
        // The breaker's m_20183_ is (4, 64, 0), one block past the glass at (3, 64, 0).
        assertEquals(new BlockPos(4, 64, 0), breaker.m_20183_());

        clearEvents();
        // At 300.5, 300.5 no house is near, so the same event falls back to an anomaly in its
        // distant-sighting stage.
        host.handle(":tp 300.5 64 300.5");
        run("/falsity event window", 1);
        assertTrue(all(FalsityAnomalyBreakerEntity.class).isEmpty());
        assertEquals(FalsityAnomalyEntity.STAGE_DISTANT_SIGHTING, all(FalsityAnomalyEntity.class).get(0).getAnomalyStage());
        host.handle(":tp 0.5 64 0.5");
    }

    @Test
    @Order(6)
    void jumpscareScaresAndHurtsWithoutKilling() {
        clearEvents();
        host.player().m_21153_(3.0F);
        List<String> lines = run("/falsity event jumpscare", 70);
        assertTrue(printed(lines, "[sound] falsity:falsity_anomaly_jumpscare"), String.join("\n", lines));
        assertTrue(host.player().hasEffect(MobEffects.f_216964_));
        assertTrue(host.player().hasEffect(MobEffects.f_19597_));
        // From 3 health the scare leaves exactly 1, so it hurts but stops short of death.
        assertEquals(1.0F, host.player().m_21223_());
        assertTrue(all(FalsityAnomalyBreakerEntity.class).isEmpty());
    }

    @Test
    @Order(7)
    void anomalyRunsItsStagesChasesBreaksDoorsAndGlassHurtsAndDespawns() {
        clearEvents();
        // Glass walls with the oak door give the chase both kinds of block to break.
        ring("minecraft:glass");
        int from = Terminal.lines().size();
        host.handle("/falsity anomaly");
        FalsityAnomalyEntity anomaly = all(FalsityAnomalyEntity.class).get(0);
        List<String> stages = new ArrayList<>();
        // Records each stage once, when it changes, and ticks until the anomaly is removed; the
        // 1000-tick cap makes a stuck anomaly fail below instead of hanging.
        for (int i = 0; i < 1000 && !anomaly.isRemoved(); i++) {
            String stage = anomaly.getAnomalyStage();
            if (stages.isEmpty() || !stages.get(stages.size() - 1).equals(stage)) stages.add(stage);
            host.tick(1);
        }
        assertEquals(List.of("DISTANT_SIGHTING", "BONE_CRACK_WARNING", "CHASE"), stages);
        assertTrue(anomaly.isRemoved());
        assertTrue(FalsityPersistenceManager.get(host.level()).repeatAnomalyStandPending);
        List<String> lines = Terminal.lines().subList(from, Terminal.lines().size());
        assertTrue(printed(lines, "[sound] falsity:bone_crack"));
        assertTrue(printed(lines, "[hurt] Player"));
        assertTrue(printed(lines, "[block] minecraft:oak_door"), String.join("\n", lines));
        assertTrue(printed(lines, "[block] minecraft:glass"));
    }

    @Test
    @Order(8)
    void anomalyLeavesDoorsAndGlassWhenTheWorldForbidsIt() {
        clearEvents();
        // The flag is set before the ring is built and the event starts, so the anomaly sees it
        // from its first tick.
        FalsityPersistenceManager.get(host.level()).anomalyBreaksDoorsAndWindows = false;
        ring("minecraft:glass");
        // Counted after building, so any block broken later lowers the count.
        int before = ringBlocksLeft();
        // 900 ticks must be enough for the anomaly to be gone, as the next assertion requires.
        run("/falsity event anomaly", 900);
        assertTrue(all(FalsityAnomalyEntity.class).isEmpty());
        assertEquals(before, ringBlocksLeft());
        FalsityPersistenceManager.get(host.level()).anomalyBreaksDoorsAndWindows = true;
    }

    @Test
    @Order(9)
    void stalkerComesOnlyByNight() {
        clearEvents();
        // clearEvents() left the time at 1000, so this first try falls in daytime.
        assertTrue(printed(run("/falsity event stalker", 1), "Falsity stalker event could not spawn now."));
        // Night is the open interval 13000 to 23000.
        host.level().setDayTime(13000);
        assertTrue(printed(run("/falsity event stalker", 0), "could not spawn now."));
        host.level().setDayTime(17000);
        List<String> lines = run("/falsity event stalker", 1);
        assertTrue(printed(lines, "Falsity stalker event spawned."), String.join("\n", lines));
        assertTrue(printed(lines, "[sound] falsity:falsity_anomaly_scream1"));
        assertEquals(1, all(FalsityStalkerEntity.class).size());
        // Only one stalker at a time.
        assertTrue(printed(run("/falsity event stalker", 0), "could not spawn now."));
    }
}
