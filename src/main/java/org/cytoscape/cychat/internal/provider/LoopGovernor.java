/*
 * Bounds an agent's tool-calling loop. The caller reports each finished turn through recordTurn
 * and then asks shouldStop, which returns a StopReason, or null to keep going. State belongs to
 * the instance and builds up across turns: a turn counter, every call fingerprint in order plus a
 * set of those already seen, and one progress flag per turn. Approval waits bracketed by
 * beginApprovalWait and endApprovalWait are taken out of the time budget, which is measured from
 * construction. The static helpers turn a reason into a checkpoint prompt for the model or a
 * message for the user.
 */
package org.cytoscape.cychat.internal.provider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public final class LoopGovernor {

  /**
   * shouldStop never returns COMPLETED; that value falls to the default branches of
   * checkpointPrompt and stopMessage.
   */
  public enum StopReason {
    COMPLETED,
    HARD_CAP,
    NO_PROGRESS,
    REPEATED_CALLS,
    BUDGET_EXHAUSTED
  }

  // Turn count after which the loop stops if the recent turns made no
  // progress.
  static final int  DEFAULT_SOFT_CAP          = 12;

  // Turn count at which the agent loop is aborted unconditionally.
  static final int  DEFAULT_HARD_CAP          = 30;

  // Wall-clock budget for the loop; time spent waiting for approval is not
  // counted.
  static final long DEFAULT_MAX_ELAPSED_MS    = 300_000L;

  private static final Logger LOG = Logger.getLogger(LoopGovernor.class.getName());
  /**
   * Number of identical fingerprints at the end of the call history that counts as a repetition
   * loop.
   */
  private static final int REPEAT_THRESHOLD = 3;
  /**
   * Number of most recent turns checked for progress once the soft cap is reached.
   */
  private static final int PROGRESS_WINDOW  = 3;

  private final int softCap;
  private final int hardCap;
  private final long maxElapsedMs;
  /**
   * Captured at construction, so the time budget runs from when the governor is created, not from
   * the first recordTurn.
   */
  private final long startedAtMs;

  private int turnCount;
  /**
   * Highest successful-code count reported so far, kept as a running maximum so that a lower
   * report never lowers the baseline.
   */
  private int lastSuccessfulCodeCount;
  /**
   * Ordered history across all turns, read from the end by hasRepeatedCalls; seenFingerprints only
   * answers whether a fingerprint is new.
   */
  private final List<String> callFingerprints = new ArrayList<>();
  private final List<Boolean> progressSignals = new ArrayList<>();
  private final Set<String> seenFingerprints = new HashSet<>();
  private long pausedTotalMs = 0L;
  /**
   * Zero means no approval wait is open; a nonzero value is the time that wait began.
   */
  private long currentPauseStartMs = 0L;

  public LoopGovernor() {
    this(DEFAULT_SOFT_CAP, DEFAULT_HARD_CAP, DEFAULT_MAX_ELAPSED_MS);
  }

  public LoopGovernor(final int softCap, final int hardCap) {
    this(softCap, hardCap, DEFAULT_MAX_ELAPSED_MS);
  }

  public LoopGovernor(final int softCap, final int hardCap, final long maxElapsedMs) {
    this.softCap = softCap;
    this.hardCap = hardCap;
    this.maxElapsedMs = maxElapsedMs;
    this.startedAtMs = System.currentTimeMillis();
  }

  /**
   * Call this once per finished turn, before shouldStop; successfulCodeSoFar is compared against
   * the highest value reported earlier.
   */
  public void recordTurn(
      final List<ProviderToolDispatcher.ToolCallEntry> entries,
      final List<String> toolResults,
      final int successfulCodeSoFar) {

    turnCount++;
    // A turn counts as progress when more code succeeded than ever before, e.g. a previous high of
    // 2 and now 3; reporting 2 again adds nothing.
    boolean progress = successfulCodeSoFar > lastSuccessfulCodeCount;
    lastSuccessfulCodeCount = Math.max(lastSuccessfulCodeCount, successfulCodeSoFar);

    if (entries != null) {
      for (int i = 0; i < entries.size(); i++) {
        final ProviderToolDispatcher.ToolCallEntry entry = entries.get(i);
        // A call with no matching result, or a null results list, is fingerprinted with an empty
        // result.
        final String result = toolResults != null && i < toolResults.size() ? toolResults.get(i) : "";
        final String fingerprint = fingerprint(entry, result);
        callFingerprints.add(fingerprint);
        // Any fingerprint not seen before in this loop also marks the turn as progress.
        if (seenFingerprints.add(fingerprint)) {
          progress = true;
        }
      }
    }

    // Exactly one flag is added per recordTurn, even for a turn with no entries.
    progressSignals.add(progress);
  }

  public void beginApprovalWait() {
    // Repeated begin calls keep the first start time, so overlapping waits are counted once.
    if (currentPauseStartMs == 0L) {
      currentPauseStartMs = System.currentTimeMillis();
    }
  }

  /**
   * Calling this with no wait open does nothing.
   */
  public void endApprovalWait() {
    if (currentPauseStartMs != 0L) {
      pausedTotalMs += System.currentTimeMillis() - currentPauseStartMs;
      currentPauseStartMs = 0L;
    }
  }

  public StopReason shouldStop() {
    // A wait that has begun but not ended is not yet in pausedTotalMs, so it counts against the
    // budget until endApprovalWait runs.
    final long elapsedActiveMs = (System.currentTimeMillis() - startedAtMs) - pausedTotalMs;
    // Checks run in priority order: time budget, then hard cap, then repetition, then the soft
    // cap, which only stops the loop when none of the last three turns made progress.
    if (elapsedActiveMs >= maxElapsedMs) {
      LOG.info("Loop governance: wall-clock budget exhausted");
      return StopReason.BUDGET_EXHAUSTED;
    }
    if (turnCount >= hardCap) {
      LOG.info("Loop governance: hard cap reached (" + hardCap + " turns)");
      return StopReason.HARD_CAP;
    }
    if (hasRepeatedCalls()) {
      LOG.info("Loop governance: repeated identical tool calls detected");
      return StopReason.REPEATED_CALLS;
    }
    if (turnCount >= softCap && !hasRecentProgress()) {
      LOG.info("Loop governance: soft cap reached with no recent progress");
      return StopReason.NO_PROGRESS;
    }
    // Null means the loop may continue.
    return null;
  }

  int getTurnCount() {
    return turnCount;
  }

  static boolean isSoftStop(final StopReason reason) {
    // Every reason except HARD_CAP counts as soft, including COMPLETED; null is not a stop at all.
    return reason != null && reason != StopReason.HARD_CAP;
  }

  static String checkpointPrompt(final StopReason reason, final int turns) {
    final String why;
    // The reason must be non-null, because a switch on null throws NullPointerException; HARD_CAP
    // and COMPLETED both get the generic wording.
    switch (reason) {
      case NO_PROGRESS: why = "recent tool calls produced no measurable progress"; break;
      case REPEATED_CALLS: why = "the same tool call was issued repeatedly"; break;
      case BUDGET_EXHAUSTED: why = "the time budget for this turn was exceeded"; break;
      default: why = "a soft safety limit was reached"; break;
    }
    return "[CyChat checkpoint] You must stop using tools now after " + turns
        + " tool calls because " + why + ".\n"
        + "Reply with a final text-only message that includes:\n"
        + "1) **Completed** — bullet list of steps that are finished.\n"
        + "2) **Pending** — bullet list of steps not yet done.\n"
        + "3) **Verify** — anything the user should double-check (assumptions, "
        + "partially-applied changes, network/cytoscape state).\n"
        + "4) A clear closing question: should I continue with the pending "
        + "steps, or is this enough?\n"
        + "Do NOT call any tools in this reply.";
  }

  static String stopMessage(final StopReason reason, final int turns) {
    switch (reason) {
      case HARD_CAP:
        return "Agent reached the hard safety cap after " + turns
            + " tool calls. Try breaking the task into smaller steps.";
      case NO_PROGRESS:
        return "Agent paused after " + turns
            + " tool calls because recent calls made no measurable progress. Please refine the request or continue with a narrower follow-up.";
      case REPEATED_CALLS:
        return "Agent stopped after " + turns
            + " tool calls because it repeated the same operation multiple times. The approach needs to change.";
      case BUDGET_EXHAUSTED:
        return "Agent stopped after " + turns
            + " tool calls because the loop exceeded its time budget. Please continue with a narrower follow-up message.";
      default:
        return "Agent completed after " + turns + " tool calls.";
    }
  }

  private boolean hasRepeatedCalls() {
    // Repetition is judged on the flat call history, so three identical calls can span several
    // turns.
    if (callFingerprints.size() < REPEAT_THRESHOLD) {
      return false;
    }
    final String last = callFingerprints.get(callFingerprints.size() - 1);
    int count = 0;
    // Walks back from the newest call and stops at the first different one; e.g. A,B,B,B counts 3
    // and returns true, while B,A,B counts 1.
    for (int i = callFingerprints.size() - 1; i >= 0 && count < REPEAT_THRESHOLD; i--) {
      if (last.equals(callFingerprints.get(i))) {
        count++;
      } else {
        break;
      }
    }
    return count >= REPEAT_THRESHOLD;
  }

  private boolean hasRecentProgress() {
    if (progressSignals.size() < PROGRESS_WINDOW) {
      // Until three turns exist, the loop is treated as making progress.
      return true;
    }
    for (int i = progressSignals.size() - PROGRESS_WINDOW; i < progressSignals.size(); i++) {
      if (progressSignals.get(i)) {
        return true;
      }
    }
    return false;
  }

  private static String fingerprint(
      final ProviderToolDispatcher.ToolCallEntry entry,
      final String result) {
    final String toolName = entry != null && entry.toolName != null ? entry.toolName : "";
    final String input = entry != null && entry.input != null ? entry.input.toString() : "";
    // The result is part of the fingerprint, so the same tool and input returning a different
    // result is a new fingerprint and counts as progress.
    return toolName + "::" + normalize(input) + "::" + normalize(result);
  }

  // Collapse all whitespace runs to a single space before fingerprinting,
  // so results that differ only in spacing map to the same fingerprint.
  private static String normalize(final String value) {
    if (value == null) {
      return "";
    }
    // e.g. two spaces, a, a newline, a space and b become "a b".
    return value.replaceAll("\\s+", " ").trim();
  }

}
