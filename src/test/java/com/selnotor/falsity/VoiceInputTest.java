/*
 * Drives the voice key in a Host game in a temporary directory, with a Services server started on
 * port 0 and reached through the port it reports; results are read from the lines Terminal
 * records. The ordered tests build on each other: consent is saved, a spoken recording becomes a
 * prompt Buddy answers, a failing provider sends nothing, and a too-short take is refused. Host,
 * services, settings and the microphone property are shared, so order matters.
 */
package com.selnotor.falsity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotor.falsity.client.voice.VoiceInputManager;
import com.selnotor.falsity.network.FalsityVersionSelectPacket;
import com.selnotor.falsity.network.ModNetwork;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Services;
import standin.Terminal;

/** Job 11: the voice key records the microphone stand-in, the services stand-in transcribes, the server answers. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VoiceInputTest {
    @TempDir
    static Path gameDir;
    static Host host;
    static Services services;

    @BeforeAll
    static void start() throws Exception {
        services = Services.start(0);
        host = Host.start(gameDir);
        ModNetwork.CHANNEL.sendToServer(new FalsityVersionSelectPacket("helpful", "Buddy"));
        host.handle("/falsity give_ball");
    }

    @AfterAll
    static void stop() {
        host.stop();
        services.stop();
    }

    /** Ticks in real time until a line printed from now on matches; returns the lines printed meanwhile. */
    static List<String> waitFor(Predicate<String> wanted) throws InterruptedException {
        // The start index is taken before ticking, so lines left by earlier tests never satisfy
        // the predicate.
        int from = Terminal.lines().size();
        // The loop is bounded by wall-clock time because the answer comes over HTTP; each round
        // ticks once and sleeps 50 ms, so there are about 600 rounds at most.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            host.tick(1);
            List<String> lines = Terminal.lines();
            if (lines.subList(from, lines.size()).stream().anyMatch(wanted)) return lines.subList(from, lines.size());
        }
        throw new AssertionError("not printed; since:\n" + String.join("\n", Terminal.lines().subList(from, Terminal.lines().size())));
    }

    @Test
    @Order(1)
    void voiceKeyAsksForConsentAndYesStoresIt() throws Exception {
        host.tick(1);
        host.handle(":esc");
        host.handle(":key Y 2");
        // Until consent is stored, the voice key opens the consent screen rather than recording.
        waitFor(l -> l.equals("[screen] opened MicrophoneConsentScreen"));
        host.handle(":click Yes");
        host.tick(1);
        assertNull(host.minecraft().f_91080_);
        Properties properties = new Properties();
        // The choice is saved as microphone=yes in this file, which lets the later tests record
        // without a consent step.
        try (InputStream in = Files.newInputStream(gameDir.resolve("config/falsity_microphone.properties"))) {
            properties.load(in);
        }
        assertEquals("yes", properties.getProperty("microphone"));
    }

    @Test
    @Order(2)
    void spokenWavBecomesAPromptTheServerAnswers() throws Exception {
        Path wav = gameDir.resolve("where.wav");
        // Speaks 'where am I' with espeak-ng and converts it with sox to 16 kHz mono 16-bit; both
        // tools must be on the PATH.
        new ProcessBuilder("sh", "-c", "espeak-ng -s 140 --stdout 'where am I' | sox -t wav - -r 16000 -c 1 -b 16 '" + wav + "'").inheritIO().start().waitFor();
        // The property stays set for test 3 until test 4 replaces it.
        System.setProperty("standin.microphone", wav.toString());
        VoiceInputManager.saveSttSettings(true, "openai", "", "http://127.0.0.1:" + services.port() + "/v1/audio/transcriptions", "test-key");
        host.tick(200);
        host.handle(":key Y 2");
        List<String> lines = waitFor(l -> l.startsWith("[system] Buddy: "));
        // substring(26) drops the 26-character prefix '[services] transcription: ', so the check
        // uses what Services returned, not the words spoken.
        String transcript = lines.stream().filter(l -> l.startsWith("[services] transcription: ")).findFirst().orElseThrow().substring(26);
        assertTrue(lines.contains("[system] <Player> Buddy " + transcript), String.join("\n", lines));
    }

    @Test
    @Order(3)
    void providerAnswering401ShowsItsStatusAndSendsNothing() throws Exception {
        // A custom provider may go without a key; the services stand-in then answers 401.
        VoiceInputManager.saveSttSettings(true, "custom", "", "http://127.0.0.1:" + services.port() + "/v1/audio/transcriptions", "__CLEAR_FALSITY_SECRET__");
        host.tick(200);
        host.handle(":key Y 2");
        List<String> lines = waitFor(l -> l.equals("[hud] Could not transcribe voice"));
        host.tick(5);
        // Neither a player chat line nor a transcription may appear: the 401 ends the attempt
        // before any prompt.
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("[system] <Player>") || l.startsWith("[services] transcription")), String.join("\n", lines));
    }

    @Test
    @Order(4)
    void tooShortARecordingIsRefused() throws Exception {
        // A loud tone from the first sample, stopped by a second press about 40 ms later.
        byte[] pcm = new byte[16000];
        // Samples are little-endian 16-bit, low byte first, to match bigEndian false below; 16000
        // bytes are 8000 samples, half a second at 16 kHz.
        for (int i = 0; i < pcm.length; i += 2) {
            // i counts bytes, so the sine repeats every 80 bytes, which is 40 samples: 400 Hz at
            // 16 kHz, peaking at 8000.
            short sample = (short) (8000 * Math.sin(i * Math.PI / 40));
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        Path tone = gameDir.resolve("tone.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(16000F, 16, 1, true, false), pcm.length / 2),
                AudioFileFormat.Type.WAVE, tone.toFile());
        System.setProperty("standin.microphone", tone.toString());
        VoiceInputManager.saveSttSettings(true, "openai", "", "http://127.0.0.1:" + services.port() + "/v1/audio/transcriptions", "test-key");
        int from = Terminal.lines().size();
        host.handle(":key Y 1");
        host.tick(2);
        Thread.sleep(40);
        host.handle(":key Y 1");
        List<String> lines = waitFor(l -> l.equals("[hud] Speak a little longer"));
        // No Services line may appear at all since the first press, so the short take was never
        // sent.
        assertTrue(Terminal.lines().subList(from, Terminal.lines().size()).stream().noneMatch(l -> l.startsWith("[services]")), String.join("\n", lines));
    }
}
