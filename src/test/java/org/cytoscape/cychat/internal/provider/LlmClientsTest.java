/*
 * Drives OllamaLlmClient against a local server with one root context that records each request's
 * path and body. A body naming model "tiny" gets a 200 non-streamed chat reply. Any other body
 * gets a 404 with an error JSON. The test checks the posted path, stream flag and message order,
 * then checks that an unknown model surfaces as a ProviderHttpException.
 */
package org.cytoscape.cychat.internal.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The memory summarizer's client for a local Ollama server, given the server root. */
class LlmClientsTest {
    private HttpServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    void ollamaClientPostsToApiChatAndReadsMessageContent() throws Exception {
        // AtomicReference carries values written on the server thread back to the test thread.
        AtomicReference<String> path = new AtomicReference<>();
        AtomicReference<String> request = new AtomicReference<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            path.set(ex.getRequestURI().getPath());
            request.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A plain substring test on the raw body chooses between the success and the 404
            // answer.
            boolean known = request.get().contains("\"model\":\"tiny\"");
            byte[] body = (known
                    ? "{\"model\":\"tiny\",\"message\":{\"role\":\"assistant\",\"content\":\"{\\\"facts\\\":[]}\"},\"done\":true}"
                    : "{\"error\":\"model 'nope' not found\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(known ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        LLMResponse r = new OllamaLlmClient("", root, "tiny")
                .generate("Summarize as JSON.", List.of(new LLMMessage("user", "hello")));
        assertEquals("{\"facts\":[]}", r.content());
        assertEquals("/api/chat", path.get());
        JsonNode sent = new ObjectMapper().readTree(request.get());
        // The default of true means a missing stream field also fails the check, so the client
        // must send false explicitly.
        assertEquals(false, sent.path("stream").asBoolean(true));
        // The system prompt goes first, which pushes the user's message to index 1.
        assertEquals("system", sent.path("messages").path(0).path("role").asText());
        assertEquals("hello", sent.path("messages").path(1).path("content").asText());

        ProviderHttpException e = assertThrows(ProviderHttpException.class, () -> new OllamaLlmClient("", root, "nope")
                .generate("", List.of(new LLMMessage("user", "hi"))));
        // The HTTP status is kept on the exception, and its message includes the server's error
        // text.
        assertEquals(404, e.statusCode());
        assertTrue(e.getMessage().contains("not found"));
    }
}
