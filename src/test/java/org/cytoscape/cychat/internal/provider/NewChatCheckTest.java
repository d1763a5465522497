/*
 * Starts a fake Ollama server before each test and stops it after. /api/tags lists three models,
 * the root answers 200 with plain text, and every other path gets 404. One test checks that
 * ModelFetcher drops the embedding model and sorts the rest. The other checks ProviderValidator on
 * a working root, a 404 path and a port with nothing listening.
 */
package org.cytoscape.cychat.internal.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * P2, New chat: the dialog's model-list reload (ModelFetcher) and its check before the chat is
 * made (ProviderValidator, as runValidation calls it), for Ollama on a local server.
 */
class NewChatCheckTest {
    private HttpServer server;
    private String baseUrl;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The tag list mixes two chat models with an embedding model in unsorted order, so
            // both filtering and sorting are exercised.
            byte[] body = ("/api/tags".equals(path)
                    ? "{\"models\":[{\"name\":\"qwen3:4b\"},{\"name\":\"nomic-embed-text:latest\"},"
                            + "{\"name\":\"llama3.2:latest\"}]}"
                    : "Ollama is running").getBytes(StandardCharsets.UTF_8);
            // Only the root and /api/tags succeed, so baseUrl + "/missing" is answered with 404.
            ex.sendResponseHeaders("/".equals(path) || "/api/tags".equals(path) ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void reloadListsInstalledToolModelsSorted() {
        // Ollama needs no key, so an empty string is passed.
        List<String> models = ModelFetcher.fetchModels(Provider.OLLAMA, "", baseUrl);
        // The embedding model is dropped; the rest come back sorted.
        assertEquals(List.of("llama3.2:latest", "qwen3:4b"), models);
    }

    @Test
    void validationPassesWhenReachableAndFailsWithMessageOtherwise() throws Exception {
        ProviderValidator.ValidationResult ok =
                ProviderValidator.validate("ollama", "llama3.2:latest", "", baseUrl + "/");
        // The validator's message is shown if the check fails.
        assertTrue(ok.success, ok.message);

        // A server answering an error status refuses the chat.
        ProviderValidator.ValidationResult bad =
                ProviderValidator.validate("ollama", "llama3.2:latest", "", baseUrl + "/missing");
        assertFalse(bad.success);
        assertTrue(bad.message.contains("404"), bad.message);

        int freePort;
        // A socket is bound and closed right away, which yields a loopback port with no listener
        // for the refused case.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            freePort = s.getLocalPort();
        }
        String down = "http://127.0.0.1:" + freePort;
        ProviderValidator.ValidationResult refused =
                ProviderValidator.validate("ollama", "llama3.2:latest", "", down);
        assertFalse(refused.success);
        // The failure message names the unreachable URL so the user can see what was tried.
        assertTrue(refused.message.contains(down), refused.message);
    }
}
