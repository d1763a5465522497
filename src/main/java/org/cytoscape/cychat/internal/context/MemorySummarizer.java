/*
 * Uses the configured language model to distill chat history into a session summary and into
 * correction, preference and fact entries, which it writes through MemoryService. summarizeSession
 * replays the whole transcript and also rewrites the summary, while updateFromTurn and
 * applyTurnExtraction look at one exchange and only add entries. Both paths send one user message
 * with a fixed system prompt and strip any code fence or surrounding prose with sanitizeJson. They
 * then parse the reply with Jackson and turn each non-blank array item into its own entry, tagged
 * with a small metadata JSON holding the reason and the session id.
 */
package org.cytoscape.cychat.internal.context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cytoscape.cychat.internal.provider.AgentObserver;
import org.cytoscape.cychat.internal.provider.LLMClient;
import org.cytoscape.cychat.internal.provider.LLMMessage;
import org.cytoscape.cychat.internal.provider.LLMResponse;
import org.cytoscape.cychat.internal.provider.LlmClientFactory;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.session.SessionService;

/**
 * Summarizer that updates session summary + durable long-term memories.
 */
public final class MemorySummarizer {

    /**
     * Character budget for the transcript sent to the model; collectTranscript keeps only the last
     * this many characters.
     */
    private static final int MAX_TEXT_CHARS = 12000;
    private static final Logger LOG = Logger.getLogger(MemorySummarizer.class.getName());

    private MemorySummarizer() {
    }

    /**
     * Summarize session content and persist summary + long-term entries.
     *
     * @param prefs current preferences
     * @param memoryService memory service
     * @param sessionService session service (for history replay)
     * @param sessionId session id
     * @param reason reason for summarization
     * @param observer optional observer for status output
     */
    public static void summarizeSession(
            final AppPreferences prefs,
            final MemoryService memoryService,
            final SessionService sessionService,
            final String sessionId,
            final String reason,
            final AgentObserver observer) {
        // Null services or a null session id end the call quietly; reason and observer may be null
        // and fall back to defaults.
        if (prefs == null || memoryService == null || sessionService == null || sessionId == null) {
            return;
        }
        try {
            // A non-null string from validateAgent describes an unusable agent setup;
            // summarization is then skipped and only logged at FINE level, without telling the
            // observer.
            final String configError = LlmClientFactory.validateAgent(prefs);
            if (configError != null) {
                LOG.fine("Skipping memory summarization for session " + sessionId + ": " + configError);
                return;
            }
            final String transcript = collectTranscript(sessionService, sessionId);
            if (transcript.isEmpty()) {
                LOG.fine("Skipping memory summarization for session " + sessionId + ": empty transcript");
                return;
            }
            // The previous summary is sent to the model so it can extend it instead of starting
            // over, and it is reused if the reply has no usable summary.
            final SessionSummary prior = memoryService.getSessionSummary(sessionId);
            final String priorSummary = prior != null ? prior.summary() : null;

            final LLMClient client = LlmClientFactory.fromAgentPreferences(prefs);
            final ObjectMapper om = new ObjectMapper();
            final String systemPrompt = buildSystemPrompt();
            final String userPrompt = buildUserPrompt(priorSummary, transcript, reason);
            final List<LLMMessage> messages = Arrays.asList(
                    new LLMMessage("user", userPrompt));
            final LLMResponse response = client.generate(systemPrompt, messages);
            // A reply that is still not valid JSON after sanitizing makes readTree throw, which
            // lands in the catch below with nothing stored.
            final String json = sanitizeJson(response.content());
            final JsonNode root = om.readTree(json);
            // path returns a missing node instead of null, so an absent or non-string key yields
            // the empty default and triggers the fallback.
            String newSummary = root.path("session_summary").asText("");
            if (newSummary == null || newSummary.trim().isEmpty()) {
                newSummary = priorSummary != null ? priorSummary : "";
            }
            // The summary is written before any long-term entry, so a failure in a later add
            // leaves the new summary and the earlier entries stored; it is upserted even when both
            // the reply and the prior summary are empty.
            memoryService.upsertSessionSummary(new SessionSummary(sessionId, newSummary, Instant.now()));

            final List<String> corrections = readStringArray(root.get("corrections"));
            final List<String> preferences = readStringArray(root.get("preferences"));
            final List<String> facts = readStringArray(root.get("facts"));
            // LinkedHashMap keeps reason before sessionId in the serialized JSON; the same string
            // is shared by every entry of this run.
            final Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("reason", reason != null ? reason : "unknown");
            meta.put("sessionId", sessionId);
            final String metadataJson = om.writeValueAsString(meta);
            for (final String item : corrections) {
                addLongTerm(memoryService, "correction", item, metadataJson, sessionId);
            }
            for (final String item : preferences) {
                addLongTerm(memoryService, "preference", item, metadataJson, sessionId);
            }
            for (final String item : facts) {
                addLongTerm(memoryService, "fact", item, metadataJson, sessionId);
            }
            // The summary is also kept as a long-term entry of type session_summary, which
            // renderForPrompt in MemoryService lists under no heading; when the model gave none,
            // the prior summary is what gets stored here.
            if (newSummary != null && !newSummary.trim().isEmpty()) {
                addLongTerm(memoryService, "session_summary", newSummary, metadataJson, sessionId);
            }
            if (observer != null) {
                observer.onMessage("System", "Memory summary updated for chat " + sessionId);
            }
        } catch (Exception ex) {
            // Any failure, from the model call through JSON parsing to a database write, is logged
            // and reported but never rethrown, so a chat turn is not broken by memory upkeep.
            LOG.log(
                    Level.WARNING,
                    "Memory summarization failed for session "
                            + sessionId
                            + "; continuing without summary update",
                    ex);
            if (observer != null) {
                observer.onMessage("System", "Memory summary unavailable right now. Chat will continue without updating long-term memory.");
            }
        }
    }

    /**
     * Incrementally extract corrections/preferences/facts from a single user-assistant
     * exchange and persist them as they happen, without regenerating the session summary.
     *
     * <p>Silent (no user message); failures are only logged.
     *
     * @param prefs current preferences
     * @param memoryService memory service
     * @param sessionId current session id
     * @param userText user message for this turn
     * @param assistantText assistant response for this turn
     */
    public static void updateFromTurn(
            final AppPreferences prefs,
            final MemoryService memoryService,
            final String sessionId,
            final String userText,
            final String assistantText) {
        // Texts may be null here; applyTurnExtraction decides whether there is anything to send.
        if (prefs == null || memoryService == null || sessionId == null) {
            return;
        }
        try {
            final String configError = LlmClientFactory.validateAgent(prefs);
            if (configError != null) {
                return;
            }
            final LLMClient client = LlmClientFactory.fromAgentPreferences(prefs);
            applyTurnExtraction(client, memoryService, sessionId, userText, assistantText);
        } catch (Exception ex) {
            LOG.log(Level.FINE, "Incremental memory update failed for session " + sessionId, ex);
        }
    }

    /**
     * Turn-level extraction core with an injectable client and memory service.
     * Does nothing when both texts are blank.
     *
     * @return number of long-term entries written
     */
    public static int applyTurnExtraction(
            final LLMClient client,
            final MemoryService memoryService,
            final String sessionId,
            final String userText,
            final String assistantText) throws Exception {
        // Both texts blank means no model call at all, and 0 is returned.
        if ((userText == null || userText.isBlank())
                && (assistantText == null || assistantText.isBlank())) {
            return 0;
        }
        final ObjectMapper om = new ObjectMapper();
        final LLMResponse response = client.generate(
                buildTurnSystemPrompt(),
                Arrays.asList(new LLMMessage("user", buildTurnUserPrompt(userText, assistantText))));
        final JsonNode root = om.readTree(sanitizeJson(response.content()));
        final Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("reason", "turn");
        meta.put("sessionId", sessionId);
        final String metadataJson = om.writeValueAsString(meta);
        // Counts each item handed to addLongTerm; readStringArray already dropped blank items, so
        // this equals the entries written. For example {"corrections":["a"],"facts":["b"," "]}
        // gives 2.
        int stored = 0;
        for (final String item : readStringArray(root.get("corrections"))) {
            addLongTerm(memoryService, "correction", item, metadataJson, sessionId);
            stored++;
        }
        for (final String item : readStringArray(root.get("preferences"))) {
            addLongTerm(memoryService, "preference", item, metadataJson, sessionId);
            stored++;
        }
        for (final String item : readStringArray(root.get("facts"))) {
            addLongTerm(memoryService, "fact", item, metadataJson, sessionId);
            stored++;
        }
        return stored;
    }

    private static String buildTurnSystemPrompt() {
        return "You maintain long-term memory for a CyChat user.\n"
                + "Given a single user and assistant exchange, return compact JSON with:\n"
                + "corrections (array of strings), preferences (array), facts (array).\n"
                + "Include only NEW, stable items worth remembering across sessions, namely a correction the user made, a preference they stated, or a durable fact.\n"
                + "Most turns contain nothing new, return empty arrays then.\n"
                + "Do NOT include secrets, API keys, or transient details.\n";
    }

    /**
     * Produces two labeled lines, such as "user: hi" then "assistant: hello", with null text sent
     * as empty.
     */
    private static String buildTurnUserPrompt(final String userText, final String assistantText) {
        final StringBuilder sb = new StringBuilder();
        sb.append("user: ").append(userText == null ? "" : userText.trim()).append("\n");
        sb.append("assistant: ").append(assistantText == null ? "" : assistantText.trim());
        return sb.toString();
    }

    private static String collectTranscript(final SessionService sessionService, final String sessionId) {
        final StringBuilder sb = new StringBuilder();
        // Each replayed message becomes a line like "user: text"; blank messages are skipped and a
        // null role is written as note.
        sessionService.replayChatHistory(sessionId, (role, text) -> {
            if (text == null || text.isBlank()) {
                return;
            }
            final String safeRole = role == null ? "note" : role;
            sb.append(safeRole).append(": ").append(text.trim()).append('\n');
        });
        String joined = sb.toString();
        // The most recent messages are kept: a longer history loses its oldest part.
        if (joined.length() > MAX_TEXT_CHARS) {
            // For a 15000-character transcript this keeps characters 3000 to 14999.
            joined = joined.substring(joined.length() - MAX_TEXT_CHARS);
        }
        // The cut can start mid-line; the trim removes only surrounding whitespace.
        return joined.trim();
    }

    private static void addLongTerm(
            final MemoryService memoryService,
            final String type,
            final String content,
            final String metadataJson,
            final String sessionId) throws Exception {
        // Items from readStringArray are already trimmed and non-blank, but the session summary
        // path passes raw text, so both checks are needed.
        if (content == null) {
            return;
        }
        final String trimmed = content.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        // Every call gets a fresh random id and the current timestamp, so repeating the same
        // content across turns or runs creates separate entries rather than updating one.
        final LongTermMemoryEntry entry = new LongTermMemoryEntry(
                UUID.randomUUID().toString(),
                type,
                trimmed,
                metadataJson,
                sessionId,
                Instant.now());
        memoryService.addLongTerm(entry);
    }

    private static String buildSystemPrompt() {
        return "You maintain long-term memory for a CyChat user.\n"
                + "Given a prior summary and new chat turns, return compact JSON with:\n"
                + "session_summary (string), corrections (array of strings), preferences (array), facts (array).\n"
                + "Focus on stable facts and clarifications that prevent future misunderstandings.\n"
                + "Do NOT include secrets, API keys, or transient details.\n"
                + "If nothing new, keep arrays empty and keep summary concise.\n";
    }

    /**
     * Example with no prior summary and reason "close": "Reason: close", then "Prior summary:
     * (none)", a blank line, and "New chat turns:" followed by the transcript.
     */
    private static String buildUserPrompt(final String priorSummary, final String transcript, final String reason) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Reason: ").append(reason == null ? "unknown" : reason).append("\n");
        if (priorSummary != null && !priorSummary.trim().isEmpty()) {
            sb.append("Prior summary:\n").append(priorSummary.trim()).append("\n\n");
        } else {
            sb.append("Prior summary: (none)\n\n");
        }
        sb.append("New chat turns:\n").append(transcript);
        return sb.toString();
    }

    private static List<String> readStringArray(final JsonNode node) {
        final List<String> out = new ArrayList<>();
        // A missing key or a non-array value yields an empty list, so the caller loops zero times
        // instead of failing.
        if (node == null || !node.isArray()) {
            return out;
        }
        for (JsonNode item : node) {
            if (item == null || item.isNull()) {
                continue;
            }
            // Non-text scalars such as numbers keep their text form; nested arrays or objects give
            // empty text and are dropped.
            final String text = item.asText("");
            if (!text.trim().isEmpty()) {
                out.add(text.trim());
            }
        }
        return out;
    }

    private static String sanitizeJson(final String content) {
        // Null content becomes an empty object, which parses to no summary and no arrays.
        if (content == null) {
            return "{}";
        }
        String trimmed = content.trim();
        // A reply wrapped in a code fence loses its opening fence line, such as ```json, and
        // everything from the last ``` onward.
        if (trimmed.startsWith("```")) {
            final int firstLineEnd = trimmed.indexOf('\n');
            if (firstLineEnd > 0) {
                String body = trimmed.substring(firstLineEnd + 1);
                final int closing = body.lastIndexOf("```");
                if (closing >= 0) {
                    body = body.substring(0, closing);
                }
                trimmed = body.trim();
            }
        }
        // Keeps the span from the first { to the last }, so prose around the object is cut: Here:
        // {"facts":[]} done becomes {"facts":[]}. Without such a span the text is returned as is
        // and parsing decides.
        final int start = trimmed.indexOf('{');
        final int end = trimmed.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return trimmed.substring(start, end + 1).trim();
        }
        return trimmed;
    }
}
