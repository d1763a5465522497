package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cytoscape.cychat.internal.runtime.ConfigException;
import org.cytoscape.cychat.internal.sandbox.python.ApprovalGate;
import org.cytoscape.cychat.internal.sandbox.python.PersistentPythonRunner;
import org.cytoscape.cychat.internal.sandbox.python.ScriptRunnerManager;

/**
 * Agent turn loop for OpenAI chat completions with tool calling. OpenRouter, Mistral and
 * DeepSeek speak the same protocol and use this loop with their own chat-completions endpoint.
 */
public final class OpenAiLoop extends ProviderLoopBase {

    private static final Logger LOG = Logger.getLogger(OpenAiLoop.class.getName());
    private static final String DEFAULT_ENDPOINT = "https://api.openai.com/v1/chat/completions";
    /** Output cap for the compatible servers, sent as max_tokens. */
    private static final int MAX_TOKENS = 8192;
    /**
     * OpenAI's cap, sent as max_completion_tokens (its reasoning models reject max_tokens); it
     * also covers their hidden reasoning tokens, hence the larger value.
     */
    private static final int MAX_COMPLETION_TOKENS = 16384;

    private final String apiKey;
    private final String model;
    private final String endpoint;
    /** "OpenAI", "OpenRouter", "Mistral" or "DeepSeek", taken from the endpoint's host. */
    private final String label;
    // Rebuilt at the start of each turn (history.size() <= 1) and reused for the turn's later
    // rounds, so the prompt prefix stays the same and the provider can cache it.
    private String cachedSystemPrompt = null;
    /** Numbers the ids made up for tool calls that arrive without one. */
    private int madeUpIds = 0;

    /**
     * {@code endpoint} is a full chat-completions URL; null or blank means OpenAI's.
     */
    public OpenAiLoop(String apiKey, String model, String endpoint, String cyrestBaseUrl,
                      ScriptRunnerManager runnerManager, Path workspaceRoot,
                      PersistentPythonRunner persistentRunner, ApprovalGate approvalGate) {
        super(cyrestBaseUrl, runnerManager, workspaceRoot, persistentRunner, approvalGate);
        this.apiKey = apiKey != null ? apiKey.trim() : "";
        this.endpoint = endpoint != null && !endpoint.trim().isEmpty() ? endpoint.trim() : DEFAULT_ENDPOINT;
        this.label = labelFor(this.endpoint);
        this.model = model != null && !model.trim().isEmpty() ? model.trim() : defaultModel(label);
    }

    private static String labelFor(String endpoint) {
        String host;
        try {
            host = URI.create(endpoint).getHost();
        } catch (IllegalArgumentException e) {
            host = null;
        }
        host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        if (host.contains("openrouter")) return "OpenRouter";
        if (host.contains("mistral")) return "Mistral";
        if (host.contains("deepseek")) return "DeepSeek";
        return "OpenAI";
    }

    /** The same defaults AgentOrchestrator.resolveModel falls back to. */
    private static String defaultModel(String label) {
        switch (label) {
            case "OpenRouter": return "google/gemini-2.5-flash";
            case "Mistral":    return "mistral-large-latest";
            case "DeepSeek":   return "deepseek-pro";
            default:           return "gpt-5.5";
        }
    }

    // ── ProviderLoopBase hooks ───────────────────────────────────────────────

    @Override protected String providerLabel() { return label; }
    @Override protected String modelLabel()    { return model; }

    @Override
    protected void requireReadyOrThrow() throws ConfigException {
        if (!apiKey.isEmpty()) return;
        // The field is the preference id AgentSettings reads this provider's key from.
        String field;
        switch (label) {
            case "OpenRouter": field = "openrouterApiKey"; break;
            case "Mistral":    field = "mistralApiKey"; break;
            case "DeepSeek":   field = "deepseekApiKey"; break;
            default:           field = "apiKey";
        }
        throw new ConfigException(field, label + " API key is not set — open Settings and add your API key.");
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
            // Usage comes on a last chunk only when asked for; Mistral sends it unasked.
            if (!"Mistral".equals(label)) payload.putObject("stream_options").put("include_usage", true);
            return postStreaming(payload, observer);
        }
        return post(payload);
    }

    @Override
    protected long[] extractUsage(String responseBody) {
        try {
            JsonNode u = om.readTree(responseBody).path("usage");
            return new long[]{ u.path("prompt_tokens").asLong(0), u.path("completion_tokens").asLong(0) };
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
        if (history.size() <= 1 || cachedSystemPrompt == null) {
            cachedSystemPrompt = AgentLoop.buildSystemPrompt(contextMemory, sessionId);
        }
        ObjectNode node = messagesPayload(model, cachedSystemPrompt);
        node.put("tool_choice", "auto");
        if ("OpenAI".equals(label)) node.put("max_completion_tokens", MAX_COMPLETION_TOKENS);
        else node.put("max_tokens", MAX_TOKENS);
        return node;
    }

    @Override
    protected RoundOutcome processRound(String responseBody, String sessionId,
                                        LoopGovernor governor, TurnAccumulator turn) throws Exception {
        JsonNode root = om.readTree(responseBody);
        // OpenRouter can answer 200 with an error object instead of choices.
        if (root.hasNonNull("error")) throw new Exception(label + " API error: " + errorMessage(root, responseBody));

        JsonNode choice = root.path("choices").path(0);
        JsonNode message = choice.path("message");
        String text = contentText(message.path("content"));
        String finishReason = choice.path("finish_reason").isTextual() ? choice.path("finish_reason").asText() : "";

        // Only role, content and tool_calls go back into history; fields such as
        // reasoning_content, refusal or annotations are left out (some servers reject them as input).
        ObjectNode assistantTurn = om.createObjectNode();
        assistantTurn.put("role", "assistant");
        assistantTurn.put("content", text);
        List<String> ids = new ArrayList<>();
        List<ProviderToolDispatcher.ToolCallEntry> entries = new ArrayList<>();
        JsonNode calls = message.path("tool_calls");
        if (calls.isArray() && calls.size() > 0) {
            ArrayNode cleanCalls = assistantTurn.putArray("tool_calls");
            for (JsonNode call : calls) {
                String id = call.path("id").asText("");
                // A result must name the id of its call, so a call without one gets an id here,
                // written into the stored call too. Nine letters and digits suit every server.
                if (id.isBlank()) id = String.format("call%05d", ++madeUpIds % 100000);
                String name = call.path("function").path("name").asText("");
                JsonNode args = parseToolArguments(call.path("function").path("arguments"));
                ObjectNode clean = cleanCalls.addObject();
                clean.put("id", id);
                clean.put("type", "function");
                ObjectNode fn = clean.putObject("function");
                fn.put("name", name);
                fn.put("arguments", om.writeValueAsString(args));
                ids.add(id);
                entries.add(new ProviderToolDispatcher.ToolCallEntry(name, args));
            }
        }
        // Stored before any tool runs, so the tool turns below always follow their call.
        history.add(assistantTurn);

        if (entries.isEmpty()) {
            if ("length".equals(finishReason) && !text.isEmpty()) {
                text = text + "\n\n[Response truncated due to token limit]";
            }
            return new RoundOutcome.Terminal(text);
        }

        List<String> results = toolDispatcher.dispatchAll(entries, turn, sessionId, governor);
        // One tool turn per call, in call order, each naming its call's id.
        for (int i = 0; i < entries.size(); i++) {
            ObjectNode toolTurn = om.createObjectNode();
            toolTurn.put("role", "tool");
            toolTurn.put("tool_call_id", ids.get(i));
            toolTurn.put("content", results.get(i));
            history.add(toolTurn);
        }
        return new RoundOutcome.ToolRoundCompleted(entries, results);
    }

    /** Runs one extra call with tool_choice "none" at a soft stop, so the model answers in text. */
    @Override
    protected String runCheckpointTurn(LoopGovernor.StopReason reason, int turns,
                                       String sessionId, TurnAccumulator turn) {
        try {
            history.add(userMessageTurn(LoopGovernor.checkpointPrompt(reason, turns)));
            ObjectNode payload = buildPayload(sessionId);
            payload.put("tool_choice", "none");
            long start = System.currentTimeMillis();
            String body = post(payload);
            turn.recordLlmCall(System.currentTimeMillis() - start);
            JsonNode root = om.readTree(body);
            // An API error, blank text or an exception all give the governor's stop message.
            if (root.hasNonNull("error")) return LoopGovernor.stopMessage(reason, turns);
            String text = contentText(root.path("choices").path(0).path("message").path("content"));
            return !text.isBlank() ? text : LoopGovernor.stopMessage(reason, turns);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Checkpoint turn failed", e);
            return LoopGovernor.stopMessage(reason, turns);
        }
    }

    // ── OpenAI-specific helpers ─────────────────────────────────────────────

    private ProviderHttpTransport.RequestSpec spec(String body) {
        return ProviderHttpTransport.RequestSpec.builder(label, endpoint, endpoint, body)
                .header("Authorization", "Bearer " + apiKey)
                .build();
    }

    private String post(ObjectNode payload) throws Exception {
        return ProviderHttpTransport.postJson(http, spec(om.writeValueAsString(payload))).body();
    }

    private String postStreaming(ObjectNode payload, AgentObserver observer) throws Exception {
        StringBuilder text = new StringBuilder();
        // Tool calls arrive in pieces keyed by index: id and name once, arguments in fragments.
        Map<Integer, ObjectNode> callsByIndex = new TreeMap<>();
        String[] finishReason = {""};
        String[] servedModel = {""};
        JsonNode[] usage = {null};
        JsonNode[] error = {null};

        ProviderHttpTransport.postJsonStreaming(http, spec(om.writeValueAsString(payload)), line -> {
            // Only SSE data lines carry chunks; comment lines (": OPENROUTER PROCESSING") and blank
            // lines are skipped.
            if (!line.startsWith("data:")) return;
            String data = line.substring(5).trim();
            if (data.isEmpty() || data.equals("[DONE]")) return;
            try {
                JsonNode chunk = om.readTree(data);
                if (chunk.hasNonNull("error")) {
                    error[0] = chunk.get("error");
                    return;
                }
                if (chunk.path("model").isTextual()) servedModel[0] = chunk.path("model").asText();
                if (chunk.path("usage").isObject()) usage[0] = chunk.get("usage");
                JsonNode choice = chunk.path("choices").path(0);
                if (choice.path("finish_reason").isTextual()) finishReason[0] = choice.path("finish_reason").asText();
                JsonNode delta = choice.path("delta");
                String piece = contentText(delta.path("content"));
                if (!piece.isEmpty()) {
                    text.append(piece);
                    observer.onStreamDelta(piece);
                }
                JsonNode calls = delta.path("tool_calls");
                if (!calls.isArray()) return;
                for (JsonNode call : calls) {
                    // A call without an index is taken as a whole call of its own.
                    int index = call.has("index") ? call.path("index").asInt() : callsByIndex.size();
                    ObjectNode acc = callsByIndex.computeIfAbsent(index, k -> {
                        ObjectNode c = om.createObjectNode();
                        c.put("id", "");
                        c.put("type", "function");
                        c.putObject("function").put("name", "").put("arguments", "");
                        return c;
                    });
                    if (!call.path("id").asText("").isEmpty()) acc.put("id", call.path("id").asText());
                    JsonNode fn = call.path("function");
                    ObjectNode accFn = (ObjectNode) acc.get("function");
                    if (!fn.path("name").asText("").isEmpty()) accFn.put("name", fn.path("name").asText());
                    JsonNode args = fn.path("arguments");
                    if (args.isTextual()) {
                        accFn.put("arguments", accFn.path("arguments").asText("") + args.asText());
                    } else if (args.isObject()) {
                        accFn.put("arguments", args.toString());
                    }
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "Skipping malformed " + label + " stream chunk", e);
            }
        });

        // Rebuilds a non-streaming response so processRound, extractUsage and extractServedModel
        // read both paths the same way.
        ObjectNode response = om.createObjectNode();
        if (error[0] != null) response.set("error", error[0]);
        response.put("model", servedModel[0]);
        ObjectNode choice = response.putArray("choices").addObject();
        ObjectNode message = choice.putObject("message");
        message.put("role", "assistant");
        message.put("content", text.toString());
        if (!callsByIndex.isEmpty()) {
            ArrayNode calls = message.putArray("tool_calls");
            for (ObjectNode call : callsByIndex.values()) calls.add(call);
        }
        choice.put("finish_reason", finishReason[0]);
        if (usage[0] != null) response.set("usage", usage[0]);
        return om.writeValueAsString(response);
    }

    /** Content is a string, null, or (Mistral) an array of parts whose text parts are joined. */
    private static String contentText(JsonNode content) {
        if (content == null || content.isNull() || content.isMissingNode()) return "";
        if (content.isTextual()) return content.asText();
        StringBuilder sb = new StringBuilder();
        if (content.isArray()) {
            for (JsonNode part : content) {
                if (part.isTextual()) sb.append(part.asText());
                else if ("text".equals(part.path("type").asText())) sb.append(part.path("text").asText(""));
            }
        }
        return sb.toString();
    }

    /** The text of an {@code error} that is a string or an object with a message; OllamaLoop uses it too. */
    static String errorMessage(JsonNode root, String responseBody) {
        JsonNode error = root.path("error");
        if (error.isTextual()) return error.asText();
        return error.path("message").asText(responseBody);
    }
}
