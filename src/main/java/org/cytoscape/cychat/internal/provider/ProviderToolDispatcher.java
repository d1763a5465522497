package org.cytoscape.cychat.internal.provider;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cytoscape.cychat.internal.context.ContextMemory;
import org.cytoscape.cychat.internal.sandbox.python.ApprovalDecision;
import org.cytoscape.cychat.internal.sandbox.python.ApprovalGate;
import org.cytoscape.cychat.internal.sandbox.python.NetworkAccessDetector;
import org.cytoscape.cychat.internal.sandbox.python.NetworkErrorHinter;
import org.cytoscape.cychat.internal.sandbox.python.PersistentPythonRunner;
import org.cytoscape.cychat.internal.sandbox.python.ScriptRunnerManager;
import org.cytoscape.cychat.internal.sandbox.python.ShellExecutor;
import org.cytoscape.cychat.internal.session.CytoscapeCapabilityFetcher;
import org.cytoscape.cychat.internal.session.RunPythonTraceEvent;

/**
 * Dispatches the model's tool calls.
 * <ul>
 *   <li>Stable tool registry — always the same tools, same order.</li>
 *   <li>Unknown tools are non-fatal — report clearly, don't throw.</li>
 *   <li>Isolated execution — each tool call produces a discrete result record.</li>
 *   <li>Sequential state merge — logs, successfulCode, traceEvents appended in order.</li>
 *   <li>Tool errors are returned as tool results rather than thrown.</li>
 * </ul>
 *
 * <p>The dispatcher runs in three phases per batch:
 * <ol>
 *   <li><b>Approval.</b> Each {@code run_python} call requests approval via
 *       {@code approvalGate}; other tools carry no decision. All pending
 *       approvals are awaited before dispatch starts.</li>
 *   <li><b>Parallel dispatch.</b> Each tool call (now carrying its
 *       decision) executes concurrently via its own
 *       {@code CompletableFuture}. For single-call responses, the fork-join
 *       overhead is skipped.</li>
 *   <li><b>Sequential merge.</b> Results are applied to
 *       {@link TurnAccumulator} in the <em>original tool call order</em>,
 *       regardless of which finishes first.</li>
 * </ol>
 */
public final class ProviderToolDispatcher {

    /**
     * This must list exactly the names handled in dispatch. Its order is what toolNames() returns
     * and what the unknown-tool message shows.
     */
    private static final List<String> TOOL_NAMES = List.of(
            "run_python",
            "var_catalog", "var_preview", "var_compute", "var_delete",
            "list_namespaces", "get_namespace_commands"
    );

    /**
     * Sentinel returned to the model when the user declines a proposal.
     * Includes explicit redirection guidance so the model doesn't silently
     * drop the turn.
     */
    public static final String DECLINE_RESULT_JSON
            = "{\"status\":\"declined_by_user\","
            + "\"message\":\"The user declined to run this code. "
            + "Do NOT retry the same code. You may either: "
            + "(1) propose a different approach, "
            + "(2) ask the user what they would prefer, or "
            + "(3) respond with a final text message and end the turn so the user can redirect you directly.\"}";

    private final ScriptRunnerManager runnerManager;
    private final Path workspaceRoot;
    private final String cyrestBaseUrl;
    private final ContextMemory contextMemory;
    private final PartialResultSink partialResultSink;
    private final PersistentPythonRunner persistentRunner;
    private final ApprovalGate approvalGate;

    /**
     * Optional sink for UI-visible activity transitions. May be null —
     * every emit call must tolerate that. Rebindable via
     * {@link #setActivityObserver(AgentObserver)}.
     */
    private volatile AgentObserver activityObserver;

    public void setActivityObserver(AgentObserver observer) {
        this.activityObserver = observer;
    }

    private void emitActivity(AgentObserver.Activity stage, String detail) {
        // Read the volatile field once, so a concurrent setActivityObserver(null) between the
        // check and the call cannot cause a NullPointerException. In a parallel batch this runs on
        // up to four pool threads at once.
        AgentObserver obs = this.activityObserver;
        if (obs == null) return;
        if (stage != null) {
            try {
                obs.onActivity(stage, detail == null ? "" : detail);
            } catch (Exception ignored) {
                // Observer must never abort dispatch.
            }
        }
    }

    /**
     * Returns the first non-blank line of {@code code}, trimmed and
     * truncated to {@code max} chars.
     */
    private static String firstLineSnippet(String code, int max) {
        if (code == null) return "";
        // Splits on LF or CRLF, and leading blank lines are skipped.
        for (String line : code.split("\\r?\\n", -1)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                if (trimmed.length() <= max) return trimmed;
                // The result never exceeds max chars. With max 80, a 100-char line becomes 79
                // chars plus the ellipsis. max must be at least 1.
                return trimmed.substring(0, max - 1) + "\u2026";
            }
        }
        return "";
    }

    public ProviderToolDispatcher(ScriptRunnerManager runnerManager,
                                  Path workspaceRoot,
                                  String cyrestBaseUrl,
                                  ContextMemory contextMemory,
                                  PartialResultSink partialResultSink) {
        // This uses no persistent runner and approves every run_python call.
        this(runnerManager, workspaceRoot, cyrestBaseUrl, contextMemory, partialResultSink, null);
    }

    public ProviderToolDispatcher(ScriptRunnerManager runnerManager,
                                  Path workspaceRoot,
                                  String cyrestBaseUrl,
                                  ContextMemory contextMemory,
                                  PartialResultSink partialResultSink,
                                  PersistentPythonRunner persistentRunner) {
        this(runnerManager, workspaceRoot, cyrestBaseUrl, contextMemory,
                partialResultSink, persistentRunner, ApprovalGate.ALWAYS_APPROVE);
    }

    public ProviderToolDispatcher(ScriptRunnerManager runnerManager,
                                  Path workspaceRoot,
                                  String cyrestBaseUrl,
                                  ContextMemory contextMemory,
                                  PartialResultSink partialResultSink,
                                  PersistentPythonRunner persistentRunner,
                                  ApprovalGate approvalGate) {
        this.runnerManager = runnerManager;
        this.workspaceRoot = workspaceRoot;
        this.cyrestBaseUrl = cyrestBaseUrl;
        this.contextMemory = contextMemory;
        this.partialResultSink = partialResultSink;
        this.persistentRunner = persistentRunner;
        // A null gate falls back to approving everything, so approvalGate is never null.
        this.approvalGate = approvalGate != null ? approvalGate : ApprovalGate.ALWAYS_APPROVE;
    }

    /**
     * Dispatches a single tool call synchronously. The caller is responsible
     * for obtaining an {@link ApprovalDecision} first; the dispatcher does
     * not touch the {@link ApprovalGate} here.
     *
     * <p>Results are written only to the lists passed in, so concurrent
     * calls with separate lists do not share mutable state.
     */
    private String dispatch(String toolName,
                            JsonNode input,
                            List<String> logs,
                            List<String> successfulCode,
                            List<RunPythonTraceEvent> traceEvents,
                            String sessionId,
                            ApprovalDecision decision) {
        // A null tool name falls through to the unknown-tool reply, which prints it as 'null'.
        return switch (toolName == null ? "" : toolName) {
            case "run_python" -> runPython(input, successfulCode, traceEvents, sessionId, decision);
            case "var_catalog" -> {
                emitActivity(AgentObserver.Activity.DISPATCHING_TOOL, "var_catalog");
                // A missing or unreadable limit falls back to 50. max_chars (600) and rows (10)
                // below follow the same pattern.
                int limit = input.has("limit") ? input.path("limit").asInt(50) : 50;
                yield contextMemory.variableCatalogTool(sessionId, limit);
            }
            case "var_preview" -> {
                String name = input.path("name").asText("");
                emitActivity(AgentObserver.Activity.DISPATCHING_TOOL, "var_preview " + name);
                int maxChars = input.has("max_chars") ? input.path("max_chars").asInt(600) : 600;
                yield contextMemory.variablePreviewTool(sessionId, name, maxChars);
            }
            case "var_compute" -> {
                String name = input.path("name").asText("");
                String op = input.path("op").asText("head");
                emitActivity(AgentObserver.Activity.DISPATCHING_TOOL, "var_compute " + op + " on " + name);
                int rows = input.has("rows") ? input.path("rows").asInt(10) : 10;
                yield contextMemory.variableComputeTool(sessionId, name, op, rows);
            }
            case "var_delete" -> {
                List<String> names = new ArrayList<>();
                JsonNode arr = input.path("names");
                if (arr != null && arr.isArray()) {
                    for (JsonNode item : arr) names.add(item.asText(""));
                }
                emitActivity(AgentObserver.Activity.DISPATCHING_TOOL, "var_delete " + names);
                yield contextMemory.variableDeleteTool(sessionId, names);
            }
            case "list_namespaces" -> {
                emitActivity(AgentObserver.Activity.DISPATCHING_TOOL, "list_namespaces");
                yield CytoscapeCapabilityFetcher.fetchNamespaces(cyrestBaseUrl);
            }
            case "get_namespace_commands" -> {
                String ns = input.path("namespace").asText("").trim();
                emitActivity(AgentObserver.Activity.DISPATCHING_TOOL, "get_namespace_commands " + ns);
                yield CytoscapeCapabilityFetcher.fetchNamespaceCommands(cyrestBaseUrl, ns);
            }
            default -> {
                String msg = "Unknown tool '" + toolName + "'. Available tools: "
                        + String.join(", ", TOOL_NAMES) + ".";
                // Only unknown tools write to logs. Known tools report through their return value
                // or trace events.
                logs.add(msg);
                yield msg;
            }
        };
    }

    private String runPython(JsonNode input,
                             List<String> successfulCode,
                             List<RunPythonTraceEvent> traceEvents,
                             String sessionId,
                             ApprovalDecision decision) {
        // decision must be non-null here. collectApprovals gives every run_python call one, and
        // dispatch passes it through unchanged.
        String originalCode = input.path("code").asText("");
        // Absent keys pass null for timeout and workdir. A timeoutMs that cannot be read as a
        // number becomes 0.
        Long timeoutMs = input.has("timeoutMs") ? input.path("timeoutMs").asLong() : null;
        String workdir = input.has("workdir") ? input.path("workdir").asText("") : null;

        // The decision is already resolved by the approval phase.
        if (decision.outcome() == ApprovalDecision.ApprovalOutcome.DECLINED) {
            // A declined call records the model's code with zero duration and never reaches the
            // validator or the executor.
            return record(traceEvents, successfulCode, sessionId, originalCode,
                    DECLINE_RESULT_JSON,
                    /*ok=*/false, "declined_by_user", /*durationMs=*/0,
                    /*originalIfEdited=*/null);
        }

        boolean edited = decision.outcome() == ApprovalDecision.ApprovalOutcome.EDITED;
        // An approval that carries no final code runs the model's code unchanged.
        String finalCode = decision.finalCode() != null ? decision.finalCode() : originalCode;
        // Preserve the original only when the user edited it.
        String originalIfEdited = edited ? originalCode : null;

        // Surface a concrete snippet of what's about to execute: the first
        // non-blank line, trimmed to 80 chars.
        emitActivity(AgentObserver.Activity.RUNNING_PYTHON, firstLineSnippet(finalCode, 80));
        // Reject python that invokes Cytoscape commands the validator
        // doesn't recognise, before it reaches cyrest.
        String schemaError = CommandsPostValidator.validate(finalCode, cyrestBaseUrl);
        // Validation runs on the final, possibly edited code. A rejected script is recorded with
        // zero duration and is never executed.
        if (schemaError != null) {
            // Backslashes must be escaped before quotes. The reverse order would double the
            // backslash just added for each quote. Example: say "x" becomes say \"x\".
            String safeMessage = schemaError.replace("\\", "\\\\").replace("\"", "\\\"");
            String rejectJson = "{\"status\":\"rejected\","
                    + "\"reason\":\"unknown_command\","
                    + "\"message\":\"" + safeMessage + "\"}";
            return record(traceEvents, successfulCode, sessionId, finalCode,
                    rejectJson,
                    /*ok=*/false, schemaError, /*durationMs=*/0,
                    originalIfEdited);
        }
        ShellExecutor.PythonResult result = ShellExecutor.executePython(
                finalCode, timeoutMs, workdir, workspaceRoot, runnerManager, cyrestBaseUrl,
                /*smartBaseline=*/false, persistentRunner);

        // Any stderr output, even from a run with status success, makes the run count as failed,
        // so its code is not kept in successfulCode. ok is taken before the network hint is added.
        boolean ok = "success".equals(result.status) && !result.rejected && result.stderr.isEmpty();
        // Inject a short diagnostic when stderr looks like network trouble.
        ShellExecutor.PythonResult hinted = withNetworkHint(result);
        String resultText = hinted.toToolResult();
        // For a rejected run the error is stderr. Otherwise it is stderr when non-empty, else
        // stdout.
        String errorInfo = ok ? null
                : (hinted.rejected ? hinted.stderr
                : (hinted.stderr.isEmpty() ? hinted.stdout : hinted.stderr));

        return record(traceEvents, successfulCode, sessionId, finalCode,
                resultText, ok, errorInfo, result.runtimeMs, originalIfEdited);
    }

    /**
     * Returns a new PythonResult with an appended diagnostic if the
     * stderr matches a known network-failure pattern; otherwise returns
     * the input unchanged.
     */
    private static ShellExecutor.PythonResult withNetworkHint(ShellExecutor.PythonResult result) {
        String hintedStderr = NetworkErrorHinter.injectHint(result.stderr);
        // Equal text means no network pattern matched, so the original result object is returned
        // as is.
        if (hintedStderr.equals(result.stderr)) return result;
        return new ShellExecutor.PythonResult(
                result.status,
                result.stdout,
                hintedStderr,
                result.exitCode,
                result.runtimeMs,
                result.rejected
        );
    }

    private String record(List<RunPythonTraceEvent> traceEvents,
                                 List<String> successfulCode,
                                 String sessionId,
                                 String code,
                                 String resultJson,
                                 boolean ok,
                                 String error,
                                 long durationMs,
                                 String originalIfEdited) {
        if (ok) {
            successfulCode.add(code);
        }
        // The event index is the size of the list passed in. When called from runIsolated, that
        // list is fresh for each call.
        traceEvents.add(new RunPythonTraceEvent(
                traceEvents.size(),
                System.currentTimeMillis(),
                sessionId,
                code,
                resultJson,
                ok,
                error,
                durationMs,
                originalIfEdited));
        return resultJson;
    }

    /**
     * Wrapper for callers that don't track loop signals.
     */
    public List<String> dispatchAll(List<ToolCallEntry> calls,
                                    TurnAccumulator turn,
                                    String sessionId) {
        return dispatchAll(calls, turn, sessionId, null);
    }

    /**
     * Dispatches all tool calls using a three-phase batch pipeline:
     *
     * <ol>
     *   <li><b>Approval</b> — for {@code run_python} calls, the
     *       {@link ApprovalGate} is asked in the model's order, and all
     *       returned futures are awaited before moving on. Other tools
     *       carry a {@code null} decision.</li>
     *   <li><b>Parallel dispatch</b> — each tool call (now carrying its
     *       decision) executes on a separate thread in a fixed-size pool
     *       (cap: 4). For single-tool-call responses the fork-join
     *       overhead is skipped.</li>
     *   <li><b>Sequential merge</b> — results are applied to the
     *       {@code turn} in the original tool-call order, regardless of
     *       which tool finished first.</li>
     * </ol>
     */
    public List<String> dispatchAll(List<ToolCallEntry> calls,
                                    TurnAccumulator turn,
                                    String sessionId,
                                    LoopGovernor governor) {
        // An empty batch returns a new mutable list and skips merge, so the partial result sink is
        // not updated.
        if (calls.isEmpty()) {
            return new ArrayList<>();
        }

        // Phase 1 — approval collection.
        List<ApprovalDecision> decisions = collectApprovals(calls, sessionId, governor);

        // Phase 2 — dispatch all tools concurrently, preserving order by index.
        List<ToolCallResult> completed;
        if (calls.size() == 1) {
            // Fast path: no thread-pool overhead for the common single-call case.
            completed = List.of(runIsolated(calls.get(0), decisions.get(0), sessionId));
        } else {
            // Parallel path: fixed pool, collect in order.
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(calls.size(), 4));
            // The pool holds min(calls, 4) threads, so six calls run four at a time and the last
            // two wait. A new pool is made for each batch.
            try {
                List<CompletableFuture<ToolCallResult>> futures = new ArrayList<>(calls.size());
                for (int i = 0; i < calls.size(); i++) {
                    ToolCallEntry call = calls.get(i);
                    ApprovalDecision decision = decisions.get(i);
                    futures.add(CompletableFuture.supplyAsync(
                            () -> runIsolated(call, decision, sessionId), pool));
                }
                completed = new ArrayList<>(calls.size());
                for (CompletableFuture<ToolCallResult> future : futures) {
                    // Joining in list order, not completion order, keeps completed aligned with
                    // calls by index. A tool that throws surfaces here as a CompletionException
                    // and aborts the whole batch before merge.
                    completed.add(future.join());
                }
            } finally {
                // On the normal path every future has completed, so shutdownNow only releases the
                // threads. If a join threw, it also interrupts tools still running.
                pool.shutdownNow();
            }
        }

        // Phase 3 — merge results into turn state in original call order.
        return merge(completed, turn);
    }

    /**
     * Requests approval for each {@code run_python} call in the original
     * model-output order, then waits for all of them. Non-run_python calls
     * get a {@code null} decision; an approval that did not produce a
     * decision counts as declined.
     */
    private List<ApprovalDecision> collectApprovals(List<ToolCallEntry> calls,
                                                    String sessionId,
                                                    LoopGovernor governor) {
        List<CompletableFuture<ApprovalDecision>> approvalFutures = new ArrayList<>(calls.size());
        for (ToolCallEntry call : calls) {
            // Approvals are requested one by one in the model's order. Other tools get a null
            // slot, so decisions.get(i) always belongs to calls.get(i).
            if ("run_python".equals(call.toolName)) {
                String code = call.input.path("code").asText("");
                // Network signals are scanned on the model's original code. An edit made in the
                // approval step is not rescanned.
                NetworkAccessDetector.Signals signals =
                        NetworkAccessDetector.scan(code, cyrestBaseUrl);
                approvalFutures.add(approvalGate.requestApproval(code, sessionId, signals));
                continue;
            }
            approvalFutures.add(null);
        }

        if (approvalFutures.stream().anyMatch(future -> future != null)) {
            // Let the governor exclude the time spent waiting on the user.
            if (governor != null) {
                governor.beginApprovalWait();
            }
            try {
                CompletableFuture<?>[] toWait = approvalFutures.stream()
                        .filter(future -> future != null)
                        .toArray(CompletableFuture[]::new);
                // This blocks with no timeout until the user has answered every proposal. No tool
                // in the batch starts before all decisions exist, not even one that needs no
                // approval.
                CompletableFuture.allOf(toWait).join();
            } finally {
                // This runs in finally so that beginApprovalWait is always paired with
                // endApprovalWait, even if the join throws.
                if (governor != null) {
                    governor.endApprovalWait();
                }
            }
        }

        List<ApprovalDecision> decisions = new ArrayList<>(calls.size());
        for (CompletableFuture<ApprovalDecision> future : approvalFutures) {
            if (future == null) {
                decisions.add(null);
                continue;
            }
            // Every approval future has completed by now, because allOf().join() above returned.
            // An approval that completed with null becomes a decline here. If any approval
            // completed exceptionally, that join throws and dispatchAll throws before any tool
            // runs.
            ApprovalDecision decided = future.getNow(null);
            decisions.add(decided != null ? decided : ApprovalDecision.declined());
        }
        return decisions;
    }

    /**
     * Runs a single tool call with an isolated result accumulator.
     */
    private ToolCallResult runIsolated(ToolCallEntry call, ApprovalDecision decision, String sessionId) {
        List<String> localLogs = new ArrayList<>();
        List<String> localSuccessfulCode = new ArrayList<>();
        List<RunPythonTraceEvent> localTraceEvents = new ArrayList<>();

        String result = dispatch(call.toolName, call.input,
                localLogs, localSuccessfulCode, localTraceEvents, sessionId, decision);

        return new ToolCallResult(result, localLogs, localSuccessfulCode, localTraceEvents);
    }

    /**
     * Applies isolated results to the shared turn in the original order
     * and feeds them to the partial result sink.
     */
    private List<String> merge(List<ToolCallResult> completed, TurnAccumulator turn) {
        List<String> results = new ArrayList<>(completed.size());
        for (ToolCallResult tcr : completed) {
            results.add(tcr.result);
            // Merging in list order keeps the turn's logs, code and trace events in the model's
            // call order, whichever tool finished first.
            turn.recordToolCall(tcr.logs, tcr.successfulCode, tcr.traceEvents);
        }
        // The sink is fed once per batch, after every result is merged, with the turn's
        // accumulated lists.
        partialResultSink.update(turn.traceEvents(), turn.successfulCode());
        return results;
    }

    /** A single tool call from the model's response. */
    public static final class ToolCallEntry {
        /**
         * input must be non-null for every known tool, since each reads it without a check. Only
         * the unknown-tool branch ignores it.
         */
        final String toolName;
        final JsonNode input;

        public ToolCallEntry(String toolName, JsonNode input) {
            this.toolName = toolName;
            this.input = input;
        }
    }

    /** Internal result holder for isolated tool execution. */
    private static final class ToolCallResult {
        final String result;
        final List<String> logs;
        final List<String> successfulCode;
        final List<RunPythonTraceEvent> traceEvents;

        ToolCallResult(String result,
                       List<String> logs,
                       List<String> successfulCode,
                       List<RunPythonTraceEvent> traceEvents) {
            this.result = result;
            this.logs = logs;
            this.successfulCode = successfulCode;
            this.traceEvents = traceEvents;
        }
    }

    /** Returns the names of the registered tools. */
    static List<String> toolNames() {
        return TOOL_NAMES;
    }

    /**
     * Sink for partial-result updates after each dispatched batch.
     */
    public interface PartialResultSink {
        void update(List<RunPythonTraceEvent> traceEvents, List<String> successfulCode);
    }
}
