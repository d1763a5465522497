/*
 * Keeps a vertically scrolling column of chat rows, each followed by a fixed-height gap strut, and
 * keeps the view pinned to the bottom until the user scrolls away. Message rows, caller-supplied
 * component rows, one streaming reply row and one "Thinking…" placeholder row all share the same
 * panel. Streamed text collects in a buffer and is redrawn by a repeating Swing timer, not once
 * per delta. Most mutators called off the event dispatch thread requeue themselves onto it, while
 * appendComponentRowReturningStrut throws instead. A viewport resize invalidates the whole
 * component tree so that wrapped rows are measured again against the new width.
 */
package org.cytoscape.cychat.internal.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.IntSupplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class TranscriptView {
    /**
     * Unit increment for the transcript scroll bars; configureScrollSpeed derives the vertical
     * block increment as six times this (168 px).
     */
    private static final int TRANSCRIPT_SCROLL_UNIT = 28;
    private static final int ASSISTANT_BUBBLE_MAX_WIDTH = 680;

    /**
     * Height of the strut added after every row, so removing a row must also remove its strut to
     * keep the gaps even.
     */
    private static final int ROW_GAP = 8;
    /**
     * Tolerance used by isAtBottom: a scroll position within 24 px of the maximum still counts as
     * at the bottom.
     */
    private static final int STICKY_SLACK = 24;
    /**
     * Repeat interval of the streaming redraw timer, which gives at most about 16 redraws per
     * second however fast deltas arrive.
     */
    private static final int STREAM_RENDER_MS = 60;

    private final ScrollableColumn panel = new ScrollableColumn(null);
    private final JScrollPane scroll;
    private final MessageRowBuilder rowBuilder;

    /**
     * Row that shows the streamed reply, or null when there is none; the first delta creates it,
     * and clearStreamingBubble or clearAll drops it.
     */
    private MessageRowBuilder.StreamingRow streamingRow;
    private Component streamingStrut;
    /**
     * Holds every delta since the last clear, because each redraw renders the whole buffer rather
     * than only the new text.
     */
    private final StringBuilder streamingBuffer = new StringBuilder();
    private Timer streamRenderTimer;
    /**
     * Set by each delta and cleared by renderStreaming, so a timer tick with no new text does
     * nothing.
     */
    private boolean streamDirty;

    /**
     * True while the view is at the bottom; every scroll bar adjustment recomputes it, and each
     * deferred scrollToBottomNow forces it true.
     */
    private boolean stickToBottom = true;

    /**
     * At most one placeholder is shown at a time; a non-null value means it is on screen.
     */
    private JPanel pendingPlaceholderRow;
    private Component pendingPlaceholderStrut;

    public TranscriptView(final MessageRowBuilder rowBuilder) {
        this.rowBuilder = rowBuilder;

        this.panel.setLayout(new BoxLayout(this.panel, BoxLayout.Y_AXIS));
        this.panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        this.panel.setBackground(Theme.get().surface);

        this.scroll = new JScrollPane(this.panel);
        this.scroll.setBorder(BorderFactory.createEmptyBorder());
        this.scroll.getViewport().setBackground(Theme.get().surface);
        this.scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        configureScrollSpeed(this.scroll, TRANSCRIPT_SCROLL_UNIT);

        // Any adjustment recomputes the flag, including one caused by layout growth, which is why
        // showPendingPlaceholder reads the flag before it adds a row.
        this.scroll.getVerticalScrollBar().addAdjustmentListener(e -> this.stickToBottom = this.isAtBottom());

        // The row builder reads the viewport width each time it needs it, so rows built later use
        // the current width.
        rowBuilder.setViewportWidthSupplier(() -> this.scroll.getViewport().getWidth());
        this.scroll.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                // A resize discards the cached layouts of nested rows so wrapped text is measured
                // again at the new width.
                reflowAll();
            }
        });
    }

    private void reflowAll() {
        invalidateTree(this.panel);
        this.panel.revalidate();
        this.panel.repaint();
    }

    /**
     * Walks depth-first so that every descendant recomputes its cached size on the next layout,
     * not only the panel itself.
     */
    private static void invalidateTree(final Component c) {
        c.invalidate();
        if (c instanceof Container container) {
            for (final Component child : container.getComponents()) {
                invalidateTree(child);
            }
        }
    }

    public JScrollPane getView() {
        return this.scroll;
    }

    /**
     * Recomputes the width from the viewport on each call, so consumers follow resizes without
     * being notified.
     */
    public IntSupplier bubbleWidthSupplier() {
        return () -> MessageRowBuilder.assistantBubbleWidth(this.scroll.getViewport().getWidth());
    }

    public void appendMessage(final String who, final String text, final String details) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> appendMessage(who, text, details));
            return;
        }

        // Read before the add, because the new row raises the scroll maximum and would make
        // isAtBottom return false.
        final boolean wasAtBottom = this.isAtBottom();

        this.panel.add(this.rowBuilder.buildMessageRow(who, text, details));
        this.panel.add(Box.createVerticalStrut(ROW_GAP));
        this.panel.revalidate();
        this.panel.repaint();

        // Follows the new row only when the user was already at the bottom, so someone reading
        // older messages stays where they are.
        if (wasAtBottom) {
            this.scrollToBottomNow();
        }
    }

    /**
     * The strut is discarded here; a caller that needs to remove the row later should use
     * appendComponentRowReturningStrut.
     */
    public void appendComponentRow(final JComponent row) {
        appendComponentRowReturningStrut(row);
    }

    /**
     * Returns the strut synchronously, so unlike the other mutators it cannot requeue and must run
     * on the EDT. The returned strut is the trailingStrut that removeComponentRow expects.
     */
    public Component appendComponentRowReturningStrut(final JComponent row) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("appendComponentRowReturningStrut must be called on the EDT");
        }

        final boolean wasAtBottom = this.isAtBottom();
        final Component strut = Box.createVerticalStrut(ROW_GAP);
        this.panel.add(row);
        this.panel.add(strut);
        this.panel.revalidate();
        this.panel.repaint();

        if (wasAtBottom) {
            this.scrollToBottomNow();
        }
        return strut;
    }

    /**
     * Always queued onto the EDT, so deltas are appended in call order. The first delta after a
     * clear builds the streaming row and its strut, and later deltas only mark the buffer dirty.
     */
    public void onStreamDelta(final String delta) {
        SwingUtilities.invokeLater(() -> {
            this.streamingBuffer.append(delta);

            if (this.streamingRow == null) {
                final boolean wasAtBottom = this.isAtBottom();

                this.streamingRow = this.rowBuilder.buildStreamingRow();
                this.streamingStrut = Box.createVerticalStrut(ROW_GAP);
                this.panel.add(this.streamingRow.row);
                this.panel.add(this.streamingStrut);
                this.panel.revalidate();
                this.panel.repaint();

                if (wasAtBottom) {
                    this.scrollToBottomNow();
                }
            }

            this.streamDirty = true;

            // Rendering is throttled: deltas only mark the buffer dirty, the timer redraws it.
            if (this.streamRenderTimer == null) {
                this.streamRenderTimer = new Timer(STREAM_RENDER_MS, e -> renderStreaming());
                this.streamRenderTimer.setRepeats(true);
            }

            // Starting the timer also renders at once, so the first delta shows without a 60 ms
            // wait; after that, ticks merge whatever deltas have arrived. The timer repeats until
            // clearStreamingBubble or clearAll stops it.
            if (!this.streamRenderTimer.isRunning()) {
                this.streamRenderTimer.start();
                renderStreaming();
            }
        });
    }

    /**
     * Redraws the full buffer with a block cursor character appended. It returns early when there
     * is no row or no new text since the last draw.
     */
    private void renderStreaming() {
        if (this.streamingRow == null || !this.streamDirty) {
            return;
        }
        this.streamDirty = false;
        final boolean wasAtBottom = this.isAtBottom();
        this.streamingRow.pane.setMarkdown(this.streamingBuffer + "\u258C");
        this.panel.revalidate();
        this.panel.repaint();
        if (wasAtBottom) {
            this.scrollToBottomNow();
        }
    }

    /**
     * Stops the timer and empties the buffer even when no row exists, so the next delta starts a
     * fresh reply.
     */
    public void clearStreamingBubble() {
        SwingUtilities.invokeLater(() -> {
            if (this.streamRenderTimer != null) {
                this.streamRenderTimer.stop();
            }
            this.streamDirty = false;
            this.streamingBuffer.setLength(0);

            if (this.streamingRow == null) {
                return;
            }
            // The row and its strut are removed together to keep one gap per row.
            this.panel.remove(this.streamingRow.row);
            if (this.streamingStrut != null) {
                this.panel.remove(this.streamingStrut);
            }
            this.streamingRow = null;
            this.streamingStrut = null;
            this.panel.revalidate();
            this.panel.repaint();
        });
    }

    /**
     * Does nothing if a placeholder is already shown, so repeated calls leave exactly one.
     */
    public void showPendingPlaceholder() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::showPendingPlaceholder);
            return;
        }
        if (this.pendingPlaceholderRow != null) {
            return;
        }
        final JPanel placeholder = buildPlaceholderRow();
        final Component strut = Box.createVerticalStrut(ROW_GAP);
        this.pendingPlaceholderRow = placeholder;
        this.pendingPlaceholderStrut = strut;
        // Sampled before adding the row: the layout grows the maximum and the listener clears it.
        final boolean wasSticky = this.stickToBottom;
        this.panel.add(placeholder);
        this.panel.add(strut);
        this.panel.revalidate();
        this.panel.repaint();
        if (wasSticky) {
            this.scrollToBottomNow();
        }
    }

    public boolean hasPendingPlaceholder() {
        return this.pendingPlaceholderRow != null;
    }

    /**
     * Does nothing when no placeholder is shown, and removes the row together with its strut.
     */
    public void removePendingPlaceholder() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::removePendingPlaceholder);
            return;
        }
        if (this.pendingPlaceholderRow == null) {
            return;
        }
        this.panel.remove(this.pendingPlaceholderRow);
        if (this.pendingPlaceholderStrut != null) {
            this.panel.remove(this.pendingPlaceholderStrut);
            this.pendingPlaceholderStrut = null;
        }
        this.pendingPlaceholderRow = null;
        this.panel.revalidate();
        this.panel.repaint();
    }

    /**
     * Builds a left-aligned bubble with grey italic text. The bubble sits in the WEST slot and a
     * 40 px strut in the EAST slot.
     */
    private static JPanel buildPlaceholderRow() {
        final JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);

        final JPanel bubble = new JPanel(new BorderLayout());
        bubble.setOpaque(true);
        final JLabel text = new JLabel("Thinking\u2026");
        text.setFont(new Font(Font.SANS_SERIF, Font.ITALIC, 12));
        text.setForeground(new Color(120, 120, 120));
        bubble.add(text, BorderLayout.CENTER);
        bubble.setBackground(new Color(248, 248, 248));
        bubble.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(220, 220, 220), 1, true),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        // Caps the bubble width at 680 px and leaves its height unbounded.
        bubble.setMaximumSize(new Dimension(ASSISTANT_BUBBLE_MAX_WIDTH, Integer.MAX_VALUE));

        row.add(bubble, BorderLayout.WEST);
        row.add(Box.createHorizontalStrut(40), BorderLayout.EAST);
        return row;
    }

    /**
     * Resets every streaming and placeholder field as well as the components, since removeAll
     * detaches them and stale references would mislead later removals and hasPendingPlaceholder.
     * The panel's layout is left as it is.
     */
    public void clearAll() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::clearAll);
            return;
        }
        this.panel.removeAll();
        if (this.streamRenderTimer != null) {
            this.streamRenderTimer.stop();
        }
        this.streamDirty = false;
        this.streamingRow = null;
        this.streamingStrut = null;
        this.streamingBuffer.setLength(0);
        this.pendingPlaceholderRow = null;
        this.pendingPlaceholderStrut = null;
        this.panel.revalidate();
        this.panel.repaint();
    }

    /**
     * Counterpart of replaceContentWithCentered, which switches the panel to GridBagLayout; call
     * this before appending rows again.
     */
    public void restoreBoxLayout() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::restoreBoxLayout);
            return;
        }
        this.panel.setLayout(new BoxLayout(this.panel, BoxLayout.Y_AXIS));
        this.panel.revalidate();
        this.panel.repaint();
    }

    /**
     * Removes every row and centres a single component with GridBagLayout. It does not reset the
     * streaming or placeholder fields.
     */
    public void replaceContentWithCentered(final JComponent center) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> replaceContentWithCentered(center));
            return;
        }
        this.panel.removeAll();
        this.panel.setLayout(new GridBagLayout());
        this.panel.add(center);
        this.panel.revalidate();
        this.panel.repaint();
    }

    /**
     * needleLower must already be lower case, because only the row text is lowered, using
     * Locale.ROOT. Only JPanel children are checked, which skips the struts, from top to bottom,
     * and the view scrolls to the first match. Runs on the caller's thread with no EDT dispatch.
     */
    public void searchAndScrollTo(final String needleLower, final Function<JPanel, String> textOf) {
        if (needleLower == null || needleLower.isEmpty()) {
            return;
        }
        for (final Component c : this.panel.getComponents()) {
            if (!(c instanceof JPanel row)) {
                continue;
            }
            final String hay = textOf.apply(row).toLowerCase(Locale.ROOT);
            if (hay.contains(needleLower)) {
                // Row bounds are in panel coordinates, which is what scrollRectToVisible on the
                // panel takes.
                this.panel.scrollRectToVisible(c.getBounds());
                return;
            }
        }
    }

    /**
     * Either argument may be null. It pairs with the strut returned by
     * appendComponentRowReturningStrut.
     */
    public void removeComponentRow(final JComponent row, final Component trailingStrut) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> removeComponentRow(row, trailingStrut));
            return;
        }
        if (row != null) {
            this.panel.remove(row);
        }
        if (trailingStrut != null) {
            this.panel.remove(trailingStrut);
        }
        this.panel.revalidate();
        this.panel.repaint();
    }

    /**
     * Does nothing once the user has scrolled away from the bottom.
     */
    public void scrollToBottom() {
        SwingUtilities.invokeLater(() -> {
            if (this.stickToBottom) {
                this.scrollToBottomNow();
            }
        });
    }

    /**
     * Example: value 500, visible 400 and maximum 920 give 900 >= 896, so the view counts as at
     * the bottom. With no scroll bar it also counts as at the bottom.
     */
    private boolean isAtBottom() {
        final JScrollBar bar = this.scroll.getVerticalScrollBar();
        if (bar == null) {
            return true;
        }
        return bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - STICKY_SLACK;
    }

    /**
     * Deferred so that any pending revalidate has run and the maximum includes the new rows; the
     * scroll bar model clamps the value to the maximum minus the visible extent.
     */
    private void scrollToBottomNow() {
        SwingUtilities.invokeLater(() -> {
            final JScrollBar bar = this.scroll.getVerticalScrollBar();
            if (bar != null) {
                bar.setValue(bar.getMaximum());
            }
            this.stickToBottom = true;
        });
    }

    private static void configureScrollSpeed(final JScrollPane pane, final int unitIncrement) {
        if (pane == null) {
            return;
        }
        // Enforces an 8 px minimum unit; with 28 the vertical block becomes 168 and the horizontal
        // block 112.
        final int unit = Math.max(8, unitIncrement);
        final JScrollBar vertical = pane.getVerticalScrollBar();
        if (vertical != null) {
            vertical.setUnitIncrement(unit);
            vertical.setBlockIncrement(unit * 6);
        }
        final JScrollBar horizontal = pane.getHorizontalScrollBar();
        if (horizontal != null) {
            horizontal.setUnitIncrement(unit);
            horizontal.setBlockIncrement(unit * 4);
        }
        pane.putClientProperty("JScrollBar.fastWheelScrolling", Boolean.TRUE);
    }
}
