package org.cytoscape.cychat.internal.ui;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.cytoscape.cychat.internal.provider.AgentObserver.Activity;

/**
 * Renders the agent's in-flight activity ("Thinking…", "Run Cytoscape
 * Automation") as a single live label below the chat area. The activity
 * detail is <em>not</em> shown to the user; a pulsing cadence signals
 * that work is happening.
 *
 * <p><b>Pattern.</b> One {@link JLabel} whose text swaps in response to
 * {@link org.cytoscape.cychat.internal.provider.AgentObserver.Activity}
 * transitions. A repeating {@link Timer} moves a small dot indicator
 * ({@code "·  "} / {@code " · "} / {@code "  ·"}) so the user sees
 * liveness without a full spinner. Timer is cancelled on
 * {@link org.cytoscape.cychat.internal.provider.AgentObserver.Activity#IDLE}.
 *
 * <p>{@link #onActivity} and {@link #clear()} may be called from any
 * thread; calls off the EDT are re-posted to it.
 */
public final class AgentActivityFeed {

    /**
     * Colours are read from the theme on every render, so a theme change shows on the next tick or
     * transition.
     */
    private static Color llmColor()    { return Theme.get().activityLlm; }

    private static Color pythonColor() { return Theme.get().activityPython; }

    private static Color waitColor()   { return Theme.get().waiting; }

    /** Interval between animation-frame advances. */
    private static final int PULSE_INTERVAL_MS = 600;

    /** Frames of the pulse indicator; placed before the heading. */
    private static final String[] PULSE_FRAMES = { "·  ", " · ", "  ·" };

    private final JLabel label = new JLabel();
    private final Timer pulseTimer;

    private int pulseFrame = 0;
    private Activity currentStage = Activity.IDLE;

    public AgentActivityFeed() {
        label.setFont(label.getFont().deriveFont(java.awt.Font.PLAIN, 11f));
        label.setVisible(false);
        // Runs on the EDT like every other method that touches the label, so the fields need no
        // locking.
        ActionListener tick = e -> {
            // A tick that arrives after the stage went IDLE must not redraw, or the hidden label
            // would reappear.
            if (currentStage == Activity.IDLE) return;
            // Cycles 0→1→2→0, one step per 600 ms, so a full pulse sweep takes 1.8 s.
            pulseFrame = (pulseFrame + 1) % PULSE_FRAMES.length;
            renderLabel();
        };
        this.pulseTimer = new Timer(PULSE_INTERVAL_MS, tick);
        this.pulseTimer.setRepeats(true);
    }

    public JLabel getLabel() {
        return label;
    }

    /** Hide the label and stop the pulse timer. Runs on the EDT. */
    public void clear() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::clear);
            return;
        }
        currentStage = Activity.IDLE;
        if (pulseTimer.isRunning()) pulseTimer.stop();
        label.setVisible(false);
        label.setText("");
    }

    /**
     * Apply an activity transition. Runs on the EDT. {@code detail} is
     * optional context; it is not rendered.
     */
    public void onActivity(Activity stage, String detail) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> onActivity(stage, detail));
            return;
        }
        // Checked after the EDT hop; a null stage leaves the current stage and label untouched.
        if (stage == null) return;
        currentStage = stage;
        // Each transition restarts the pulse at the first frame "·  ".
        pulseFrame = 0;

        if (stage == Activity.IDLE) {
            if (pulseTimer.isRunning()) pulseTimer.stop();
            label.setVisible(false);
            label.setText("");
            return;
        }

        // The timer is only started when idle, so stage changes keep the running cadence.
        if (!pulseTimer.isRunning()) pulseTimer.start();
        renderLabel();
    }

    private void renderLabel() {
        StageStyle style = styleFor(currentStage);
        // Null for IDLE and for any stage not listed in styleFor; the label is hidden rather than
        // showing stale text.
        if (style == null) {
            label.setVisible(false);
            label.setText("");
            return;
        }
        // No pulse animation while awaiting approval; only the
        // continuous stages get it.
        String pulse = currentStage == Activity.AWAITING_APPROVAL
                ? ""
                : PULSE_FRAMES[pulseFrame] + " ";
        label.setText(pulse + style.heading);
        label.setForeground(style.color);
        label.setVisible(true);
    }

    /**
     * Map an {@link org.cytoscape.cychat.internal.provider.AgentObserver.Activity}
     * to the plain-language heading the user will see, or {@code null} if
     * the stage is not shown.
     */
    private static StageStyle styleFor(Activity stage) {
        // Never sees null: onActivity drops null stages and currentStage starts as IDLE.
        switch (stage) {
            case CALLING_LLM:
            case STREAMING:
                return new StageStyle("Thinking…", llmColor());
            case DISPATCHING_TOOL:
            case RUNNING_PYTHON:
                return new StageStyle("Run Cytoscape Automation", pythonColor());
            case AWAITING_APPROVAL:
                return new StageStyle("Waiting for you", waitColor());
            case IDLE:
            default:
                return null;
        }
    }

    /**
     * Heading and colour for one visible stage; a new instance is built on every render.
     */
    private static final class StageStyle {
        final String heading;
        final Color color;
        StageStyle(String heading, Color color) {
            this.heading = heading;
            this.color = color;
        }
    }
}
