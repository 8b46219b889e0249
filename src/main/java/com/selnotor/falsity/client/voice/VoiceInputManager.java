/*
 * Records microphone audio on a key toggle, detects voice and silence, and turns a finished
 * recording into text that is sent to the server. clientTick drives each session: it raises a
 * one-time consent screen, toggles capture on a key-press edge and ends capture after a silence
 * timeout. Meanwhile a daemon thread in captureLoop reads audio into a shared buffer and updates
 * the level and voice flags that the tick and the overlay read. finishListening drains that buffer
 * and hands it to LocalSpeechTranscriber, which wraps it as WAV, posts it as multipart form data
 * to the configured transcription endpoint and returns a TranscriptResult. Consent and provider
 * settings live in one properties file, and every save reads, edits and rewrites the whole file.
 */
package com.selnotor.falsity.client.voice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selnotor.falsity.client.FalsityClientModEvents;
import com.selnotor.falsity.network.FalsityConfigUpdatePacket;
import com.selnotor.falsity.network.FalsityVoicePromptPacket;
import com.selnotor.falsity.network.ModNetwork;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;

/**
 * All state is static, so there is only one recording session per client, and the private
 * constructor prevents instances.
 */
public final class VoiceInputManager {
    private static final ResourceLocation MICROPHONE_ICON = new ResourceLocation("falsity", "textures/gui/microphone.png");
    /**
     * Used in clientTick both as the wait for any voice after a session starts and as the gap
     * allowed after the last loud buffer before capture stops on its own.
     */
    private static final int SILENCE_TIMEOUT_MS = 3000;
    /**
     * At 16000 samples per second, 2 bytes per sample and one channel, the line delivers 32000
     * bytes a second, so this cap holds 12 seconds; later audio is still read and metered but not
     * stored.
     */
    private static final int MAX_RECORDING_BYTES = 384000;
    /**
     * Compared against the result of rms16, where 1.0 is full scale; a buffer whose level reaches
     * this marks voice and refreshes lastVoiceMillis.
     */
    private static final double VOICE_THRESHOLD = 0.012D;
    /**
     * 16000 Hz, 16-bit, mono, signed, little-endian PCM; rms16 and wav both assume exactly this
     * layout.
     */
    private static final AudioFormat FORMAT = new AudioFormat(16000.0F, 16, 1, true, false);

    /**
     * Written by the client thread and read by the capture thread, so it is volatile; clearing it
     * makes captureLoop leave its loop.
     */
    private static volatile boolean listening = false;
    /**
     * Set by the capture thread once any buffer passes VOICE_THRESHOLD, and cleared again at the
     * end of finishListening.
     */
    private static volatile boolean heardVoice = false;
    /**
     * Meter value from 0 to 1, fed by captureLoop and drawn by renderOverlay.
     */
    private static volatile double voiceLevel = 0.0D;
    private static volatile long lastVoiceMillis = 0L;
    private static volatile long sessionStartedMillis = 0L;
    /**
     * Null whenever no session is open; captureLoop stops as soon as it sees null here.
     */
    private static TargetDataLine microphone;
    private static Thread captureThread;
    /**
     * Buffer shared by the session; writes in captureLoop and the copy in drainRecording both lock
     * on the class object.
     */
    private static ByteArrayOutputStream recordedAudio;
    /**
     * Key state from the previous tick, so a held key toggles only once.
     */
    private static boolean wasKeyDown = false;
    /**
     * Counts down once per client tick; while it is above zero, renderOverlay keeps the panel
     * visible even after listening stops.
     */
    private static int statusTicks = 0;
    private static String status = "";
    /**
     * Cached consent, which stays null until it is read from the file or set by the consent
     * screen.
     */
    private static Boolean microphoneConsent = null;
    /**
     * Limits the automatic prompt in clientTick to once per run; startListening can still open the
     * screen again.
     */
    private static boolean consentPromptShownThisSession = false;

    private VoiceInputManager() {
    }

    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Only the end phase is handled, so every check below runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // The automatic prompt fires only while f_91074_ is set and f_91080_ is null. The early
        // return means no key handling happens on the tick the screen opens, and until an answer
        // exists the consent file is read on every such tick.
        if (minecraft.f_91074_ != null && minecraft.f_91080_ == null && microphoneConsent(minecraft).isEmpty() && !consentPromptShownThisSession) {
            consentPromptShownThisSession = true;
            minecraft.m_91152_(new MicrophoneConsentScreen());
            return;
        }

        // The key counts as down only while f_91080_ is null. The rising edge toggles the session,
        // so pressing the key while listening ends the session as a manual stop.
        boolean keyDown = minecraft.f_91080_ == null && FalsityClientModEvents.VOICE_KEY.m_90857_();
        if (keyDown && !wasKeyDown) {
            if (listening) {
                finishListening(minecraft, true);
            } else {
                startListening(minecraft);
            }
        }
        wasKeyDown = keyDown;

        // Once voice is heard, the timeout runs from the last loud buffer; before that, it runs
        // from the start. For example, speaking at 1000 ms and then going quiet stops capture near
        // 4000 ms, while saying nothing stops it near 3000 ms with the no-voice message.
        if (listening && heardVoice && System.currentTimeMillis() - lastVoiceMillis >= SILENCE_TIMEOUT_MS) {
            finishListening(minecraft, false);
        } else if (listening && !heardVoice && System.currentTimeMillis() - sessionStartedMillis >= SILENCE_TIMEOUT_MS) {
            finishListening(minecraft, false);
        }
        if (statusTicks > 0) {
            statusTicks--;
        }
    }

    public static void renderOverlay(RenderGuiOverlayEvent.Post event) {
        // Nothing is drawn when the manager is idle and no status is pending.
        if (!listening && statusTicks <= 0) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        Minecraft minecraft = Minecraft.m_91087_();
        int x = 8;
        // The panel sits a little above the vertical centre but never above y 44; for a value of
        // 480 from m_85446_, y is 480 / 2 - 42 = 198.
        int y = Math.max(44, minecraft.m_91268_().m_85446_() / 2 - 42);
        int width = 142;
        int height = 42;
        graphics.m_280509_(x, y, x + width, y + height, 0xB0000000);
        // Accent strip on the left edge: blue while listening, grey while only a status is shown.
        graphics.m_280509_(x, y, x + 2, y + height, listening ? 0xFF348BFF : 0xFF777777);
        graphics.m_280163_(MICROPHONE_ICON, x + 8, y + 8, 0.0F, 0.0F, 16, 16, 16, 16);

        int barX = x + 30;
        int barY = y + 12;
        int barW = width - 40;
        graphics.m_280509_(barX, barY, barX + barW, barY + 8, 0xFF242424);
        // voiceLevel is scaled to the 102 px bar and clamped to it, so a level of 0.5 fills 51 px.
        int level = (int) Math.max(0.0D, Math.min(barW, voiceLevel * barW));
        graphics.m_280509_(barX, barY, barX + level, barY + 8, listening ? 0xFF4DA6FF : 0xFF888888);

        // While listening, the text reflects whether voice has arrived yet; afterwards it shows
        // the last status message.
        String text = listening ? (heardVoice ? "Listening..." : "Speak now") : status;
        graphics.m_280056_(minecraft.f_91062_, text, x + 8, y + 28, 0xFFFFFFFF, true);
    }

    /**
     * Rewrites only the stt keys, keeping the consent and Brain entries, because the file is
     * loaded first and written back whole. A null provider becomes local, which finish treats as
     * no STT configured; a null model or endpoint becomes blank, so the defaults from
     * resolvedModel and resolvedEndpoint apply.
     */
    public static void saveSttSettings(boolean enabled,
                                       String provider,
                                       String model,
                                       String endpoint,
                                       String apiKey) {
        Minecraft minecraft = Minecraft.m_91087_();
        Properties properties = loadProperties(settingsPath(minecraft));
        properties.setProperty("stt.enabled", enabled ? "true" : "false");
        properties.setProperty("stt.provider", provider == null ? "local" : provider);
        properties.setProperty("stt.model", model == null ? "" : model);
        properties.setProperty("stt.endpoint", endpoint == null ? "" : endpoint);
        // The sentinel value removes the stored key; a blank value leaves it unchanged.
        if (FalsityConfigUpdatePacket.CLEAR_SECRET.equals(apiKey)) {
            properties.remove("stt.apiKey");
        } else if (apiKey != null && !apiKey.isBlank()) {
            properties.setProperty("stt.apiKey", apiKey.trim());
        }
        writeProperties(settingsPath(minecraft), properties);
    }

    /**
     * Same read, edit and rewrite as saveSttSettings, for the brain keys that
     * SttSettings.withBrainFallback reads when STT itself is disabled or local. The sentinel and
     * blank-key rules for the API key work the same way.
     */
    public static void saveBrainSettings(boolean enabled,
                                         String provider,
                                         String model,
                                         String endpoint,
                                         String apiKey) {
        Minecraft minecraft = Minecraft.m_91087_();
        Properties properties = loadProperties(settingsPath(minecraft));
        properties.setProperty("brain.enabled", enabled ? "true" : "false");
        properties.setProperty("brain.provider", provider == null ? "local" : provider);
        properties.setProperty("brain.model", model == null ? "" : model);
        properties.setProperty("brain.endpoint", endpoint == null ? "" : endpoint);
        if (FalsityConfigUpdatePacket.CLEAR_SECRET.equals(apiKey)) {
            properties.remove("brain.apiKey");
        } else if (apiKey != null && !apiKey.isBlank()) {
            properties.setProperty("brain.apiKey", apiKey.trim());
        }
        writeProperties(settingsPath(minecraft), properties);
    }

    private static void startListening(Minecraft minecraft) {
        // Capture starts only with stored consent: undecided consent opens the consent screen
        // instead, and a refusal only shows a status.
        if (listening) {
            return;
        }
        Optional<Boolean> consent = microphoneConsent(minecraft);
        if (consent.isEmpty()) {
            minecraft.m_91152_(new MicrophoneConsentScreen());
            return;
        }
        if (!consent.get()) {
            showStatus(minecraft, localized(minecraft, "Microphone disabled", "Microfono desactivado", "Mikrofon vyklyuchen", "Microfone desativado"));
            return;
        }

        try {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
            // The exact FORMAT is checked first, so an unsupported device gets a status message
            // instead of reaching the catch.
            if (!AudioSystem.isLineSupported(info)) {
                showStatus(minecraft, localized(minecraft, "Microphone unavailable", "Microfono no disponible", "Mikrofon nedostupen", "Microfone indisponivel"));
                return;
            }
            microphone = (TargetDataLine) AudioSystem.getLine(info);
            microphone.open(FORMAT);
            microphone.start();
            // The buffer, flags and timestamps are reset for each session, and lastVoiceMillis
            // starts at the session start so both timers in clientTick measure from here.
            // listening must be true before the thread starts, since captureLoop exits at once if
            // it reads false.
            recordedAudio = new ByteArrayOutputStream();
            listening = true;
            heardVoice = false;
            voiceLevel = 0.0D;
            sessionStartedMillis = System.currentTimeMillis();
            lastVoiceMillis = sessionStartedMillis;

            captureThread = new Thread(VoiceInputManager::captureLoop, "Falsity Voice Input");
            // A daemon thread does not keep the JVM alive if a session is still open at exit.
            captureThread.setDaemon(true);
            captureThread.start();
            showStatus(minecraft, localized(minecraft, "Listening...", "Escuchando...", "Slushayu...", "Ouvindo..."));
        } catch (Exception exception) {
            listening = false;
            closeMicrophone();
            showStatus(minecraft, localized(minecraft, "Microphone unavailable", "Microfono no disponible", "Mikrofon nedostupen", "Microfone indisponivel"));
        }
    }

    /**
     * Runs on the capture thread until listening is cleared or the line is closed or nulled. Each
     * pass reads up to 1024 bytes, which is 512 samples or 32 ms of audio. It appends them to the
     * recording up to the cap, then updates the meter and the voice timestamp.
     */
    private static void captureLoop() {
        byte[] buffer = new byte[1024];
        while (listening && microphone != null && microphone.isOpen()) {
            int read = microphone.read(buffer, 0, buffer.length);
            // A read of zero bytes skips the buffer and lets the loop condition decide whether to
            // continue.
            if (read <= 0) {
                continue;
            }
            // The field is copied to a local because drainRecording may null it at the same time.
            ByteArrayOutputStream stream = recordedAudio;
            if (stream != null && stream.size() < MAX_RECORDING_BYTES) {
                synchronized (VoiceInputManager.class) {
                    // The write is trimmed to the space left: with 383500 bytes stored and 1024
                    // read, only 500 are written, and once the size reaches the cap, later buffers
                    // are skipped.
                    stream.write(buffer, 0, Math.min(read, MAX_RECORDING_BYTES - stream.size()));
                }
            }
            // Level meter decays smoothly while new peaks take over immediately.
            double rms = rms16(buffer, read);
            // Each buffer multiplies the old value by 0.72 and keeps the larger of that and rms
            // times 14, capped at 1. An rms of 0.05 gives 0.7, and silence after that decays to
            // about 0.5 and then 0.36.
            voiceLevel = Math.max(voiceLevel * 0.72D, Math.min(1.0D, rms * 14.0D));
            if (rms >= VOICE_THRESHOLD) {
                heardVoice = true;
                lastVoiceMillis = System.currentTimeMillis();
            }
        }
    }

    /**
     * Ends a session only once; a second call returns early because listening is already false.
     * Clearing listening before closing the line lets captureLoop stop, and the buffer is drained
     * after the line closes.
     */
    private static void finishListening(Minecraft minecraft, boolean manual) {
        if (!listening) {
            return;
        }
        listening = false;
        closeMicrophone();
        voiceLevel = 0.0D;
        byte[] audio = drainRecording();

        // Audio is sent only when some buffer passed the threshold; otherwise the recording is
        // dropped.
        if (!heardVoice) {
            showStatus(minecraft, localized(minecraft, "No voice detected", "No se detecto voz", "Golos ne obnaruzhen", "Nenhuma voz detectada"));
        } else {
            showStatus(minecraft, localized(minecraft, "Transcribing...", "Transcribiendo...", "Transkriptsiya...", "Transcrevendo..."));
            // The callback may complete on an HTTP client thread, so it is handed to
            // minecraft.execute to run on the client's executor. manual picks the success text: a
            // stop by key reports that the text was sent, and a stop by timeout reports that
            // silence was detected.
            LocalSpeechTranscriber.finish(audio, minecraft).thenAccept(result -> minecraft.execute(() -> {
                if (result.transcript().isPresent()) {
                    sendTranscript(minecraft, result.transcript().get());
                    showStatus(minecraft, manual
                            ? localized(minecraft, "Sent to Falsity", "Enviado a Falsity", "Otpravleno Falsity", "Enviado ao Falsity")
                            : localized(minecraft, "Silence detected", "Silencio detectado", "Tishina obnaruzhena", "Silencio detectado"));
                } else {
                    showStatus(minecraft, localizedReason(minecraft, result.reason()));
                }
            }));
        }
        // Reset at once, before the async result arrives; the callback does not read it.
        heardVoice = false;
    }

    /**
     * Takes the buffer out of the shared field, so the capture thread's next pass finds null and
     * stops storing, then copies it under the same lock as the writes. With no buffer, the result
     * is an empty array, which finish rejects as too short.
     */
    private static byte[] drainRecording() {
        ByteArrayOutputStream stream = recordedAudio;
        recordedAudio = null;
        if (stream == null) {
            return new byte[0];
        }
        synchronized (VoiceInputManager.class) {
            return stream.toByteArray();
        }
    }

    private static void sendTranscript(Minecraft minecraft, String transcript) {
        // Blank transcripts are dropped, and nothing is sent while f_91074_ is null. The packet
        // carries the trimmed text and the raw code from m_264236_, not the reduced code from
        // languageCode.
        if (minecraft.f_91074_ == null || transcript == null || transcript.isBlank()) {
            return;
        }
        String languageCode = minecraft.m_91102_().m_264236_();
        ModNetwork.CHANNEL.sendToServer(new FalsityVoicePromptPacket(transcript.trim(), languageCode));
    }

    private static void closeMicrophone() {
        // The field is nulled first so the loop test in captureLoop sees null. Then the line is
        // stopped and closed, with failures in each step ignored so that close is still tried if
        // stop fails.
        TargetDataLine line = microphone;
        microphone = null;
        if (line != null) {
            try {
                line.stop();
            } catch (Exception ignored) {
            }
            try {
                line.close();
            } catch (Exception ignored) {
            }
        }
    }

    static void showStatus(Minecraft minecraft, String message) {
        // The message stays up in renderOverlay for 55 client ticks, and null is stored as an
        // empty string.
        status = message == null ? "" : message;
        statusTicks = 55;
    }

    // Normalized RMS of 16-bit little-endian signed PCM samples.
    static double rms16(byte[] buffer, int length) {
        long sum = 0L;
        int samples = 0;
        // With an odd length, the last byte is ignored.
        for (int i = 0; i + 1 < length; i += 2) {
            // The low byte is masked to 0 to 255, the high byte keeps its sign through the shift,
            // and the short cast keeps 16 bits; bytes 0x00, 0x40 give 16384, and 0x00, 0xC0 give
            // -16384.
            int sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
            sum += (long) sample * sample;
            samples++;
        }
        // An empty or one-byte read returns 0 instead of dividing by zero.
        if (samples == 0) {
            return 0.0D;
        }
        // Dividing by 32768 maps full scale to about 1; a constant sample of 16384 gives 16384 /
        // 32768 = 0.5.
        return Math.sqrt((double) sum / samples) / 32768.0D;
    }

    /**
     * Reduces the game's language code to a two-letter code by prefix for the transcription
     * request. Any unlisted prefix falls back to en, so the result is never blank; a code starting
     * with ja gives ja.
     */
    private static String languageCode(Minecraft minecraft) {
        String code = minecraft.m_91102_().m_264236_().toLowerCase(Locale.ROOT);
        if (code.startsWith("es")) {
            return "es";
        }
        if (code.startsWith("ru")) {
            return "ru";
        }
        if (code.startsWith("pt")) {
            return "pt";
        }
        if (code.startsWith("fr")) {
            return "fr";
        }
        if (code.startsWith("de")) {
            return "de";
        }
        if (code.startsWith("it")) {
            return "it";
        }
        if (code.startsWith("ja")) {
            return "ja";
        }
        if (code.startsWith("ko")) {
            return "ko";
        }
        if (code.startsWith("zh")) {
            return "zh";
        }
        return "en";
    }

    /**
     * Maps TranscriptResult reasons to messages; any other reason, such as stt_http_401, stt_empty
     * or stt_error, gets the generic failure text.
     */
    private static String localizedReason(Minecraft minecraft, String reason) {
        return switch (reason == null ? "" : reason) {
            case "too_short" -> localized(minecraft, "Speak a little longer", "Habla un poco mas", "Govori nemnogo dolshe", "Fale um pouco mais");
            case "stt_key_missing" -> localized(minecraft, "STT API key missing", "Falta la API key STT", "Net STT API klyucha", "Falta a API key STT");
            case "stt_missing" -> localized(minecraft, "Enable Micro STT or use Groq/OpenAI Brain key", "Activa Micro STT o usa la key de Brain Groq/OpenAI", "Vklyuchi Micro STT ili klyuch Brain Groq/OpenAI", "Ative Micro STT ou use a key Brain Groq/OpenAI");
            default -> localized(minecraft, "Could not transcribe voice", "No pude transcribir la voz", "Ne udalos raspoznat golos", "Nao consegui transcrever a voz");
        };
    }

    /**
     * Returns the cached answer when there is one; otherwise it reads the microphone key from the
     * settings file. yes or true and no or false are accepted in any case and then cached, while
     * any other or missing value gives empty without caching, so later calls read the file again.
     */
    private static Optional<Boolean> microphoneConsent(Minecraft minecraft) {
        if (microphoneConsent != null) {
            return Optional.of(microphoneConsent);
        }
        Properties properties = loadProperties(settingsPath(minecraft));
        String value = properties.getProperty("microphone", "").trim();
        if ("yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
            microphoneConsent = true;
            return Optional.of(true);
        }
        if ("no".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            microphoneConsent = false;
            return Optional.of(false);
        }
        return Optional.empty();
    }

    /**
     * Caches the answer first, then stores it as yes or no in the same file, keeping the other
     * keys.
     */
    private static void setMicrophoneConsent(Minecraft minecraft, boolean consent) {
        microphoneConsent = consent;
        Properties properties = loadProperties(settingsPath(minecraft));
        properties.setProperty("microphone", consent ? "yes" : "no");
        writeProperties(settingsPath(minecraft), properties);
    }

    /**
     * Consent, STT and Brain settings all share this one file in the config folder under f_91069_.
     */
    static Path settingsPath(Minecraft minecraft) {
        return minecraft.f_91069_.toPath().resolve("config").resolve("falsity_microphone.properties");
    }

    /**
     * A missing file gives empty Properties, and a read error is ignored, keeping whatever loaded
     * before it, so callers fall back to their defaults.
     */
    static Properties loadProperties(Path path) {
        Properties properties = new Properties();
        if (!Files.isRegularFile(path)) {
            return properties;
        }
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
        } catch (IOException ignored) {
        }
        return properties;
    }

    /**
     * Creates the config folder if needed and overwrites the file; I/O errors are ignored, and the
     * in-memory values stay as they were set.
     */
    static void writeProperties(Path path, Properties properties) {
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream output = Files.newOutputStream(path)) {
                properties.store(output, "Falsity client microphone settings");
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Picks one of four strings with the same prefix test as languageCode; only es, ru and pt have
     * their own text, and every other language gets English.
     */
    private static String localized(Minecraft minecraft, String english, String spanish, String russian, String portuguese) {
        String code = minecraft.m_91102_().m_264236_().toLowerCase(Locale.ROOT);
        if (code.startsWith("es")) {
            return spanish;
        }
        if (code.startsWith("ru")) {
            return russian;
        }
        if (code.startsWith("pt")) {
            return portuguese;
        }
        return english;
    }

    /**
     * Screen with Yes and No buttons; each button stores the choice through setMicrophoneConsent
     * and then calls m_7379_.
     */
    private static final class MicrophoneConsentScreen extends Screen {
        private MicrophoneConsentScreen() {
            super(Component.m_237113_("Falsity Microphone"));
        }

        /**
         * Places two buttons, 96 px wide, 34 px below the centre: one from centerX - 104 to
         * centerX - 8 and one from centerX + 8 to centerX + 104, leaving a 16 px gap centred on
         * the screen.
         */
        @Override
        protected void m_7856_() {
            int centerX = this.f_96543_ / 2;
            int y = this.f_96544_ / 2 + 34;
            this.m_142416_(Button.m_253074_(Component.m_237113_("Yes"), button -> {
                VoiceInputManager.setMicrophoneConsent(this.f_96541_, true);
                m_7379_();
            }).m_252987_(centerX - 104, y, 96, 20).m_253136_());
            this.m_142416_(Button.m_253074_(Component.m_237113_("No"), button -> {
                VoiceInputManager.setMicrophoneConsent(this.f_96541_, false);
                m_7379_();
            }).m_252987_(centerX + 8, y, 96, 20).m_253136_());
        }

        /**
         * Draws the background, a title 44 px above the centre and the localized notice wrapped to
         * 300 px, then calls the superclass so the buttons are drawn after the text.
         */
        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            this.m_280273_(graphics);
            String text = VoiceInputManager.localized(Minecraft.m_91087_(),
                    "This mod can use your microphone. If you agree, press Yes. If you press No, the mod will not use your microphone with the key [Y].",
                    "Este mod puede usar tu microfono. Si aceptas, presiona Yes. Si presionas No, el mod no usara tu microfono con la tecla [Y].",
                    "Etot mod mozhet ispolzovat mikrofon. Esli soglasen, nazhmi Yes. Esli nazhmesh No, klavisha [Y] ne budet ispolzovat mikrofon.",
                    "Este mod pode usar seu microfone. Se concordar, pressione Yes. Se pressionar No, o mod nao usara seu microfone com a tecla [Y].");
            graphics.m_280137_(this.f_96547_, "Falsity", this.f_96543_ / 2, this.f_96544_ / 2 - 44, 0xFFFFFFFF);
            drawWrapped(graphics, text, this.f_96543_ / 2 - 150, this.f_96544_ / 2 - 18, 300, 0xFFEDEDED);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        }

        /**
         * Splits the text with m_92923_ into lines no wider than width, stepping 10 px down per
         * line.
         */
        private void drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color) {
            int lineY = y;
            for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(text), width)) {
                graphics.m_280649_(this.f_96547_, line, x, lineY, color, false);
                lineY += 10;
            }
        }

        @Override
        public boolean m_7043_() {
            return false;
        }
    }

    /**
     * Transcription settings read from the stt keys. provider is lowercased and trimmed, and
     * becomes local when blank; local or disabled means no transcription unless withBrainFallback
     * replaces the settings.
     */
    private record SttSettings(boolean enabled, String provider, String model, String endpoint, String apiKey) {
        private static SttSettings load(Minecraft minecraft) {
            Properties properties = loadProperties(settingsPath(minecraft));
            boolean enabled = Boolean.parseBoolean(properties.getProperty("stt.enabled", "false"));
            String provider = properties.getProperty("stt.provider", "local").toLowerCase(Locale.ROOT).trim();
            String model = properties.getProperty("stt.model", "").trim();
            String endpoint = properties.getProperty("stt.endpoint", "").trim();
            String apiKey = properties.getProperty("stt.apiKey", "").trim();
            return new SttSettings(enabled, provider.isBlank() ? "local" : provider, model, endpoint, apiKey);
        }

        // Reuses the Brain provider's key for transcription when it is Groq or OpenAI.
        private SttSettings withBrainFallback(Minecraft minecraft) {
            Properties properties = loadProperties(settingsPath(minecraft));
            boolean brainEnabled = Boolean.parseBoolean(properties.getProperty("brain.enabled", "false"));
            String provider = properties.getProperty("brain.provider", "local").toLowerCase(Locale.ROOT).trim();
            String apiKey = properties.getProperty("brain.apiKey", "").trim();
            // The fallback needs the Brain enabled and a key. If either is missing, or the
            // provider is not groq, openai or chatgpt, the STT settings are kept as loaded.
            // Otherwise the returned settings replace the model too, and they leave the endpoint
            // blank so resolvedEndpoint picks the default for the provider.
            if (!brainEnabled || apiKey.isBlank()) {
                return this;
            }
            if ("groq".equals(provider)) {
                return new SttSettings(true, "groq", "whisper-large-v3-turbo", "", apiKey);
            }
            if ("openai".equals(provider) || "chatgpt".equals(provider)) {
                return new SttSettings(true, "openai", "whisper-1", "", apiKey);
            }
            return this;
        }

        /**
         * A configured model wins; otherwise groq gets its whisper model, and every other
         * provider, custom included, gets whisper-1.
         */
        private String resolvedModel() {
            if (!model.isBlank()) {
                return model;
            }
            return "groq".equals(provider) ? "whisper-large-v3-turbo" : "whisper-1";
        }

        /**
         * A configured endpoint wins; otherwise groq gets its own host, and every other provider
         * falls back to the openai transcription URL, so custom needs an explicit endpoint to
         * reach another server.
         */
        private String resolvedEndpoint() {
            if (!endpoint.isBlank()) {
                return endpoint;
            }
            return "groq".equals(provider)
                    ? "https://api.groq.com/openai/v1/audio/transcriptions"
                    : "https://api.openai.com/v1/audio/transcriptions";
        }
    }

    /**
     * Result of one transcription: either a transcript with an empty reason, or no transcript with
     * a reason code that localizedReason turns into text.
     */
    private record TranscriptResult(Optional<String> transcript, String reason) {
        private static TranscriptResult of(String text) {
            return new TranscriptResult(Optional.of(text), "");
        }

        private static TranscriptResult empty(String reason) {
            return new TranscriptResult(Optional.empty(), reason == null ? "" : reason);
        }
    }

    /**
     * Static helpers sharing one Gson and one HttpClient, whose 8-second connect timeout applies
     * to every request.
     */
    private static final class LocalSpeechTranscriber {
        private static final Gson GSON = new Gson();
        private static final HttpClient CLIENT = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();

        /**
         * The checks run in a fixed order, and each failure returns an already completed future.
         * No usable provider after the Brain fallback gives stt_missing; fewer than 3200 bytes,
         * which is 0.1 s at 32000 bytes per second, gives too_short; and a blank key outside the
         * custom provider gives stt_key_missing. Only then is the audio sent, and custom may go
         * without a key, in which case no Authorization header is added.
         */
        private static CompletableFuture<TranscriptResult> finish(byte[] pcm, Minecraft minecraft) {
            SttSettings settings = SttSettings.load(minecraft);
            if (!settings.enabled || "local".equals(settings.provider)) {
                settings = settings.withBrainFallback(minecraft);
            }
            if (!settings.enabled || "local".equals(settings.provider)) {
                return CompletableFuture.completedFuture(TranscriptResult.empty("stt_missing"));
            }
            if (pcm == null || pcm.length < 3200) {
                return CompletableFuture.completedFuture(TranscriptResult.empty("too_short"));
            }
            if (settings.apiKey.isBlank() && !"custom".equals(settings.provider)) {
                return CompletableFuture.completedFuture(TranscriptResult.empty("stt_key_missing"));
            }
            try {
                byte[] wav = wav(pcm);
                // A random hex suffix makes the boundary unlikely to occur inside the WAV bytes it
                // separates.
                String boundary = "FalsityBoundary" + UUID.randomUUID().toString().replace("-", "");
                byte[] body = multipart(boundary, settings.resolvedModel(), languageCode(minecraft), wav);
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(settings.resolvedEndpoint()))
                        .timeout(Duration.ofSeconds(30))
                        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                        .POST(HttpRequest.BodyPublishers.ofByteArray(body));
                if (!settings.apiKey.isBlank()) {
                    request.header("Authorization", "Bearer " + settings.apiKey);
                }
                return CLIENT.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                        .thenApply(response -> {
                            // Any status outside 2xx becomes a reason carrying the code; for
                            // example, 429 gives stt_http_429.
                            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                                return TranscriptResult.empty("stt_http_" + response.statusCode());
                            }
                            // A JSON parse error thrown here fails the future and ends in
                            // exceptionally as stt_error, as do connection failures and timeouts.
                            JsonObject object = GSON.fromJson(response.body(), JsonObject.class);
                            if (object == null || !object.has("text")) {
                                return TranscriptResult.empty("stt_empty");
                            }
                            // Line breaks and runs of whitespace collapse to single spaces;
                            // results under 2 or over 420 characters count as empty.
                            String text = object.get("text").getAsString().replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
                            if (text.length() < 2 || text.length() > 420) {
                                return TranscriptResult.empty("stt_empty");
                            }
                            return TranscriptResult.of(text);
                        })
                        .exceptionally(ignored -> TranscriptResult.empty("stt_error"));
            } catch (RuntimeException ignored) {
                return CompletableFuture.completedFuture(TranscriptResult.empty("stt_error"));
            }
        }

        /**
         * Builds a multipart/form-data body with a model field, an optional language field and the
         * WAV as a file part. Each part opens with the boundary line, and the whole body closes
         * with the boundary followed by two dashes.
         */
        private static byte[] multipart(String boundary, String model, String language, byte[] wav) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            writeAscii(output, "--" + boundary + "\r\n");
            writeAscii(output, "Content-Disposition: form-data; name=\"model\"\r\n\r\n");
            writeAscii(output, model + "\r\n");
            if (!language.isBlank()) {
                writeAscii(output, "--" + boundary + "\r\n");
                writeAscii(output, "Content-Disposition: form-data; name=\"language\"\r\n\r\n");
                writeAscii(output, language + "\r\n");
            }
            writeAscii(output, "--" + boundary + "\r\n");
            writeAscii(output, "Content-Disposition: form-data; name=\"file\"; filename=\"falsity_voice.wav\"\r\n");
            writeAscii(output, "Content-Type: audio/wav\r\n\r\n");
            output.writeBytes(wav);
            writeAscii(output, "\r\n--" + boundary + "--\r\n");
            return output.toByteArray();
        }

        // Wraps raw PCM in a minimal 44-byte RIFF/WAVE header.
        private static byte[] wav(byte[] pcm) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // With the fixed format, byteRate is 16000 x 1 x 2 = 32000 and blockAlign is 2; the
            // sample rate is written as 16000 rather than read from FORMAT.
            int byteRate = 16000 * FORMAT.getChannels() * (FORMAT.getSampleSizeInBits() / 8);
            int blockAlign = FORMAT.getChannels() * (FORMAT.getSampleSizeInBits() / 8);
            int dataLength = pcm.length;
            writeAscii(output, "RIFF");
            // The RIFF size counts everything after these 8 bytes, which is 36 header bytes plus
            // the data, so 3200 bytes of audio give 3236.
            writeIntLE(output, 36 + dataLength);
            writeAscii(output, "WAVEfmt ");
            // An fmt chunk of 16 bytes, with format tag 1 for uncompressed PCM.
            writeIntLE(output, 16);
            writeShortLE(output, 1);
            writeShortLE(output, FORMAT.getChannels());
            writeIntLE(output, 16000);
            writeIntLE(output, byteRate);
            writeShortLE(output, blockAlign);
            writeShortLE(output, FORMAT.getSampleSizeInBits());
            writeAscii(output, "data");
            writeIntLE(output, dataLength);
            output.writeBytes(pcm);
            return output.toByteArray();
        }

        private static void writeAscii(ByteArrayOutputStream output, String text) {
            output.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * The least significant byte comes first; 3236, which is 0x0CA4, is written as A4 0C 00
         * 00.
         */
        private static void writeIntLE(ByteArrayOutputStream output, int value) {
            output.write(value & 0xFF);
            output.write((value >> 8) & 0xFF);
            output.write((value >> 16) & 0xFF);
            output.write((value >> 24) & 0xFF);
        }

        /**
         * Writes the low byte, then the high byte, of the lower 16 bits; any higher bits are
         * dropped.
         */
        private static void writeShortLE(ByteArrayOutputStream output, int value) {
            output.write(value & 0xFF);
            output.write((value >> 8) & 0xFF);
        }
    }
}
