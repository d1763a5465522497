package org.cytoscape.cychat.internal.provider;

import java.util.List;

import org.cytoscape.cychat.internal.session.RunPythonTraceEvent;

/**
 * One provider's agent loop: runs a chat turn with tool calls until the model gives final text.
 */
public interface ProviderLoop {
    LoopResult chat(String userMessage, String sessionId, AgentObserver observer) throws Exception;

    void clearHistory();

    /** Trace events of the turn so far, readable from another thread while a turn runs. */
    List<RunPythonTraceEvent> getPartialTraceEvents();

    /** Code of the successful run_python calls of the turn so far. */
    List<String> getPartialSuccessfulCode();
}
