/*
 * Holds a session ID, its summary text and its last-update time as an unchanging value;
 * SqliteMemoryStore reads and writes one per row of session_summaries, and allows null fields.
 */
package org.cytoscape.cychat.internal.context;

import java.time.Instant;

public final class SessionSummary {
  private final String sessionId;
  private final String summary;
  private final Instant updatedAt;

  public SessionSummary(String sessionId, String summary, Instant updatedAt) {
    this.sessionId = sessionId;
    this.summary = summary;
    this.updatedAt = updatedAt;
  }

  public String sessionId() {
    return sessionId;
  }

  public String summary() {
    return summary;
  }

  public Instant updatedAt() {
    return updatedAt;
  }
}
