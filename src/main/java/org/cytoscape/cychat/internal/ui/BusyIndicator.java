package org.cytoscape.cychat.internal.ui;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Owns the "Working M:SS" elapsed-timer label shown while the agent is
 * processing a request. A 500 ms {@link Timer} ticks the label and
 * subtracts paused-approval time so the clock does not run while an
 * approval is pending.
 *
 * <p><b>Approval pause / depth counter.</b> Approval waits may overlap.
 * The depth counter keeps a single continuous pause window; only the
 * transition 1→0 accumulates into {@link #pausedApprovalTotalMs}.
 */
public final class BusyIndicator {

    private static Color working()   { return Theme.get().working; }

    private static Color waiting()   { return Theme.get().waiting; }

    private static Color error()     { return Theme.get().error; }

    private final JLabel statusLabel = new JLabel();
    private javax.swing.Timer ticker;
    private long busyStartMs;
    private int activeApprovalWaits;
    private long currentApprovalPauseStartMs;
    private long pausedApprovalTotalMs;

    public BusyIndicator() {
        statusLabel.setFont(statusLabel.getFont().deriveFont(java.awt.Font.PLAIN, 11f));
        statusLabel.setVisible(false);
    }

    public JLabel getStatusLabel() {
        return statusLabel;
    }

    /** Reset the counters and start ticking. */
    public void start() {
        busyStartMs = System.currentTimeMillis();
        activeApprovalWaits = 0;
        currentApprovalPauseStartMs = 0L;
        pausedApprovalTotalMs = 0L;
        refreshLabel();
        ticker = new javax.swing.Timer(500, e -> refreshLabel());
        ticker.setRepeats(true);
        ticker.start();
    }

    /** Stop ticking and reset the approval counters. */
    public void stop() {
        if (ticker != null) {
            ticker.stop();
            ticker = null;
        }
        activeApprovalWaits = 0;
        currentApprovalPauseStartMs = 0L;
        pausedApprovalTotalMs = 0L;
    }

    /** Pause elapsed accumulation at the start of an approval wait. */
    public void beginApprovalPause() {
        // Only the first of overlapping waits records a start time; nested waits just raise the
        // count.
        activeApprovalWaits++;
        if (activeApprovalWaits == 1) {
            currentApprovalPauseStartMs = System.currentTimeMillis();
            refreshLabel();
        }
    }

    /** Resume elapsed accumulation at the end of an approval wait. */
    public void endApprovalPause() {
        // An unmatched end is ignored so the count never goes negative.
        if (activeApprovalWaits <= 0) {
            return;
        }
        activeApprovalWaits--;
        // Paused time is added once per pause window. Example: waits begin at 10 s and 12 s and
        // end at 15 s and 20 s, so 10 s is added.
        if (activeApprovalWaits == 0 && currentApprovalPauseStartMs > 0L) {
            pausedApprovalTotalMs += System.currentTimeMillis() - currentApprovalPauseStartMs;
            currentApprovalPauseStartMs = 0L;
            refreshLabel();
        }
    }

    public void setAgentStatus(String status) {
        // Null or "ready" hides the label; unknown statuses are shown verbatim in the working
        // colour.
        if (status == null || "ready".equals(status)) {
            statusLabel.setVisible(false);
            statusLabel.setText("");
        } else {
            String text;
            switch (status) {
                case "starting": text = "Starting…"; break;
                case "error":    text = "Agent error"; break;
                default:         text = status; break;
            }
            Color color = "error".equals(status) ? error() : working();
            statusLabel.setText(text);
            statusLabel.setForeground(color);
            statusLabel.setVisible(true);
        }
    }

    private void refreshLabel() {
        // While any approval wait is open the clock text is replaced, not just frozen.
        if (activeApprovalWaits > 0) {
            statusLabel.setText("Waiting for your approval…");
            statusLabel.setForeground(waiting());
            statusLabel.setVisible(true);
            return;
        }
        long elapsed = System.currentTimeMillis() - busyStartMs - pausedApprovalTotalMs;
        // Clamped so a clock that steps backwards cannot show a negative time.
        if (elapsed < 0) elapsed = 0;
        // Example: 125 400 ms elapsed gives 125 s, then 2 min 5 s, shown as "Working 2:05".
        long secs = elapsed / 1_000L;
        long mins = secs / 60L;
        secs %= 60L;
        statusLabel.setText(String.format("Working %d:%02d", mins, secs));
        statusLabel.setForeground(working());
        statusLabel.setVisible(true);
    }
}
