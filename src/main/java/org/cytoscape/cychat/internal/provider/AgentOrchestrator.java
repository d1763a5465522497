/*
 * Runs each chat turn through a provider-specific loop that is cached and rebuilt only when the
 * provider, key, model, Ollama URL, workspace or CyREST URL change, or when a new approval gate is
 * set. Around each call it builds the context prompt, then records the turn's run_python events
 * into an in-memory list and the persisted workflow log, stores error patterns, schedules a
 * long-term memory update and sends debug and stats events. Failures become user-facing messages,
 * and an interrupted turn keeps its partial work. The execution list and turn counter are shared
 * with user-run cells under the instance lock. Static readers rebuild that list from the persisted
 * log.
 */
package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cytoscape.cychat.internal.context.ContextMemory;
import org.cytoscape.cychat.internal.context.MemoryService;
import org.cytoscape.cychat.internal.context.MemorySummarizer;
import org.cytoscape.cychat.internal.context.PromptLoader;
import org.cytoscape.cychat.internal.context.SessionState;
import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.recipes.RecipeStore;
import org.cytoscape.cychat.internal.runtime.AppPaths;
import org.cytoscape.cychat.internal.runtime.AppPreferences;
import org.cytoscape.cychat.internal.runtime.ConfigException;
import org.cytoscape.cychat.internal.runtime.RequestRuntimeConfig;
import org.cytoscape.cychat.internal.sandbox.python.ApprovalGate;
import org.cytoscape.cychat.internal.sandbox.python.PersistentPythonRunner;
import org.cytoscape.cychat.internal.sandbox.python.ScriptRunnerManager;
import org.cytoscape.cychat.internal.sandbox.python.ShellExecutor;
import org.cytoscape.cychat.internal.session.CytoscapeCapabilityFetcher;
import org.cytoscape.cychat.internal.session.RunPythonTraceEvent;
import org.cytoscape.cychat.internal.session.SessionService;

/**
 * Agent loop orchestrator: turn-level routing, loop lifecycle, and
 * post-turn event delivery.
 *
 * <p>Each turn:
 * <ol>
 *   <li>Resolve provider, model and credentials from session metadata, falling back to preferences</li>
 *   <li>Lazily build/rebuild the agent loop if settings changed</li>
 *   <li>Call {@link ProviderLoop#chat} on the existing loop for conversation history</li>
 *   <li>Return the loop's final text</li>
 * </ol>
 *
 * <p>All conversation history and multi-round loop execution is managed
 * entirely inside the active loop instance.</p>
 */
public final class AgentOrchestrator implements Orchestrator {
    private static final Logger LOG = Logger.getLogger(AgentOrchestrator.class.getName());

    private final AgentRuntimeManager manager;
    private final ContextMemory contextMemory;
    private final SessionService sessionService;
    /**
     * Started lazily by ensurePersistentRunner only when a loop is rebuilt, then handed to that
     * loop; shutdown stops it and clears it.
     */
    private PersistentPythonRunner persistentRunner;
    /**
     * Both set by setLongTermMemoryService; memoryPrefs is also read by resolveApprovalGate for
     * the auto-approve sandbox preference.
     */
    private MemoryService longTermMemory;
    private AppPreferences memoryPrefs;
    /**
     * Upper bound in seconds on waiting for one background memory update; when it passes, the
     * future completes exceptionally and is only logged, while the task itself keeps running on
     * the executor thread.
     */
    private static final long MEMORY_UPDATE_TIMEOUT_S = 60;
    /**
     * A single daemon thread, so memory updates run one at a time in submission order and never
     * keep the JVM alive; shutdown stops it with shutdownNow.
     */
    private final ExecutorService memoryUpdateExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cychat-memory-update");
        t.setDaemon(true);
        return t;
    });
    /** One-shot guard so the orphan reclaim runs once per instance, not once per turn. */
    private boolean orphansReclaimed = false;

    /**
     * Volatile because it can be set from the UI side while a turn reads it; when null,
     * resolveApprovalGate falls back to the auto-approve preference.
     */
    private volatile ApprovalGate uiApprovalGate;

    /**
     * activeLoop carries the conversation across turns; lastLoopKey is compared with each turn's
     * key, and null forces a rebuild on the next turn.
     */
    private ProviderLoop activeLoop;
    private LoopKey lastLoopKey;

    /** Session ID for which discovery context was last pre-warmed. */
    private String lastDiscoverySessionId;

    /** In-memory log of Python executions per session (rebuilt on session switch). */
    private final List<RunPythonExecution> executionLog = new ArrayList<>();
    /**
     * Index given to the next turn, whether agent turn or user-run cell; loadExecutionLog reseeds
     * it and resetHistory zeroes it.
     */
    private int userTurnCounter;

    /**
     * The context memory is opened once at the app's context database path and lives as long as
     * this orchestrator.
     */
    public AgentOrchestrator(AgentRuntimeManager manager, SessionService sessionService) {
        this.manager = manager;
        this.sessionService = sessionService;
        this.userTurnCounter = 0;
        this.contextMemory = new ContextMemory(AppPaths.getContextDbPath());
    }

    public void setApprovalGate(ApprovalGate gate) {
        this.uiApprovalGate = gate;
        // The gate is passed into a loop only when it is built, so clearing the key makes the next
        // turn rebuild the loop with this gate.
        this.lastLoopKey = null;
    }

    public void setLongTermMemoryService(MemoryService memoryService, AppPreferences prefs) {
        this.longTermMemory = memoryService;
        this.memoryPrefs = prefs;
        // A null service removes the long-term memory supplier; otherwise the supplier renders the
        // session's memory with 5 as the second argument.
        if (memoryService == null) {
            contextMemory.setLongTermMemorySupplier(null);
        } else {
            contextMemory.setLongTermMemorySupplier(sessionId -> memoryService.renderForPrompt(sessionId, 5));
        }
    }

    private void updateLongTermMemoryAsync(String sessionId, String userText, String assistantText) {
        // Both fields are copied to locals once, so a concurrent setLongTermMemoryService cannot
        // leave this update with a service from one call and prefs from another.
        MemoryService svc = longTermMemory;
        AppPreferences p = memoryPrefs;
        if (svc == null || p == null) {
            return;
        }
        // Fire-and-forget: the turn does not wait, and a failure or timeout only produces a FINE
        // log entry.
        CompletableFuture.runAsync(
                        () -> MemorySummarizer.updateFromTurn(p, svc, sessionId, userText, assistantText),
                        memoryUpdateExecutor)
                .orTimeout(MEMORY_UPDATE_TIMEOUT_S, TimeUnit.SECONDS)
                .exceptionally(ex -> {
                    LOG.log(Level.FINE, "Background memory update did not complete in time", ex);
                    return null;
                });
    }

    /**
     * One-time reclaim of context blobs and workspaces for sessions that no
     * longer exist as live rows in the session store, run on the first turn.
     */
    private void reclaimOrphansOnce() {
        if (orphansReclaimed || sessionService == null) {
            return;
        }
        // Set before the async work starts, so later turns never queue a second reclaim, and a
        // failed reclaim is not retried for this instance.
        orphansReclaimed = true;
        // runAsync without an executor uses the common fork-join pool, so the store scan never
        // delays the turn.
        CompletableFuture.runAsync(() -> {
            try {
                // Null sessions and sessions without an id are left out of the live set; anything
                // not in the set counts as orphaned.
                Set<String> live = new HashSet<>();
                for (SessionService.SessionInfo s : sessionService.loadSessions()) {
                    if (s != null && s.id != null) {
                        live.add(s.id);
                    }
                }
                // Context blobs and workspaces are reclaimed against the same live set; an
                // exception in either step skips the rest with a FINE log.
                contextMemory.reclaimOrphanSessionBlobs(live);
                manager.reclaimOrphanWorkspaces(live);
            } catch (Exception e) {
                LOG.log(Level.FINE, "Orphan reclaim skipped", e);
            }
        });
    }

    public void setRecipeStore(RecipeStore recipeStore) {
        // A null or empty store clears the recipes supplier so no recipes reach the prompt;
        // otherwise the supplier formats recipes for each user query with the fixed arguments
        // 2_400 and 2.
        if (recipeStore == null || recipeStore.size() == 0) {
            contextMemory.setRecipesSupplier(null);
            return;
        }
        contextMemory.setRecipesSupplier(userQuery ->
                recipeStore.formatForPrompt(userQuery, 2_400, 2));
    }

    private ApprovalGate resolveApprovalGate() {
        // Precedence is the UI gate, then the auto-approve preference; missing prefs or a failed
        // read leave autoApprove false, which denies run_python.
        if (uiApprovalGate != null) {
            return uiApprovalGate;
        }
        boolean autoApprove = false;
        try {
            autoApprove = memoryPrefs != null && memoryPrefs.sandboxSettings().autoApprovePython();
        } catch (Exception e) {
            LOG.warning("Could not read auto-approve preference; denying headless run_python");
        }
        return autoApprove ? ApprovalGate.ALWAYS_APPROVE : ApprovalGate.HEADLESS_DENY;
    }

    private ProviderLoop buildLoop(Provider provider, String apiKey, String model,
                                   String ollamaBaseUrl, String cyrestBaseUrl) {
        // Gate and workspace are captured once per loop; this is why the workspace is part of
        // LoopKey and why setApprovalGate clears the key.
        ApprovalGate gate = resolveApprovalGate();
        ScriptRunnerManager srm = manager.getScriptRunnerManager();  
        Path workspace = manager.getCurrentWorkspaceDir(); 
        
        // The switch covers every Provider constant; the providers with a chat-completions
        // endpoint share OpenAiLoop and differ only in the fixed endpoint string, and the OPENAI
        // case passes null instead.
        ProviderLoopBase base = switch (provider) {
            case OPENAI     -> new OpenAiLoop(apiKey, model, null, cyrestBaseUrl, srm, workspace, persistentRunner, gate);
            case ANTHROPIC  -> new AgentLoop(apiKey, model, cyrestBaseUrl, srm, workspace, persistentRunner, gate);
            case GEMINI     -> new GeminiLoop(apiKey, model, cyrestBaseUrl, srm, workspace, persistentRunner, gate);
            case OPENROUTER -> new OpenAiLoop(apiKey, model, "https://openrouter.ai/api/v1/chat/completions", cyrestBaseUrl, srm, workspace, persistentRunner, gate);
            case MISTRAL    -> new OpenAiLoop(apiKey, model, "https://api.mistral.ai/v1/chat/completions", cyrestBaseUrl, srm, workspace, persistentRunner, gate);
            case DEEPSEEK   -> new OpenAiLoop(apiKey, model, "https://api.deepseek.com/v1/chat/completions", cyrestBaseUrl, srm, workspace, persistentRunner, gate);
            case OLLAMA     -> new OllamaLoop(apiKey, model, ollamaBaseUrl, cyrestBaseUrl, srm, workspace, persistentRunner, gate);
        };
        // The loop builds the system prompt from its own ContextMemory, so long-term memory is handed on to it.
        base.contextMemory.setLongTermMemorySupplier(sid -> {
            // The field is read on every call instead of being captured, so setting or clearing
            // the memory service later reaches this loop without a rebuild; with no service the
            // section is an empty string.
            MemoryService svc = longTermMemory;
            return svc != null ? svc.renderForPrompt(sid, 5) : "";
        });
        return base;
    }

    /**
     * Push every recordable run_python event from this turn into the in-memory and
     * persisted execution logs. {@code user} is the original user prompt, stored
     * alongside each step.
     */
    private synchronized void recordExecutions(List<RunPythonTraceEvent> events, int turnIndex, String user) {
        // Synchronized on the same lock as recordUserPythonExecution, so the order value taken
        // from executionLog.size() matches the entry's list position with no gaps or duplicates.
        for (RunPythonTraceEvent ev : events) {
            if (!executionShouldBeRecorded(ev)) {
                // Declined or rejected runs never ran: keep them out of the execution log.
                continue;
            }
            // failed is the negation of success; the purpose is parsed from a tag on the code's
            // first line, and that tag line is stripped from the stored code.
            RunPythonExecution exec = new RunPythonExecution(
                    executionLog.size(), turnIndex, user, ev.pythonCode,
                    !ev.success, ev.error);
            executionLog.add(exec);
            // The event's own timestamp becomes startedAtMs, which readPersistedStartState
            // compares with start_state records.
            persistExecution(exec, ev.timestamp);
        }
    }

    /**
     * Store a one-line error pattern (exception name plus the failing line) per
     * failed run_python in the context memory.
     */
    private void recordErrorPatterns(List<RunPythonTraceEvent> events, String sessionId) {
        for (RunPythonTraceEvent ev : events) {
            // Only failures that pass the recording filter are stored; each store is wrapped on
            // its own, so one failing write does not stop the others.
            if (ev.success || !executionShouldBeRecorded(ev)) {
                continue;
            }
            try {
                contextMemory.storeErrorPattern(sessionId, classifyError(ev.error),
                        describeFailure(ev), "");
            } catch (Exception e) {
                LOG.log(Level.FINE, "Failed to record error pattern", e);
            }
        }
    }

    /**
     * Matches a capitalised identifier ending in Error, Exception or Warning that follows the
     * start of the text, a dot or whitespace, so for a dotted name such as pkg.mod.CustomError the
     * group is CustomError.
     */
    private static final Pattern EXCEPTION_NAME = Pattern.compile(
            "(?:^|[.\\s])([A-Z][A-Za-z0-9]*(?:Error|Exception|Warning))\\b");

    private static String classifyError(String error) {
        if (error == null || error.isBlank()) {
            return "error";
        }
        // Take the LAST exception name mentioned in the traceback.
        Matcher m = EXCEPTION_NAME.matcher(error);
        String last = null;
        while (m.find()) {
            last = m.group(1);
        }
        return last != null ? last : "error";
    }

    private static String describeFailure(RunPythonTraceEvent ev) {
        String codeLine = firstMeaningfulLine(ev.pythonCode);
        String errLine = lastMeaningfulLine(ev.error);
        // With no usable code line only the error line is returned, which may itself be empty.
        if (codeLine.isEmpty()) {
            return errLine;
        }
        return "`" + codeLine + "` -> " + errLine;
    }

    /** First line that's not blank, a comment, or an import — usually the API call. */
    private static String firstMeaningfulLine(String code) {
        if (code == null) {
            return "";
        }
        // \R splits on any line break sequence, so both CRLF and LF code work.
        for (String raw : code.split("\\R")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("import ")) {
                continue;
            }
            return line;
        }
        return "";
    }

    private static String lastMeaningfulLine(String error) {
        if (error == null) {
            return "";
        }
        String last = "";
        // Header and frame lines are skipped and the last remaining line wins; in a standard
        // traceback that is the final exception line.
        for (String raw : error.split("\\R")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("File \"") || line.startsWith("Traceback")) {
                continue;
            }
            last = line;
        }
        return last;
    }

    /**
     * Send the run_python trace + timing/stats debug blobs the UI renders into the
     * collapsed debug bubble, plus the structured {@link TurnStats} summary.
     */
    private void emitTurnDebug(AgentObserver observer, LoopResult result, long totalMs) {
        // The trace blob is sent only when the turn ran Python; the timing blob below is always
        // sent.
        if (!result.traceEvents.isEmpty()) {
            observer.onMessage("debug", RunPythonTraceEvent.serialize(result.traceEvents));
        }
        // Python time sums each event's durationMs and LLM time sums every call duration, while
        // totalMs is the wall time of the whole chat call.
        long pythonMs = result.traceEvents.stream().mapToLong(e -> e.durationMs).sum();
        long llmMs = result.llmCallDurationsMs.stream().mapToLong(Long::longValue).sum();
        StringBuilder timingJson = new StringBuilder();
        // Every value is numeric, so the JSON is assembled by hand with no escaping; example:
        // totalMs 5000 and rounds 1200 and 800 give llmMs 2000 and "llmRoundsMs":[1200,800].
        timingJson.append("TURN_TIMING {\"totalMs\":").append(totalMs)
           .append(",\"llmMs\":").append(llmMs)
           .append(",\"pythonMs\":").append(pythonMs)
           .append(",\"promptTokens\":").append(result.promptTokens)
           .append(",\"completionTokens\":").append(result.completionTokens)
           .append(",\"llmRoundsMs\":[");
        for (int i = 0; i < result.llmCallDurationsMs.size(); i++) {
            if (i > 0) {
                timingJson.append(',');
            }
            timingJson.append(result.llmCallDurationsMs.get(i));
        }
        timingJson.append("]}");
        observer.onMessage("debug", timingJson.toString());
        // Counts every failed trace event, including declined or rejected runs that
        // recordExecutions leaves out of the execution log.
        int errors = 0;
        for (RunPythonTraceEvent e : result.traceEvents) {
            if (!e.success) {
                errors++;
            }
        }
        // The round count is the number of recorded LLM call durations.
        observer.onTurnStats(new TurnStats(
                result.llmCallDurationsMs.size(),
                result.promptTokens,
                result.completionTokens,
                result.traceEvents.size(),
                errors,
                result.traceEvents,
                result.servedModel));
    }

    @Override
    public String handleUserMessage(
            String user,
            String apiKey,
            String uuid,
            String provider,
            RequestRuntimeConfig runtimeConfig,
            SessionService.SessionInfo sessionMeta,
            Map<String, VariableStore.Variable> sessionVariables,
            AgentObserver observer) throws Exception {

        LOG.info(() -> "Handling CyChat request [provider=" + provider
                + ", userChars=" + (user != null ? user.length() : 0) + "]");

        // Returns before any loop is built or turn index is taken, so a not-ready engine leaves
        // the counter and history untouched.
        if (!manager.isRunning()) {
            String msg = "Agent engine is not ready — please wait a moment and try again.";
            observer.onMessage("CyChat", msg);
            return msg;
        }

        // ── Resolve credentials and model from session metadata, falling back to settings ──
        AgentSettings settings = manager.getCurrentSettings();
        // Provider is resolved first because the per-provider default model depends on it.
        String effectiveProvider = resolveProvider(settings, sessionMeta, provider);
        String model = resolveModel(settings, sessionMeta, effectiveProvider, user);
        String effectiveOllamaBaseUrl = resolveOllamaBaseUrl(settings, sessionMeta);

        Provider providerEnum = Provider.fromId(effectiveProvider);
        // A key passed with the request wins and is trimmed; otherwise the settings key is used as
        // stored, else an empty string.
        String effectiveApiKey = hasValue(apiKey)
                ? apiKey.trim()
                : (settings != null && hasValue(settings.apiKey) ? settings.apiKey : "");
        String currentWorkspaceDir = manager.getCurrentWorkspaceDir().toString();
        // A null runtime config falls back to a fixed loopback CyREST address.
        String currentCyrestBaseUrl = runtimeConfig != null
                ? runtimeConfig.cyrestBaseUrl()
                : "http://127.0.0.1:1234/v1";

        // Record equality compares all six strings, so changing any of them, including rotating
        // the API key, builds a new loop on this turn.
        LoopKey currentKey = new LoopKey(
                effectiveProvider, effectiveApiKey, model, effectiveOllamaBaseUrl, currentWorkspaceDir, currentCyrestBaseUrl);
        boolean loopChanged = !currentKey.equals(lastLoopKey);
        if (loopChanged) {
            LOG.info(() -> "Rebuilding agent loop [provider=" + effectiveProvider + ", model=" + model + "]");
            // The runner is checked only on rebuild, before buildLoop, because each new loop
            // receives the current runner reference.
            ensurePersistentRunner();
            activeLoop = buildLoop(providerEnum, effectiveApiKey, model, effectiveOllamaBaseUrl, currentCyrestBaseUrl);
            lastLoopKey = currentKey;
        }

        // Track this turn index for execution logging. The lock is the one a user-run cell takes,
        // so the two never share an index.
        int currentTurnIndex;
        synchronized (this) {
            // Post-increment: this turn takes the current value and the next caller gets one more.
            currentTurnIndex = userTurnCounter++;
        }

        // ── Resolve the session scope id for run_python persistence ──
        String sessionId = resolveSessionId(uuid, sessionVariables);

        // One-time reclaim of stored data belonging to sessions that no longer exist.
        reclaimOrphansOnce();

        // Pre-warm discovery context when session changes or first turn
        if (!sessionId.equals(lastDiscoverySessionId)) {
            // Updated before the async probe runs, so a failed pre-warm is not retried until the
            // session id changes.
            lastDiscoverySessionId = sessionId;
            LOG.fine(() -> "Scheduling discovery pre-warm for session " + sessionId);
            preWarmDiscoveryContext(sessionId, currentCyrestBaseUrl);
        }

        // ── Inject CyChat context into the prompt ──
        String contextPrompt = contextMemory.buildTurnPrompt(sessionId, user);

        try {
            LOG.info(() -> "Starting provider loop [provider=" + effectiveProvider
                    + ", model=" + model + ", sessionId=" + sessionId + "]");

            // The timing covers only the loop's chat call, not the recording steps that follow.
            long loopStart = System.currentTimeMillis();
            LoopResult result = activeLoop.chat(contextPrompt, sessionId, observer);
            long totalMs = System.currentTimeMillis() - loopStart;

            // Executions are logged before error patterns and the turn record, and the final reply
            // is sent last, so the UI receives the debug blobs before the answer text.
            recordExecutions(result.traceEvents, currentTurnIndex, user);
            recordErrorPatterns(result.traceEvents, sessionId);
            contextMemory.recordTurn(sessionId, user, result.text,
                    result.toolCallLogs, result.successfulPythonCode);
            // Runs after recordTurn and does not block the reply.
            updateLongTermMemoryAsync(sessionId, user, result.text);
            emitTurnDebug(observer, result, totalMs);

            observer.onMessage("CyChat", result.text);
            LOG.info(() -> "Completed provider loop [provider=" + effectiveProvider
                    + ", model=" + model + ", textChars=" + (result.text != null ? result.text.length() : 0) + "]");
            return result.text;
        } catch (Exception e) {
            // Any exception from the chat call or the recording steps after it lands here with
            // this turn's index.
            return handleLoopFailure(e, sessionId, user, currentTurnIndex, observer);
        }
    }

    /**
     * Classify a loop failure and turn it into a user-visible message.
     * A turn interrupted by the user is not an error: the code that already ran
     * is recorded into {@link ContextMemory} and a "stopped" message is returned.
     * Any other failure is logged and rethrown as an {@link AgentReportedException}.
     */
    private String handleLoopFailure(Exception e, String sessionId, String user,
                                     int turnIndex, AgentObserver observer) throws AgentReportedException {
        // The loop's partial events and code are recorded for both outcomes, so work done before a
        // failure still reaches the execution log.
        List<RunPythonTraceEvent> partial = getLoopPartialTraceEvents();
        List<String> partialCode = getLoopPartialSuccessfulCode();
        recordExecutions(partial, turnIndex, user);
        recordErrorPatterns(partial, sessionId);

        if (wasInterrupted(e)) {
            // A stopped turn is stored with the text "(stopped)", no tool call logs and whatever
            // code succeeded before the stop.
            contextMemory.recordTurn(sessionId, user, "(stopped)", Collections.emptyList(), partialCode);
            if (!partial.isEmpty()) {
                observer.onMessage("debug", RunPythonTraceEvent.serialize(partial));
            }
            // Example: two successful partial executions give "Request stopped. 2 Python
            // execution(s) have been tracked in the workflow."
            String stopMsg = partialCode.isEmpty()
                    ? "Request stopped."
                    : "Request stopped. " + partialCode.size() + " Python execution(s) have been tracked in the workflow.";
            observer.onMessage("CyChat", stopMsg);
            return stopMsg;
        }

        // Non-interrupt failures are logged at the report's level, shown as an Error message, then
        // rethrown with the original exception as cause.
        FailureReport report = reportFor(e);
        LOG.log(report.logLevel(), report.logLabel(), e);
        observer.onMessage("Error", report.message());
        throw new AgentReportedException(report.message(), e);
    }

    /**
     * True for a top-level or directly wrapped {@link InterruptedException}, or
     * when the calling thread's interrupt flag is still set.
     */
    private static boolean wasInterrupted(Exception e) {
        // Only one level of cause is inspected; isInterrupted reads the flag without clearing it,
        // so the interrupt stays visible to callers.
        return e instanceof InterruptedException
                || e.getCause() instanceof InterruptedException
                || Thread.currentThread().isInterrupted();
    }

    /**
     * Classify a non-interrupt failure and return the user-facing copy + the
     * log discipline to apply:
     *
     * <ul>
     *   <li>{@link ProviderHttpException} — dispatched on HTTP status to a
     *       status-specific message.</li>
     *   <li>{@link ConfigException} / {@link IllegalStateException} — their
     *       message is wrapped with a "what to do" nudge.</li>
     * </ul>
     *
     * <p>Anything else gets the generic message with a pointer at the
     * Cytoscape log.</p>
     */
    private static FailureReport reportFor(Exception e) {
        // Config and illegal-state failures are logged only at FINE because their message is meant
        // for the user to act on.
        if (e instanceof ConfigException
                || e instanceof IllegalStateException) {
            return new FailureReport(friendlyConfigError(e), Level.FINE,
                    e.getClass().getSimpleName() + " reaching the user");
        }
        // HTTP failures log at WARNING with a status-specific message from friendlyHttpError.
        if (e instanceof ProviderHttpException phe) {
            return new FailureReport(friendlyHttpError(phe), Level.WARNING,
                    "Provider HTTP error reaching the user");
        }
        return new FailureReport(
                "Something went wrong while running this turn.\n\n"
                        + "What to do: try sending the message again. If it keeps "
                        + "failing, check the Cytoscape log at "
                        + "~/CytoscapeConfiguration/3/framework-cytoscape.log — "
                        + "look for a WARNING line from CyChat.",
                Level.WARNING, "Unexpected agent error");
    }

    /** Status-specific copy: 401/403, 404 (model not found), 429, 5xx, negative, fallback. */
    private static String friendlyHttpError(ProviderHttpException e) {
        // Checked in order 401/403, 404, 429, 5xx, negative, then the rest; example: 502 gives the
        // server message, 400 gives the fallback with "(HTTP 400)".
        int status = e.statusCode();
        if (status == 401 || status == 403) {
            return "The provider rejected your API key.\n\n"
                    + "What to do: open Settings and re-paste the key for this provider. "
                    + "If the key is correct, generate a fresh one in the provider's console — "
                    + "expired or revoked keys produce the same error.";
        }
        if (status == 404) {
            // A body naming v1/responses or "not a chat model" means the model is
            // only reachable via the Responses API.
            String body = e.getMessage() == null ? "" : e.getMessage();
            if (body.contains("v1/responses") || body.contains("not a chat model")) {
                return "This OpenAI model is only available via the Responses API "
                        + "(`/v1/responses`), which CyChat does not yet support — "
                        + "CyChat currently uses `/v1/chat/completions`.\n\n"
                        + "What to do: pick an OpenAI model that supports chat completions. "
                        + "Common choices: gpt-4o, gpt-4o-mini, gpt-4-turbo, gpt-4.1, "
                        + "gpt-4.1-mini, o1-mini. Models like gpt-5-pro and o1-pro are "
                        + "Responses-API-only and won't work here yet.";
            }
            return "The provider couldn't find that model.\n\n"
                    + "What to do: open Settings, click the ↻ button next to the Model "
                    + "field to load the live list of models available to your key, and "
                    + "pick one. Some models also require a paid tier or special access.";
        }
        if (status == 429) {
            return "The provider is rate-limiting you right now.\n\n"
                    + "What to do: wait a minute and send the message again. If this "
                    + "happens often on this account, you may need to upgrade the "
                    + "provider tier.";
        }
        if (status >= 500) {
            return "The provider's servers returned an error.\n\n"
                    + "What to do: try again in a moment. If it keeps failing, check "
                    + "the provider's status page — the issue is on their side, not yours.";
        }
        // A negative status gets the connection message rather than a rejected-request one.
        if (status < 0) {
            return "Couldn't reach the provider.\n\n"
                    + "What to do: check your internet connection. If you're using a "
                    + "custom endpoint (Ollama base URL, OpenAI-compatible URL), open "
                    + "Settings and confirm it's correct. Behind a corporate proxy, set "
                    + "the JVM properties https.proxyHost / https.proxyPort when "
                    + "launching Cytoscape.";
        }
        return "The provider rejected the request (HTTP " + status + ").\n\n"
                + "What to do: open Settings and verify the provider, model, and API "
                + "key are all correct. If everything looks right, the Cytoscape log "
                + "holds the underlying detail.";
    }

    /** Pre-flight settings errors aren't really "errors" — they're user-actionable prompts. */
    private static String friendlyConfigError(Exception e) {
        // Example: "Provider not set" becomes "Provider not set." plus the Settings hint; "Key
        // missing!" keeps its own ending.
        String original = e.getMessage();
        String body = original == null || original.isBlank()
                ? "Settings need attention before this turn can run."
                : original.trim();
        // Ensure the message ends with a period so the wrapped sentence reads cleanly.
        if (!body.endsWith(".") && !body.endsWith("!") && !body.endsWith("?")) {
            body = body + ".";
        }
        return body
                + "\n\nWhat to do: open Settings to fix this, then send the message again.";
    }

    /**
     * Pairs the user message with the log level and label used in handleLoopFailure.
     */
    private record FailureReport(String message, Level logLevel, String logLabel) {}

    private List<RunPythonTraceEvent> getLoopPartialTraceEvents() {
        // Empty when no loop has been built yet.
        return activeLoop != null ? activeLoop.getPartialTraceEvents() : Collections.emptyList();
    }

    private static boolean executionShouldBeRecorded(RunPythonTraceEvent ev) {
        // Blank code is never recorded; successful runs always are.
        if (ev == null || ev.pythonCode == null || ev.pythonCode.isBlank()) {
            return false;
        }
        if (ev.success) {
            return true;
        }

        // Failed runs are dropped when the error is the declined_by_user marker or the result JSON
        // reports rejection.
        if ("declined_by_user".equals(ev.error)) {
            return false;
        }

        String json = ev.resultJson != null ? ev.resultJson : "";
        if (json.contains("\"status\":\"rejected\"")) {
            return false;
        }
        // Spaces are removed first, so {"rejected": true} also matches; all other failures are
        // recorded.
        if (json.replace(" ", "").contains("\"rejected\":true")) {
            return false;
        }

        return true;
    }

    private List<String> getLoopPartialSuccessfulCode() {
        return activeLoop != null ? activeLoop.getPartialSuccessfulCode() : Collections.emptyList();
    }

    /**
     * Resolve the CyChat session id: the session variable named
     * {@code workspace_id} wins; the given UUID is the fallback, then "default".
     */
    private String resolveSessionId(String fallbackUuid,
                                     Map<String, VariableStore.Variable> sessionVariables) {
        // The workspace_id value goes through String.valueOf and trim, so non-string values work;
        // example: " ws1 " gives "ws1", and a blank value falls through to the UUID.
        if (sessionVariables != null) {
            VariableStore.Variable ws = sessionVariables.get("workspace_id");
            if (ws != null && ws.value != null) {
                String sid = String.valueOf(ws.value).trim();
                if (!sid.isEmpty()) {
                    return sid;
                }
            }
        }
        if (fallbackUuid != null && !fallbackUuid.trim().isEmpty()) {
            return fallbackUuid.trim();
        }
        // Returned when neither the variable nor the UUID has text, so every caller gets a
        // non-empty id.
        return "default";
    }

    /**
     * Prefer frozen session metadata; fall back to {@link AgentSettings#model}, then to
     * a per-provider default model.
     */
    private String resolveModel(AgentSettings settings, SessionService.SessionInfo sessionMeta, String provider, String userMessage) {
        // Session model is trimmed; the settings model is returned as stored; last, a fixed
        // default per provider is used.
        if (sessionMeta != null && hasValue(sessionMeta.model)) {
            return sessionMeta.model.trim();
        }

        if (settings != null && !settings.model.isEmpty()) {
            LOG.warning("Session metadata missing model — falling back to preferences");
            return settings.model;
        }

        return switch (Provider.fromId(provider)) {
            case OPENAI     -> "gpt-5.5";
            case ANTHROPIC  -> "claude-sonnet-4-6";
            case GEMINI     -> "gemini-2.5-flash";
            case OPENROUTER -> "google/gemini-2.5-flash";
            case MISTRAL    -> "mistral-large-latest";
            case DEEPSEEK   -> "deepseek-pro";
            case OLLAMA     -> "gemma4:31b";
        };
    }

    private String resolveProvider(AgentSettings settings, SessionService.SessionInfo sessionMeta, String fallbackProvider) {
        // The warning is logged whenever session metadata lacks a provider, even when settings
        // then supply one; the final fallback is the Anthropic id.
        if (sessionMeta != null && hasValue(sessionMeta.provider)) {
            return sessionMeta.provider.trim();
        }
        LOG.warning("Session metadata missing provider — falling back to preferences");
        if (settings != null && hasValue(settings.provider)) {
            return settings.provider;
        }
        if (hasValue(fallbackProvider)) {
            return fallbackProvider.trim();
        }
        return Provider.ANTHROPIC.id();
    }

    private String resolveOllamaBaseUrl(AgentSettings settings, SessionService.SessionInfo sessionMeta) {
        // Session value, then settings value, then the default local Ollama port on loopback.
        if (sessionMeta != null && hasValue(sessionMeta.ollamaBaseUrl)) {
            return sessionMeta.ollamaBaseUrl.trim();
        }
        if (settings != null && hasValue(settings.ollamaBaseUrl)) {
            return settings.ollamaBaseUrl;
        }
        return "http://127.0.0.1:11434";
    }

    private boolean hasValue(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Pre-warm the discovery context for a session by executing the discovery
     * probe in the background and storing the result eagerly.
     */
    private void preWarmDiscoveryContext(String sessionId, String cyrestBaseUrl) {
        ScriptRunnerManager srm = manager.getScriptRunnerManager();
        // Without a script runner manager nothing runs, and since the caller has already stored
        // the session id, this session is not probed again.
        if (srm == null) {
            return;
        }
        Path workspaceDir = manager.getCurrentWorkspaceDir();
        CompletableFuture.runAsync(() -> {
            try {
                String discoveryCode = PromptLoader.loadResource("/python/discovery_probe.py");
                ShellExecutor.PythonResult result = ShellExecutor.executePython(
                        discoveryCode, 15_000L, null, workspaceDir, srm, cyrestBaseUrl, false);
                // Only a successful probe with output fetches namespaces and writes both the
                // discovery cache and a start_state record; any exception is logged at FINE and
                // ignored.
                if ("success".equals(result.status) && !result.stdout.trim().isEmpty()) {
                    String namespacesText = CytoscapeCapabilityFetcher.fetchNamespaces(cyrestBaseUrl);
                    SessionState state = SessionState.fromDiscoveryProbe(
                            sessionId, result.stdout.trim(), namespacesText);
                    contextMemory.storeDiscoveryCache(sessionId, state.toDiscoveryCacheText());
                    // Each successful pre-warm appends a new start_state, and
                    // readPersistedStartState picks the earliest one.
                    persistSessionStartState(result.stdout.trim());
                    LOG.fine("Discovery context pre-warmed for session " + sessionId);
                }
            } catch (Exception e) {
                LOG.log(Level.FINE, "Discovery pre-warming failed (non-fatal)", e);
            }
        });
    }

    /**
     * Persist the discovery probe's network/style inventory as a "start_state"
     * record in the workflow log. Best-effort — never affects the turn.
     */
    private void persistSessionStartState(String probeJson) {
        if (sessionService == null || probeJson == null || probeJson.isEmpty()) {
            return;
        }
        try {
            JsonNode root = new ObjectMapper().readTree(probeJson);
            // Output that is not a JSON object, or that carries a non-null error field, writes no
            // record.
            if (root == null || !root.isObject() || root.hasNonNull("error")) {
                return;
            }
            // LinkedHashMap keeps fields in insertion order in the logged record.
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("kind", "start_state");
            record.put("capturedAtMs", System.currentTimeMillis());
            if (root.hasNonNull("captured_at")) {
                record.put("capturedAt", root.get("captured_at").asText());
            }
            List<String> networks = new ArrayList<>();
            // path yields a missing node for an absent key, which iterates as empty, so networks
            // is an empty list rather than an error.
            for (JsonNode n : root.path("networks")) {
                networks.add(n.asText(""));
            }
            record.put("networks", networks);
            // Node and edge counts, defaulting to 0, are written only when a current network is
            // named.
            if (root.hasNonNull("current_network")) {
                record.put("currentNetwork", root.get("current_network").asText());
                record.put("nodeCount", root.path("node_count").asInt(0));
                record.put("edgeCount", root.path("edge_count").asInt(0));
            }
            // Size of the styles node; 0 when the key is absent.
            record.put("styleCount", root.path("styles").size());
            sessionService.logWorkflowRun(record);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Failed to persist session start state", e);
        }
    }

    /** Ensure the persistent Python runner is started. */
    private void ensurePersistentRunner() {
        // A live runner is reused; a dead or absent one is replaced.
        if (persistentRunner != null && persistentRunner.isAlive()) {
            return;
        }
        ScriptRunnerManager srm = manager.getScriptRunnerManager();
        if (srm == null) {
            return;
        }
        LOG.info("Starting persistent Python runner");
        persistentRunner = new PersistentPythonRunner(srm);
        // A runner that failed to start is still kept, and the next rebuild sees it as not alive
        // and creates a new one.
        if (!persistentRunner.start()) {
            LOG.warning("Persistent Python runner startup failed; Python calls will fall back to subprocess mode");
        }
    }

    public void shutdown() {
        // Memory updates are stopped first, then the Python runner, then the runtime manager.
        memoryUpdateExecutor.shutdownNow();
        if (persistentRunner != null) {
            persistentRunner.stop();
            persistentRunner = null;
        }
        manager.stop();
    }

    /**
     * Clears the loop history, the in-memory log and the counter; the persisted workflow log and
     * the stored context memory are left as they are.
     */
    public void resetHistory() {
        if (activeLoop != null) {
            activeLoop.clearHistory();
        }
        executionLog.clear();
        userTurnCounter = 0;
    }

    /** Forget a deleted session's stored CyChat context. */
    public void deleteSessionContext(String sessionId) {
        if (contextMemory != null) {
            contextMemory.deleteSession(sessionId);
        }
    }

    /**
     * Re-seed the in-memory run_python execution log and turn counter from the
     * persisted workflow log of the given session.
     */
    public void loadExecutionLog(String sessionId) {
        // The counter ends one past the highest stored turn index; example: indexes 0, 0 and 2
        // give 3.
        executionLog.clear();
        userTurnCounter = 0;
        for (RunPythonExecution exec : readPersistedExecutionLog(sessionService, sessionId)) {
            executionLog.add(exec);
            if (exec.userTurnIndex >= userTurnCounter) {
                userTurnCounter = exec.userTurnIndex + 1;
            }
        }
    }

    /**
     * Read the persisted run_python execution log for a session. The static
     * overload takes the session service so callers without an orchestrator
     * can use the same source.
     */
    public List<RunPythonExecution> readPersistedExecutionLog(String sessionId) {
        return readPersistedExecutionLog(sessionService, sessionId);
    }

    /**
     * Static so callers without an orchestrator read the same log; each record's fallback order is
     * its position among run records read so far.
     */
    public static List<RunPythonExecution> readPersistedExecutionLog(SessionService sessionService,
            String sessionId) {
        List<RunPythonExecution> out = new ArrayList<>();
        if (sessionService == null) {
            return out;
        }
        for (Map<String, Object> run : sessionService.readWorkflowRuns(sessionId)) {
            if (!isRunRecord(run)) {
                continue; // skip non-run records interleaved with runs
            }
            out.add(runFromMap(run, out.size()));
        }
        return out;
    }

    /**
     * True when a log record is an executed run: its kind is "run" or absent.
     */
    private static boolean isRunRecord(Map<String, Object> record) {
        // Records without a kind count as runs, so logs written without that field still load.
        if (record == null) {
            return false;
        }
        Object kind = record.get("kind");
        return kind == null || "run".equals(String.valueOf(kind));
    }

    /**
     * Returns the earliest start_state record (lowest {@code capturedAtMs}) of the
     * session, or {@code null} when none exists.
     *
     * <p>A start_state whose {@code capturedAtMs} is later than the earliest
     * executed run's {@code startedAtMs} is also treated as absent; an equal
     * timestamp still counts as a baseline.
     */
    public static Map<String, Object> readPersistedStartState(SessionService sessionService,
            String sessionId) {
        // Keeps the start_state with the lowest capturedAtMs, the first seen on ties, while
        // tracking the earliest numeric run start.
        if (sessionService == null) {
            return null;
        }
        Map<String, Object> startState = null;
        long startStateCapturedAt = Long.MAX_VALUE;
        long firstRunStartedAt = Long.MAX_VALUE;
        for (Map<String, Object> record : sessionService.readWorkflowRuns(sessionId)) {
            if (record == null) {
                continue;
            }
            if ("start_state".equals(String.valueOf(record.get("kind")))) {
                Object captured = record.get("capturedAtMs");
                long at = captured instanceof Number
                        ? ((Number) captured).longValue() : 0L;
                if (startState != null && at >= startStateCapturedAt) {
                    continue;
                }
                startState = record;
                startStateCapturedAt = at;
            } else if (isRunRecord(record)) {
                Object started = record.get("startedAtMs");
                if (started instanceof Number) {
                    firstRunStartedAt = Math.min(firstRunStartedAt, ((Number) started).longValue());
                }
            }
        }
        if (startState == null) {
            return null;
        }
        Object captured = startState.get("capturedAtMs");
        long capturedAtMs = captured instanceof Number ? ((Number) captured).longValue() : 0L;
        // Example: start_state at 1000 and first run at 900 gives null, at 900 and 900 it is
        // returned; with no timed runs any start_state is returned.
        if (capturedAtMs > firstRunStartedAt) {
            return null;
        }
        return startState;
    }

    private static RunPythonExecution runFromMap(Map<String, Object> run, int fallbackOrder) {
        // Present order and userTurnIndex values are read as Numbers; absent ones use the position
        // and 0.
        int order = ((Number) run.getOrDefault("order", fallbackOrder)).intValue();
        int turnIdx = ((Number) run.getOrDefault("userTurnIndex", 0)).intValue();
        String msg = String.valueOf(run.getOrDefault("userMessage", ""));
        String code = String.valueOf(run.getOrDefault("code", ""));
        // A stored purpose is used as is; otherwise it is parsed from the code's tag line, and the
        // code is stripped of that line either way.
        String purpose = run.containsKey("purpose")
                ? String.valueOf(run.get("purpose"))
                : RunPythonExecution.parsePurpose(code);
        // Parsing the string form accepts both a Boolean and the text "true"; anything else is
        // false.
        boolean failed = Boolean.parseBoolean(String.valueOf(run.getOrDefault("failed", "false")));
        // A missing or null errorInfo stays null instead of becoming the text "null".
        String errorInfo = run.containsKey("errorInfo") && run.get("errorInfo") != null
                ? String.valueOf(run.get("errorInfo")) : null;
        return new RunPythonExecution(order, turnIdx, msg, RunPythonExecution.stripPurposeTag(code),
                purpose, failed, errorInfo);
    }

    /** Append one run_python execution record to the session's workflow log.
     *  No-op when no session service is wired. */
    private void persistExecution(RunPythonExecution exec, long startedAtMs) {
        // Failures are swallowed at FINE so logging never breaks a turn.
        if (sessionService == null) {
            return;
        }
        try {
            Map<String, Object> run = new LinkedHashMap<>();
            run.put("kind", "run");
            run.put("startedAtMs", startedAtMs);
            run.put("order", exec.order);
            run.put("userTurnIndex", exec.userTurnIndex);
            run.put("userMessage", exec.userMessage);
            run.put("code", exec.code);
            run.put("purpose", exec.purpose);
            run.put("failed", exec.failed);
            if (exec.errorInfo != null) {
                run.put("errorInfo", exec.errorInfo);
            }
            sessionService.logWorkflowRun(run);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Failed to persist run_python execution to workflow log", e);
        }
    }

    /** Get the current execution log. Immutable snapshot. */
    public synchronized List<RunPythonExecution> getExecutionLog() {
        // The copy is taken under the instance lock, so it never sees a half-appended record.
        return Collections.unmodifiableList(new ArrayList<>(executionLog));
    }

    /**
     * Record a Python cell the user ran themselves into the execution log and
     * the persisted workflow log, as its own turn.
     */
    public synchronized void recordUserPythonExecution(String code) {
        // Blank code is ignored; otherwise the cell takes the next turn index, so the next agent
        // turn gets a later one.
        if (code == null || code.isBlank()) {
            return;
        }
        int turnIdx = userTurnCounter;
        userTurnCounter++;
        // Purpose "user" is not "explore", so isWorkflow is true for these cells.
        RunPythonExecution exec = new RunPythonExecution(
                executionLog.size(), turnIdx, "(User-run Python)", code, "user");
        executionLog.add(exec);
        persistExecution(exec, System.currentTimeMillis());
    }

    public AgentRuntimeManager getManager() {
        return manager;
    }

    /**
     * Everything baked into a built loop; any difference means a rebuild.
     */
    private record LoopKey(String provider, String apiKey, String model, String ollamaBaseUrl, String workspaceDir, String cyrestBaseUrl) {}

    /**
     * Immutable record of one run; constructors taking no purpose parse it from a leading tag line
     * and strip that line, while those taking a purpose store the code as given.
     */
    public static final class RunPythonExecution {
        public final int order;
        public final int userTurnIndex;
        public final String userMessage;
        public final String code;
        public final String purpose;
        public final boolean failed;
        public final String errorInfo;

        public RunPythonExecution(int order, int userTurnIndex, String userMessage, String code) {
            this(order, userTurnIndex, userMessage, code, false, null);
        }

        public RunPythonExecution(int order, int userTurnIndex, String userMessage, String code,
                                  boolean failed, String errorInfo) {
            this.order = order;
            this.userTurnIndex = userTurnIndex;
            this.userMessage = userMessage != null ? userMessage : "";
            String raw = code != null ? code : "";
            this.purpose = parsePurpose(raw);
            this.code = stripPurposeTag(raw);
            this.failed = failed;
            this.errorInfo = errorInfo;
        }

        public RunPythonExecution(int order, int userTurnIndex, String userMessage, String code,
                                  String purpose) {
            this(order, userTurnIndex, userMessage, code, purpose, false, null);
        }

        public RunPythonExecution(int order, int userTurnIndex, String userMessage, String code,
                                  String purpose, boolean failed, String errorInfo) {
            this.order = order;
            this.userTurnIndex = userTurnIndex;
            this.userMessage = userMessage != null ? userMessage : "";
            this.code = code != null ? code : "";
            // A null purpose becomes "workflow".
            this.purpose = purpose != null ? purpose : "workflow";
            this.failed = failed;
            this.errorInfo = errorInfo;
        }

        /** True unless this run is tagged as exploration. */
        public boolean isWorkflow() {
            return !"explore".equals(purpose);
        }

        /**
         * Read the purpose tag from the run's first line. Untagged code
         * parses as a workflow step.
         */
        public static String parsePurpose(String code) {
            // Only the trimmed first line is checked, case-insensitively, so "# @EXPLORE" also
            // counts; any other first line yields "workflow".
            if (code == null || code.isEmpty()) {
                return "workflow";
            }
            String firstLine = code.split("\\r?\\n", 2)[0].trim();
            if (firstLine.equalsIgnoreCase("# @explore")) {
                return "explore";
            }
            if (firstLine.equalsIgnoreCase("# @workflow")) {
                return "workflow";
            }
            return "workflow";
        }

        /** Reverse of {@link #parsePurpose}: drop a leading tag line from persisted code. */
        public static String stripPurposeTag(String code) {
            if (code == null || code.isEmpty()) {
                return "";
            }
            // Limit 2 keeps the rest of the code intact with its own line breaks; code that is
            // only a tag line becomes an empty string.
            String[] parts = code.split("\\r?\\n", 2);
            String firstLine = parts[0].trim();
            if (firstLine.equalsIgnoreCase("# @explore")
                    || firstLine.equalsIgnoreCase("# @workflow")) {
                return parts.length > 1 ? parts[1] : "";
            }
            return code;
        }
    }
}
