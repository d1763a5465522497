/*
 * Builds the chat header row, with the session picker in the centre and icon actions on the right.
 * On every resize `relayout` works out how many non-pinned items fit inline and moves the rest
 * behind an ellipsis button. The overflow popup is rebuilt on each click from the same item order
 * and `laidOutOptionalCount`, so the two must stay in step. Enablement combines a busy lock with
 * session availability, and the busy lock is also forwarded to the picker.
 */
package org.cytoscape.cychat.internal.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Adaptive top bar: the session picker plus icon actions; non-pinned actions that don't fit the
 * width collapse into an overflow menu.
 */
public final class TopBar {

    /** Keep the conversation picker at least a useful width; show as many actions as it allows. */
    private static final int MIN_PICKER_WIDTH = 96;
    /**
     * Serves both as each button's preferred width and as the per-slot cost in `relayout`'s width
     * budget.
     */
    private static final int ICON_SLOT_WIDTH = 30;
    private static final int ICON_SIZE = 17;

    /**
     * Describes one action that appears either as an inline button or as an overflow menu entry.
     * Its single button is created once and reused for both.
     */
    public static final class Item {
        final String label;
        final String tooltip;
        final Runnable action;
        final boolean pinned;             // pinned actions always stay visible (not folded into overflow)
        /**
         * Items with this flag are disabled whenever `setSessionAvailable(false)` is in effect.
         */
        final boolean requiresSession;
        final JButton button;

        public Item(VectorIcon.Kind kind, String label, String tooltip, boolean pinned,
                boolean requiresSession, Runnable action) {
            this.label = label;
            this.tooltip = tooltip;
            this.pinned = pinned;
            this.requiresSession = requiresSession;
            this.action = action;
            this.button = flatIconButton(kind, label, tooltip, action);
        }

        /**
         * Overflow entries copy enablement from the button, so `applyEnablement` only needs to
         * update the buttons.
         */
        boolean isEnabled() { return button.isEnabled(); }
    }

    private final JPanel view;
    private final JPanel actions;
    private final JButton overflowButton;
    private final List<Item> items = new ArrayList<>();
    private final SessionPicker picker;
    /** How many non-pinned toolbar actions are currently shown inline (the rest are in the overflow menu). */
    private int laidOutOptionalCount = -1;
    private boolean lockedForBusy;
    /**
     * Starts as true, so items that need a session stay enabled until `setSessionAvailable(false)`
     * is called.
     */
    private boolean hasSession = true;
    private String lockedTooltip;

    /**
     * The list order fixes both the inline order and the order of the overflow menu.
     */
    public TopBar(SessionPicker picker, List<Item> items) {
        this.view = new JPanel(new BorderLayout(6, 0));
        this.actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        this.picker = picker;
        this.items.addAll(items);
        // Created with a null action, and its listener is attached just below so that a click
        // opens the popup.
        this.overflowButton = flatIconButton(VectorIcon.Kind.ELLIPSIS, "More actions", "More actions", null);

        overflowButton.addActionListener(e -> showOverflowMenu());
        view.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 6));
        actions.setOpaque(false);
        view.add(picker.getView(), BorderLayout.CENTER);
        view.add(actions, BorderLayout.EAST);
        view.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { relayout(); }
        });
        // Before the panel is sized its width is 0, so this call returns early and the first
        // resize event does the real layout.
        relayout();
    }

    public JPanel getView() { return view; }

    /**
     * While locked, every item and the overflow button are disabled, every item's tooltip is
     * replaced with `tooltip`, and the picker is locked too.
     */
    public void setLockedForBusy(boolean locked, String tooltip) {
        lockedForBusy = locked;
        lockedTooltip = tooltip;
        applyEnablement();
        picker.setLockedForBusy(locked, tooltip);
    }

    public void setSessionAvailable(boolean available) {
        hasSession = available;
        applyEnablement();
    }

    private void applyEnablement() {
        for (Item item : items) {
            // A button is enabled only when the bar is not busy and the item either needs no
            // session or a session exists.
            boolean enabled = !lockedForBusy && (!item.requiresSession || hasSession);
            item.button.setEnabled(enabled);
            // Puts back each item's own tooltip once the busy lock is released.
            item.button.setToolTipText(lockedForBusy ? lockedTooltip : item.tooltip);
        }
        overflowButton.setEnabled(!lockedForBusy);
    }

    /** Recompute which non-pinned actions fit inline; the rest spill into the overflow menu. */
    private void relayout() {
        Insets insets = view.getInsets();
        int barWidth = view.getWidth() - insets.left - insets.right;
        if (barWidth <= 0) return;     // not sized yet; a later resize (or refresh) will re-run this
        List<Item> pinned = new ArrayList<>();
        List<Item> optional = new ArrayList<>();
        for (Item i : items) {
            (i.pinned ? pinned : optional).add(i);
        }
        // Example with 1 pinned and 5 optional items: a width of 300 gives a budget of 174, and
        // 174/30 = 5, so all items fit. A width of 250 gives a budget of 124, so 4 fit; that is
        // fewer than 5, so (124−30)/30 = 3 are shown inline plus the overflow button.
        int budget = barWidth - MIN_PICKER_WIDTH - pinned.size() * ICON_SLOT_WIDTH;
        int fit = Math.max(0, budget / ICON_SLOT_WIDTH);
        if (fit < optional.size()) {
            fit = Math.max(0, (budget - ICON_SLOT_WIDTH) / ICON_SLOT_WIDTH);  // reserve a slot for the overflow button
        }
        fit = Math.min(fit, optional.size());
        // Skips rebuilding when the count is unchanged. The initial −1 forces the first build even
        // when the count is 0.
        if (fit == laidOutOptionalCount) return;
        laidOutOptionalCount = fit;

        actions.removeAll();
        int shown = 0;
        // Walks `items` instead of the two lists, so pinned and optional buttons keep their
        // original interleaved order.
        for (Item i : items) {
            if (i.pinned) { actions.add(i.button); continue; }
            if (shown < fit) { actions.add(i.button); shown++; }
        }
        if (fit < optional.size()) actions.add(overflowButton);
        actions.revalidate();
        actions.repaint();
    }

    /**
     * Skips the first `laidOutOptionalCount` non-pinned items, which mirrors `relayout`'s
     * selection, so only the hidden actions are listed.
     */
    private void showOverflowMenu() {
        JPopupMenu menu = new JPopupMenu();
        int shown = 0;
        for (Item i : items) {
            if (i.pinned) continue;
            if (shown < laidOutOptionalCount) { shown++; continue; }   // already an inline button
            JMenuItem mi = new JMenuItem(i.label);
            mi.setToolTipText(i.tooltip);
            mi.setEnabled(i.isEnabled());
            mi.addActionListener(e -> i.action.run());
            menu.add(mi);
        }
        // When there are no hidden items, no popup is shown.
        if (menu.getComponentCount() > 0) {
            menu.show(overflowButton, 0, overflowButton.getHeight());
        }
    }

    /** Flat, icon-only button: no border and no filled content area. */
    private static JButton flatIconButton(VectorIcon.Kind kind, String label, String tooltip, Runnable action) {
        // The icon colour is read once here, when the button is created.
        Color fg = VectorIcon.themeForeground();
        JButton b = new JButton(new VectorIcon(kind, ICON_SIZE, fg));
        b.setDisabledIcon(new VectorIcon(kind, ICON_SIZE, disabled(fg)));
        b.setToolTipText(tooltip);
        b.getAccessibleContext().setAccessibleName(label);
        b.setFocusable(true);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        b.setMargin(new Insets(2, 4, 2, 4));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setPreferredSize(new Dimension(ICON_SLOT_WIDTH, 30));
        if (action != null) b.addActionListener(e -> action.run());
        return b;
    }

    /**
     * Keeps the RGB of the foreground and sets alpha to 90 out of 255, so disabled icons draw at
     * roughly 35% opacity.
     */
    private static Color disabled(Color fg) {
        return new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 90);
    }

    /** Re-run the adaptive layout on the event dispatch thread. */
    public void refresh() {
        // Queued on the event dispatch thread, so the layout runs after pending sizing work. If
        // the fitting count has not changed, it does nothing.
        SwingUtilities.invokeLater(this::relayout);
    }
}
