/*
 * Sends chat through a Host started with a third argument of true and listens on the client.
 * speak() waits for an [audio] line while tracking the highest amplitude ClientTtsPlaybackManager
 * reports. Each speech test first saves text-to-speech settings that select the local synthesizer,
 * a provider at the Services server, or a provider that must fail. keyRules checks how saved keys
 * land in the microphone properties file. Host, settings and Terminal log are shared, so each test
 * saves its own settings and reads only lines logged after it began.
 */
package com.selnotor.falsity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.falsity.client.voice.ClientTtsPlaybackManager;
import com.selnotor.falsity.client.voice.VoiceInputManager;
import com.selnotor.falsity.network.FalsityVersionSelectPacket;
import com.selnotor.falsity.network.ModNetwork;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Services;
import standin.Terminal;

/** Job 10: a reply is spoken on the client and ends as audio on the sound device stand-in. */
class SpeechTest {
    @TempDir
    static Path gameDir;
    static Host host;
    static Services services;

    @BeforeAll
    static void start() throws Exception {
        services = Services.start(0);
        host = Host.start(gameDir, "Player", true);
        // The helpful variant and a ball are set up once, before any test speaks.
        ModNetwork.CHANNEL.sendToServer(new FalsityVersionSelectPacket("helpful", "Buddy"));
        host.handle("/falsity give_ball");
    }

    @AfterAll
    static void stop() {
        host.stop();
        services.stop();
    }

    /** Says the line after the talk cooldown, waits for its audio to end and returns the highest amplitude seen while it played. */
    static float speak(String line) throws InterruptedException {
        // from is read after the wait, so only output from this line is scanned.
        host.tick(200);
        int from = Terminal.lines().size();
        host.handle(line);
        float loudest = 0;
        // Polls every 10 ms for up to 30 s. Amplitude is sampled before the audio check so the
        // loudest value seen during playback is kept.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            loudest = Math.max(loudest, ClientTtsPlaybackManager.anyVoiceAmplitude());
            if (since(from).stream().anyMatch(l -> l.startsWith("[audio] "))) {
                // After the [audio] line, up to 100 more 10 ms waits (1 s) let playback end; the
                // amplitude must then be exactly zero.
                for (int i = 0; i < 100 && ClientTtsPlaybackManager.anyVoiceAmplitude() > 0; i++) Thread.sleep(10);
                assertEquals(0.0F, ClientTtsPlaybackManager.anyVoiceAmplitude());
                return loudest;
            }
        }
        throw new AssertionError("no audio for " + line + ":\n" + String.join("\n", since(from)));
    }

    static List<String> since(int from) {
        List<String> lines = Terminal.lines();
        return lines.subList(from, lines.size());
    }

    @Test
    void helpfulReplyIsSpokenByTheLocalSynthesizer() throws Exception {
        // External off with "packaged" selects local speech, so no [services] line may appear.
        ClientTtsPlaybackManager.saveTtsSettings(false, "packaged", "", "", "");
        int from = Terminal.lines().size();
        float loudest = speak("Falsity where am I");
        assertTrue(loudest > 0.025F, "amplitude " + loudest);
        assertTrue(since(from).stream().noneMatch(l -> l.startsWith("[services]")), String.join("\n", since(from)));
    }

    @Test
    void externalProviderSpeaksWithTheServicesAudio() throws Exception {
        // The model field is passed as written, with the voice after the bar. A [services] speech
        // line must appear, and no failure line may.
        ClientTtsPlaybackManager.saveTtsSettings(true, "openai", "tts-1|alloy", "http://127.0.0.1:" + services.port() + "/v1/audio/speech", "test-key");
        int from = Terminal.lines().size();
        float loudest = speak("Falsity where am I");
        assertTrue(loudest > 0.025F, "amplitude " + loudest);
        assertTrue(since(from).stream().anyMatch(l -> l.startsWith("[services] speech: ")), String.join("\n", since(from)));
        assertTrue(since(from).stream().noneMatch(l -> l.contains("Voice provider failed")), String.join("\n", since(from)));
    }

    @Test
    void providerErrorFallsBackToTheLocalSynthesizer() throws Exception {
        // No key: the services stand-in answers 401, as the provider does.
        ClientTtsPlaybackManager.saveTtsSettings(true, "fishaudio", "", "http://127.0.0.1:" + services.port() + "/v1/tts", "__CLEAR_FALSITY_SECRET__");
        int from = Terminal.lines().size();
        speak("Falsity where am I");
        // The fallback must be announced on the HUD, and no speech request may reach Services.
        assertTrue(since(from).stream().anyMatch(l -> l.equals("[hud] Voice provider failed; local voice used.")), String.join("\n", since(from)));
        assertTrue(since(from).stream().noneMatch(l -> l.startsWith("[services] speech: ")), String.join("\n", since(from)));
    }

    @Test
    void keyRules() throws Exception {
        Path file = gameDir.resolve("config/falsity_microphone.properties");
        // Both settings sets write to this one file, under tts. and stt. keys.
        VoiceInputManager.saveSttSettings(true, "openai", "", "", "s1");
        // The key is trimmed on save: " k1 " is stored as k1.
        ClientTtsPlaybackManager.saveTtsSettings(true, "openai", "tts-1", "", " k1 ");
        assertEquals("k1", load(file).getProperty("tts.apiKey"));
        assertEquals("s1", load(file).getProperty("stt.apiKey"));
        // An empty or null key keeps the stored one while other fields, such as the provider,
        // still change.
        ClientTtsPlaybackManager.saveTtsSettings(true, "groq", "m", "e", "");
        ClientTtsPlaybackManager.saveTtsSettings(true, "groq", "m", "e", null);
        Properties kept = load(file);
        assertEquals("k1", kept.getProperty("tts.apiKey"));
        assertEquals("groq", kept.getProperty("tts.provider"));
        // Only the clear marker removes the stored key.
        ClientTtsPlaybackManager.saveTtsSettings(false, "packaged", "", "", "__CLEAR_FALSITY_SECRET__");
        assertNull(load(file).getProperty("tts.apiKey"));
    }

    static Properties load(Path file) throws Exception {
        Properties properties = new Properties();
        // The file is read fresh on each call, so every assertion sees the latest save.
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
