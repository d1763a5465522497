/*
 * Declares the contract for handling one chat message: a single method takes the user text, key,
 * provider, runtime config, session data and an observer, and returns the assistant's final reply.
 */
package org.cytoscape.cychat.internal.provider;

import java.util.Map;

import org.cytoscape.cychat.internal.context.VariableStore;
import org.cytoscape.cychat.internal.runtime.RequestRuntimeConfig;
import org.cytoscape.cychat.internal.session.SessionService;

/**
 * Handles one user chat message and returns the assistant's final text.
 */
public interface Orchestrator {
    /**
     * Declared to throw any Exception, so each caller must catch or pass on an implementation's
     * failures.
     */
    String handleUserMessage(
            String user,
            String apiKey,
            String uuid,
            String provider,
            RequestRuntimeConfig runtimeConfig,
            SessionService.SessionInfo sessionMeta,
            Map<String, VariableStore.Variable> sessionVariables,
            AgentObserver observer) throws Exception;
}
