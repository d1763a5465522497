/*
 * Immutable carrier for the outcome of one agent loop: final text, tool-call logs, successful
 * Python code, trace events, per-call model durations, token counts and the model that served the
 * request. The constructor trims the text and turns a null text, a null model name or a null
 * optional list into an empty value.
 */
package org.cytoscape.cychat.internal.provider;

import java.util.Collections;
import java.util.List;

import org.cytoscape.cychat.internal.session.RunPythonTraceEvent;

public final class LoopResult {

    public final String text;
    public final List<String> toolCallLogs;
    public final List<String> successfulPythonCode;
    public final List<RunPythonTraceEvent> traceEvents;
    public final List<Long> llmCallDurationsMs;
    public final long promptTokens;
    public final long completionTokens;
    public final String servedModel;

    public LoopResult(
            final String text,
            final List<String> toolCallLogs,
            final List<String> successfulPythonCode,
            final List<RunPythonTraceEvent> traceEvents,
            final List<Long> llmCallDurationsMs,
            final long promptTokens,
            final long completionTokens,
            final String servedModel
    ) {
        this.text = text != null ? text.trim() : "";
        // toolCallLogs has no null fallback and must be non-null, since
        // Collections.unmodifiableList throws on null; like the other lists it is a read-only
        // view, so later changes to the caller's list still show through.
        this.toolCallLogs = Collections.unmodifiableList(toolCallLogs);
        this.successfulPythonCode =
                Collections.unmodifiableList(successfulPythonCode != null ? successfulPythonCode : Collections.emptyList());
        this.traceEvents =
                Collections.unmodifiableList(traceEvents != null ? traceEvents : Collections.emptyList());
        this.llmCallDurationsMs =
                Collections.unmodifiableList(llmCallDurationsMs != null ? llmCallDurationsMs : Collections.emptyList());
        this.promptTokens = promptTokens;
        this.completionTokens = completionTokens;
        this.servedModel = servedModel != null ? servedModel : "";
    }

}
