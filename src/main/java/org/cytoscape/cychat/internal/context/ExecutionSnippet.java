/*
 * Holds one past execution's code and result text, a status and a recency value, defaulting null
 * text to empty and null status to "unknown", plus a mutable score starting at 0.
 */
package org.cytoscape.cychat.internal.context;

public final class ExecutionSnippet {
    final String codeSnippet;
    final String resultSnippet;
    final String status;
    final double recency;
    double score;

    public ExecutionSnippet(String codeSnippet, String resultSnippet, String status, double recencyScoreZeroToOne) {
        this.codeSnippet = codeSnippet == null ? "" : codeSnippet;
        this.resultSnippet = resultSnippet == null ? "" : resultSnippet;
        this.status = status == null ? "unknown" : status;
        this.recency = recencyScoreZeroToOne;
        this.score = 0.0;
    }
}
