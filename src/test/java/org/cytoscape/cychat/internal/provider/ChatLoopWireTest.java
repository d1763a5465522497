/*
 * Runs one full chat turn for each of four provider loops (Ollama, OpenAI, Anthropic's AgentLoop
 * and Gemini) against a local HttpServer that serves canned streamed answers. Each test calls
 * serve to start the server, builds the loop with ApprovalGate.HEADLESS_DENY and the temporary
 * home, then calls chat once. The Ollama and OpenAI tests check the summed result and the second
 * request's tail through assertDeclinedRound. The Anthropic and Gemini tests check that a
 * mid-stream error becomes the thrown message. isolateAppDir and stop swap user.home around every
 * test, and sendAllTo uses reflection to redirect the Anthropic loop's HTTP client.
 */
package org.cytoscape.cychat.internal.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.cytoscape.cychat.internal.sandbox.python.ApprovalGate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One streamed chat turn of each new loop against a local server on a free 127.0.0.1 port: the
 * first answer asks for run_python, the second is text. The headless gate declines the code, so
 * no Python runs and the tool result fed back is the dispatcher's decline JSON. An error the
 * provider sends mid-stream fails the turn.
 */
class ChatLoopWireTest {
    /**
     * Shared by the server handler to parse every request body into a tree for later inspection.
     */
    private static final ObjectMapper OM = new ObjectMapper();

    /**
     * JUnit makes a fresh directory per test, so each test gets its own user.home and its own loop
     * home.
     */
    @TempDir Path home;
    /**
     * Kept so stop can put the real user.home back for later tests in the same JVM.
     */
    private String savedHome;
    private HttpServer server;
    /**
     * The server handler adds from its own thread while the test thread reads afterwards, so a
     * concurrent list is used.
     */
    private final List<JsonNode> requests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void isolateAppDir() {
        // The loops open the context database under user.home.
        savedHome = System.getProperty("user.home");
        // Runs before any loop is built, so every loop opens its context database inside the
        // temporary directory.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void stop() {
        // Null when a test fails before serve has started a server.
        if (server != null) server.stop(0);
        System.setProperty("user.home", savedHome);
    }

    /** Serves the given bodies in order, one per request, and keeps each request's JSON. */
    private String serve(String path, String contentType, String... answers) throws Exception {
        // Port 0 lets the OS pick a free loopback port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, ex -> {
            // The request is recorded first, so requests.size() is the 1-based number of the
            // current request when the answer is chosen.
            requests.add(OM.readTree(ex.getRequestBody().readAllBytes()));
            // The index is clamped to the last answer: with two answers, request 1 gets index 0,
            // request 2 gets index 1, and a third request gets min(3, 2) - 1 = 1 again.
            byte[] body = answers[Math.min(requests.size(), answers.length) - 1].getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", contentType);
            // The exact length is known, so the response is sent with a fixed Content-Length
            // rather than chunked.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The returned root has no trailing slash, and callers append whatever path or slash their
        // loop needs.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Whole messages are ignored and only stream deltas are appended, so the text the user would
     * see streamed can be compared with result.text.
     */
    private static AgentObserver collecting(StringBuilder deltas) {
        return new AgentObserver() {
            @Override public void onMessage(String role, String text) {}
            @Override public void onStreamDelta(String textDelta) { deltas.append(textDelta); }
        };
    }

    @Test
    void ollamaStreamedToolRoundFeedsResultBackAndSumsUsage() throws Exception {
        // The first answer is an NDJSON tool call with arguments as a JSON object, followed by a
        // done line counting 10 prompt and 3 completion tokens. The second streams "It was " and
        // "declined." and then counts 20 and 4.
        String base = serve("/api/chat", "application/x-ndjson",
                "{\"model\":\"m:1\",\"message\":{\"role\":\"assistant\",\"content\":\"\",\"tool_calls\":"
                        + "[{\"function\":{\"name\":\"run_python\",\"arguments\":{\"code\":\"print(1)\"}}}]},\"done\":false}\n"
                        + "{\"model\":\"m:1\",\"message\":{\"role\":\"assistant\",\"content\":\"\"},\"done\":true,"
                        + "\"done_reason\":\"stop\",\"prompt_eval_count\":10,\"eval_count\":3}\n",
                "{\"model\":\"m:1\",\"message\":{\"role\":\"assistant\",\"content\":\"It was \"},\"done\":false}\n"
                        + "{\"model\":\"m:1\",\"message\":{\"role\":\"assistant\",\"content\":\"declined.\"},\"done\":false}\n"
                        + "{\"model\":\"m:1\",\"message\":{\"role\":\"assistant\",\"content\":\"\"},\"done\":true,"
                        + "\"done_reason\":\"stop\",\"prompt_eval_count\":20,\"eval_count\":4}\n");
        // The loop gets the server root with a trailing slash. Only /api/chat is served, so both
        // rounds must reach that path.
        OllamaLoop loop = new OllamaLoop("", "m:1", base + "/", "http://127.0.0.1:1/v1",
                null, home, null, ApprovalGate.HEADLESS_DENY);
        StringBuilder deltas = new StringBuilder();

        LoopResult result = loop.chat("run print(1)", "s1", collecting(deltas));

        assertDeclinedRound(result, deltas, "m:1");
        // One request per round: the tool-call round and the text round.
        assertEquals(2, requests.size());
        JsonNode second = requests.get(1).path("messages");
        // In the second request the assistant's tool call is next to last and the tool result is
        // last.
        JsonNode call = second.get(second.size() - 2);
        assertEquals("print(1)", call.path("tool_calls").path(0).path("function").path("arguments").path("code").asText());
        JsonNode toolTurn = second.get(second.size() - 1);
        assertEquals("tool", toolTurn.path("role").asText());
        assertEquals("run_python", toolTurn.path("tool_name").asText());
        // The headless gate declined, so the dispatcher's decline JSON is fed back instead of any
        // Python output.
        assertEquals(ProviderToolDispatcher.DECLINE_RESULT_JSON, toolTurn.path("content").asText());
    }

    @Test
    void openAiStreamedToolCallIsReassembledFromFragments() throws Exception {
        // The tool call is split over three SSE events: id and name first, then the argument
        // fragments {"co and de":"print(1)"}, which join into {"code":"print(1)"}. Usage arrives
        // in a separate event with empty choices. The second answer opens with a ": " comment line
        // and has no blank lines between events, and the stream must still parse.
        String base = serve("/v1/chat/completions", "text/event-stream",
                String.join("\n",
                        "data: {\"model\":\"gpt-x\",\"choices\":[{\"delta\":{\"role\":\"assistant\",\"tool_calls\":[{\"index\":0,"
                                + "\"id\":\"call_1\",\"type\":\"function\",\"function\":{\"name\":\"run_python\",\"arguments\":\"\"}}]}}]}",
                        "",
                        "data: {\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\"{\\\"co\"}}]}}]}",
                        "",
                        "data: {\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\"de\\\":\\\"print(1)\\\"}\"}}]},"
                                + "\"finish_reason\":\"tool_calls\"}]}",
                        "",
                        "data: {\"choices\":[],\"usage\":{\"prompt_tokens\":10,\"completion_tokens\":3}}",
                        "",
                        "data: [DONE]", ""),
                String.join("\n",
                        ": keep-alive comment",
                        "data: {\"model\":\"gpt-x\",\"choices\":[{\"delta\":{\"content\":\"It was \"}}]}",
                        "data: {\"choices\":[{\"delta\":{\"content\":\"declined.\"},\"finish_reason\":\"stop\"}]}",
                        "data: {\"choices\":[],\"usage\":{\"prompt_tokens\":20,\"completion_tokens\":4}}",
                        "data: [DONE]", ""));
        // Unlike Ollama, this loop is handed the full completions URL.
        OpenAiLoop loop = new OpenAiLoop("k", "gpt-x", base + "/v1/chat/completions", "http://127.0.0.1:1/v1",
                null, home, null, ApprovalGate.HEADLESS_DENY);
        StringBuilder deltas = new StringBuilder();

        LoopResult result = loop.chat("run print(1)", "s1", collecting(deltas));

        assertDeclinedRound(result, deltas, "gpt-x");
        JsonNode second = requests.get(1).path("messages");
        JsonNode call = second.get(second.size() - 2).path("tool_calls").path(0);
        assertEquals("call_1", call.path("id").asText());
        // The reassembled arguments are sent back as one JSON string exactly as joined.
        assertEquals("{\"code\":\"print(1)\"}", call.path("function").path("arguments").asText());
        JsonNode toolTurn = second.get(second.size() - 1);
        // The tool result is tied to its call by the id from the first fragment.
        assertEquals("call_1", toolTurn.path("tool_call_id").asText());
        assertEquals(ProviderToolDispatcher.DECLINE_RESULT_JSON, toolTurn.path("content").asText());
    }

    @Test
    void anthropicStreamedErrorEventFailsTheTurn() throws Exception {
        // message_start carries input tokens, and then an error event arrives before any text.
        String base = serve("/v1/messages", "text/event-stream",
                String.join("\n",
                        "event: message_start",
                        "data: {\"type\":\"message_start\",\"message\":{\"usage\":{\"input_tokens\":10}}}",
                        "",
                        "event: error",
                        "data: {\"type\":\"error\",\"error\":{\"type\":\"overloaded_error\",\"message\":\"Overloaded\"}}",
                        ""));
        // No endpoint argument is passed, so sendAllTo must redirect the loop's client before chat
        // is called.
        AgentLoop loop = new AgentLoop("k", "claude-x", "http://127.0.0.1:1/v1", null, home, null,
                ApprovalGate.HEADLESS_DENY);
        sendAllTo(loop, base + "/v1/messages");

        Exception e = assertThrows(Exception.class, () -> loop.chat("hi", "s1", collecting(new StringBuilder())));
        // The message is built from error.message, not from the error type.
        assertEquals("Anthropic API error: Overloaded", e.getMessage());
    }

    @Test
    void geminiStreamedErrorChunkFailsTheTurn() throws Exception {
        // Served under the /models/ prefix, so the loop's request path must start there. Partial
        // text streams first, then an error object arrives inside a 200 response.
        String base = serve("/models/", "text/event-stream",
                String.join("\n",
                        "data: {\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":\"Partial \"}]}}]}",
                        "",
                        "data: {\"error\":{\"code\":503,\"message\":\"The model is overloaded.\",\"status\":\"UNAVAILABLE\"}}",
                        ""));
        GeminiLoop loop = new GeminiLoop("k", "gemini-x", base, "http://127.0.0.1:1/v1", null, home, null,
                ApprovalGate.HEADLESS_DENY);

        Exception e = assertThrows(Exception.class, () -> loop.chat("hi", "s1", collecting(new StringBuilder())));
        // Text that was already streamed does not stop the error from failing the turn.
        assertEquals("Gemini API error: The model is overloaded.", e.getMessage());
    }

    /** AgentLoop posts to Anthropic's fixed address, so its client is swapped for one that posts to {@code url}. */
    private static void sendAllTo(ProviderLoopBase loop, String url) throws Exception {
        // The real client does the network work, and the wrapper only changes each request's URI.
        HttpClient real = ProviderHttpTransport.newHttpClient();
        HttpClient local = new HttpClient() {
            @Override public <T> HttpResponse<T> send(HttpRequest r, HttpResponse.BodyHandler<T> h)
                    throws IOException, InterruptedException {
                // newBuilder(r, filter) copies method, body and headers, with a filter that keeps
                // every header, and then only the URI is replaced.
                return real.send(HttpRequest.newBuilder(r, (name, value) -> true).uri(URI.create(url)).build(), h);
            }
            @Override public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest r, HttpResponse.BodyHandler<T> h) {
                // Only synchronous send is forwarded. An asynchronous call on this client would
                // throw.
                throw new UnsupportedOperationException();
            }
            @Override public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest r, HttpResponse.BodyHandler<T> h,
                    HttpResponse.PushPromiseHandler<T> p) {
                throw new UnsupportedOperationException();
            }
            // The accessors delegate, so the wrapper reports the real client's settings.
            @Override public Optional<CookieHandler> cookieHandler() { return real.cookieHandler(); }
            @Override public Optional<Duration> connectTimeout() { return real.connectTimeout(); }
            @Override public Redirect followRedirects() { return real.followRedirects(); }
            @Override public Optional<ProxySelector> proxy() { return real.proxy(); }
            @Override public SSLContext sslContext() { return real.sslContext(); }
            @Override public SSLParameters sslParameters() { return real.sslParameters(); }
            @Override public Optional<Authenticator> authenticator() { return real.authenticator(); }
            @Override public Version version() { return real.version(); }
            @Override public Optional<Executor> executor() { return real.executor(); }
        };
        // The loop's private field named http is replaced by reflection, so renaming or moving
        // that field in ProviderLoopBase breaks this lookup.
        Field http = ProviderLoopBase.class.getDeclaredField("http");
        http.setAccessible(true);
        http.set(loop, local);
    }

    /** Both rounds' usage summed, the streamed text, the served model and the declined call traced. */
    private static void assertDeclinedRound(LoopResult result, StringBuilder deltas, String model) {
        // The final text and the concatenated deltas must both equal the second round's two
        // pieces.
        assertEquals("It was declined.", result.text);
        assertEquals("It was declined.", deltas.toString());
        // Usage summed over both rounds: 10 + 20 prompt tokens and 3 + 4 completion tokens.
        assertEquals(30, result.promptTokens);
        assertEquals(7, result.completionTokens);
        assertEquals(model, result.servedModel);
        // The first trace event records the declined code even though it never ran.
        assertEquals("print(1)", result.traceEvents.get(0).pythonCode);
    }
}
