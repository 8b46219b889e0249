/*
 * Turns speech packets into audible voice on the client. handleSpeech reads the voice settings
 * from the client properties file, picks an external provider or the local synthesizer as the
 * source of WAV bytes, and queues the work on one daemon worker, so clips play one after another.
 * play decodes the WAV to signed 16-bit little-endian PCM, streams it to a sound line in chunks,
 * and records each chunk's level per entity id in a shared concurrent map that voiceAmplitude and
 * anyVoiceAmplitude read from other threads. A shared generation counter lets an interrupting
 * packet cancel both queued and playing audio. saveTtsSettings writes the same file that
 * handleSpeech reads.
 */
package com.selnotor.falsity.client.voice;

import com.google.gson.JsonObject;
import com.selnotor.falsity.network.FalsityConfigUpdatePacket;
import com.selnotor.falsity.network.FalsitySpeechPacket;
import com.selnotor.falsity.world.CompanionIdentity;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;

/**
 * Client voice for speech packets: an external TTS provider when one is set in the Voice tab, else
 * the local synthesizer for the helpful variant (the server plays packaged lines for the lies
 * variant). Audio plays on one worker thread and drives the mouth amplitude per entity.
 */
public final class ClientTtsPlaybackManager {
    /**
     * One shared client with only a connect timeout; fetch adds a 30-second timeout to each
     * request.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * With a single thread, clips never overlap: a later task waits until the current clip ends or
     * is cut off by a generation change. The thread is a daemon, so it does not keep the JVM
     * running.
     */
    private static final ExecutorService PLAYER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Falsity voice playback");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by entity id. The playback thread writes it and other threads read it, so it must be a
     * concurrent map. Values stay within 0 to 1 and go back to 0 after every clip.
     */
    private static final Map<Integer, Float> AMPLITUDES = new ConcurrentHashMap<>();
    // Each interrupting packet starts a new generation; audio of an older one stops or is skipped.
    private static final AtomicLong GENERATION = new AtomicLong();

    private ClientTtsPlaybackManager() {
    }

    /**
     * Returns at once, because the network fetch and playback run on PLAYER. Settings are reloaded
     * for each packet, so a saved change applies to the next line spoken.
     */
    public static void handleSpeech(FalsitySpeechPacket packet) {
        if (packet == null || packet.text == null || packet.text.isBlank()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        Properties properties = VoiceInputManager.loadProperties(VoiceInputManager.settingsPath(minecraft));
        boolean enabled = Boolean.parseBoolean(properties.getProperty("tts.enabled", "false"));
        String provider = properties.getProperty("tts.provider", "packaged").toLowerCase(Locale.ROOT).trim();
        // For example, enabled=true with provider " OpenAI " becomes "openai" and counts as
        // external; a blank provider or "packaged" never does.
        boolean external = enabled && !provider.isBlank() && !"packaged".equals(provider);
        // With no external provider, only the helpful variant is voiced here; every other variant
        // gets no client audio.
        if (!external && !CompanionIdentity.isHelpfulAssistant(packet.companionVariant)) return;
        // A non-interrupting packet takes the current generation and queues behind earlier clips.
        // An interrupting one bumps the counter. Example: clip A plays under generation 3, then
        // interrupting packet B makes it 4; A's read loop sees 3 != 4 and ends without draining.
        long generation = packet.interrupt ? GENERATION.incrementAndGet() : GENERATION.get();
        PLAYER.execute(() -> {
            // Drops a task that was superseded while it waited, before any network request is
            // made.
            if (generation != GENERATION.get()) return;
            byte[] wav = null;
            if (external) {
                wav = fetch(provider, properties.getProperty("tts.model", "").trim(),
                        properties.getProperty("tts.endpoint", "").trim(), properties.getProperty("tts.apiKey", "").trim(), packet.text);
                if (wav == null) VoiceInputManager.showStatus(minecraft, "Voice provider failed; local voice used.");
            }
            // Also reached when the external fetch returned null, so a failed provider still
            // produces speech.
            if (wav == null) wav = LocalFalsityVoiceSynthesizer.synthesize(packet.text, packet.speed);
            play(wav, packet.entityId, generation);
        });
    }

    public static void saveTtsSettings(boolean enabled, String provider, String model, String endpoint, String apiKey) {
        Minecraft minecraft = Minecraft.m_91087_();
        Properties properties = VoiceInputManager.loadProperties(VoiceInputManager.settingsPath(minecraft));
        properties.setProperty("tts.enabled", enabled ? "true" : "false");
        // A null provider is stored as "packaged", which handleSpeech treats as having no external
        // provider.
        properties.setProperty("tts.provider", provider == null ? "packaged" : provider);
        properties.setProperty("tts.model", model == null ? "" : model);
        properties.setProperty("tts.endpoint", endpoint == null ? "" : endpoint);
        // Same key rules as the STT settings: the sentinel removes, and null or blank keeps the key.
        if (FalsityConfigUpdatePacket.CLEAR_SECRET.equals(apiKey)) {
            properties.remove("tts.apiKey");
        } else if (apiKey != null && !apiKey.isBlank()) {
            properties.setProperty("tts.apiKey", apiKey.trim());
        }
        VoiceInputManager.writeProperties(VoiceInputManager.settingsPath(minecraft), properties);
    }

    /**
     * The loudest voice among all entities; 0 when the map is empty or every clip has ended.
     */
    public static float anyVoiceAmplitude() {
        float max = 0.0F;
        for (float amplitude : AMPLITUDES.values()) max = Math.max(max, amplitude);
        return max;
    }

    /**
     * An entity that has never spoken reads as 0.
     */
    public static float voiceAmplitude(int entityId) {
        return AMPLITUDES.getOrDefault(entityId, 0.0F);
    }

    /**
     * Returns the provider's WAV bytes, or null on any failure so the caller falls back to the
     * local voice; the error text is never spoken.
     */
    private static byte[] fetch(String provider, String model, String endpoint, String apiKey, String text) {
        boolean fish = "fishaudio".equals(provider) || "fish_audio".equals(provider);
        JsonObject body = new JsonObject();
        if (fish) {
            body.addProperty("text", text);
            // A blank model falls back to a built-in reference id.
            body.addProperty("reference_id", model.isBlank() ? "dd99d267880940ec89d778490e490911" : model);
            body.addProperty("format", "wav");
            if (endpoint.isBlank()) endpoint = "https://api.fish.audio/v1/tts";
        } else {
            if (model.isBlank()) model = "groq".equals(provider) ? "playai-tts|Fritz-PlayAI" : "tts-1";
            // A model written "model|voice" also names the voice.
            int bar = model.indexOf('|');
            body.addProperty("model", bar < 0 ? model : model.substring(0, bar));
            body.addProperty("input", text);
            body.addProperty("response_format", "wav");
            if (bar >= 0) body.addProperty("voice", model.substring(bar + 1));
            if (endpoint.isBlank() && "groq".equals(provider)) endpoint = "https://api.groq.com/openai/v1/audio/speech";
            if (endpoint.isBlank() && "openai".equals(provider)) endpoint = "https://api.openai.com/v1/audio/speech";
        }
        // Returning null sends the caller to the local voice.
        if (endpoint.isBlank()) return null;
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
            // The Authorization header is sent only when a key is set, so an endpoint that needs
            // no key still works.
            if (!apiKey.isBlank()) request.header("Authorization", "Bearer " + apiKey);
            HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            // Any status outside 2xx counts as failure.
            if (response.statusCode() < 200 || response.statusCode() >= 300) return null;
            byte[] wav = response.body();
            // Accepts only a body longer than a 44-byte WAV header that begins with "RIFF", so a
            // JSON error body is never passed to the player.
            return wav != null && wav.length > 44 && new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") ? wav : null;
        } catch (Exception ignored) {
            // Bad URIs, timeouts and interruptions all end here as null.
            return null;
        }
    }

    private static void play(byte[] wav, int entityId, long generation) {
        // Applies the same 44-byte floor to local synthesizer output.
        if (wav == null || wav.length <= 44) return;
        try (AudioInputStream source = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            AudioFormat format = source.getFormat();
            // Keeps the source's rate and channel count but fixes the encoding, so the line and
            // the amplitude measure both get 16-bit signed little-endian samples whatever the WAV
            // held.
            AudioFormat pcm16 = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
            try (AudioInputStream input = AudioSystem.getAudioInputStream(pcm16, source);
                 SourceDataLine line = AudioSystem.getSourceDataLine(pcm16)) {
                line.open(pcm16);
                line.start();
                // About 50 ms of audio a chunk, so the mouth follows the voice closely.
                byte[] buffer = new byte[Math.max(2, (int) (pcm16.getSampleRate() / 20) * pcm16.getFrameSize())];
                int read;
                // The generation is checked before every read, so an interrupt stops playback
                // within one chunk.
                while (generation == GENERATION.get() && (read = input.read(buffer)) > 0) {
                    // The level is capped at 1 and stored before the write. Because write blocks
                    // until the line accepts the data, amplitude updates keep pace with the audio.
                    AMPLITUDES.put(entityId, (float) Math.min(1.0D, VoiceInputManager.rms16(buffer, read)));
                    line.write(buffer, 0, read);
                }
                // Only a clip that was not superseded waits for its buffered audio to finish; a
                // cut-off clip closes at once.
                if (generation == GENERATION.get()) line.drain();
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on error and on cut-off as well, so the mouth always closes.
            AMPLITUDES.put(entityId, 0.0F);
        }
    }
}
