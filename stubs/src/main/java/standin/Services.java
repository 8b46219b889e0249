// Part of the stand-in host: the services stand-in, one HTTP server on 127.0.0.1 answering the chat, speech and
// transcription requests in the shapes the mod sends. Speech comes from Debian's espeak-ng, transcripts from
// pocketsphinx_continuous with pocketsphinx-en-us; chat is in ChatReplies.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class Services {
    private static final Gson GSON = new Gson();
    private static final String MODEL = "/usr/share/pocketsphinx/model/en-us/";
    private final HttpServer server;

    private Services(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 && "--port".equals(args[0]) ? Integer.parseInt(args[1]) : 8765;
        Services services = start(port);
        System.out.println("[services] listening on http://127.0.0.1:" + services.port());
    }

    /** Starts on 127.0.0.1 at that port (0: any free port). */
    public static Services start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "services stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", Services::handle);
        server.start();
        return new Services(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            // Every path that is neither speech nor transcription is answered as chat, so a wrong
            // path gets a chat reply instead of the 404 a real provider would send.
            if (path.endsWith("/audio/speech") || path.endsWith("/v1/tts")) {
                speech(exchange);
            } else if (path.endsWith("/audio/transcriptions")) {
                transcription(exchange);
            } else {
                ChatReplies.handle(exchange);
            }
        } catch (Exception e) {
            Terminal.print("[services] " + path + ": " + e);
            error(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    /** OpenAI-style speech ({"model", "input", "voice", "response_format"}) and Fish Audio's ({"text", "reference_id", "format"}). */
    private static void speech(HttpExchange exchange) throws Exception {
        JsonObject request = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        if (!keyed(exchange)) return;
        String text = request.has("input") ? request.get("input").getAsString() : request.has("text") ? request.get("text").getAsString() : "";
        if (text.isBlank()) {
            error(exchange, 400, "no text to speak");
            return;
        }
        // Model, voice and format fields are ignored and the answer is always WAV from espeak-ng,
        // while OpenAI's speech endpoint answers MP3 unless another response_format is asked for.
        byte[] stream = run(List.of("espeak-ng", "--stdout", "--stdin"), text.getBytes(StandardCharsets.UTF_8));
        // espeak-ng writes a streaming header without the length; the answer carries the exact one.
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(stream))) {
            byte[] pcm = in.readAllBytes();
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), in.getFormat(), pcm.length / in.getFormat().getFrameSize()),
                    AudioFileFormat.Type.WAVE, wav);
        }
        Terminal.print("[services] speech: " + text);
        send(exchange, 200, "audio/wav", wav.toByteArray());
    }

    /** OpenAI-style transcription: a multipart form whose "file" part is a 16 kHz mono 16-bit WAV; answers {"text"}. */
    private static void transcription(HttpExchange exchange) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!keyed(exchange)) return;
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        byte[] wav = at < 0 ? null : filePart(body, ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1));
        if (wav == null) {
            error(exchange, 400, "no file part");
            return;
        }
        Path file = Files.createTempFile("transcription", ".wav");
        try {
            Files.write(file, wav);
            // Only a WAV part is handled and the model field is ignored, whereas the real endpoint
            // accepts several audio formats.
            String text = new String(run(List.of("pocketsphinx_continuous", "-infile", file.toString(), "-hmm", MODEL + "en-us",
                    "-lm", MODEL + "en-us.lm.bin", "-dict", MODEL + "cmudict-en-us.dict", "-logfn", "/dev/null"), new byte[0]),
                    StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
            Terminal.print("[services] transcription: " + text);
            JsonObject answer = new JsonObject();
            answer.addProperty("text", text);
            send(exchange, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            Files.deleteIfExists(file);
        }
    }

    /** The bytes of the part named "file", or null. */
    private static byte[] filePart(byte[] body, byte[] boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String marker = new String(boundary, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(marker); start >= 0; start = text.indexOf(marker, start + marker.length())) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + marker, start + marker.length());
            if (headersEnd < 0 || next < 0) return null;
            if (text.substring(start, headersEnd).contains("name=\"file\"")) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /** A Bearer key is required, as the providers require one; otherwise answers 401. */
    private static boolean keyed(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-blank Bearer value passes; the real providers check the key itself.
        if (auth != null && auth.startsWith("Bearer ") && !auth.substring(7).isBlank()) return true;
        error(exchange, 401, "You didn't provide an API key.");
        return false;
    }

    private static byte[] run(List<String> command, byte[] input) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input);
        }
        byte[] out = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IOException(command.get(0) + " exited with " + process.exitValue());
        return out;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        // OpenAI's error objects also carry type, param and code fields; only message is sent
        // here.
        JsonObject inner = new JsonObject();
        inner.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", inner);
        send(exchange, status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
