package org.cytoscape.cychat.internal.provider;

/**
 * Receives agent loop progress callbacks.
 */
public interface AgentObserver {

    /** High-level stage the agent is currently executing. */
    enum Activity {
        /** Reading context before prompting. */
        READING_CONTEXT,
        /** Posting to the LLM provider. */
        CALLING_LLM,
        /** Receiving streaming tokens from the LLM provider. */
        STREAMING,
        /** Dispatching tool calls from the LLM response. */
        DISPATCHING_TOOL,
        /** Running Python code. */
        RUNNING_PYTHON,
        /** Waiting for user approval. */
        AWAITING_APPROVAL,
        /** No work in progress. */
        IDLE
    }

    /** Text message from any role (user, assistant, system). */
    void onMessage(String role, String text);

    /** Per-turn statistics after the turn completes. */
    default void onTurnStats(TurnStats stats) {}

    /** Incremental streaming token from the LLM provider. */
    default void onStreamDelta(String textDelta) {}

    /**
     * Lifecycle stage transition. Default is a no-op.
     */
    default void onActivity(Activity activity, String detail) {}
}
