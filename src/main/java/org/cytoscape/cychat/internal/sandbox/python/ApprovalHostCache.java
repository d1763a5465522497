package org.cytoscape.cychat.internal.sandbox.python;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory per-session cache of network hosts the user has approved.
 *
 * <p>Lets snippets whose hosts are a subset of what the user already
 * allowed for the session be auto-approved. Nothing is persisted.</p>
 */
public final class ApprovalHostCache {
  /**
   * The concurrent map and concurrent key sets let approvals be added and read from different
   * threads.
   */
  private final Map<String, Set<String>> approvedBySession = new ConcurrentHashMap<>();

  /**
   * Return true when EVERY host in {@code requestedHosts} has been
   * approved earlier in {@code sessionId}. A null/empty requested set
   * always returns false.
   */
  public boolean shouldAutoApprove(String sessionId, Set<String> requestedHosts) {
    if (requestedHosts == null || requestedHosts.isEmpty()) return false;
    Set<String> approved = approvedBySession.get(sessionId);
    if (approved == null) return false;
    // Matching is exact string equality. Detector hosts keep any port, so "example.com:8080"
    // approved does not cover "example.com".
    return approved.containsAll(requestedHosts);
  }

  /**
   * Record an approval for {@code sessionId} + {@code approvedHosts}. Adds
   * to any existing approvals.
   */
  public void rememberApproval(String sessionId, Set<String> approvedHosts) {
    // Null or empty input is a no-op, so a session entry is never created empty.
    if (sessionId == null || approvedHosts == null || approvedHosts.isEmpty()) return;
    approvedBySession
        .computeIfAbsent(sessionId, k -> ConcurrentHashMap.newKeySet())
        .addAll(approvedHosts);
  }

  /** Drop every approval for {@code sessionId}. Returns the count cleared. */
  public int forgetSession(String sessionId) {
    if (sessionId == null) return 0;
    Set<String> removed = approvedBySession.remove(sessionId);
    // The count is the number of hosts cleared; 0 when the session had none.
    return removed == null ? 0 : removed.size();
  }

  /** Drop every approval across every session. */
  public void forgetAll() {
    approvedBySession.clear();
  }

  /** Snapshot of approved hosts for {@code sessionId} — empty if none. */
  public Set<String> approvedHostsFor(String sessionId) {
    Set<String> approved = approvedBySession.get(sessionId);
    // Copies the set, so approvals added later do not show up in a snapshot the caller already
    // holds.
    return approved == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(approved));
  }

  /** True when {@code sessionId} has any cached approvals. */
  public boolean hasApprovals(String sessionId) {
    Set<String> approved = approvedBySession.get(sessionId);
    return approved != null && !approved.isEmpty();
  }
}
