/*
 * Tests ContextMemory, backed by an SQLite file and a blob directory in a temp dir, through the
 * two prompts it feeds. One is buildTurnPrompt for each user turn; the other is
 * buildSystemContext, rendered by PromptLoader.buildSystemPrompt. section() cuts one titled block
 * out of a prompt so each assertion looks only at that block. Other tests cover a recipe supplier,
 * the summarizer against a local HTTP server speaking the Ollama chat API, and blobs surviving a
 * failing database query.
 */
package org.cytoscape.cychat.internal.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cytoscape.cychat.internal.recipes.RecipeStore;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.session.SessionService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent's per-chat memory as the orchestrator and the provider loops use it. */
class ContextMemoryTest {

    @TempDir
    Path dir;

    private ContextMemory memory;

    @BeforeEach
    void open() {
        // Opens a fresh database and blob directory for every test, so no turns carry over.
        memory = new ContextMemory(dir.resolve("context.db"), dir.resolve("blobs"));
    }

    /**
     * Returns the text from the heading up to the first blank line after it, or to the end, and
     * fails with the whole prompt when the heading is absent. For "A:\nx\n\nB" and heading "A:" it
     * returns "A:\nx".
     */
    private static String section(String prompt, String heading) {
        int start = prompt.indexOf(heading);
        assertTrue(start >= 0, "missing section " + heading + " in:\n" + prompt);
        int end = prompt.indexOf("\n\n", start);
        return end < 0 ? prompt.substring(start) : prompt.substring(start, end);
    }

    private String systemPrompt(String sessionId) {
        // Map.get gives null for any of the three keys the context lacks, and that null is passed
        // straight to the prompt builder.
        Map<String, String> ctx = memory.buildSystemContext(sessionId);
        return PromptLoader.buildSystemPrompt(
            ctx.get("discoveryContext"), ctx.get("errorPatterns"), ctx.get("sessionMemory"));
    }

    @Test
    void turnWindowComesBackOldestFirst() {
        memory.recordTurn("chat1", "first question about the yeast network", "first answer about yeast",
            List.of(), List.of());
        memory.recordTurn("chat1", "second question about node degrees", "second answer about degrees",
            List.of(), List.of());
        // A turn in another chat, used to check that chat1's window excludes it.
        memory.recordTurn("other", "a question from another chat entirely", "another chat's answer",
            List.of(), List.of());

        String working = section(memory.buildTurnPrompt("chat1", "and now?"), "Agent memory working context:");
        int first = working.indexOf("user: first question");
        int firstAnswer = working.indexOf("assistant: first answer");
        int second = working.indexOf("user: second question");
        int secondAnswer = working.indexOf("assistant: second answer");
        // The chain of index comparisons proves the turns come oldest first, each answer after its
        // question; a -1 for any item breaks the chain.
        assertTrue(first >= 0 && first < firstAnswer && firstAnswer < second && second < secondAnswer, working);
        assertFalse(working.contains("another chat"), working);
    }

    @Test
    void rollingSummaryAndPinnedFactsReachTurnPromptButSecretsDoNot() {
        memory.recordTurn("chat1", "The layout must always be force-directed for this analysis",
            "Understood, I will use the force-directed layout.", List.of(), List.of());
        memory.recordTurn("chat1", "My password: hunter2222 must stay out of any notes",
            "I will not store it.", List.of(), List.of());
        memory.recordTurn("chat1", "Load the yeast network from the galFiltered file please",
            "Loaded galFiltered.sif with 331 nodes.", List.of(), List.of());

        // Six turns trigger the first summary, written while this prompt is built.
        String prompt = memory.buildTurnPrompt("chat1", "color nodes by degree");
        String summary = section(prompt, "Rolling summary:");
        assertTrue(summary.contains("galFiltered"), summary);
        String pinned = section(prompt, "Pinned facts:");
        assertTrue(pinned.contains("[constraint] user: The layout must always be force-directed"), pinned);
        // The turn holding a password must appear neither in the pinned facts nor anywhere in the
        // prompt, summary included.
        assertFalse(pinned.toLowerCase().contains("password"), pinned);
        assertFalse(prompt.contains("hunter2222"), prompt);

        // The same summary is the chat's session memory in the system prompt.
        assertTrue(systemPrompt("chat1").contains("## Session Context\nRolling summary:"));
    }

    @Test
    void errorPatternsAndDiscoveryReachSystemPromptAndResetClearsPatterns() {
        memory.storeErrorPattern("chat1", "KeyError", "`net = p4c.get_network_suid('x')` -> KeyError: 'x'", "");
        memory.storeErrorPattern("chat2", "ValueError", "`p4c.layout_network('nope')` -> ValueError: nope", "");
        memory.storeDiscoveryCache("chat1", "Current Network: galFiltered.sif");

        String prompt = systemPrompt("chat1");
        assertTrue(prompt.contains("## Known Error Patterns"), prompt);
        // Each pattern is rendered as "- [type] text" under the heading.
        assertTrue(prompt.contains("- [KeyError] `net = p4c.get_network_suid('x')` -> KeyError: 'x'"), prompt);
        // Error patterns are cross-session memory: another chat's mistakes are shown too.
        assertTrue(prompt.contains("ValueError: nope"), prompt);
        assertTrue(prompt.contains("Current Network: galFiltered.sif"), prompt);
        // No "{{" may remain, so every template placeholder in the system prompt has been
        // replaced.
        assertFalse(prompt.contains("{{"), prompt);

        // Returns the number of patterns removed; 2 covers both chat1 and chat2, so the clear is
        // not limited to one chat.
        assertEquals(2, memory.clearErrorPatterns());
        String after = systemPrompt("chat1");
        assertFalse(after.contains("Known Error Patterns"), after);
        assertFalse(after.contains("KeyError"), after);
    }

    @Test
    void matchingRecipeReachesTurnPrompt() throws Exception {
        RecipeStore recipes = new RecipeStore();
        // Wired the way AgentOrchestrator.setRecipeStore wires it.
        memory.setRecipesSupplier(q -> recipes.formatForPrompt(q, 2_400, 2));

        // "circular layout" must match the "Apply a layout" recipe, whose code is shown under the
        // "Relevant recipes:" heading.
        String prompt = memory.buildTurnPrompt("chat1", "Apply a circular layout to my network");
        String recipe = section(prompt, "Relevant recipes:");
        assertTrue(recipe.contains("### Apply a layout"), recipe);
        assertTrue(recipe.contains("p4c.layout_network("), recipe);

        // A query with no matching recipe leaves the "Relevant recipes" section out of the prompt
        // entirely.
        assertFalse(memory.buildTurnPrompt("chat1", "what is the weather today").contains("Relevant recipes"));
        assertEquals("", recipes.formatForPrompt("export the view as a png image", 40, 2));
    }

    @Test
    void summaryOfALongChatSendsItsMostRecentTurns() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Binds the loopback address on port 0 so the OS picks a free port. The handler records
        // every request body and answers with a chat message whose content is a JSON object
        // holding session_summary "s".
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/chat", ex -> {
            requests.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"message\":{\"role\":\"assistant\",\"content\":\"{\\\"session_summary\\\":\\\"s\\\"}\"}}"
                .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        AppPreferences prefs = new AppPreferences(dir.resolve("config"), null, null);
        prefs.setAgentProvider("ollama");
        prefs.setOllamaApiKey("k");
        prefs.setAgentOllamaBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
        SessionService sessions = new SessionService(dir.resolve("chats"), new ObjectMapper());
        String sid = sessions.createSession().id;
        // About 20,000 characters of history, past the 12,000 the summary prompt takes.
        for (int i = 0; i < 40; i++) {
            // Forty lines of 507 or 508 characters each, alternating user and assistant; the user
            // line added next is the newest turn.
            sessions.logChat(i % 2 == 0 ? "user" : "assistant", "turn " + i + " " + "x".repeat(500));
        }
        sessions.logChat("user", "Now color the nodes by degree");
        try (MemoryService store = MemoryService.sqlite(dir.resolve("memory.db"))) {
            // Runs the summarizer once for this chat; the "s" returned by the server is stored as
            // the session summary and read back below.
            MemorySummarizer.summarizeSession(prefs, store, sessions, sid, "close", null);
            assertEquals("s", store.getSessionSummary(sid).summary());
        } finally {
            server.stop(0);
        }
        // Exactly one request is made, and it must include the newest user line, so the cut
        // history keeps its end rather than its start.
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).contains("user: Now color the nodes by degree"), requests.get(0));
    }

    @Test
    void blobsStayWhenTheVersionListCannotBeRead() {
        // The last list holds code; "x = 1" produces the v1 blob for variable x, checked below.
        memory.recordTurn("chat1", "make x", "done", List.of(), List.of("x = 1"));
        Path blob = dir.resolve("blobs").resolve("chat1").resolve("x").resolve("v1.json");
        assertTrue(Files.exists(blob));
        // The database refuses the listing of version files, as a locked database would.
        ContextMemory.setConnectionProviderForTests(path -> {
            Connection real = DriverManager.getConnection("jdbc:sqlite:" + path.toAbsolutePath());
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("prepareStatement")
                            && String.valueOf(args[0]).startsWith("SELECT storage_uri FROM variable_versions")) {
                        throw new SQLException("database is locked");
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the underlying exception, so callers see the SQLException
                        // itself instead of the reflection wrapper.
                        throw e.getCause();
                    }
                });
        });
        try {
            memory.recordTurn("chat1", "make y", "done", List.of(), List.of("y = 2"));
        } finally {
            // Restored in finally, so the failing provider cannot reach later tests even if
            // recordTurn throws.
            ContextMemory.resetConnectionProviderForTests();
        }
        // After the failed listing, x's earlier blob is still kept and y's new blob is still
        // written.
        assertTrue(Files.exists(blob));
        assertTrue(Files.exists(dir.resolve("blobs").resolve("chat1").resolve("y").resolve("v1.json")));
    }
}
