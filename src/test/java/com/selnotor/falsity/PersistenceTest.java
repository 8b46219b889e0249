/*
 * Runs two Hosts one after the other on the same temporary game directory. The first changes state
 * through commands, a config packet and the day time, records the status line and quits. The
 * second must read back the same status, language, brain settings, colour, box and ball. During
 * the first run the item-stack copy is checked on a JSON clone of the state, so the live state
 * stays untouched. A second test feeds the codec broken JSON.
 */
package com.selnotor.falsity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.falsity.ai.memory.MemoryManager;
import com.selnotor.falsity.behavior.FalsitySpawnManager;
import com.selnotor.falsity.behavior.ProtectedBallManager;
import com.selnotor.falsity.network.FalsityConfigUpdatePacket;
import com.selnotor.falsity.network.ModNetwork;
import com.selnotor.falsity.registry.ModItems;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityStateCodec;
import com.selnotor.falsity.world.FalsityWorldState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Terminal;

/** Job 25: the state is saved on quit and is back when the start runs again on the same game directory. */
class PersistenceTest {
    @TempDir
    static Path gameDir;

    @Test
    void stateIsBackAfterQuitAndRestart() throws Exception {
        Host host = Host.start(gameDir);
        String status;
        try {
            host.handle("/falsity give_ball");
            host.handle("/falsity spawn");
            host.handle("Falsity what is 12 plus 30");
            host.handle("/connectfalsity spanish");
            // Sets provider, model, endpoint, key, variant, display name and colour, which the
            // restarted host must return field for field.
            ModNetwork.CHANNEL.sendToServer(new FalsityConfigUpdatePacket(false, false, "ollama", "m1", "http://127.0.0.1:9/api", "key1",
                    false, "packaged", "", "", "", false, "local", "", "", "", "helpful", "Buddy", "", 0x112233));
            // 3 * 24000 + 1000 = 73000 ticks, which status must report as day=4.
            host.level().setDayTime(3 * 24000L + 1000L);
            host.tick(1);
            host.handle("/falsity status");
            status = last("Falsity status:");
            // A nonzero memory count is expected from the chat line sent above.
            assertTrue(status.contains("day=4") && !status.contains("memories=0"), status);

            // The item stack carries a trimmed copy: the newest 24 memories and the owner tag.
            FalsityWorldState big = FalsityStateCodec.fromJson(FalsityStateCodec.toJson(FalsityPersistenceManager.get(host.level())));
            big.ownerUuid = "owner-1";
            // Adding 30 memories exceeds the stack's limit of 24, so the last one added must be
            // the copy's entry at index 23.
            for (int i = 0; i < 30; i++) new MemoryManager(big).addMemory("short_term", "test", "p", "memory " + i, i, 1, 10);
            ItemStack stack = new ItemStack(ModItems.FALSITY_BALL.get());
            FalsityStateCodec.writeToStack(stack, big);
            FalsityWorldState copy = FalsityStateCodec.readFromStack(stack);
            assertEquals(24, copy.memories.size());
            assertEquals(big.memories.get(big.memories.size() - 1).text, copy.memories.get(23).text);
            assertEquals("owner-1", stack.m_41783_().m_128461_("FalsityOwner"));
        } finally {
            host.stop();
        }
        // Checked only after host.stop(), once quitting has written the memory file.
        assertTrue(Files.exists(gameDir.resolve("saves/world/falsity/overworld_memory.json")));

        Host again = Host.start(gameDir);
        try {
            again.handle("/falsity status");
            again.handle("/falsity timer");
            // The status recorded before quitting must match the restarted one character for
            // character.
            assertEquals(status, last("Falsity status:"));
            assertTrue(last("Falsity timers:").contains("language=es"), last("Falsity timers:"));
            FalsityWorldState state = FalsityPersistenceManager.get(again.level());
            assertEquals(List.of("ollama", "m1", "http://127.0.0.1:9/api", "key1", "helpful", "Buddy"),
                    List.of(state.llmProvider, state.llmModel, state.llmEndpoint, state.llmApiKey, state.companionVariant, state.companionDisplayName));
            assertEquals(0x112233, state.falsityColorRgb);
            // The world keeps the companion's box and the player's ball, whose stack carries its copy.
            assertTrue(FalsitySpawnManager.findExistingBox(again.level()).isPresent());
            ItemStack ball = again.player().m_150109_().f_35974_.stream().filter(ProtectedBallManager::isProtectedBall).findFirst().orElseThrow();
            assertEquals("Buddy", FalsityStateCodec.readFromStack(ball).companionDisplayName);
        } finally {
            again.stop();
        }
    }

    @Test
    void corruptSaveGivesDefaultState() {
        // Truncated JSON must give the defaults: day 0 and language en.
        FalsityWorldState state = FalsityStateCodec.fromJson("{\"worldDays\": [oops");
        assertEquals(0, state.worldDays);
        assertEquals("en", state.falsityLanguage);
    }

    private static String last(String prefix) {
        List<String> lines = Terminal.lines();
        // Searches from the newest line back, so a repeated prefix returns its latest line.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).contains(prefix)) return lines.get(i);
        }
        throw new AssertionError("no line " + prefix + " in\n" + String.join("\n", lines));
    }
}
