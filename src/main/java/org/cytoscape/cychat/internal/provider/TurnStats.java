package org.cytoscape.cychat.internal.provider;

import java.util.List;

import org.cytoscape.cychat.internal.session.RunPythonTraceEvent;

/**
 * Summary of one finished turn, passed to {@link AgentObserver#onTurnStats}.
 *
 * @param iterations       number of LLM calls in the turn
 * @param pythonCalls      number of run_python trace events
 * @param errors           trace events that did not succeed
 * @param servedModel      model name the provider reported, or ""
 */
public record TurnStats(
        int iterations,
        long promptTokens,
        long completionTokens,
        int pythonCalls,
        int errors,
        List<RunPythonTraceEvent> trace,
        String servedModel) {
}
