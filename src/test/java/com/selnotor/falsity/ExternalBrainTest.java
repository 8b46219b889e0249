/*
 * Drives one Host and one Services server through chat to find out which brain answers. The
 * BeforeAll step spawns the companion once and waits past its box. After that, each test points
 * the shared world state at a provider with use() and asks a question through say(). All tests
 * share the host, the world state and the Terminal log, so each test rewrites every LLM field it
 * relies on before speaking. A reply counts as external when it contains the "You said" phrasing,
 * which the fallback cases assert is absent.
 */
package com.selnotor.falsity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.falsity.behavior.EmotionalState;
import com.selnotor.falsity.behavior.FalsitySpawnManager;
import com.selnotor.falsity.world.FalsityPersistenceManager;
import com.selnotor.falsity.world.FalsityWorldState;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Services;
import standin.Terminal;

/** Job 6: with the external brain on, chat is answered by the services stand-in; without it, by the local brain. */
class ExternalBrainTest {
    @TempDir
    static Path gameDir;
    static Host host;
    static Services services;

    @BeforeAll
    static void start() throws IOException {
        // The tests never hard-code a port; every URL is built from services.port().
        services = Services.start(0);
        host = Host.start(gameDir);
        // Runs once for the whole class: every test talks to this same companion, and no test
        // respawns it.
        host.handle("/falsity spawn");
        host.tick(20);
        host.handle(":interact falsity:cardboard_box");
        // The box opens and the companion's welcome ends before it talks.
        host.tick(300);
    }

    @AfterAll
    static void stop() {
        host.stop();
        services.stop();
    }

    private static String url(int port, String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /**
     * Writes straight into the state object that FalsityPersistenceManager.get returns for the
     * level, which the next say() relies on. The model is blanked on each call so a value set by
     * an earlier test never carries over.
     */
    private static void use(String provider, String endpoint, String key) {
        FalsityWorldState state = FalsityPersistenceManager.get(host.level());
        state.externalBrainEnabled = true;
        state.llmProvider = provider;
        state.llmModel = "";
        state.llmEndpoint = endpoint;
        state.llmApiKey = key;
    }

    /** Says the line once the talk cooldown is over and returns the companion's answer. */
    private static String say(String text) {
        // The index before is read after the cooldown ticks, so only lines logged in answer to
        // this command are scanned; for example, with 40 lines already logged, the scan starts at
        // index 40.
        host.tick(160);
        int before = Terminal.lines().size();
        host.handle(text);
        // Ticks one at a time with 20 ms sleeps for up to 15 s of wall time, because an external
        // answer depends on an HTTP round trip and not on ticks alone.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            host.tick(1);
            List<String> lines = Terminal.lines();
            for (String line : lines.subList(before, lines.size())) {
                // The first line with this prefix ends the wait, whichever brain produced it;
                // callers tell the brains apart by the line's content.
                if (line.startsWith("[system] Falsity: ")) return line;
            }
            sleep();
        }
        // On timeout the whole Terminal log goes into the failure message.
        throw new AssertionError("no answer to " + text + "\n" + String.join("\n", Terminal.lines()));
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and otherwise lets the polling loop run on to its
            // deadline.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    void brainTabSendsChatToTheService() {
        // use() leaves the external brain enabled, so it is switched off again here. The Brain tab
        // clicks below must be what turns it on, with the URL typed into field 1 and the key into
        // field 2.
        use("local", "", "");
        FalsityPersistenceManager.get(host.level()).externalBrainEnabled = false;
        for (String line : new String[] {"/falsityconfig", ":click Brain", ":click External LLM", ":click Provider",
                ":type 1 " + url(services.port(), "/v1/chat/completions"), ":type 2 sk-test", ":click Done"}) {
            host.handle(line);
            // One tick after each step lets the screen act on it before the next step arrives.
            host.tick(1);
        }
        assertTrue(say("Falsity what is 12 plus 30").contains("You said \"what is 12 plus 30\" and that makes 42."));
    }

    @Test
    void geminiAndOllamaShapesAnswer() {
        // Here the key travels both in the URL query and as the key argument; the fallback test
        // below drops it from the URL.
        use("gemini", url(services.port(), "/v1beta/models/gemini-1.5-flash:generateContent?key=g-key"), "g-key");
        assertTrue(say("Falsity what is 6 times 7").contains("that makes 42"));
        use("ollama", url(services.port(), "/api/chat"), "");
        assertTrue(say("Falsity what is 50 minus 8").contains("that makes 42"));
    }

    @Test
    void stoppedServiceOrMissingKeyFallsBackToTheLocalBrain() throws IOException {
        Services stopped = Services.start(0);
        stopped.stop();
        // A Services instance started and stopped at once leaves a port where nothing answers, so
        // the call fails and the local brain speaks.
        use("openai", url(stopped.port(), "/v1/chat/completions"), "sk-test");
        assertFalse(say("Falsity what is 2 plus 2").contains("You said"));
        // A custom Gemini endpoint carries no key, so the service answers 401.
        use("gemini", url(services.port(), "/v1beta/models/gemini-1.5-flash:generateContent"), "g-key");
        assertFalse(say("Falsity what is 3 plus 3").contains("You said"));
    }

    @Test
    void actionTagIsActedOnAndNotSpoken() {
        use("openai", url(services.port(), "/v1/chat/completions"), "sk-test");
        var ball = FalsitySpawnManager.findExisting(host.level()).orElseThrow();
        // Checked first, so that a SUSPICIOUS state afterwards can only come from the reply's
        // action tag.
        assertNotEquals(EmotionalState.SUSPICIOUS, ball.getEmotionalState());
        String line = say("Falsity be suspicious of the dark");
        assertTrue(line.contains("You said"), line);
        assertFalse(line.contains("ACTION"), line);
        assertEquals(EmotionalState.SUSPICIOUS, ball.getEmotionalState());
    }
}
