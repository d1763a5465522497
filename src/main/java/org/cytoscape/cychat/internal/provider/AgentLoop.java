/*
 * Drives the Anthropic side of the tool-calling agent loop: the base class calls these hooks to
 * check readiness, wrap user messages, build each request payload, post it, and turn each response
 * into either a final answer or a completed tool round. Conversation state lives in the inherited
 * history list, which processRound extends with the assistant turn and a matching tool-result turn
 * so the next buildPayload resends the full exchange. When an observer is given, responses are
 * streamed and reassembled into the same JSON shape as a non-streamed body, so processRound,
 * extractUsage and extractServedModel parse both paths alike. The system prompt is cached per turn
 * so the prompt prefix stays stable between rounds.
 */
package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cytoscape.cychat.internal.context.ContextMemory;
import org.cytoscape.cychat.internal.context.PromptLoader;
import org.cytoscape.cychat.internal.runtime.ConfigException;
import org.cytoscape.cychat.internal.sandbox.python.ApprovalGate;
import org.cytoscape.cychat.internal.sandbox.python.PersistentPythonRunner;
import org.cytoscape.cychat.internal.sandbox.python.ScriptRunnerManager;

/**
 * Multi-turn tool loop for the Anthropic tool-calling API.
 */
public final class AgentLoop extends ProviderLoopBase {

    private static final Logger LOG = Logger.getLogger(AgentLoop.class.getName());
    private static final String ANTHROPIC_ENDPOINT = "https://api.anthropic.com/v1/messages";
    private static final String ANTHROPIC_VERSION = "2023-06-01";
    // Output token cap per round when thinking is not required.
    private static final int MAX_TOKENS = 8192;
    private static final int THINKING_MAX_TOKENS = 16000;
    private static final String THINKING_EFFORT = "high";

    /**
     * Fills the prompt template with session context from the context memory, or with three empty
     * sections when no memory is attached; any exception from either step yields the fixed
     * fallback prompt instead of failing the request.
     */
    static String buildSystemPrompt(ContextMemory cm, String sessionId) {
        try {
            Map<String,String> ctx = cm != null ? cm.buildSystemContext(sessionId) : Map.of("discoveryContext","","errorPatterns","","sessionMemory","");
            return PromptLoader.buildSystemPrompt(
                ctx.getOrDefault("discoveryContext",""),
                ctx.getOrDefault("errorPatterns",""),
                ctx.getOrDefault("sessionMemory",""));
        } catch (Exception e) {
            return FALLBACK_SYSTEM_PROMPT;
        }
    }
    /**
     * Context-free prompt built once at class load with all three sections empty.
     */
    static final String SYSTEM_PROMPT = loadStaticPrompt();
    /**
     * Cost weights applied to cache-write and cache-read prompt tokens in the streaming path only;
     * the non-streaming usage count is not weighted.
     */
    private static final double CACHE_WRITE_MULTIPLIER = 1.25;
    private static final double CACHE_READ_MULTIPLIER = 0.10;

    private static String loadStaticPrompt() {
        try {
            return PromptLoader.buildSystemPrompt("","","");
        } catch (Exception e) {
            return FALLBACK_SYSTEM_PROMPT;
        }
    }

    /**
     * Used whenever the prompt template cannot be built, both for the static prompt and for
     * per-session prompts.
     */
    private static final String FALLBACK_SYSTEM_PROMPT =
        "You are a Cytoscape automation agent.\n"
      + "You have exactly one tool: run_python.\n"
      + "Always start with py4cytoscape (import py4cytoscape as p4c).\n"
      + "Use print() to return values. Execute immediately for read operations.\n"
      + "Never invent or simulate results.";

    private final String apiKey;
    private final String model;
    // Cached system prompt — rebuilt at the start of each turn (history.size() <= 1),
    // reused for intra-turn rounds so the prompt prefix stays cacheable.
    private String cachedSystemPrompt = null;

    public AgentLoop(String apiKey, String model, String cyrestBaseUrl,
                     ScriptRunnerManager runnerManager, Path workspaceRoot) {
        this(apiKey, model, cyrestBaseUrl, runnerManager, workspaceRoot, null, ApprovalGate.ALWAYS_APPROVE);
    }

    public AgentLoop(String apiKey, String model, String cyrestBaseUrl,
                     ScriptRunnerManager runnerManager, Path workspaceRoot,
                     PersistentPythonRunner persistentRunner) {
        this(apiKey, model, cyrestBaseUrl, runnerManager, workspaceRoot, persistentRunner, ApprovalGate.ALWAYS_APPROVE);
    }

    public AgentLoop(String apiKey, String model, String cyrestBaseUrl,
                     ScriptRunnerManager runnerManager, Path workspaceRoot,
                     PersistentPythonRunner persistentRunner,
                     ApprovalGate approvalGate) {
        super(cyrestBaseUrl, runnerManager, workspaceRoot, persistentRunner, approvalGate);
        // A null key becomes empty and surrounding whitespace is trimmed, so a whitespace-only key
        // also counts as unset in requireReadyOrThrow.
        this.apiKey = apiKey != null ? apiKey.trim() : "";
        // A null or blank model name falls back to the built-in default, so model is never empty
        // and is what modelLabel reports.
        this.model  = model  != null && !model.trim().isEmpty() ? model.trim() : "claude-sonnet-4-6";
    }

    // ── ProviderLoopBase hooks ───────────────────────────────────────────────

    @Override protected String providerLabel() { return "Anthropic"; }
    @Override protected String modelLabel()    { return model; }

    @Override
    protected void requireReadyOrThrow() throws ConfigException {
        // Fails before any request is sent, telling the user which setting to fill in.
        if (apiKey.isEmpty())
            throw new ConfigException("apiKey", "Anthropic API key is not set — open Settings and add your API key.");
    }

    @Override
    protected ObjectNode buildUserTurn(String userMessage) {
        ObjectNode userTurn = om.createObjectNode();
        userTurn.put("role", "user");
        // A null message is sent as empty content rather than omitted, so the turn always carries
        // a content field.
        userTurn.put("content", userMessage == null ? "" : userMessage);
        return userTurn;
    }

    @Override
    protected String postLLM(ObjectNode payload, AgentObserver observer) throws Exception {
        // Streaming is chosen only when an observer exists, which is why the streaming callback
        // can call the observer without a null check; the payload is mutated in place to add the
        // stream flag.
        if (observer != null) {
            payload.put("stream", true);
            return postToAnthropicStreaming(payload, observer);
        }
        return postToAnthropic(payload);
    }

    @Override
    protected long[] extractUsage(String responseBody) {
        try {
            // A missing usage object reads as zero for both counts, and an unparseable body also
            // returns zeros instead of throwing.
            JsonNode u = om.readTree(responseBody).path("usage");
            return new long[]{ u.path("input_tokens").asLong(0), u.path("output_tokens").asLong(0) };
        } catch (Exception e) { return new long[]{0, 0}; }
    }

    @Override
    protected String extractServedModel(String responseBody) {
        try {
            return om.readTree(responseBody).path("model").asText("");
        } catch (Exception e) { return ""; }
    }

    @Override
    protected ProviderLoopBase.RoundOutcome processRound(String responseBody, String sessionId,
            LoopGovernor governor, TurnAccumulator turn) throws Exception {
        JsonNode root = om.readTree(responseBody);
        // An error object in the body aborts the round; the whole body is used as the message when
        // the error has no message text.
        if (root.has("error")) {
            String errMsg = root.path("error").path("message").asText(responseBody);
            throw new Exception("Anthropic API error: " + errMsg);
        }

        // A missing stop reason is treated as a normal end, so the round finishes with whatever
        // text is present.
        String stopReason = root.path("stop_reason").asText("end_turn");
        JsonNode contentArr = root.path("content");

        ObjectNode assistantTurn = om.createObjectNode();
        assistantTurn.put("role", "assistant");
        assistantTurn.set("content", contentArr);
        // The assistant turn is recorded before any tool runs, so the tool-result turn added below
        // follows the assistant turn whose tool_use ids it answers.
        history.add(assistantTurn);

        if (!"tool_use".equals(stopReason)) {
            return new ProviderLoopBase.RoundOutcome.Terminal(extractText(contentArr));
        }

        List<JsonNode> toolUseBlocks = new ArrayList<>();
        for (JsonNode block : contentArr) {
            if ("tool_use".equals(block.path("type").asText()))
                toolUseBlocks.add(block);
        }
        // A tool_use stop reason with no tool_use blocks still ends the turn with the text,
        // instead of sending an empty result turn.
        if (toolUseBlocks.isEmpty()) {
            return new ProviderLoopBase.RoundOutcome.Terminal(extractText(contentArr));
        }

        List<ProviderToolDispatcher.ToolCallEntry> entries = new ArrayList<>(toolUseBlocks.size());
        for (JsonNode block : toolUseBlocks)
            entries.add(new ProviderToolDispatcher.ToolCallEntry(
                block.path("name").asText(), block.path("input")));

        // Results are paired with blocks by position below, so dispatchAll must return one result
        // per entry in the same order.
        List<String> results = toolDispatcher.dispatchAll(entries, turn, sessionId, governor);

        ArrayNode toolResults = om.createArrayNode();
        for (int i = 0; i < toolUseBlocks.size(); i++) {
            ObjectNode tr = om.createObjectNode();
            tr.put("type", "tool_result");
            // Each result carries the id of the block it answers; the API matches results to calls
            // by this id, not by order.
            tr.put("tool_use_id", toolUseBlocks.get(i).path("id").asText());
            tr.put("content", results.get(i));
            toolResults.add(tr);
        }
        ObjectNode toolResultTurn = om.createObjectNode();
        // Tool results go back under the user role, keeping the history alternating assistant and
        // user turns.
        toolResultTurn.put("role", "user");
        toolResultTurn.set("content", toolResults);
        history.add(toolResultTurn);

        return new ProviderLoopBase.RoundOutcome.ToolRoundCompleted(entries, results);
    }

    // ── Anthropic-specific helpers ───────────────────────────────────────────

    private String postToAnthropic(ObjectNode payload) throws Exception {
        String body = om.writeValueAsString(payload);
        return ProviderHttpTransport.postJson(http, ProviderHttpTransport.RequestSpec
                .builder("Anthropic", ANTHROPIC_ENDPOINT, ANTHROPIC_ENDPOINT, body)
                .header("x-api-key", apiKey)
                .header("anthropic-version", ANTHROPIC_VERSION)
                .header("anthropic-beta", "prompt-caching-2024-07-31")
                .build())
            .body();
    }

    private String postToAnthropicStreaming(ObjectNode payload, AgentObserver observer)
            throws Exception {
        String body = om.writeValueAsString(payload);
        // Single-element arrays let the streaming lambda update these accumulators, since captured
        // locals must be effectively final.
        StringBuilder[] textAccum      = {new StringBuilder()};
        StringBuilder[] thinkingAccum  = {new StringBuilder()};
        StringBuilder[] signatureAccum = {new StringBuilder()};
        ObjectNode[] currentBlock      = new ObjectNode[1];
        ArrayNode[] contentBlocks      = {om.createArrayNode()};
        String[] stopReason            = {"end_turn"};
        // Tool input arrives as JSON fragments keyed by content block index; fragments are
        // concatenated until that block stops and only then parsed.
        Map<Integer, StringBuilder> inputJsonByIndex = new LinkedHashMap<>();
        long[] inputTokens  = {0};
        long[] outputTokens = {0};
        double[] effectivePromptTokens = {0.0};
        JsonNode[] error = {null};

        ProviderHttpTransport.postJsonStreaming(http, ProviderHttpTransport.RequestSpec
                .builder("Anthropic", ANTHROPIC_ENDPOINT, ANTHROPIC_ENDPOINT, body)
                .header("x-api-key", apiKey)
                .header("anthropic-version", ANTHROPIC_VERSION)
                .header("anthropic-beta", "prompt-caching-2024-07-31")
                .build(), line -> {
            // Only server-sent event data lines carry JSON; event-name lines and blank separators
            // are ignored here.
            if (!line.startsWith("data: ")) return;
            String data = line.substring(6).trim();
            if (data.equals("[DONE]") || data.isEmpty()) return;
            try {
                JsonNode event = om.readTree(data);
                String type = event.path("type").asText("");
                switch (type) {
                    // message_start resets every accumulator so a new message in the same stream
                    // does not inherit blocks or partial tool input from an earlier one.
                    case "message_start": {
                        // Fresh accumulators for a new message.
                        textAccum[0] = new StringBuilder();
                        thinkingAccum[0] = new StringBuilder();
                        signatureAccum[0] = new StringBuilder();
                        contentBlocks[0] = om.createArrayNode();
                        inputJsonByIndex.clear();
                        JsonNode startUsage = event.path("message").path("usage");
                        inputTokens[0]  = startUsage.path("input_tokens").asLong(0);
                        outputTokens[0] = startUsage.path("output_tokens").asLong(0);
                        long cacheWrite = startUsage.path("cache_creation_input_tokens").asLong(0);
                        long cacheRead = startUsage.path("cache_read_input_tokens").asLong(0);
                        // Cache writes are weighted at 1.25x and cache reads at 0.1x.
                        effectivePromptTokens[0] = inputTokens[0]
                                + cacheWrite * CACHE_WRITE_MULTIPLIER
                                + cacheRead * CACHE_READ_MULTIPLIER;
                        LOG.info(() -> "Anthropic cache: input=" + inputTokens[0]
                                + " cache_write=" + cacheWrite
                                + " cache_read=" + cacheRead
                                + " output=" + outputTokens[0]);
                        break;
                    }
                    case "content_block_start":
                        // The start event supplies the block skeleton (type, id, name); its text,
                        // thinking, signature or input is filled in when the block stops.
                        currentBlock[0] = event.path("content_block").deepCopy();
                        textAccum[0] = new StringBuilder();
                        thinkingAccum[0] = new StringBuilder();
                        signatureAccum[0] = new StringBuilder();
                        break;
                    case "content_block_delta": {
                        JsonNode delta = event.path("delta");
                        // Only text deltas are forwarded to the observer; thinking and signature
                        // deltas are accumulated silently.
                        if ("text_delta".equals(delta.path("type").asText())) {
                            String text = delta.path("text").asText("");
                            textAccum[0].append(text);
                            observer.onStreamDelta(text);
                        } else if ("thinking_delta".equals(delta.path("type").asText())) {
                            thinkingAccum[0].append(delta.path("thinking").asText(""));
                        } else if ("signature_delta".equals(delta.path("type").asText())) {
                            signatureAccum[0].append(delta.path("signature").asText(""));
                        } else if ("input_json_delta".equals(delta.path("type").asText())) {
                            // Fragments without a valid index or with empty text are dropped, so
                            // an index of -1 never enters the map.
                            int index = event.path("index").asInt(-1);
                            String partialJson = delta.path("partial_json").asText("");
                            if (index >= 0 && !partialJson.isEmpty()) {
                                inputJsonByIndex
                                    .computeIfAbsent(index, ignored -> new StringBuilder())
                                    .append(partialJson);
                            }
                        }
                        break;
                    }
                    case "content_block_stop":
                        if (currentBlock[0] != null) {
                            int index = event.path("index").asInt(-1);
                            // The stop event finalises the open block according to its type,
                            // writing the accumulated text, thinking or parsed input into the
                            // skeleton.
                            if ("text".equals(currentBlock[0].path("type").asText())) {
                                currentBlock[0].put("text", textAccum[0].toString());
                            } else if ("thinking".equals(currentBlock[0].path("type").asText())) {
                                // Omit the signature field entirely if no signature arrived.
                                currentBlock[0].put("thinking", thinkingAccum[0].toString());
                                if (signatureAccum[0].length() > 0) {
                                    currentBlock[0].put("signature", signatureAccum[0].toString());
                                }
                            } else if ("tool_use".equals(currentBlock[0].path("type").asText())
                                    && index >= 0) {
                                // Removing the entry keeps the map limited to blocks still open.
                                StringBuilder inputJson = inputJsonByIndex.remove(index);
                                if (inputJson != null && inputJson.length() > 0) {
                                    try {
                                        // If the joined fragments do not parse, the block keeps
                                        // whatever input the start event carried and the failure
                                        // is only logged.
                                        currentBlock[0].set("input", om.readTree(inputJson.toString()));
                                    } catch (Exception parseError) {
                                        LOG.log(Level.WARNING,
                                                "Failed to reconstruct Anthropic streamed tool input JSON",
                                                parseError);
                                    }
                                }
                            }
                            // Blocks are appended in the order they stop, forming the content
                            // array that processRound reads.
                            contentBlocks[0].add(currentBlock[0]);
                            currentBlock[0] = null;
                        }
                        break;
                    case "message_delta": {
                        // An empty stop reason leaves the previous value, so end_turn remains the
                        // default when none is sent.
                        String sr = event.path("delta").path("stop_reason").asText("");
                        if (!sr.isEmpty()) stopReason[0] = sr;
                        // Final output_tokens arrive on message_delta.
                        long mdOut = event.path("usage").path("output_tokens").asLong(-1);
                        if (mdOut >= 0) outputTokens[0] = mdOut;
                        break;
                    }
                    case "error":
                        // An error event (for example overloaded_error) fails the round like an
                        // error response does.
                        error[0] = event.path("error");
                        break;
                }
            } catch (Exception e) {
                // A malformed event is skipped and later events still apply, so one bad line does
                // not fail the whole stream.
                LOG.log(Level.FINE, "Skipping malformed Anthropic stream event", e);
            }
        });

        // Rebuilds a body shaped like a non-streamed response, so processRound raises the same
        // error on an error event and extractUsage reads the same fields.
        ObjectNode response = om.createObjectNode();
        if (error[0] != null) response.set("error", error[0]);
        response.put("stop_reason", stopReason[0]);
        response.set("content", contentBlocks[0]);
        ObjectNode usage = response.putObject("usage");
        // input_tokens reports the cache-weighted prompt token count.
        usage.put("input_tokens",  Math.round(effectivePromptTokens[0]));
        usage.put("output_tokens", outputTokens[0]);
        return om.writeValueAsString(response);
    }

    @Override
    protected ObjectNode buildPayload(String sessionId) throws Exception {
        ObjectNode node = om.createObjectNode();
        node.put("model", model);
        // Models that need thinking get a larger output cap plus adaptive thinking at high effort;
        // all others get the smaller cap and no thinking settings.
        boolean thinkingRequired = requiresThinking(model);
        node.put("max_tokens", thinkingRequired ? THINKING_MAX_TOKENS : MAX_TOKENS);
        if (thinkingRequired) {
            node.putObject("thinking").put("type", "adaptive");
            node.putObject("output_config").put("effort", THINKING_EFFORT);
        }

        // Build the system prompt once per turn (history.size() <= 1 means fresh turn)
        // and reuse it for intra-turn rounds so the cached prompt prefix stays stable.
        // history.size() <= 1 means only the new user message is present, so the prompt is rebuilt
        // once per turn. The null check covers the first call on an instance that already has
        // history.
        if (history.size() <= 1 || cachedSystemPrompt == null) {
            cachedSystemPrompt = buildSystemPrompt(contextMemory, sessionId);
        }

        // System prompt — block-style with cache_control so Anthropic can
        // reuse it across intra-turn agent rounds.
        ArrayNode systemArray = node.putArray("system");
        ObjectNode sysBlock = om.createObjectNode();
        sysBlock.put("type", "text");
        sysBlock.put("text", cachedSystemPrompt);
        // Marking the system block as ephemeral cache lets later rounds in the same turn reuse the
        // prompt prefix at the cheaper cache-read rate.
        sysBlock.putObject("cache_control").put("type", "ephemeral");
        systemArray.add(sysBlock);

        // Tool schema — mark the LAST tool with cache_control. Anthropic caches
        // everything from top-of-prompt through the last cacheable block.
        ArrayNode merged = ToolCatalog.anthropic(om);
        // Requires the catalog to hold at least one tool; the marker on the last tool makes the
        // cached prefix cover the system prompt and every tool schema.
        ObjectNode lastTool = (ObjectNode) merged.get(merged.size() - 1);
        lastTool.putObject("cache_control").put("type", "ephemeral");
        node.set("tools", merged);

        ArrayNode msgs = om.createArrayNode();
        // The full history is resent on every round, including assistant turns with tool_use
        // blocks and their matching tool-result turns.
        for (ObjectNode turn : history) msgs.add(turn);
        node.set("messages", msgs);
        return node;
    }

    private static boolean requiresThinking(String model) {
        // Matched case-insensitively anywhere in the model name.
        if (model != null && model.toLowerCase().contains("fable")) return true;
        return false;
    }

    /**
     * Joins non-empty text blocks with newlines and trims the result, skipping tool_use and
     * thinking blocks; plain string content is returned unchanged, and any other shape gives an
     * empty string.
     */
    private static String extractText(JsonNode contentArr) {
        if (contentArr == null) return "";
        StringBuilder sb = new StringBuilder();
        if (contentArr.isArray()) {
            for (JsonNode block : contentArr) {
                if ("text".equals(block.path("type").asText())) {
                    String t = block.path("text").asText("");
                    if (!t.isEmpty()) { if (sb.length() > 0) sb.append("\n"); sb.append(t); }
                }
            }
        } else if (contentArr.isTextual())
            return contentArr.asText("");
        return sb.toString().trim();
    }

    /**
     * Delegates to the shared dispatcher so the names match the tools it can actually run.
     */
    public static List<String> toolNames() {
        return ProviderToolDispatcher.toolNames();
    }

    /**
     * Anthropic checkpoint: send one final call with tool_choice="none"
     * so the assistant must respond with text only.
     */
    @Override
    protected String runCheckpointTurn(LoopGovernor.StopReason reason, int turns, String sessionId, TurnAccumulator turn) {
        // Any failure, whether building, posting or parsing, falls back to the governor's stop
        // message, so the checkpoint never throws.
        try {
            ObjectNode userTurn = om.createObjectNode();
            userTurn.put("role", "user");
            userTurn.put("content", LoopGovernor.checkpointPrompt(reason, turns));
            // The checkpoint prompt stays in history; because history then holds more than one
            // turn, buildPayload reuses the cached system prompt.
            history.add(userTurn);
            ObjectNode payload = buildPayload(sessionId);
            // Forcing tool_choice to none means the reply can only be text, so no further tool
            // round can start from this call.
            payload.set("tool_choice", om.createObjectNode().put("type", "none"));
            long start = System.currentTimeMillis();
            // Always posts without streaming, so no observer deltas are sent for the checkpoint
            // reply.
            String responseBody = postToAnthropic(payload);
            turn.recordLlmCall(System.currentTimeMillis() - start);
            JsonNode root = om.readTree(responseBody);
            if (root.has("error")) return LoopGovernor.stopMessage(reason, turns);
            String text = extractText(root.path("content"));
            // An empty or blank reply falls back to the governor's stop message, so the user
            // always receives some text.
            return text != null && !text.isBlank() ? text : LoopGovernor.stopMessage(reason, turns);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Checkpoint turn failed", e);
            return LoopGovernor.stopMessage(reason, turns);
        }
    }
}
