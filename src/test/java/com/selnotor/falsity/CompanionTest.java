/*
 * Checks the companion's placement, following, capture, and progress through days and nights. Both
 * tests run in a fixed order on one host and share its world, so the second must first remove the
 * ball that the first left in the inventory. start answers No on the first screen it gets. place
 * gives a ball, selects it on the hotbar and uses it on a block; tickTo advances the world to an
 * absolute day time.
 */
package com.selnotor.falsity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.falsity.behavior.EmotionalState;
import com.selnotor.falsity.behavior.ProtectedBallManager;
import com.selnotor.falsity.entity.FalsityAnomalyEntity;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.registry.ModEntities;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityWorldState;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Terminal;

/** Job 23: the companion's life at the start's terminal, and capture refused while an anomaly is near. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompanionTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(gameDir);
        host.tick(1);
        host.handle(":click No");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static List<FalsityBallEntity> companions() {
        // Only balls still alive; a captured one drops out.
        return host.level().allEntities().stream().filter(e -> e instanceof FalsityBallEntity && e.m_6084_()).map(e -> (FalsityBallEntity) e).toList();
    }

    /** Gives a ball, holds it and places the companion on top of that block. */
    static FalsityBallEntity place(int x, int z) {
        host.handle("/falsity give_ball");
        List<ItemStack> main = host.player().m_150109_().f_35974_;
        // Scans the nine hotbar slots; the slot command counts from 1, hence i + 1.
        for (int i = 0; i < 9; i++) {
            if (ProtectedBallManager.isProtectedBall(main.get(i))) {
                host.handle(":slot " + (i + 1));
            }
        }
        // Used on the block at height 63, so the companion stands on top of it.
        host.handle(":useon " + x + " 63 " + z);
        return companions().get(0);
    }

    static void tickTo(long dayTime) {
        // Runs the gap between now and the target. Example: at day time 6000, tickTo(18000) runs
        // 12000 ticks.
        host.tick((int) (dayTime - host.level().m_46468_()));
    }

    static long count(List<String> lines, String text) {
        return lines.stream().filter(l -> l.contains(text)).count();
    }

    @Test
    @Order(1)
    void captureIsRefusedWhileAnAnomalyIsNear() {
        FalsityBallEntity ball = place(3, 0);
        // The anomaly is placed at x 30.5, about 27 blocks from a companion placed at x 3.
        FalsityAnomalyEntity anomaly = ModEntities.FALSITY_ANOMALY.get().m_20615_(host.level());
        anomaly.m_6034_(30.5, 64.0, 0.5);
        host.level().m_7967_(anomaly);
        host.handle(":interact falsity:falsity_ball");
        // Measured while the anomaly still exists; it is removed before the assertion so a failure
        // cannot leave it in the world.
        boolean refused = ball.m_6084_() && !ProtectedBallManager.hasProtectedBall(host.player());
        anomaly.m_146870_();
        assertTrue(refused);
        // With the anomaly gone, the same interaction now captures the ball.
        host.handle(":interact falsity:falsity_ball");
        assertFalse(ball.m_6084_());
        assertTrue(ProtectedBallManager.hasProtectedBall(host.player()));
    }

    @Test
    @Order(2)
    void companionFollowsIsCapturedAndLivesThroughDaysAndNights() {
        // Removes the ball captured in test 1, so place selects the new one and the later
        // hasProtectedBall check proves this capture.
        host.player().m_150109_().f_35974_.replaceAll(stack -> ProtectedBallManager.isProtectedBall(stack) ? ItemStack.f_41583_ : stack);
        FalsityBallEntity ball = place(12, 0);
        host.tick(60);
        // Placed at x 12; after 60 ticks it must be within five blocks of the player.
        assertTrue(ball.m_20185_() < 6.0, "it follows to within five blocks: x=" + ball.m_20185_());
        host.handle(":interact falsity:falsity_ball");
        assertTrue(companions().isEmpty(), "captured");
        assertTrue(ProtectedBallManager.hasProtectedBall(host.player()));

        ball = place(3, 0);
        // Two chests and a bed near the companion; the known-locations check below expects a
        // player_house entry.
        host.handle(":setblock 3 64 3 minecraft:chest");
        host.handle(":setblock 4 64 3 minecraft:chest");
        host.handle(":setblock 3 64 5 minecraft:red_bed");
        int from = Terminal.lines().size();
        // Day time 18000 falls in the first night, when the suspicious night must be active.
        tickTo(18000);
        FalsityWorldState state = FalsityPersistenceManager.get(host.level());
        assertTrue(state.suspiciousNightActive);
        assertEquals(EmotionalState.SUSPICIOUS, ball.getEmotionalState());
        tickTo(24000 + 1000);
        List<String> day1 = Terminal.lines().subList(from, Terminal.lines().size());
        // At least two companion chat lines and exactly one day-2 line, counted only from lines
        // printed since from.
        assertTrue(count(day1, "[system] Falsity: ") >= 2, String.join("\n", day1));
        assertTrue(count(day1, "Falsity: This place does not feel the same anymore.") == 1, "the day-2 line");
        assertEquals(0, count(day1, "[entity+] falsity:falsity_anomaly"), "no anomaly before the second night");
        assertTrue(state.knownLocations.keySet().stream().anyMatch(id -> id.endsWith(":player_house")));
        host.handle("/falsity status");
        // The last terminal line is the status output.
        String status = Terminal.lines().get(Terminal.lines().size() - 1);
        assertTrue(status.contains("day=2") && !status.contains("memories=0"), status);

        from = Terminal.lines().size();
        // 24000 + 14000 reaches the second night, when the anomaly must appear.
        tickTo(24000 + 14000);
        assertTrue(count(Terminal.lines().subList(from, Terminal.lines().size()), "[entity+] falsity:falsity_anomaly ") >= 1, "the anomaly comes on the second night");
    }
}
