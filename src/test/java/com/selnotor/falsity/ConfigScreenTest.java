/*
 * Runs the /falsityconfig screen through terminal clicks and typing, and checks where Save's
 * values land: the server world state, the saved JSON file, the companion entity and its renderer
 * colour, a carried ball's stack data, and the client properties file. The three tests run in
 * order on one host and build on each other. The second seeds keys straight into the world state
 * before checking keep, clear and the setup report; the third sends an update packet at permission
 * level 0 and expects nothing to change.
 */
package com.selnotor.falsity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selnotor.falsity.behavior.FalsitySpawnManager;
import com.selnotor.falsity.behavior.ProtectedBallManager;
import com.selnotor.falsity.client.renderer.FalsityRenderState;
import com.selnotor.falsity.network.FalsityConfigUpdatePacket;
import com.selnotor.falsity.network.ModNetwork;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityStateCodec;
import com.selnotor.falsity.world.FalsityWorldState;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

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

/** Job 21: /falsityconfig driven from the terminal; Save reaches the saved world state, the companion, a carried ball and the client settings. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigScreenTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void start() {
        host = Host.start(gameDir);
        host.handle("/falsity spawn");
        host.tick(20);
        host.handle(":interact falsity:cardboard_box");
        host.tick(100);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * One tick after each line, so every click or keystroke is handled before the next one.
     */
    private static void run(String... lines) {
        for (String line : lines) {
            host.handle(line);
            host.tick(1);
        }
    }

    private static JsonObject savedState() throws IOException {
        // Reads the world state from disk rather than from memory, to prove Save persisted it.
        return JsonParser.parseString(Files.readString(gameDir.resolve("saves/world/falsity/overworld_memory.json"))).getAsJsonObject();
    }

    @Test
    @Order(1)
    void everyTabSavesThroughTheServer() throws IOException {
        // ":type n text" fills the n-th field of the open tab. Model fields are left untouched, so
        // the asserts below expect each provider's default model.
        run("/falsityconfig",
                ":click World", ":click Break doors",
                ":click Identity", ":click Assistant mode", ":type 0 Blinky", ":type 1 #FF8000",
                ":click Brain", ":click External LLM", ":click Provider", ":type 1 http://127.0.0.1:9/v1/chat/completions", ":type 2 sk-one",
                ":click Voice", ":click External TTS", ":click Provider", ":type 2 tts-one",
                ":click Micro", ":click Speech-to-text", ":click Provider", ":type 2 stt-one");
        // A carried ball takes the new identity too (given just before the save, so that nothing clears it first).
        host.handle("/falsity give_ball");
        // The stack object is kept and read again after Done, to show Save rewrote the ball's
        // data.
        ItemStack carried = host.player().m_150109_().f_35974_.stream().filter(ProtectedBallManager::isProtectedBall).findFirst().orElseThrow();
        run(":click Done");
        assertEquals("Blinky", FalsityStateCodec.readFromStack(carried).companionDisplayName);
        FalsityWorldState state = FalsityPersistenceManager.get(host.level());
        assertFalse(state.anomalyBreaksDoorsAndWindows);
        assertEquals("helpful", state.companionVariant);
        assertEquals("Blinky", state.companionDisplayName);
        // The typed "#FF8000" is stored as the integer 0xFF8000.
        assertEquals(0xFF8000, state.falsityColorRgb);
        assertTrue(state.externalBrainEnabled);
        assertEquals("openai", state.llmProvider);
        assertEquals("gpt-4o-mini", state.llmModel);
        assertEquals("http://127.0.0.1:9/v1/chat/completions", state.llmEndpoint);
        assertEquals("sk-one", state.llmApiKey);
        assertEquals("fishaudio", state.ttsProvider);
        assertEquals("tts-one", state.ttsApiKey);
        assertEquals("openai", state.sttProvider);
        assertEquals("whisper-1", state.sttModel);

        // The same values must also reach the saved file.
        JsonObject saved = savedState();
        assertEquals("Blinky", saved.get("companionDisplayName").getAsString());
        assertEquals("sk-one", saved.get("llmApiKey").getAsString());
        assertEquals(0xFF8000, saved.get("falsityColorRgb").getAsInt());

        // The companion takes the colour and the variant; its renderer tints with it.
        var ball = FalsitySpawnManager.findExisting(host.level()).orElseThrow();
        // The entity, its variant and the renderer's colour all reflect the save.
        assertEquals(0xFF8000, ball.getCompanionTintColor());
        assertEquals("helpful", ball.getCompanionVariant());
        assertEquals(0xFF8000, FalsityRenderState.color());

        // The client keeps the voice and microphone settings.
        Properties client = new Properties();
        // The client's own settings file under config.
        try (Reader reader = Files.newBufferedReader(gameDir.resolve("config/falsity_microphone.properties"))) {
            client.load(reader);
        }
        assertEquals("fishaudio", client.getProperty("tts.provider"));
        assertEquals("tts-one", client.getProperty("tts.apiKey"));
        assertEquals("whisper-1", client.getProperty("stt.model"));
        // The brain key is written to the client file too.
        assertEquals("sk-one", client.getProperty("brain.apiKey"));
    }

    @Test
    @Order(2)
    void blankKeyKeepsTheKeyClearEmptiesItAndSetupReports() throws IOException {
        FalsityWorldState state = FalsityPersistenceManager.get(host.level());
        // Seeded directly, so the test starts from known keys whatever test 1 left.
        state.externalBrainEnabled = true;
        state.llmProvider = "openai";
        state.llmModel = "gpt-4o-mini";
        state.llmApiKey = "sk-old";
        state.ttsApiKey = "tts-old";
        state.sttApiKey = "stt-old";

        // Saving with the key field blank keeps the stored key.
        run("/falsityconfig", ":click Brain", ":click Save");
        assertEquals("sk-old", state.llmApiKey);
        // CLEAR empties only the brain key; the voice key stays.
        run(":type 2 CLEAR", ":click Save");
        assertEquals("", state.llmApiKey);
        assertEquals("tts-old", state.ttsApiKey);

        // ":screen" prints the screen's text, where the check must now report the missing brain
        // key.
        run(":esc", "/falsityconfig", ":click Setup", ":click Check Setup", ":screen");
        assertTrue(Terminal.lines().stream().anyMatch(l -> l.contains("text \"Brain: missing key.")), String.join("\n", Terminal.lines()));

        // Clears every key, both in memory and in the saved file.
        run(":click Clear API keys");
        assertEquals("", state.ttsApiKey);
        assertEquals("", state.sttApiKey);
        assertEquals("", savedState().get("sttApiKey").getAsString());
    }

    @Test
    @Order(3)
    void aPlayerWithoutTheCommandsPermissionChangesNothing() {
        FalsityWorldState state = FalsityPersistenceManager.get(host.level());
        // Values remembered before the packet is sent.
        boolean breaks = state.anomalyBreaksDoorsAndWindows;
        String variant = state.companionVariant;
        // Restored in finally so later code keeps the normal permission level.
        host.player().setPermissionLevel(0);
        try {
            // Asks for the opposite door-breaking value, so any change would show.
            ModNetwork.CHANNEL.sendToServer(new FalsityConfigUpdatePacket(!breaks));
            host.tick(1);
        } finally {
            host.player().setPermissionLevel(Host.PERMISSION_LEVEL);
        }
        assertEquals(breaks, state.anomalyBreaksDoorsAndWindows);
        assertEquals(variant, state.companionVariant);
    }
}
