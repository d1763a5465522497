package org.cytoscape.cychat.internal.sandbox.python;

/**
 * Outcome of an {@link ApprovalGate} dispatch.
 *
 * <p>{@code finalCode} is the code to run: the original code for
 * {@code APPROVED}, the user's edit for {@code EDITED}, and {@code null}
 * for {@code DECLINED}.</p>
 */
public record ApprovalDecision(ApprovalDecision.ApprovalOutcome outcome, String finalCode) {
  /**
   * Only DECLINED carries a null finalCode. Check outcome before using the code.
   */
  public enum ApprovalOutcome { APPROVED, EDITED, DECLINED }

  public static ApprovalDecision approved(String code) {
    return new ApprovalDecision(ApprovalOutcome.APPROVED, code);
  }

  /**
   * The user's replacement text, not the original snippet.
   */
  public static ApprovalDecision edited(String code) {
    return new ApprovalDecision(ApprovalOutcome.EDITED, code);
  }

  public static ApprovalDecision declined() {
    return new ApprovalDecision(ApprovalOutcome.DECLINED, null);
  }
}
