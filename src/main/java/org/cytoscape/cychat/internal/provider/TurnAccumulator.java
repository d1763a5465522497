package org.cytoscape.cychat.internal.provider;

import java.util.ArrayList;
import java.util.List;

import org.cytoscape.cychat.internal.session.RunPythonTraceEvent;

/**
 * Collects the state of one {@code chat()} call (tool logs, successful code, trace events, LLM
 * call durations, token usage, served model) and turns it into a {@link LoopResult}. Used only on
 * the loop thread.
 */
final class TurnAccumulator {
    private final List<String> toolCallLogs = new ArrayList<>();
    private final List<String> successfulCode = new ArrayList<>();
    private final List<RunPythonTraceEvent> traceEvents = new ArrayList<>();
    private final List<Long> llmCallDurationsMs = new ArrayList<>();
    private long promptTokens;
    private long completionTokens;
    private String servedModel = "";

    void recordLlmCall(long durationMs) {
        llmCallDurationsMs.add(durationMs);
    }

    void addUsage(long prompt, long completion) {
        promptTokens += prompt;
        completionTokens += completion;
    }

    /** Keeps the last non-blank model name; "" means the response did not say. */
    void recordServedModel(String model) {
        if (model != null && !model.isBlank()) servedModel = model.trim();
    }

    /**
     * Appends one tool call's results in order. Trace events are renumbered to their place in the
     * turn, since each call's events are numbered within that call alone.
     */
    void recordToolCall(List<String> logs, List<String> code, List<RunPythonTraceEvent> events) {
        if (logs != null) toolCallLogs.addAll(logs);
        if (code != null) successfulCode.addAll(code);
        if (events != null) {
            for (RunPythonTraceEvent ev : events) {
                if (ev != null) traceEvents.add(ev.withIndex(traceEvents.size()));
            }
        }
    }

    int successfulCodeCount() {
        return successfulCode.size();
    }

    List<RunPythonTraceEvent> traceEvents() {
        return traceEvents;
    }

    List<String> successfulCode() {
        return successfulCode;
    }

    LoopResult toResult(String text) {
        // Copies, because LoopResult wraps the lists it is given.
        return new LoopResult(text,
                new ArrayList<>(toolCallLogs),
                new ArrayList<>(successfulCode),
                new ArrayList<>(traceEvents),
                new ArrayList<>(llmCallDurationsMs),
                promptTokens,
                completionTokens,
                servedModel);
    }
}
