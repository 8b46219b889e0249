// Part of the services stand-in (standin.Services): the chat providers' answers, computed from the request; no model exists.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OpenAI-compatible {@code /v1/chat/completions} (key as a Bearer header), Gemini
 * {@code .../models/<model>:generateContent} (key as the {@code key} query parameter or the
 * {@code x-goog-api-key} header) and Ollama {@code /api/chat} (no key). A request without the key
 * its provider requires gets HTTP 401.
 */
public final class ChatReplies {
    private static final Gson GSON = new Gson();
    private static final Pattern GIVE = Pattern.compile("\\bgive me (?:(\\d{1,2}) )?(?:an? )?([a-z_ ]+)$");
    private static final Pattern SUM = Pattern.compile("(-?\\d+) (plus|minus|times) (-?\\d+)");

    private ChatReplies() {
    }

    public static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        JsonObject request = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        JsonObject response = new JsonObject();
        if (path.endsWith(":generateContent")) {
            // Any non-empty key passes here, in the key query parameter or the x-goog-api-key
            // header; the real services check the key itself.
            boolean keyed = (query != null && query.matches("(.*&)?key=[^&]+.*")) || exchange.getRequestHeaders().getFirst("x-goog-api-key") != null;
            if (!keyed) {
                send(exchange, 401, error("API key not valid. Please pass a valid API key."));
                return;
            }
            // Only the first text part of the first content is read, and reply answers it by fixed
            // rules instead of a model.
            String prompt = request.getAsJsonArray("contents").get(0).getAsJsonObject()
                    .getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString();
            JsonObject part = new JsonObject();
            part.addProperty("text", reply(prompt));
            JsonArray parts = new JsonArray();
            parts.add(part);
            JsonObject content = new JsonObject();
            content.add("parts", parts);
            content.addProperty("role", "model");
            JsonObject candidate = new JsonObject();
            candidate.add("content", content);
            JsonArray candidates = new JsonArray();
            candidates.add(candidate);
            response.add("candidates", candidates);
        } else if (path.endsWith("/api/chat") || path.endsWith("/chat/completions")) {
            boolean ollama = path.endsWith("/api/chat");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!ollama && (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank())) {
                send(exchange, 401, error("You didn't provide an API key."));
                return;
            }
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", reply(userText(request.getAsJsonArray("messages"))));
            // The real Ollama /api/chat streams chunks unless stream is false; this stub always
            // sends one object with done true.
            if (ollama) {
                response.addProperty("model", request.get("model").getAsString());
                response.add("message", message);
                response.addProperty("done", true);
            } else {
                JsonObject choice = new JsonObject();
                choice.addProperty("index", 0);
                choice.add("message", message);
                JsonArray choices = new JsonArray();
                choices.add(choice);
                // Real OpenAI responses also carry id, created, usage and each choice's
                // finish_reason, which this stub leaves out.
                response.addProperty("model", request.get("model").getAsString());
                response.add("choices", choices);
            }
        } else {
            send(exchange, 404, error("Not found: " + path));
            return;
        }
        send(exchange, 200, response);
    }

    private static String userText(JsonArray messages) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            JsonObject message = messages.get(i).getAsJsonObject();
            if ("user".equals(message.get("role").getAsString())) return message.get("content").getAsString();
        }
        return "";
    }

    /** A small rule reply from the prompt's "Message:" line, with one action tag when it asks for one. */
    static String reply(String prompt) {
        String message = "";
        for (String line : prompt.split("\n")) {
            if (line.startsWith("Message: ")) {
                message = line.substring(9).trim();
                break;
            }
        }
        String lower = message.toLowerCase(Locale.ROOT).replaceAll("[?!.,]", "").trim();
        StringBuilder out = new StringBuilder("You said \"" + message + "\"");
        Matcher sum = SUM.matcher(lower);
        if (sum.find()) {
            long a = Long.parseLong(sum.group(1));
            long b = Long.parseLong(sum.group(3));
            long result = switch (sum.group(2)) {
                case "plus" -> a + b;
                case "minus" -> a - b;
                default -> a * b;
            };
            out.append(" and that makes ").append(result);
        }
        out.append('.');
        // For "Message: give me 2 iron ingot" the reply is: You said "give me 2 iron ingot".
        // [ACTION:GIVE:minecraft:iron_ingot:2]
        Matcher give = GIVE.matcher(lower);
        if (give.find()) {
            String count = give.group(1) == null ? "1" : give.group(1);
            out.append(" [ACTION:GIVE:minecraft:").append(give.group(2).trim().replace(' ', '_')).append(':').append(count).append(']');
        } else if (lower.contains("follow")) {
            out.append(" [ACTION:FOLLOW]");
        } else if (lower.contains("hide")) {
            out.append(" [ACTION:HIDE]");
        } else if (lower.contains("music") || lower.contains("song")) {
            out.append(" [ACTION:MUSIC]");
        } else if (lower.contains("suspicious")) {
            out.append(" [ACTION:SUSPICIOUS]");
        } else if (lower.contains("calm")) {
            out.append(" [ACTION:CALM]");
        }
        return out.toString();
    }

    private static JsonObject error(String text) {
        JsonObject inner = new JsonObject();
        inner.addProperty("message", text);
        JsonObject error = new JsonObject();
        error.add("error", inner);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
