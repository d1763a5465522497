/*
 * Runs a chat turn against the Gemini generateContent API and keeps answering the model's function
 * calls until it replies with text alone. buildPayload wraps the shared history with the system
 * prompt, the tool declarations and the generation settings. postLLM sends that payload, using the
 * streaming endpoint when an observer is present. processRound parses the reply and appends the
 * model turn to history. When the model asked for tools, processRound also appends a user turn of
 * functionResponse parts, so the next buildPayload resends the whole exchange. The streaming path
 * rebuilds a response shaped like the non-streaming one, so processRound, extractUsage and
 * extractServedModel parse both paths the same way.
 */
package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cytoscape.cychat.internal.runtime.ConfigException;
import org.cytoscape.cychat.internal.sandbox.python.ApprovalGate;
import org.cytoscape.cychat.internal.sandbox.python.PersistentPythonRunner;
import org.cytoscape.cychat.internal.sandbox.python.ScriptRunnerManager;

/**
 * Agent turn loop for Google Gemini with multi-round function calling.
 */
public final class GeminiLoop extends ProviderLoopBase {

    private static final Logger LOG = Logger.getLogger(GeminiLoop.class.getName());
    private static final String DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com/v1beta";
    private static final String DEFAULT_MODEL = "gemini-2.5-flash";
    private static final int MAX_TOKENS = 8192;

    /**
     * Trimmed, and set to an empty string rather than null, so requireReadyOrThrow can test it
     * with isEmpty alone; it goes into the request header exactly as stored.
     */
    private final String apiKey;
    /**
     * Trimmed model id; a null or blank argument gives DEFAULT_MODEL, so the endpoint path always
     * has a model segment.
     */
    private final String model;
    private final String baseUrl;

    /**
     * The public constructors pass a null base URL override, so DEFAULT_BASE_URL is used; where
     * they are not given, the persistent runner is null and the gate is
     * ApprovalGate.ALWAYS_APPROVE.
     */
    public GeminiLoop(String apiKey, String model, String cyrestBaseUrl,
                      ScriptRunnerManager runnerManager, Path workspaceRoot) {
        this(apiKey, model, null, cyrestBaseUrl, runnerManager, workspaceRoot, null, ApprovalGate.ALWAYS_APPROVE);
    }

    public GeminiLoop(String apiKey, String model, String cyrestBaseUrl,
                      ScriptRunnerManager runnerManager, Path workspaceRoot,
                      PersistentPythonRunner persistentRunner) {
        this(apiKey, model, null, cyrestBaseUrl, runnerManager, workspaceRoot, persistentRunner, ApprovalGate.ALWAYS_APPROVE);
    }

    public GeminiLoop(String apiKey, String model, String cyrestBaseUrl,
                      ScriptRunnerManager runnerManager, Path workspaceRoot,
                      PersistentPythonRunner persistentRunner, ApprovalGate approvalGate) {
        this(apiKey, model, null, cyrestBaseUrl, runnerManager, workspaceRoot, persistentRunner, approvalGate);
    }

    /**
     * Package-private constructor that accepts an explicit base URL override.
     */
    GeminiLoop(String apiKey, String model, String baseUrlOverride,
               String cyrestBaseUrl, ScriptRunnerManager runnerManager, Path workspaceRoot) {
        this(apiKey, model, baseUrlOverride, cyrestBaseUrl, runnerManager, workspaceRoot, null, ApprovalGate.ALWAYS_APPROVE);
    }

    GeminiLoop(String apiKey, String model, String baseUrlOverride,
               String cyrestBaseUrl, ScriptRunnerManager runnerManager, Path workspaceRoot,
               PersistentPythonRunner persistentRunner) {
        this(apiKey, model, baseUrlOverride, cyrestBaseUrl, runnerManager, workspaceRoot, persistentRunner, ApprovalGate.ALWAYS_APPROVE);
    }

    /**
     * Every other constructor delegates here; for example, a model of "  " becomes DEFAULT_MODEL
     * and an override of " " becomes DEFAULT_BASE_URL.
     */
    GeminiLoop(String apiKey, String model, String baseUrlOverride,
               String cyrestBaseUrl, ScriptRunnerManager runnerManager, Path workspaceRoot,
               PersistentPythonRunner persistentRunner, ApprovalGate approvalGate) {
        super(cyrestBaseUrl, runnerManager, workspaceRoot, persistentRunner, approvalGate);
        this.apiKey = apiKey != null ? apiKey.trim() : "";
        this.model = model == null || model.trim().isEmpty() ? DEFAULT_MODEL : model.trim();
        this.baseUrl = (baseUrlOverride != null && !baseUrlOverride.trim().isEmpty())
                ? baseUrlOverride.trim() : DEFAULT_BASE_URL;
    }

    @Override protected String providerLabel() { return "Gemini"; }
    @Override protected String modelLabel() { return model; }

    @Override
    protected void requireReadyOrThrow() throws ConfigException {
        // A missing or whitespace-only key fails here with a ConfigException that names the
        // geminiApiKey setting.
        if (apiKey.isEmpty()) {
            throw new ConfigException("geminiApiKey",
                    "Gemini API key is not set — open Settings and add your Gemini API key.");
        }
    }

    // ── provider hooks ────────────────────────────────────────────────────

    @Override protected ObjectNode buildUserTurn(String userMessage) { return userTurn(userMessage); }

    @Override
    protected String postLLM(ObjectNode payload, AgentObserver observer) throws Exception {
        // With no observer the call is one blocking request; with one, text deltas reach the
        // observer as they arrive and a rebuilt full body is returned.
        return observer != null ? postToGeminiStreaming(payload, observer) : postToGemini(payload);
    }

    @Override
    protected long[] extractUsage(String responseBody) {
        // Returns {prompt tokens, output tokens}; a missing field counts as 0 and an unparsable
        // body gives {0, 0} rather than failing the turn.
        try {
            JsonNode u = om.readTree(responseBody).path("usageMetadata");
            return new long[] {
                    u.path("promptTokenCount").asLong(0),
                    u.path("candidatesTokenCount").asLong(0) };
        } catch (Exception e) { return new long[] { 0, 0 }; }
    }

    @Override
    protected String extractServedModel(String responseBody) {
        try {
            // Returns an empty string when modelVersion is absent or the body cannot be parsed;
            // the rebuilt streaming body carries no modelVersion, so that path always gets an
            // empty string.
            return om.readTree(responseBody).path("modelVersion").asText("");
        } catch (Exception e) { return ""; }
    }

    @Override
    protected RoundOutcome processRound(String responseBody, String sessionId,
                                        LoopGovernor governor, TurnAccumulator turn) throws Exception {
        JsonNode root = om.readTree(responseBody);
        // An error object ends the turn with an exception carrying its message, or the whole raw
        // body when no message field exists.
        if (root.has("error")) {
            String msg = root.path("error").path("message").asText(responseBody);
            throw new Exception("Gemini API error: " + msg);
        }

        // Only the first candidate is read; if candidates is missing, every path below yields a
        // missing node, so the text is empty, there are no calls and the round ends as
        // Terminal("").
        JsonNode candidate = root.path("candidates").path(0);
        String finishReason = candidate.path("finishReason").asText("");
        // Blocked responses throw instead of returning partial text.
        if ("SAFETY".equals(finishReason) || "RECITATION".equals(finishReason)) {
            throw new Exception("Gemini blocked this response (reason: " + finishReason
                    + "). Try rephrasing your request.");
        }
        JsonNode parts = candidate.path("content").path("parts");
        String text = extractText(parts);
        List<FunctionCall> calls = extractFunctionCalls(parts);
        // The truncation note is added only to a text-only answer; a reply that also holds calls
        // goes on to the tool round unchanged.
        if ("MAX_TOKENS".equals(finishReason) && calls.isEmpty() && !text.isEmpty()) {
            text = text + "\n\n[Response truncated due to token limit]";
        }

        // Append the model turn to history as a raw node
        ObjectNode modelTurn = om.createObjectNode();
        modelTurn.put("role", "model");
        // The raw parts are kept, including the functionCall parts, so the next request shows the
        // model its own calls right before the matching functionResponse turn.
        modelTurn.set("parts", parts);
        history.add(modelTurn);

        if (calls.isEmpty()) return new RoundOutcome.Terminal(text);

        List<ProviderToolDispatcher.ToolCallEntry> entries = new ArrayList<>(calls.size());
        for (FunctionCall fc : calls) entries.add(new ProviderToolDispatcher.ToolCallEntry(fc.name, fc.args));
        // The results come back as a list that the loop below reads by index, pairing
        // results.get(i) with calls.get(i), so both must stay in call order.
        List<String> results = toolDispatcher.dispatchAll(entries, turn, sessionId, governor);

        ArrayNode responseParts = om.createArrayNode();
        for (int i = 0; i < calls.size(); i++) {
            // Each result is wrapped as {"name": call name, "response": {"content": result}}
            // inside a functionResponse part.
            ObjectNode respBody = om.createObjectNode(); respBody.put("content", results.get(i));
            ObjectNode fr = om.createObjectNode();
            fr.put("name", calls.get(i).name); fr.set("response", respBody);
            ObjectNode frPart = om.createObjectNode(); frPart.set("functionResponse", fr);
            responseParts.add(frPart);
        }
        ObjectNode respTurn = om.createObjectNode();
        // All function responses of the round go into one user-role turn that follows the model
        // turn in history.
        respTurn.put("role", "user"); respTurn.set("parts", responseParts);
        history.add(respTurn);
        return new RoundOutcome.ToolRoundCompleted(entries, results);
    }

    @Override
    protected ObjectNode buildPayload(String sessionId) throws Exception {
        ObjectNode node = om.createObjectNode();

        // The system prompt is rebuilt on every payload from contextMemory and the session id, so
        // it is never stored in history.
        ObjectNode sysPart = om.createObjectNode(); sysPart.put("text", AgentLoop.buildSystemPrompt(contextMemory, sessionId));
        ArrayNode sysParts = om.createArrayNode(); sysParts.add(sysPart);
        ObjectNode sysInstr = om.createObjectNode(); sysInstr.set("parts", sysParts);
        node.set("systemInstruction", sysInstr);

        // The declarations are nested as tools: [{functionDeclarations: [...]}].
        ArrayNode decls = ToolCatalog.gemini(om);
        ObjectNode toolObj = om.createObjectNode(); toolObj.set("functionDeclarations", decls);
        ArrayNode toolsArr = om.createArrayNode(); toolsArr.add(toolObj);
        node.set("tools", toolsArr);

        ObjectNode genConf = om.createObjectNode();
        // Output is capped at MAX_TOKENS (8192), with temperature 0.2 and topP 0.8.
        genConf.put("maxOutputTokens", MAX_TOKENS);
        genConf.put("temperature", 0.2);
        genConf.put("topP", 0.8);
        node.set("generationConfig", genConf);

        ArrayNode contents = om.createArrayNode();
        // The full history is resent on every round, so the request grows with each tool round.
        for (ObjectNode turn : history) contents.add(turn);
        node.set("contents", contents);

        return node;
    }

    private String postToGemini(ObjectNode payload) throws Exception {
        String body = om.writeValueAsString(payload);
        // For the default model this is baseUrl + "/models/gemini-2.5-flash:generateContent"; the
        // key travels in the x-goog-api-key header, so the URL holds no key and the same string is
        // passed for both endpoint arguments.
        String endpoint = baseUrl + "/models/" + model + ":generateContent";
        return ProviderHttpTransport.postJson(http,
                ProviderHttpTransport.RequestSpec.builder("Gemini",
                        endpoint,
                        endpoint,
                        body)
                .header("x-goog-api-key", apiKey)
                .build()).body();
    }

    private String postToGeminiStreaming(ObjectNode payload, AgentObserver observer) throws Exception {
        String body = om.writeValueAsString(payload);
        // alt=sse asks for server-sent events, with one JSON chunk per data line.
        String endpoint = baseUrl + "/models/" + model + ":streamGenerateContent?alt=sse";

        // Accumulate streamed chunks
        ArrayNode[] allParts = { om.createArrayNode() }; // accumulate parts array
        // The one-element arrays act as mutable holders, because the lambda below cannot reassign
        // captured locals.
        String[] lastFinishReason = { "" };
        StringBuilder[] textAccum = { new StringBuilder() };
        long[] promptTokens = { 0L };
        long[] candidatesTokens = { 0L };
        JsonNode[] error = { null };

        ProviderHttpTransport.postJsonStreaming(http,
                ProviderHttpTransport.RequestSpec.builder("Gemini",
                        endpoint,
                        endpoint,
                        body)
                .header("x-goog-api-key", apiKey)
                .build(),
                line -> {
            // Gemini SSE: each data line is a complete JSON response chunk
            if (!line.startsWith("data: ")) return;
            // substring(6) drops the "data: " prefix; lines without that prefix, such as blank
            // separators, were already skipped.
            String data = line.substring(6).trim();
            if (data.isEmpty() || data.equals("[DONE]")) return;

            try {
                JsonNode chunk = om.readTree(data);
                // An in-stream error chunk is kept for the rebuilt response, so processRound
                // throws for it as for an error response.
                if (chunk.has("error")) {
                    error[0] = chunk.get("error");
                    return;
                }
                // Accumulate usage metadata if present
                JsonNode usage = chunk.path("usageMetadata");
                if (!usage.isMissingNode()) {
                    // The current value is the fallback, so a chunk that lacks a field keeps the
                    // earlier count, and the last reported count wins.
                    promptTokens[0] = usage.path("promptTokenCount").asLong(promptTokens[0]);
                    candidatesTokens[0] = usage.path("candidatesTokenCount").asLong(candidatesTokens[0]);
                }

                JsonNode candidate = chunk.path("candidates").path(0);

                // Capture finish reason (Gemini-specific final chunk signal)
                String fr = candidate.path("finishReason").asText("");
                // Only a non-empty reason overwrites, so the last reason seen in the stream is the
                // one kept.
                if (!fr.isEmpty()) lastFinishReason[0] = fr;

                // Walk parts — Gemini may emit text and functionCall in the same chunk.
                JsonNode parts = candidate.path("content").path("parts");
                if (parts != null && parts.isArray()) {
                    for (JsonNode part : parts) {
                        // Text is gathered into one buffer and forwarded at once. functionCall
                        // parts are deep-copied, so the kept part does not share nodes with the
                        // chunk tree. Any other part type is dropped.
                        if (part.has("text")) {
                            String text = part.path("text").asText("");
                            if (!text.isEmpty()) {
                                textAccum[0].append(text);
                                observer.onStreamDelta(text);
                            }
                        } else if (part.has("functionCall")) {
                            allParts[0].add(part.deepCopy());
                        }
                    }
                }
            } catch (Exception parseErr) {
                // A malformed chunk is logged at FINE and skipped, and the rest of the stream is
                // still read.
                LOG.log(java.util.logging.Level.FINE, "Failed to parse Gemini streaming chunk", parseErr);
            }
        });

        // Reconstruct a complete response JSON (same shape as non-streaming)
        // so processRound() can parse it unchanged; accumulated text goes first.
        if (textAccum[0].length() > 0) {
            // The streamed text becomes a single text part placed before the call parts; for
            // example, chunks "Hel" and "lo" plus one call give [{text:"Hello"},
            // {functionCall...}].
            ObjectNode textPart = om.createObjectNode();
            textPart.put("text", textAccum[0].toString());
            ArrayNode finalParts = om.createArrayNode();
            finalParts.add(textPart);
            for (JsonNode p : allParts[0]) finalParts.add(p);
            allParts[0] = finalParts;
        }

        ObjectNode content = om.createObjectNode();
        content.put("role", "model");
        content.set("parts", allParts[0]);

        ObjectNode candidateObj = om.createObjectNode();
        candidateObj.set("content", content);
        // The finishReason is omitted when none arrived, so processRound reads it as an empty
        // string.
        if (!lastFinishReason[0].isEmpty()) candidateObj.put("finishReason", lastFinishReason[0]);

        ArrayNode candidates = om.createArrayNode();
        candidates.add(candidateObj);

        ObjectNode response = om.createObjectNode();
        // An in-stream error is set next to the candidates; processRound checks for error first,
        // so it throws before reading them.
        if (error[0] != null) response.set("error", error[0]);
        response.set("candidates", candidates);
        // Usage is always written, with 0 when no chunk reported it.
        ObjectNode usageOut = response.putObject("usageMetadata");
        usageOut.put("promptTokenCount", promptTokens[0]);
        usageOut.put("candidatesTokenCount", candidatesTokens[0]);

        return om.writeValueAsString(response);
    }

    /**
     * Trims each text part, skips empty ones and joins the rest with newlines; parts [" a ",
     * functionCall, "", "b"] give "a\nb".
     */
    private static String extractText(JsonNode parts) {
        if (parts == null || !parts.isArray()) return "";
        StringBuilder sb = new StringBuilder();
        for (JsonNode part : parts) {
            if (part.has("text")) {
                String t = part.path("text").asText("").trim();
                if (!t.isEmpty()) { if (sb.length() > 0) sb.append("\n"); sb.append(t); }
            }
        }
        return sb.toString().trim();
    }

    /**
     * Collects every functionCall part in order; a call without a name gets the name "".
     */
    private List<FunctionCall> extractFunctionCalls(JsonNode parts) {
        List<FunctionCall> calls = new ArrayList<>();
        if (parts == null || !parts.isArray()) return calls;
        for (JsonNode part : parts) {
            if (part.has("functionCall")) {
                JsonNode fc = part.path("functionCall");
                String name = fc.path("name").asText("");
                JsonNode args = fc.path("args");
                calls.add(new FunctionCall(name, args != null ? args : om.createObjectNode()));
            }
        }
        return calls;
    }

    /**
     * Builds {role:"user", parts:[{text}]}, the same shape used for both user messages and
     * checkpoint prompts.
     */
    private ObjectNode userTurn(String text) {
        ObjectNode part = om.createObjectNode(); part.put("text", text);
        ArrayNode parts = om.createArrayNode(); parts.add(part);
        ObjectNode turn = om.createObjectNode(); turn.put("role", "user"); turn.set("parts", parts);
        return turn;
    }

    static List<String> toolNames() { return ProviderToolDispatcher.toolNames(); }

    /** Runs one extra tools-disabled Gemini turn at a safe stop. */
    @Override
    protected String runCheckpointTurn(LoopGovernor.StopReason reason, int turns,
                                       String sessionId, TurnAccumulator turn) {
        try {
            // The checkpoint prompt is added to history and stays there after this method returns;
            // the model's reply is not added.
            history.add(userTurn(LoopGovernor.checkpointPrompt(reason, turns)));
            ObjectNode payload = buildPayload(sessionId);
            ObjectNode toolConfig = om.createObjectNode();
            // Mode NONE stops the model from calling tools, so it has to answer in text.
            toolConfig.putObject("functionCallingConfig").put("mode", "NONE");
            payload.set("toolConfig", toolConfig);
            long start = System.currentTimeMillis();
            // This request never streams, even when an observer exists; its elapsed time is still
            // recorded on the turn.
            String body = postToGemini(payload);
            turn.recordLlmCall(System.currentTimeMillis() - start);
            JsonNode root = om.readTree(body);
            // An API error, a blank reply or any exception all fall back to the governor's fixed
            // stop message, so this method never throws.
            if (root.has("error")) {
                return LoopGovernor.stopMessage(reason, turns);
            }
            JsonNode parts = root.path("candidates").path(0).path("content").path("parts");
            String text = extractText(parts);
            return text != null && !text.isBlank() ? text : LoopGovernor.stopMessage(reason, turns);
        } catch (Exception e) {
            LOG.log(java.util.logging.Level.FINE, "Checkpoint turn failed", e);
            return LoopGovernor.stopMessage(reason, turns);
        }
    }

    /**
     * Holds one parsed call; the name is never null, and args is the raw node from the reply.
     */
    private static final class FunctionCall {
        final String name;
        final JsonNode args;
        FunctionCall(String name, JsonNode args) { this.name = name != null ? name : ""; this.args = args; }
    }
}
