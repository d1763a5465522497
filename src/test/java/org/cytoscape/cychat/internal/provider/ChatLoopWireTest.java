package org.cytoscape.cychat.internal.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cytoscape.cychat.internal.sandbox.python.ApprovalGate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One streamed chat turn of each new loop against a local server on a free 127.0.0.1 port: the
 * first answer asks for run_python, the second is text. The headless gate declines the code, so
 * no Python runs and the tool result fed back is the dispatcher's decline JSON.
 */
class ChatLoopWireTest {
    private static final ObjectMapper OM = new ObjectMapper();

    @TempDir Path home;
    private String savedHome;
    private HttpServer server;
    private final List<JsonNode> requests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void isolateAppDir() {
        // The loops open the context database under user.home.
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop(0);
        System.setProperty("user.home", savedHome);
    }

    /** Serves the given bodies in order, one per request, and keeps each request's JSON. */
    private String serve(String path, String contentType, String... answers) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, ex -> {
            requests.add(OM.readTree(ex.getRequestBody().readAllBytes()));
            byte[] body = answers[Math.min(requests.size(), answers.length) - 1].getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static AgentObserver collecting(StringBuilder deltas) {
        return new AgentObserver() {
            @Override public void onMessage(String role, String text) {}
            @Override public void onStreamDelta(String textDelta) { deltas.append(textDelta); }
        };
    }

    @Test
    void ollamaStreamedToolRoundFeedsResultBackAndSumsUsage() throws Exception {
        String base = serve("/api/chat", "application/x-ndjson",
                "{\"model\":\"m:1\",\"message\":{\"role\":\"assistant\",\"content\":\"\",\"tool_calls\":"
                        + "[{\"function\":{\"name\":\"run_python\",\"arguments\":{\"code\":\"print(1)\"}}}]},\"done\":false}\n"
                        + "{\"model\":\"m:1\",\"message\":{\"role\":\"assistant\",\"content\":\"\"},\"done\":true,"
                        + "\"done_reason\":\"stop\",\"prompt_eval_count\":10,\"eval_count\":3}\n",
                "{\"model\":\"m:1\",\"message\":{\"role\":\"assistant\",\"content\":\"It was \"},\"done\":false}\n"
                        + "{\"model\":\"m:1\",\"message\":{\"role\":\"assistant\",\"content\":\"declined.\"},\"done\":false}\n"
                        + "{\"model\":\"m:1\",\"message\":{\"role\":\"assistant\",\"content\":\"\"},\"done\":true,"
                        + "\"done_reason\":\"stop\",\"prompt_eval_count\":20,\"eval_count\":4}\n");
        OllamaLoop loop = new OllamaLoop("", "m:1", base + "/", "http://127.0.0.1:1/v1",
                null, home, null, ApprovalGate.HEADLESS_DENY);
        StringBuilder deltas = new StringBuilder();

        LoopResult result = loop.chat("run print(1)", "s1", collecting(deltas));

        assertDeclinedRound(result, deltas, "m:1");
        assertEquals(2, requests.size());
        JsonNode second = requests.get(1).path("messages");
        JsonNode call = second.get(second.size() - 2);
        assertEquals("print(1)", call.path("tool_calls").path(0).path("function").path("arguments").path("code").asText());
        JsonNode toolTurn = second.get(second.size() - 1);
        assertEquals("tool", toolTurn.path("role").asText());
        assertEquals("run_python", toolTurn.path("tool_name").asText());
        assertEquals(ProviderToolDispatcher.DECLINE_RESULT_JSON, toolTurn.path("content").asText());
    }

    @Test
    void openAiStreamedToolCallIsReassembledFromFragments() throws Exception {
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
        OpenAiLoop loop = new OpenAiLoop("k", "gpt-x", base + "/v1/chat/completions", "http://127.0.0.1:1/v1",
                null, home, null, ApprovalGate.HEADLESS_DENY);
        StringBuilder deltas = new StringBuilder();

        LoopResult result = loop.chat("run print(1)", "s1", collecting(deltas));

        assertDeclinedRound(result, deltas, "gpt-x");
        JsonNode second = requests.get(1).path("messages");
        JsonNode call = second.get(second.size() - 2).path("tool_calls").path(0);
        assertEquals("call_1", call.path("id").asText());
        assertEquals("{\"code\":\"print(1)\"}", call.path("function").path("arguments").asText());
        JsonNode toolTurn = second.get(second.size() - 1);
        assertEquals("call_1", toolTurn.path("tool_call_id").asText());
        assertEquals(ProviderToolDispatcher.DECLINE_RESULT_JSON, toolTurn.path("content").asText());
    }

    /** Both rounds' usage summed, the streamed text, the served model and the declined call traced. */
    private static void assertDeclinedRound(LoopResult result, StringBuilder deltas, String model) {
        assertEquals("It was declined.", result.text);
        assertEquals("It was declined.", deltas.toString());
        assertEquals(30, result.promptTokens);
        assertEquals(7, result.completionTokens);
        assertEquals(model, result.servedModel);
        assertEquals("print(1)", result.traceEvents.get(0).pythonCode);
    }
}
