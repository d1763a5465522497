/*
 * Runs the shared chat loop for the provider-specific subclasses. chat scans and sanitizes the
 * user message and appends it to history. It then repeats a cycle: build a payload, post it to the
 * model, and hand the response to processRound. The cycle ends when a subclass returns terminal
 * text or the LoopGovernor stops the loop. Rate-limited HTTP failures pause and retry the same
 * round instead of failing. The history list, the mapper and the partial trace/code fields are
 * shared with subclasses and are reset by prepareChat at the start of each chat. The dispatcher
 * built in the constructor reports progress back through capturePartialState.
 */
package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpClient;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.cytoscape.cychat.internal.context.ContextMemory;
import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.runtime.CyRestConfig;
import org.cytoscape.cychat.internal.sandbox.python.ApprovalGate;
import org.cytoscape.cychat.internal.sandbox.python.PersistentPythonRunner;
import org.cytoscape.cychat.internal.sandbox.python.ScriptRunnerManager;
import org.cytoscape.cychat.internal.session.RunPythonTraceEvent;

public abstract class ProviderLoopBase implements ProviderLoop {
  private static final Logger LOG = Logger.getLogger(ProviderLoopBase.class.getName());

  /**
   * Terminal ends chat with its text as the final answer. ToolRoundCompleted carries the round's
   * tool calls and their results, which chat hands to governor.recordTurn before looping again.
   */
  public sealed interface RoundOutcome permits RoundOutcome.Terminal, RoundOutcome.ToolRoundCompleted {
    record Terminal(String text) implements RoundOutcome {}

    record ToolRoundCompleted(List<ProviderToolDispatcher.ToolCallEntry> entries, List<String> results)
        implements RoundOutcome {}
  }

  /**
   * Turns of the current exchange only, since prepareChat clears it at the start of every chat;
   * messagesPayload sends them after the system prompt.
   */
  protected final List<ObjectNode> history = new ArrayList<>();

  /**
   * Both fields are only ever replaced by a new list, never changed in place, so volatile is
   * enough for another thread calling the getters to see the latest snapshot.
   */
  protected volatile List<RunPythonTraceEvent> partialTraceEvents = Collections.emptyList();
  protected volatile List<String> partialSuccessfulCode = Collections.emptyList();

  protected final ObjectMapper om = new ObjectMapper();
  protected final HttpClient http = ProviderHttpTransport.newHttpClient();
  protected final String cyrestBaseUrl;
  protected final ContextMemory contextMemory;
  protected final ProviderToolDispatcher toolDispatcher;

  protected ProviderLoopBase(
      String cyrestBaseUrl,
      ScriptRunnerManager runnerManager,
      Path workspaceRoot,
      PersistentPythonRunner persistentRunner,
      ApprovalGate approvalGate) {
    // The normalized URL is stored and also handed to the dispatcher, so both use the same base.
    this.cyrestBaseUrl = CyRestConfig.normalizeBaseUrl(cyrestBaseUrl);
    this.contextMemory = new ContextMemory(AppPaths.getContextDbPath());
    // A null approvalGate falls back to ALWAYS_APPROVE so the dispatcher always has a gate;
    // capturePartialState is passed as the progress callback.
    this.toolDispatcher =
        new ProviderToolDispatcher(
            runnerManager,
            workspaceRoot,
            this.cyrestBaseUrl,
            contextMemory,
            this::capturePartialState,
            persistentRunner,
            approvalGate != null ? approvalGate : ApprovalGate.ALWAYS_APPROVE);
  }

  public final LoopResult chat(String userMessage, String sessionId) throws Exception {
    return chat(userMessage, sessionId, null);
  }

  @Override
  public final LoopResult chat(String userMessage, String sessionId, AgentObserver observer) throws Exception {
    // Readiness is checked before prepareChat, so a failed check leaves the previous history and
    // partial state as they were.
    requireReadyOrThrow();
    prepareChat(observer);
    PromptGuard.Result inputGuard = PromptGuard.scan(userMessage);
    if (inputGuard.flagged()) logGuardFindings("input", inputGuard, observer);
    // The sanitized text, not the raw message, goes into history; flagged findings are only logged
    // and do not block the turn.
    history.add(buildUserTurn(inputGuard.sanitized()));

    TurnAccumulator turn = new TurnAccumulator();
    LoopGovernor governor =
        new LoopGovernor(
            LoopGovernor.DEFAULT_SOFT_CAP,
            LoopGovernor.DEFAULT_HARD_CAP,
            loopWallClockBudgetMs());
    // Counts back-to-back rate-limit pauses; it is reset after any successful call, so backoff
    // only grows across consecutive failures.
    int rateLimitPauseCount = 0;

    while (true) {
      // Checked before every model call: a soft stop asks the subclass for a checkpoint answer, a
      // hard stop returns a fixed message.
      LoopGovernor.StopReason stopReason = governor.shouldStop();
      if (stopReason != null) {
        String finalText =
            LoopGovernor.isSoftStop(stopReason)
                ? runCheckpointTurn(stopReason, governor.getTurnCount(), sessionId, turn)
                : LoopGovernor.stopMessage(stopReason, governor.getTurnCount());
        return turn.toResult(finalText);
      }

      // Rebuilt from the current history on every pass, including the retry after a rate-limit
      // pause.
      ObjectNode payload = buildPayload(sessionId);
      String responseBody;
      try {
        long llmStart = System.currentTimeMillis();
        notifyActivity(observer, AgentObserver.Activity.CALLING_LLM, providerLabel() + " " + modelLabel());
        responseBody = postLLM(payload, observer);
        turn.recordLlmCall(System.currentTimeMillis() - llmStart);
        long[] usage = extractUsage(responseBody);
        // The default extractUsage returns two zeros, which pass this check but add nothing; null
        // or wrong-length arrays are skipped.
        if (usage != null && usage.length == 2) turn.addUsage(usage[0], usage[1]);
        turn.recordServedModel(extractServedModel(responseBody));
        rateLimitPauseCount = 0;
      } catch (ProviderHttpException failure) {
        // True only for a rate-limited failure after sleeping; continue rechecks the governor and
        // rebuilds the payload without recording a governor turn, while other HTTP failures are
        // rethrown.
        if (ProviderRateLimitPauseSupport.pauseIfNeeded(
            failure, providerLabel(), observer, turn.successfulCodeCount(), rateLimitPauseCount)) {
          rateLimitPauseCount++;
          continue;
        }
        throw failure;
      }

      RoundOutcome outcome = processRound(responseBody, sessionId, governor, turn);
      // The output scan only logs; the terminal text is returned unchanged even when flagged.
      if (outcome instanceof RoundOutcome.Terminal terminal) {
        PromptGuard.Result outputGuard = PromptGuard.scan(terminal.text());
        if (outputGuard.flagged()) logGuardFindings("output", outputGuard, observer);
        return turn.toResult(terminal.text());
      }
      RoundOutcome.ToolRoundCompleted completed = (RoundOutcome.ToolRoundCompleted) outcome;
      // Only rounds that ran tools reach the governor, together with the running count of
      // successful code executions.
      governor.recordTurn(completed.entries(), completed.results(), turn.successfulCodeCount());
    }
  }

  /**
   * Findings are joined as "category (detail)" and sent both to the log and to the observer's
   * debug channel.
   */
  private void logGuardFindings(String direction, PromptGuard.Result result, AgentObserver observer) {
    String summary =
        result.findings().stream().map(f -> f.category() + " (" + f.detail() + ")").collect(Collectors.joining(", "));
    LOG.warning(() -> "PromptGuard " + direction + " findings [" + summary + "]");
    if (observer != null) observer.onMessage("debug", "PROMPT_GUARD " + direction + " " + summary);
  }

  protected long[] extractUsage(String responseBody) {
    return new long[2];
  }

  protected String extractServedModel(String responseBody) {
    return "";
  }

  protected abstract String providerLabel();

  protected abstract String modelLabel();

  protected abstract void requireReadyOrThrow() throws Exception;

  protected abstract ObjectNode buildUserTurn(String text);

  protected abstract ObjectNode buildPayload(String sessionId) throws Exception;

  protected abstract String postLLM(ObjectNode payload, AgentObserver observer) throws Exception;

  protected abstract RoundOutcome processRound(
      String responseBody,
      String sessionId,
      LoopGovernor governor,
      TurnAccumulator turn)
      throws Exception;

  protected abstract String runCheckpointTurn(
      LoopGovernor.StopReason stopReason, int turnCount, String sessionId, TurnAccumulator turn);

  /**
   * Overridable wall-clock budget passed to LoopGovernor at the start of each chat.
   */
  protected long loopWallClockBudgetMs() {
    return LoopGovernor.DEFAULT_MAX_ELAPSED_MS;
  }

  @Override
  public final void clearHistory() {
    history.clear();
  }

  @Override
  public final List<RunPythonTraceEvent> getPartialTraceEvents() {
    return partialTraceEvents;
  }

  @Override
  public final List<String> getPartialSuccessfulCode() {
    return partialSuccessfulCode;
  }

  /**
   * Attaching the observer to the dispatcher here lets tool activity reach the same observer as
   * the loop's own notifications.
   */
  private void prepareChat(AgentObserver observer) {
    history.clear();
    partialTraceEvents = Collections.emptyList();
    partialSuccessfulCode = Collections.emptyList();
    toolDispatcher.setActivityObserver(observer);
    notifyActivity(observer, AgentObserver.Activity.READING_CONTEXT, "");
  }

  protected final void capturePartialState(
      List<RunPythonTraceEvent> traceEvents, List<String> successfulCode) {
    // Copies the caller's lists so its later changes do not alter the snapshot; null becomes an
    // empty list.
    partialTraceEvents = traceEvents != null ? new ArrayList<>(traceEvents) : Collections.emptyList();
    partialSuccessfulCode = successfulCode != null ? new ArrayList<>(successfulCode) : Collections.emptyList();
  }

  /**
   * Observer exceptions are swallowed so a failing callback cannot abort the loop; a null detail
   * is sent as "".
   */
  protected static void notifyActivity(AgentObserver observer, AgentObserver.Activity stage, String detail) {
    if (observer == null || stage == null) return;
    try {
      observer.onActivity(stage, detail == null ? "" : detail);
    } catch (Exception ignored) {
    }
  }

  // ── Shared by the loops on the OpenAI-style chat shape (OpenAiLoop, OllamaLoop) ──────────

  /** A {@code {"role": "user", "content": text}} message; null text becomes "". */
  protected final ObjectNode userMessageTurn(String text) {
    ObjectNode turn = om.createObjectNode();
    turn.put("role", "user");
    turn.put("content", text == null ? "" : text);
    return turn;
  }

  /**
   * A payload with the model, the messages (the system prompt first, then the history; the system
   * prompt is not stored in history) and the tools in the OpenAI shape.
   */
  protected final ObjectNode messagesPayload(String model, String systemPrompt) {
    ObjectNode node = om.createObjectNode();
    node.put("model", model);
    ArrayNode msgs = node.putArray("messages");
    ObjectNode system = msgs.addObject();
    system.put("role", "system");
    system.put("content", systemPrompt);
    for (ObjectNode turn : history) msgs.add(turn);
    // The tool catalog is attached to every payload, so tools stay available on each round.
    node.set("tools", ToolCatalog.openAi(om));
    return node;
  }

  /**
   * Tool-call arguments come as a JSON string (OpenAI) or already as an object (Ollama); a string
   * is parsed. Blank or unreadable arguments give an empty object, since the dispatcher reads its
   * input without a null check.
   */
  protected final JsonNode parseToolArguments(JsonNode raw) {
    if (raw != null && raw.isObject()) return raw;
    if (raw != null && raw.isTextual() && !raw.asText().isBlank()) {
      try {
        JsonNode parsed = om.readTree(raw.asText());
        // A string that parses to a non-object value, such as "[1]", also falls through to the
        // empty object.
        if (parsed != null && parsed.isObject()) return parsed;
      } catch (Exception e) {
        LOG.log(Level.FINE, "Unreadable tool arguments from " + providerLabel(), e);
      }
    }
    return om.createObjectNode();
  }
}
