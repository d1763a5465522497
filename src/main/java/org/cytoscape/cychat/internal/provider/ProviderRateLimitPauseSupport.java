/*
 * Decides whether a provider HTTP failure is a rate limit and, if so, blocks the calling thread
 * for a computed delay, messaging the observer before and after. ProviderLoopBase.chat retries the
 * round when pauseIfNeeded returns true. The delay follows the provider's retry-after hint,
 * clamped to 1–90 s; without a hint it uses exponential backoff plus jitter.
 */
package org.cytoscape.cychat.internal.provider;

public final class ProviderRateLimitPauseSupport {

  static final long BASE_BACKOFF_MS = 5_000L;
  static final long MAX_BACKOFF_MS = 90_000L;

  private ProviderRateLimitPauseSupport() {}

  static boolean pauseIfNeeded(
      ProviderHttpException failure,
      String providerLabel,
      AgentObserver observer,
      int successfulPythonExecutions,
      int pauseAttempt)
      throws InterruptedException {
    // Returning false makes the caller rethrow the failure.
    if (failure == null || !failure.isRateLimited()) return false;

    long delayMs = computeDelayMs(failure, pauseAttempt);
    if (observer != null) {
      observer.onMessage(
          "System", buildPauseMessage(providerLabel, delayMs, successfulPythonExecutions, failure));
    }

    // An interrupt during the sleep propagates InterruptedException and ends the chat.
    Thread.sleep(delayMs);
    if (observer != null) {
      observer.onMessage(
          "System", providerLabel + " rate limit window elapsed. Resuming from the last provider checkpoint.");
    }
    return true;
  }

  public static long computeDelayMs(ProviderHttpException failure, int pauseAttempt) {
    // A hint of 500 ms becomes 1000 ms and a hint of 120000 ms becomes 90000 ms.
    if (failure != null && failure.retryAfterMs() > 0L) {
      return Math.min(MAX_BACKOFF_MS, Math.max(1_000L, failure.retryAfterMs()));
    }

    // Attempts are clamped to 0..4, giving bases of 5, 10, 20, 40 and 80 s. Attempt 4 plus at most
    // 999 ms of jitter is 80999 ms, under the 90 s cap, and attempt 7 behaves like attempt 4.
    int boundedAttempt = Math.max(0, Math.min(pauseAttempt, 4));
    long baseDelay = BASE_BACKOFF_MS * (1L << boundedAttempt);
    long jitter = deterministicJitter(failure != null ? failure.correlationId() : "", pauseAttempt);
    return Math.min(MAX_BACKOFF_MS, baseDelay + jitter);
  }

  static String buildPauseMessage(
      String providerLabel,
      long delayMs,
      int successfulPythonExecutions,
      ProviderHttpException failure) {
    StringBuilder message =
        new StringBuilder()
            .append(providerLabel)
            .append(" rate limited. Waiting ")
            .append(formatDelay(delayMs))
            .append(" before resuming");

    // Executions are only mentioned when at least one succeeded.
    if (successfulPythonExecutions > 0) {
      message
          .append(". ")
          .append(successfulPythonExecutions)
          .append(" successful Python execution(s) already completed and will not be replayed");
    }
    if (failure != null && !failure.providerErrorType().isEmpty()) {
      message.append(" [").append(failure.providerErrorType()).append("]");
    }
    message.append(".");
    return message.toString();
  }

  private static long deterministicJitter(String correlationId, int pauseAttempt) {
    String seed = correlationId + ":" + pauseAttempt;
    // The jitter is 0..999 ms and depends only on correlation id and attempt, so the same inputs
    // give the same delay; floorMod keeps negative hash codes non-negative.
    return Math.floorMod(seed.hashCode(), 1_000);
  }

  private static String formatDelay(long delayMs) {
    // Rounds to the nearest second with a minimum of 1: 1499 ms gives "1s" and 80500 ms gives
    // "81s".
    long seconds = Math.max(1L, Math.round(delayMs / 1_000.0));
    return seconds + "s";
  }
}
