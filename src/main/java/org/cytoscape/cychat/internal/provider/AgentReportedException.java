package org.cytoscape.cychat.internal.provider;

/**
 * Exception carrying an error message reported during an agent run.
 */
public final class AgentReportedException extends Exception {
    /**
     * Package-private, so only code in this package creates it.
     */
    AgentReportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
