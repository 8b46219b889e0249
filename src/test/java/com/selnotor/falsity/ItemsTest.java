/*
 * Runs the ball and the flashlight through one Host in the fixed order set by @Order. Before each
 * test, clear() removes every live companion and strips every protected ball from two of the
 * player's inventory lists. Results are read from the level's entities, its played sounds, its
 * block states and the Terminal log. A static flag, read by a Forge EntityJoinLevelEvent listener
 * added at start, cancels companion joins, so one test can see what the mod does when the level
 * says no. Later tests rely on where earlier ones left the flashlight and the placed blocks.
 */
package com.selnotor.falsity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.falsity.behavior.ProtectedBallManager;
import com.selnotor.falsity.entity.FalsityBallEntity;
import com.selnotor.falsity.network.FalsityThrowPacket;
import com.selnotor.falsity.network.FalsityVersionSelectPacket;
import com.selnotor.falsity.network.ModNetwork;
import com.selnotor.falsity.registry.ModItems;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityStateCodec;
import com.selnotor.falsity.world.FalsityWorldState;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Terminal;

/** Jobs 22 and 24: the ball item and the flashlight at the start's terminal, then the rules they rest on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ItemsTest {
    @TempDir
    static Path gameDir;
    static Host host;
    /** While set, the level refuses the companion as something else in the game might. */
    static volatile boolean refuseCompanion;

    @BeforeAll
    static void start() {
        host = Host.start(gameDir);
        host.tick(1);
        // Clicks No on the screen that is open after the first tick, before any test runs.
        host.handle(":click No");
        // Registered once for the class; it cancels only while refuseCompanion is true, so the
        // other tests see normal spawns.
        MinecraftForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> {
            if (refuseCompanion && event.getEntity() instanceof FalsityBallEntity) event.setCanceled(true);
        });
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Each test starts with no companion in the world and no ball carried. */
    @BeforeEach
    void clear() {
        // Protected stacks are replaced with the empty stack constant, which keeps every other
        // slot in place. The closing tick applies the removals before the test starts.
        companions().forEach(Entity::m_146870_);
        for (List<ItemStack> list : List.of(host.player().m_150109_().f_35974_, host.player().m_150109_().f_35976_)) {
            list.replaceAll(stack -> ProtectedBallManager.isProtectedBall(stack) ? ItemStack.f_41583_ : stack);
        }
        host.tick(1);
    }

    static List<FalsityBallEntity> companions() {
        // Only entities that still report as live are counted, so a companion removed earlier is
        // not counted.
        return host.level().allEntities().stream().filter(e -> e instanceof FalsityBallEntity && e.m_6084_()).map(e -> (FalsityBallEntity) e).toList();
    }

    static boolean carriesBall() {
        return ProtectedBallManager.hasProtectedBall(host.player());
    }

    static boolean ballOnGround() {
        // An item entity counts only while it is not removed and holds a protected ball.
        return host.level().allEntities().stream().anyMatch(e -> e instanceof ItemEntity item && !e.isRemoved() && ProtectedBallManager.isProtectedBall(item.m_32055_()));
    }

    /** Selects the hotbar slot holding that item, as the player would with :slot N. */
    static void hold(Item item) {
        // Only the first nine main slots are searched, since :slot takes 1 to 9; for example, a
        // ball at index 1 is selected with ":slot 2".
        List<ItemStack> main = host.player().m_150109_().f_35974_;
        for (int i = 0; i < 9; i++) {
            if (main.get(i).m_150930_(item)) {
                host.handle(":slot " + (i + 1));
                return;
            }
        }
        throw new AssertionError("no " + item + " in the hotbar");
    }

    static float lastPitch(String sound) {
        // Takes the newest play of that sound id; get throws when the sound never played.
        List<Level.PlayedSound> played = host.level().playedSounds().stream().filter(s -> s.id().toString().equals(sound)).toList();
        return played.get(played.size() - 1).pitch();
    }

    static boolean lineSince(int from, String text) {
        List<String> lines = Terminal.lines();
        // Searches only lines logged from index from onward, so messages from earlier steps do not
        // count.
        return lines.subList(from, lines.size()).stream().anyMatch(l -> l.contains(text));
    }

    @Test
    @Order(1)
    void ballIsPlacedThrownTossedKeptThroughDeathRefusedByFramesAndHidesInAChest() {
        host.handle("/falsity give_ball");
        // The flashlight given at login holds slot 1, so the ball lands in slot 2: a plain :drop would toss the flashlight.
        hold(ModItems.FALSITY_BALL.get());
        // Using the ball on the block must place the companion and take the ball from the player.
        host.handle(":useon 3 63 0");
        assertEquals(1, companions().size());
        assertFalse(carriesBall());

        // The captured ball's data carries no API key, and the world keeps its own when the ball comes out.
        FalsityPersistenceManager.get(host.level()).llmApiKey = "sk-kept";
        host.handle(":interact falsity:falsity_ball");
        assertEquals("", FalsityStateCodec.readFromStack(host.player().m_21205_()).llmApiKey);
        // Holding G for 30 ticks and ticking 32 lets the throw complete. The pitch check traces
        // the charge: 0.72 + 30/90 ≈ 1.0533.
        host.handle(":key G 30");
        host.tick(32);
        assertEquals(1, companions().size(), "G held throws the ball");
        assertFalse(carriesBall());
        assertEquals("sk-kept", FalsityPersistenceManager.get(host.level()).llmApiKey);
        assertEquals(0.72F + 30 / 90.0F, lastPitch("minecraft:entity.snowball.throw"), 1.0E-4F);

        // Captured again, then tossed with :drop: the toss must become a companion, not an item
        // left on the ground.
        host.handle(":interact falsity:falsity_ball");
        host.handle(":drop");
        host.tick(2);
        assertEquals(1, companions().size(), "a toss throws the ball");
        assertFalse(ballOnGround());

        // Captured again, then :die: the ball must come back with the respawned player and must
        // not be dropped.
        host.handle(":interact falsity:falsity_ball");
        host.handle(":die");
        host.tick(2);
        assertTrue(carriesBall(), "the respawned player has the ball");
        assertFalse(ballOnGround());

        host.handle(":summon minecraft:item_frame 2.5 64 0.5");
        // The ball's slot is reselected before the frame is used, since hold() selects by content
        // and not by an index remembered from earlier.
        hold(ModItems.FALSITY_BALL.get());
        host.handle(":interact minecraft:item_frame");
        assertTrue(carriesBall(), "item frames refuse it");
        // No frame in the level may hold a non-empty item.
        assertTrue(host.level().allEntities().stream().noneMatch(e -> e instanceof ItemFrame frame && !frame.m_31822_().m_41619_()));

        // The helpful variant is selected through the network channel and given 40 ticks, so the
        // chest step runs with it set.
        ModNetwork.CHANNEL.sendToServer(new FalsityVersionSelectPacket("helpful", "Buddy"));
        host.tick(40);
        host.handle(":swap");
        host.handle(":setblock 2 64 2 minecraft:chest");
        host.handle(":useon 2 64 2");
        BlockPos chest = new BlockPos(2, 64, 2);
        assertTrue(companions().get(0).isInsideFalsityChestAt(chest), "the ball hides in the chest");
        // After 125 ticks the companion must have left the chest again.
        host.tick(125);
        assertFalse(companions().get(0).isInsideFalsityChestAt(chest), "and comes out again");
    }

    @Test
    @Order(2)
    void onlyOneFalsityExists() {
        // This first ball is placed so that a companion exists for the duplicate checks below.
        host.handle("/falsity give_ball");
        hold(ModItems.FALSITY_BALL.get());
        host.handle(":useon 3 63 0");
        // While the companion exists a second ball is deleted, whether placed or thrown.
        host.handle("/falsity give_ball");
        host.handle(":useon 3 63 2");
        assertFalse(carriesBall());
        host.handle("/falsity give_ball");
        // A thrown duplicate is charged for 10 ticks and given 12 ticks, two more than the hold.
        host.handle(":key G 10");
        host.tick(12);
        assertFalse(carriesBall());
        assertEquals(1, companions().size());
        // With no companion a player keeps one ball: the periodic scan clears the copies.
        companions().forEach(Entity::m_146870_);
        host.handle("/falsity give_ball");
        host.handle("/falsity give_ball");
        host.tick(40);
        // Only the main list is summed, by stack count; after two gives and the 40-tick scan, the
        // total must be 1.
        assertEquals(1, host.player().m_150109_().f_35974_.stream().filter(ProtectedBallManager::isProtectedBall).mapToInt(ItemStack::m_41613_).sum());
    }

    @Test
    @Order(3)
    void aRefusedSpawnKeepsTheBallAndTheState() {
        // The state object is taken before the refused attempts so assertSame can show it was
        // never replaced.
        FalsityWorldState state = FalsityPersistenceManager.get(host.level());
        host.handle("/falsity give_ball");
        hold(ModItems.FALSITY_BALL.get());
        refuseCompanion = true;
        try {
            host.handle(":key G 10");
            host.tick(12);
            assertTrue(carriesBall(), "a refused throw keeps the ball");
            host.handle(":useon 3 63 0");
            assertTrue(carriesBall(), "a refused placement keeps the ball");
        } finally {
            // Reset in finally so a failed assertion cannot leave companions refused for the later
            // tests.
            refuseCompanion = false;
        }
        assertTrue(companions().isEmpty());
        assertSame(state, FalsityPersistenceManager.get(host.level()));
    }

    @Test
    @Order(4)
    void aProtectedBallFindsItsWayBack() {
        // Only copies of this fresh ball are placed, first in the chest and then on the ground.
        ItemStack ball = ForgeEvents.createFreshProtectedBall(host.player());
        // Left in a chest near the player: the container scan takes it out and returns it.
        host.handle(":setblock 4 64 4 minecraft:chest");
        ChestBlockEntity chest = (ChestBlockEntity) host.level().m_7702_(new BlockPos(4, 64, 4));
        chest.m_6836_(0, ball.m_41777_());
        // 80 ticks give the container scan time to move the stack from slot 0 to the player.
        host.tick(80);
        assertTrue(chest.m_8020_(0).m_41619_());
        assertTrue(carriesBall());
        // clear() is called directly to strip the returned ball before the ground case.
        clear();

        // On the ground it never lands; with a full inventory it waits for a free slot.
        List<ItemStack> main = host.player().m_150109_().f_35974_;
        // The main list is copied first so it can be restored. Then every empty slot is filled
        // with a flashlight, leaving no free slot while occupied slots keep their items.
        List<ItemStack> kept = List.copyOf(main);
        main.replaceAll(stack -> stack.m_41619_() ? new ItemStack(ModItems.FLASHLIGHT.get()) : stack);
        int from = Terminal.lines().size();
        // The ball must vanish from the ground at once, and the waiting message must already be
        // logged without a tick.
        host.level().m_7967_(new ItemEntity(host.level(), 3.0, 64.0, 3.0, ball.m_41777_()));
        assertFalse(ballOnGround());
        assertTrue(lineSince(from, "Falsity is waiting for a free inventory slot."));
        // Restoring the copy frees the slots again; after 40 ticks the ball must be back with the
        // player.
        for (int i = 0; i < main.size(); i++) {
            main.set(i, kept.get(i));
        }
        host.tick(40);
        assertTrue(lineSince(from, "Falsity returned to your inventory."));
        assertTrue(carriesBall());
    }

    @Test
    @Order(5)
    void theThrowChargeRunsFromOneToSixtyTicks() {
        // A charge written as 0 decodes to 1 and one written as 500 decodes to 60, so decoding
        // keeps the charge within 1 to 60.
        FriendlyByteBuf low = new FriendlyByteBuf().m_130130_(0);
        FriendlyByteBuf high = new FriendlyByteBuf().m_130130_(500);
        assertEquals(1, FalsityThrowPacket.decode(low).chargeTicks);
        assertEquals(60, FalsityThrowPacket.decode(high).chargeTicks);

        host.handle("/falsity give_ball");
        hold(ModItems.FALSITY_BALL.get());
        // Held for 80 ticks, past the 60-tick top, so the pitch is 0.72 + 60/90 ≈ 1.3867, the same
        // as a full charge.
        host.handle(":key G 80");
        host.tick(82);
        assertEquals(1, companions().size());
        assertEquals(0.72F + 60 / 90.0F, lastPitch("minecraft:entity.snowball.throw"), 1.0E-4F);
    }

    @Test
    @Order(6)
    void flashlightTogglesWithItsSoundAndItsLightFollowsTheGaze() {
        hold(ModItems.FLASHLIGHT.get());
        // Switching on plays the sound at pitch 1.06 and switching off at 0.88. The light must
        // stand at (0, 65, 2) and move to (2, 65, 0) when the gaze turns.
        host.handle(":look 0.5 65.62 10.5");
        host.handle(":use");
        host.tick(1);
        assertEquals(1.06F, lastPitch("falsity:flashlight_on_off"), 1.0E-4F);
        assertTrue(isLight(0, 65, 2));
        host.handle(":look 10.5 65.62 0.5");
        host.tick(1);
        assertFalse(isLight(0, 65, 2));
        assertTrue(isLight(2, 65, 0));
        host.handle(":use");
        host.tick(1);
        assertEquals(0.88F, lastPitch("falsity:flashlight_on_off"), 1.0E-4F);
        assertFalse(isLight(2, 65, 0));
    }

    @Test
    @Order(7)
    void theLightTakesTheFirstFreeSpotAlongTheGazeAndGoesOnLogout() {
        hold(ModItems.FLASHLIGHT.get());
        // The previous test ends with the flashlight off, so this :use switches it on.
        host.handle(":use");
        // A wall two blocks ahead stops the beam: no light.
        host.handle(":setblock 0 65 -2 minecraft:stone");
        host.handle(":look 0.5 65.62 -10.5");
        host.tick(1);
        assertNull(lightAround());
        // A glass block two ahead is neither free nor solid, so the beam passes on to the next spot.
        host.handle(":setblock -2 65 0 minecraft:glass");
        host.handle(":look -10.5 65.62 0.5");
        host.tick(1);
        assertEquals(new BlockPos(-3, 65, 0), lightAround());
        // :quit must take the light away without any tick.
        host.handle(":quit");
        assertNull(lightAround());
    }

    static boolean isLight(int x, int y, int z) {
        return host.level().m_8055_(new BlockPos(x, y, z)).m_60713_(Blocks.f_152480_);
    }

    static BlockPos lightAround() {
        // Scans a 19 by 11 by 19 block box around the origin and returns the first match, or null
        // when there is none.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-9, 60, -9), new BlockPos(9, 70, 9))) {
            if (host.level().m_8055_(pos).m_60713_(Blocks.f_152480_)) {
                return pos.m_7949_();
            }
        }
        return null;
    }
}
