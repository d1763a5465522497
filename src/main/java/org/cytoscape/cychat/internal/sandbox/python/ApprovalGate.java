package org.cytoscape.cychat.internal.sandbox.python;

import java.util.concurrent.CompletableFuture;

/**
 * Lets callers hold back a Python code execution until the user approves
 * (or declines / edits) it.
 *
 * <p>Implementations return a future that resolves to an
 * {@link ApprovalDecision} once the user has decided.</p>
 */
public interface ApprovalGate {
  /**
   * Start an approval prompt for the supplied {@code code}.
   */
  CompletableFuture<ApprovalDecision> requestApproval(String code, String sessionId);

  /**
   * Variant that carries the network-access signals found in the code.
   * The default implementation ignores the signals so gates that don't
   * understand them keep working unchanged.
   */
  default CompletableFuture<ApprovalDecision> requestApproval(
      String code,
      String sessionId,
      NetworkAccessDetector.Signals networkSignals
  ) {
    // Gates that override only the two-argument form receive no network signals.
    return requestApproval(code, sessionId);
  }

  /**
   * Best-effort cancellation for any in-flight approval prompt.
   */
  void cancelPendingApprovals();

  /**
   * Implementation that always approves the supplied code without showing
   * any UI.
   */
  ApprovalGate ALWAYS_APPROVE = new ApprovalGate() {
    // Hands back the original code unchanged. It overrides only the two-argument form, so network
    // signals are ignored and every snippet is approved.
    @Override public CompletableFuture<ApprovalDecision> requestApproval(String code, String sessionId) {
      return CompletableFuture.completedFuture(ApprovalDecision.approved(code));
    }
    @Override public void cancelPendingApprovals() { /* nothing to do */ }
  };

  /**
   * Fail-closed implementation that always declines.
   */
  ApprovalGate HEADLESS_DENY = new ApprovalGate() {
    // Declines every request whatever its network signals, so nothing runs when no UI can ask the
    // user.
    @Override public CompletableFuture<ApprovalDecision> requestApproval(String code, String sessionId) {
      return CompletableFuture.completedFuture(ApprovalDecision.declined());
    }
    @Override public void cancelPendingApprovals() { /* nothing to do */ }
  };
}
