package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cytoscape.cychat.internal.sandbox.python.ApprovalGate;
import org.cytoscape.cychat.internal.sandbox.python.PersistentPythonRunner;
import org.cytoscape.cychat.internal.sandbox.python.ScriptRunnerManager;

/**
 * Agent turn loop for an Ollama server's own chat API ({@code /api/chat}) with tool calling.
 */
public final class OllamaLoop extends ProviderLoopBase {

    private static final Logger LOG = Logger.getLogger(OllamaLoop.class.getName());
    private static final String DEFAULT_MODEL = "gemma4:31b";
    /** Sent as num_predict; a reply cut at it ends with done_reason "length". */
    private static final int MAX_TOKENS = 8192;
    /** Sent as num_ctx: the system prompt is long and Ollama's default context window is small. */
    private static final int CONTEXT_TOKENS = 32768;

    private final String apiKey;
    private final String model;
    private final String endpoint;
    /** The endpoint without any user:password@ part, for messages and cassette keys. */
    private final String safeEndpoint;

    /**
     * {@code ollamaBaseUrl} is the server root (e.g. http://127.0.0.1:11434); a URL that already
     * ends in /api or /api/chat is accepted too. The key may be empty: a local server needs none.
     */
    public OllamaLoop(String apiKey, String model, String ollamaBaseUrl, String cyrestBaseUrl,
                      ScriptRunnerManager runnerManager, Path workspaceRoot,
                      PersistentPythonRunner persistentRunner, ApprovalGate approvalGate) {
        super(cyrestBaseUrl, runnerManager, workspaceRoot, persistentRunner, approvalGate);
        this.apiKey = apiKey != null ? apiKey.trim() : "";
        this.model = model != null && !model.trim().isEmpty() ? model.trim() : DEFAULT_MODEL;
        this.endpoint = OllamaLlmClient.chatEndpoint(ollamaBaseUrl);
        this.safeEndpoint = ProviderHttpTransport.withoutUserInfo(endpoint);
    }

    // ── ProviderLoopBase hooks ───────────────────────────────────────────────

    @Override protected String providerLabel() { return "Ollama"; }
    @Override protected String modelLabel()    { return model; }

    /** Nothing to check: a local server needs no key, and an unusable URL fails as unreachable. */
    @Override
    protected void requireReadyOrThrow() {
    }

    @Override
    protected ObjectNode buildUserTurn(String userMessage) {
        return userMessageTurn(userMessage);
    }

    @Override
    protected String postLLM(ObjectNode payload, AgentObserver observer) throws Exception {
        // Streaming only with an observer, which receives the text deltas. Both paths return a
        // body of the non-streaming shape, so processRound handles either.
        if (observer != null) {
            payload.put("stream", true);
            return postStreaming(payload, observer);
        }
        return post(payload);
    }

    @Override
    protected long[] extractUsage(String responseBody) {
        try {
            JsonNode root = om.readTree(responseBody);
            return new long[]{ root.path("prompt_eval_count").asLong(0), root.path("eval_count").asLong(0) };
        } catch (Exception e) { return new long[]{0, 0}; }
    }

    @Override
    protected String extractServedModel(String responseBody) {
        try {
            return om.readTree(responseBody).path("model").asText("");
        } catch (Exception e) { return ""; }
    }

    @Override
    protected ObjectNode buildPayload(String sessionId) throws Exception {
        ObjectNode node = messagesPayload(model, AgentLoop.buildSystemPrompt(contextMemory, sessionId));
        // Ollama streams unless told not to; postLLM switches this on for the streaming path.
        node.put("stream", false);
        ObjectNode options = node.putObject("options");
        options.put("temperature", 0.2);
        options.put("num_predict", MAX_TOKENS);
        options.put("num_ctx", CONTEXT_TOKENS);
        return node;
    }

    @Override
    protected RoundOutcome processRound(String responseBody, String sessionId,
                                        LoopGovernor governor, TurnAccumulator turn) throws Exception {
        JsonNode root = om.readTree(responseBody);
        if (root.hasNonNull("error")) {
            throw new Exception("Ollama API error: " + OpenAiLoop.errorMessage(root, responseBody));
        }

        JsonNode message = root.path("message");
        String text = message.path("content").asText("");
        String doneReason = root.path("done_reason").asText("");

        ObjectNode assistantTurn = om.createObjectNode();
        assistantTurn.put("role", "assistant");
        assistantTurn.put("content", text);
        List<ProviderToolDispatcher.ToolCallEntry> entries = new ArrayList<>();
        JsonNode calls = message.path("tool_calls");
        if (calls.isArray() && calls.size() > 0) {
            ArrayNode cleanCalls = assistantTurn.putArray("tool_calls");
            for (JsonNode call : calls) {
                String name = call.path("function").path("name").asText("");
                JsonNode args = parseToolArguments(call.path("function").path("arguments"));
                ObjectNode fn = cleanCalls.addObject().putObject("function");
                fn.put("name", name);
                fn.set("arguments", args);
                entries.add(new ProviderToolDispatcher.ToolCallEntry(name, args));
            }
        }
        // Stored before any tool runs, so the tool turns below always follow their calls.
        history.add(assistantTurn);

        if (entries.isEmpty()) {
            if ("length".equals(doneReason) && !text.isEmpty()) {
                text = text + "\n\n[Response truncated due to token limit]";
            }
            return new RoundOutcome.Terminal(text);
        }

        List<String> results = toolDispatcher.dispatchAll(entries, turn, sessionId, governor);
        // Calls carry no ids, so results go back in call order, each naming its tool.
        for (int i = 0; i < entries.size(); i++) {
            ObjectNode toolTurn = om.createObjectNode();
            toolTurn.put("role", "tool");
            toolTurn.put("content", results.get(i));
            toolTurn.put("tool_name", calls.get(i).path("function").path("name").asText(""));
            history.add(toolTurn);
        }
        return new RoundOutcome.ToolRoundCompleted(entries, results);
    }

    /**
     * Runs one extra call without tools at a soft stop (Ollama has no tool_choice), so the model
     * answers in text.
     */
    @Override
    protected String runCheckpointTurn(LoopGovernor.StopReason reason, int turns,
                                       String sessionId, TurnAccumulator turn) {
        try {
            history.add(userMessageTurn(LoopGovernor.checkpointPrompt(reason, turns)));
            ObjectNode payload = buildPayload(sessionId);
            payload.remove("tools");
            long start = System.currentTimeMillis();
            String body = post(payload);
            turn.recordLlmCall(System.currentTimeMillis() - start);
            JsonNode root = om.readTree(body);
            // An API error, blank text or an exception all give the governor's stop message.
            if (root.hasNonNull("error")) return LoopGovernor.stopMessage(reason, turns);
            String text = root.path("message").path("content").asText("");
            return !text.isBlank() ? text : LoopGovernor.stopMessage(reason, turns);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Checkpoint turn failed", e);
            return LoopGovernor.stopMessage(reason, turns);
        }
    }

    // ── Ollama-specific helpers ──────────────────────────────────────────────

    private ProviderHttpTransport.RequestSpec spec(String body) {
        ProviderHttpTransport.RequestSpec.Builder b =
                ProviderHttpTransport.RequestSpec.builder("Ollama", endpoint, safeEndpoint, body);
        // A key is sent only when set (e.g. a server behind an authenticating proxy).
        if (!apiKey.isEmpty()) b.header("Authorization", "Bearer " + apiKey);
        return b.build();
    }

    private String post(ObjectNode payload) throws Exception {
        return ProviderHttpTransport.postJson(http, spec(om.writeValueAsString(payload))).body();
    }

    private String postStreaming(ObjectNode payload, AgentObserver observer) throws Exception {
        StringBuilder text = new StringBuilder();
        ArrayNode calls = om.createArrayNode();
        ObjectNode[] last = {null};
        JsonNode[] error = {null};

        // NDJSON: every line is one JSON object. Tool calls arrive whole; counts, model and
        // done_reason come on the done:true line.
        ProviderHttpTransport.postJsonStreaming(http, spec(om.writeValueAsString(payload)), line -> {
            if (line.isBlank()) return;
            try {
                JsonNode chunk = om.readTree(line);
                if (chunk.hasNonNull("error")) {
                    error[0] = chunk.get("error");
                    return;
                }
                JsonNode message = chunk.path("message");
                String piece = message.path("content").asText("");
                if (!piece.isEmpty()) {
                    text.append(piece);
                    observer.onStreamDelta(piece);
                }
                if (message.path("tool_calls").isArray()) {
                    for (JsonNode call : message.path("tool_calls")) calls.add(call);
                }
                if (chunk.path("done").asBoolean(false) && chunk.isObject()) last[0] = (ObjectNode) chunk;
            } catch (Exception e) {
                LOG.log(Level.FINE, "Skipping malformed Ollama stream line", e);
            }
        });

        // Rebuilds a non-streaming response so processRound, extractUsage and extractServedModel
        // read both paths the same way.
        ObjectNode response = om.createObjectNode();
        if (error[0] != null) response.set("error", error[0]);
        if (last[0] != null) {
            for (String field : List.of("model", "done_reason", "prompt_eval_count", "eval_count")) {
                if (last[0].has(field)) response.set(field, last[0].get(field));
            }
        }
        ObjectNode message = response.putObject("message");
        message.put("role", "assistant");
        message.put("content", text.toString());
        if (calls.size() > 0) message.set("tool_calls", calls);
        response.put("done", last[0] != null);
        return om.writeValueAsString(response);
    }
}
