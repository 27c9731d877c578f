// Stand-in for an AI (LLM) provider, which cannot be had here: a small chat-completions server on loopback.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * Answers POST /v1/chat/completions in the OpenAI shape. Its explanation names the last line of the user message
 * that mentions an error, an exception or a failure, exactly as it arrived, so a caller sees what was sent.
 */
public final class AiProvider {
    public static final String PATH = "/v1/chat/completions";

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private AiProvider(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts on the port, or on a free one for 0. */
    public static AiProvider start(int port) throws IOException {
        return new AiProvider(port);
    }

    public static void main(String[] args) throws IOException {
        AiProvider provider = start(Integer.parseInt(args[0]));
        System.out.println("AI provider stand-in at " + provider.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** How many requests reached the endpoint. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        int status = 200;
        JSONObject answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new JSONException("Only POST is served");
            }
            JSONObject request = JSONObject.fromObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = new JSONObject()
                    .element("object", "chat.completion")
                    .element("model", request.getString("model"))
                    .element("choices", new JSONArray().element(new JSONObject()
                            .element("index", 0)
                            .element("message", new JSONObject()
                                    .element("role", "assistant")
                                    .element("content", explain(userMessage(request))))
                            .element("finish_reason", "stop")));
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject().element("error", new JSONObject().element("message", e.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String userMessage(JSONObject request) {
        JSONArray messages = request.getJSONArray("messages");
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject message = messages.getJSONObject(i);
            if ("user".equals(message.getString("role"))) {
                return message.getString("content");
            }
        }
        throw new JSONException("No user message");
    }

    private static String explain(String log) {
        String[] lines = log.split("\\R");
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].toLowerCase(Locale.ROOT);
            if (line.contains("error") || line.contains("exception") || line.contains("fail")) {
                return "The build failed here: " + lines[i] + "\nFix what this line reports, then run the build again.";
            }
        }
        return "No line of this log mentions an error, an exception or a failure.";
    }
}
