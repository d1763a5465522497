package org.cytoscape.cychat.internal.sandbox.python;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntSupplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;

import org.cytoscape.cychat.internal.ui.Theme;
import org.cytoscape.cychat.internal.ui.WrapTextArea;

/**
 * Inline "Approve Python execution?" UI rendered as a row in the chat
 * transcript. The user can approve, edit or decline the suggested code;
 * once resolved, the bubble collapses to a one-line resolved card with a
 * disclosure that re-expands the code on click.
 *
 * <p>{@link #getRow()} returns the component to show and
 * {@link #getFuture()} completes with the decision. {@link #cancel()}
 * declines a pending request.
 */
public final class RunPythonApprovalRow {

    /** Inset around the bubble — used in the width-fit math. */
    private static final int BUBBLE_INSETS = 22;
    /** Minimum height of the code views. */
    private static final int CODE_MIN_HEIGHT = 80;
    /** Maximum height of the code views; past it the scroll pane scrolls. */
    private static final int CODE_MAX_HEIGHT = 360;
    /** Card names for the prompt, editor and resolved views. */
    private static final String CARD_PROMPT = "prompt";
    private static final String CARD_EDITOR = "editor";
    private static final String CARD_RESOLVED = "resolved";

    private static Theme.Palette theme() { return Theme.get(); }

    private final JPanel row;
    private final JPanel bubble;
    private final CardLayout cards;
    private final JPanel promptCard;
    private final JPanel editorCard;
    private final JPanel resolvedCard;
    /**
     * Completed at most once, by whichever settle call wins; it never completes while the row is
     * still pending.
     */
    private final CompletableFuture<ApprovalDecision> future = new CompletableFuture<>();
    /**
     * Flipped by the first settle call so later button clicks or cancel() calls do nothing.
     */
    private final AtomicBoolean settled = new AtomicBoolean(false);
    /**
     * Never null, because create maps a null code to "".
     */
    private final String originalCode;
    private final NetworkAccessDetector.Signals networkSignals;
    /** Supplies the maximum bubble width. */
    private final IntSupplier bubbleMaxWidth;
    /** Most recent editor contents, kept when the editor is cancelled; on
     *  approval it holds the code that runs, shown in the resolved card. */
    private String latestEditedCode;

    /** Build a row tied to a fresh {@code code} block. */
    public static RunPythonApprovalRow create(String code) {
        // NONE means no warning chip and no highlighted lines.
        return create(code, NetworkAccessDetector.NONE);
    }

    /** Build a row tied to a fresh {@code code} block and optional
     *  network signals from {@link NetworkAccessDetector}. Uses a fixed
     *  maximum bubble width of 680 px. */
    public static RunPythonApprovalRow create(String code, NetworkAccessDetector.Signals signals) {
        return create(code, signals, () -> 680);
    }

    /** Build a row with a width hint. {@code bubbleMaxWidth} returns the
     *  maximum bubble width; null falls back to 680 px. */
    public static RunPythonApprovalRow create(String code,
                                              NetworkAccessDetector.Signals signals,
                                              IntSupplier bubbleMaxWidth) {
        // Null arguments are normalized here, so the fields are never null.
        return new RunPythonApprovalRow(
                code == null ? "" : code,
                signals == null ? NetworkAccessDetector.NONE : signals,
                bubbleMaxWidth == null ? () -> 680 : bubbleMaxWidth);
    }

    private RunPythonApprovalRow(String code, NetworkAccessDetector.Signals signals,
                                 IntSupplier bubbleMaxWidth) {
        this.bubbleMaxWidth = bubbleMaxWidth;
        this.originalCode = code;
        this.networkSignals = signals;
        // Starts as the suggestion, so the first time the editor opens it shows the original code.
        this.latestEditedCode = code;

        // CardLayout sizes the parent to the largest card by default.
        // Size it to the visible card instead so the bubble shrinks
        // once it switches to the smaller resolved card.
        this.cards = new CardLayout() {
            private static final long serialVersionUID = 1L;
            @Override public java.awt.Dimension preferredLayoutSize(java.awt.Container parent) {
                java.awt.Dimension d = visibleSize(parent, true);
                return d != null ? d : super.preferredLayoutSize(parent);
            }
            @Override public java.awt.Dimension minimumLayoutSize(java.awt.Container parent) {
                java.awt.Dimension d = visibleSize(parent, false);
                return d != null ? d : super.minimumLayoutSize(parent);
            }
            private java.awt.Dimension visibleSize(java.awt.Container parent, boolean preferred) {
                // The children are read under the tree lock, which keeps them from changing during
                // the size computation.
                synchronized (parent.getTreeLock()) {
                    java.awt.Insets insets = parent.getInsets();
                    // The first visible child is the shown card. If no child is visible, this
                    // returns null and the default CardLayout sizing is used.
                    for (java.awt.Component c : parent.getComponents()) {
                        if (c.isVisible()) {
                            java.awt.Dimension cd = preferred
                                    ? c.getPreferredSize()
                                    : c.getMinimumSize();
                            return new java.awt.Dimension(
                                    cd.width + insets.left + insets.right,
                                    cd.height + insets.top + insets.bottom);
                        }
                    }
                    return null;
                }
            }
        };
        this.bubble = new JPanel(cards);
        bubble.setOpaque(true);
        bubble.setBackground(theme().approvalBg);
        bubble.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme().approvalBorder, 1, true),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));

        this.promptCard = buildPromptCard();
        this.editorCard = new JPanel(new BorderLayout());
        editorCard.setOpaque(false);
        this.resolvedCard = new JPanel(new BorderLayout());
        resolvedCard.setOpaque(false);

        bubble.add(promptCard, CARD_PROMPT);
        bubble.add(editorCard, CARD_EDITOR);
        bubble.add(resolvedCard, CARD_RESOLVED);
        // The prompt card is shown first. The other two cards are filled only when they are first
        // shown.
        cards.show(bubble, CARD_PROMPT);

        // Row: the bubble on the left, a 40 px horizontal strut on the right.
        this.row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        // Left-align the row when placed in a BoxLayout.
        row.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        row.add(bubble, BorderLayout.WEST);
        row.add(Box.createHorizontalStrut(40), BorderLayout.EAST);
    }

    /** Component to add into the conversation view. Stable for the row's
     *  lifetime — the bubble's CardLayout swaps internal cards but the
     *  outer wrapper stays put. */
    public JComponent getRow() { return row; }

    /** Future that completes with the user's decision. */
    public CompletableFuture<ApprovalDecision> getFuture() { return future; }

    /** Cancellation from outside the row. Declines the pending decision;
     *  does nothing once the row is already settled. */
    public void cancel() {
        settle(() -> ApprovalDecision.declined(), "Canceled");
    }

    // ── Card builders ────────────────────────────────────────────────────

    private JPanel buildPromptCard() {
        JPanel card = new JPanel(new BorderLayout());
        card.setOpaque(false);

        // Header: title, plus a network warning below it when one was detected.
        JPanel headerStack = new JPanel();
        headerStack.setLayout(new BoxLayout(headerStack, BoxLayout.Y_AXIS));
        headerStack.setOpaque(false);
        JLabel header = new JLabel("Approve Python execution?");
        header.setFont(new Font("SansSerif", Font.BOLD, 12));
        header.setForeground(theme().approvalHeading);
        header.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        headerStack.add(header);
        if (!networkSignals.isEmpty()) {
            // The chip wraps to the same content width as the code views.
            WrapTextArea chip = new WrapTextArea(buildNetworkChipText(networkSignals), this::contentWidth);
            chip.setFont(new Font("SansSerif", Font.PLAIN, 11));
            chip.setForeground(theme().networkText);
            chip.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
            chip.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
            headerStack.add(chip);
        }
        card.add(headerStack, BorderLayout.NORTH);

        card.add(buildCodeView(originalCode, false), BorderLayout.CENTER);

        JButton approveBtn = new JButton("Approve");
        JButton editBtn = new JButton("Edit");
        JButton declineBtn = new JButton("Decline");

        // Approve always submits the suggested code. Edits left in a cancelled editor are not
        // submitted this way.
        approveBtn.addActionListener(e -> {
            latestEditedCode = originalCode;
            settle(() -> ApprovalDecision.approved(originalCode), "Approved");
        });
        declineBtn.addActionListener(e -> settle(
                () -> ApprovalDecision.declined(), "Declined"));
        // The editor card is rebuilt every time it opens, so each session gets a new undo history.
        editBtn.addActionListener(e -> showEditor());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        buttons.setOpaque(false);
        buttons.add(approveBtn);
        buttons.add(editBtn);
        buttons.add(declineBtn);
        card.add(buttons, BorderLayout.SOUTH);
        return card;
    }

    /**
     * Lists at most four hosts and then appends ", …". For example, hosts a, b, c, d and e give
     * "Reaches: a, b, c, d, …".
     */
    private static String buildNetworkChipText(NetworkAccessDetector.Signals signals) {
        if (signals.hosts().isEmpty()) {
            // Signals can be present without any host names; only the affected lines are known.
            return "External network call detected — the line(s) below are highlighted.";
        }
        StringBuilder hostList = new StringBuilder();
        int i = 0;
        for (String host : signals.hosts()) {
            if (i++ > 0) hostList.append(", ");
            hostList.append(host);
            if (i >= 4 && signals.hosts().size() > 4) { hostList.append(", …"); break; }
        }
        return "Reaches: " + hostList;
    }

    private void showEditor() {
        // The editor card is cleared first; without this, reopening would stack a second editor
        // and button row.
        editorCard.removeAll();
        JLabel header = new JLabel("Edit before running");
        header.setFont(new Font("SansSerif", Font.BOLD, 12));
        header.setForeground(theme().approvalHeading);
        editorCard.add(header, BorderLayout.NORTH);

        // Plain editable text area with its own undo manager and
        // undo/redo key bindings.
        JTextArea editor = new JTextArea(latestEditedCode);
        editor.setFont(new Font("Monospaced", Font.PLAIN, 12));
        editor.setTabSize(4);
        // The row count is the line count plus one, kept between 6 and 18. For example, 3 lines
        // give 6 rows, 10 lines give 11, and 25 lines give 18.
        editor.setRows(Math.min(18, Math.max(6, countLines(latestEditedCode) + 1)));
        editor.setBackground(theme().approvalCodeBg);
        editor.setForeground(theme().text);
        editor.setCaretColor(theme().text);
        editor.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme().approvalCodeBorder, 1),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)));
        UndoManager undoManager = new UndoManager();
        // At most 500 edits are kept; older ones are dropped.
        undoManager.setLimit(500);
        editor.getDocument().addUndoableEditListener(undoManager);
        installUndoRedoBindings(editor, undoManager);
        // Same scroll wrapper as the read-only code views, bounded by the
        // minimum and maximum code heights.
        JScrollPane scroll = CodeView.wrap(editor, this::contentWidth, CODE_MIN_HEIGHT, CODE_MAX_HEIGHT);
        scroll.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
        editorCard.add(scroll, BorderLayout.CENTER);

        JButton runBtn = new JButton("Run");
        JButton resetBtn = new JButton("Reset to suggested");
        JButton cancelBtn = new JButton("Cancel");

        // Reset is meaningless when there's nothing to reset — disable
        // until the user has actually changed something. Updated on every
        // document change, including undo and redo.
        resetBtn.setEnabled(!editor.getText().equals(originalCode));
        editor.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { changedUpdate(e); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { changedUpdate(e); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) {
                resetBtn.setEnabled(!editor.getText().equals(originalCode));
            }
        });

        // Both changed and the decision type are judged against the suggestion. Code edited back
        // to exactly the original counts as approved, not edited.
        runBtn.addActionListener(e -> {
            String finalCode = editor.getText();
            latestEditedCode = finalCode;
            boolean changed = !finalCode.equals(originalCode);
            settle(
                    () -> changed
                            ? ApprovalDecision.edited(finalCode)
                            : ApprovalDecision.approved(finalCode),
                    changed ? "Edited & ran" : "Approved");
        });
        resetBtn.addActionListener(e -> {
            // Replace the editor content with the suggested snippet.
            // Stays in editor mode so the user can keep typing.
            editor.setText(originalCode);
            editor.setCaretPosition(0);
            latestEditedCode = originalCode;
            resetBtn.setEnabled(false);
            editor.requestFocusInWindow();
        });
        cancelBtn.addActionListener(e -> {
            // Keep the edits so reopening the editor restores them.
            latestEditedCode = editor.getText();
            // Back to the prompt card, which still shows the original suggestion, not the edits.
            cards.show(bubble, CARD_PROMPT);
            revalidateBubbleChain();
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        buttons.setOpaque(false);
        buttons.add(runBtn);
        buttons.add(resetBtn);
        buttons.add(cancelBtn);
        editorCard.add(buttons, BorderLayout.SOUTH);
        editorCard.revalidate();
        editorCard.repaint();

        cards.show(bubble, CARD_EDITOR);
        revalidateBubbleChain();
        // Focus is requested later, after the editor card has been shown and laid out; otherwise
        // the request can be lost.
        SwingUtilities.invokeLater(editor::requestFocusInWindow);
    }

    /** Revalidate and repaint the bubble, the row and the row's parent so
     *  a changed preferred size propagates upward. */
    private void revalidateBubbleChain() {
        bubble.revalidate();
        bubble.repaint();
        if (row != null) {
            row.revalidate();
            row.repaint();
            // The parent is revalidated too, so the transcript relays out when the bubble grows or
            // shrinks.
            java.awt.Container parent = row.getParent();
            if (parent != null) {
                parent.revalidate();
                parent.repaint();
            }
        }
    }

    /** Bind shortcut+Z (undo) and shortcut+Shift+Z / shortcut+Y (redo)
     *  on the editor to its UndoManager. */
    private static void installUndoRedoBindings(JTextArea editor, UndoManager undoManager) {
        // The menu shortcut modifier is Ctrl on most platforms and Cmd on macOS.
        int shortcut = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        javax.swing.InputMap inputMap = editor.getInputMap(javax.swing.JComponent.WHEN_FOCUSED);
        javax.swing.ActionMap actionMap = editor.getActionMap();
        inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Z, shortcut), "cychat-undo");
        inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Y,     shortcut), "cychat-redo");
        inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Z,
                shortcut | java.awt.event.InputEvent.SHIFT_DOWN_MASK), "cychat-redo");
        actionMap.put("cychat-undo", new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) {
                // The canUndo check plus the swallowed exception ensure that pressing the key with
                // no history does nothing and never throws.
                try { if (undoManager.canUndo()) undoManager.undo(); }
                catch (javax.swing.undo.CannotUndoException ignored) {}
            }
        });
        actionMap.put("cychat-redo", new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) {
                // Same guard as undo: an empty redo history is a no-op.
                try { if (undoManager.canRedo()) undoManager.redo(); }
                catch (javax.swing.undo.CannotRedoException ignored) {}
            }
        });
    }

    private void showResolved(String statusLabel) {
        // Deferred to the event thread, because settle can be reached through cancel() from any
        // thread.
        SwingUtilities.invokeLater(() -> {
            // Rebuild the resolved card: status chip, first-line preview
            // and a disclosure button that swaps the code slot between an
            // empty placeholder and a code view.
            resolvedCard.removeAll();
            resolvedCard.setLayout(new BorderLayout());
            // Declined or canceled requests show the original suggestion;
            // approved ones show the code that was run.
            boolean userBacked = !"Declined".equals(statusLabel) && !"Canceled".equals(statusLabel);
            String codeToShow = userBacked ? latestEditedCode : originalCode;
            JLabel chip = buildStatusChip(statusLabel);
            JLabel preview = new JLabel(firstLinePreview(codeToShow));
            preview.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
            preview.setForeground(theme().mutedText);
            preview.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
            JButton toggle = new JButton("▸ Show code");
            toggle.setFont(toggle.getFont().deriveFont(java.awt.Font.PLAIN, 11f));
            toggle.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
            toggle.setBorderPainted(false);
            toggle.setContentAreaFilled(false);
            toggle.setForeground(theme().mutedText);
            toggle.setFocusPainted(false);

            // Top row: chip + preview on the left, button on the right.
            JPanel header = new JPanel(new BorderLayout(0, 0));
            header.setOpaque(false);
            JPanel left = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
            left.setOpaque(false);
            left.add(chip);
            left.add(preview);
            header.add(left, BorderLayout.WEST);
            header.add(toggle, BorderLayout.EAST);
            resolvedCard.add(header, BorderLayout.NORTH);

            // Code area: empty placeholder by default, swapped in on toggle.
            JComponent[] codeSlot = { emptySlot() };
            resolvedCard.add(codeSlot[0], BorderLayout.CENTER);

            boolean[] expanded = { false };
            toggle.addActionListener(e -> {
                resolvedCard.remove(codeSlot[0]);
                if (expanded[0]) {
                    codeSlot[0] = emptySlot();
                    toggle.setText("▸ Show code");
                } else {
                    // The code view is built fresh on each expand and discarded on collapse. It is
                    // muted, so there is no network highlighting.
                    codeSlot[0] = buildCodeView(codeToShow, true);
                    toggle.setText("▾ Hide code");
                }
                resolvedCard.add(codeSlot[0], BorderLayout.CENTER);
                expanded[0] = !expanded[0];
                resolvedCard.revalidate();
                resolvedCard.repaint();
                revalidateBubbleChain();
            });

            resolvedCard.revalidate();
            resolvedCard.repaint();
            cards.show(bubble, CARD_RESOLVED);
            revalidateBubbleChain();
        });
    }

    /** Status chip for the resolved card, using the theme's failure colors
     *  for declined/canceled and its success colors otherwise. */
    private static JLabel buildStatusChip(String statusLabel) {
        JLabel chip = new JLabel(statusLabel);
        chip.setFont(new Font("SansSerif", Font.BOLD, 11));
        Color bg, fg;
        // Same exact-string rule as showResolved: any other label gets the success colors.
        if ("Declined".equals(statusLabel) || "Canceled".equals(statusLabel)) {
            bg = theme().failureChipBg;
            fg = theme().failureChipFg;
        } else {
            bg = theme().successChipBg;
            fg = theme().successChipFg;
        }
        chip.setOpaque(true);
        chip.setBackground(bg);
        chip.setForeground(fg);
        chip.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        return chip;
    }

    /** First substantive line of {@code code}, ellipsised. Used as the
     *  inline preview next to the status chip so a glance at the resolved
     *  row tells the user what was approved. Empty string when the code
     *  has no non-blank line (degenerate input). */
    private static String firstLinePreview(String code) {
        if (code == null) return "";
        // Handles both "\n" and "\r\n" endings. Limit -1 keeps trailing empty pieces, which the
        // loop skips as blank anyway.
        for (String line : code.split("\\r?\\n", -1)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                // Long lines become 59 characters plus "…", so the preview is never longer than
                // 60. A 75-character line shows its first 59 characters and then "…".
                if (trimmed.length() <= 60) return trimmed;
                return trimmed.substring(0, 59) + "…";
            }
        }
        return "";
    }

    // ── Internals ────────────────────────────────────────────────────────

    private void settle(java.util.function.Supplier<ApprovalDecision> resolver, String statusLabel) {
        // The flag is set before the resolver runs, so a concurrent second caller returns
        // immediately.
        if (!settled.compareAndSet(false, true)) return;
        ApprovalDecision decision;
        try {
            // If the resolver throws, the result becomes declined, so a settled row always
            // completes its future.
            decision = resolver.get();
        } catch (Exception ex) {
            decision = ApprovalDecision.declined();
        }
        future.complete(decision);
        // The future completes before the card swap, which only happens later on the event thread.
        showResolved(statusLabel);
    }

    /**
     * Build a read-only code view: a non-wrapping JTextArea wrapped by
     * {@link CodeView#wrap} between {@link #CODE_MIN_HEIGHT} and
     * {@link #CODE_MAX_HEIGHT}. Muted views use the muted text color.
     */
    private JComponent buildCodeView(String code, boolean muted) {
        JTextArea ta = new JTextArea(code);
        ta.setEditable(false);
        ta.setLineWrap(false);
        ta.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
        ta.setBackground(theme().approvalCodeBg);
        ta.setForeground(muted ? theme().mutedText : theme().text);
        ta.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme().approvalCodeBorder, 1),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)));
        // Highlight lines that reference an external-network API. Muted
        // (resolved-card) views skip it.
        if (!muted && !networkSignals.isEmpty()) {
            applyNetworkLineHighlights(ta, code, networkSignals);
        }
        JScrollPane scroll = CodeView.wrap(ta, this::contentWidth, CODE_MIN_HEIGHT, CODE_MAX_HEIGHT);
        scroll.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
        return scroll;
    }

    private static void applyNetworkLineHighlights(JTextArea ta, String code,
                                                   NetworkAccessDetector.Signals signals) {
        javax.swing.text.Highlighter hl = ta.getHighlighter();
        javax.swing.text.DefaultHighlighter.DefaultHighlightPainter painter =
                new javax.swing.text.DefaultHighlighter.DefaultHighlightPainter(theme().networkLineBg);
        java.util.Set<Integer> indices = signals.lineIndices();
        int offset = 0;
        // Splits on "\n" only, and line indices are zero-based. For example, with the lines "ab"
        // and "cde", the second line starts at offset 3.
        String[] lines = code.split("\\n", -1);
        for (int i = 0; i < lines.length; i++) {
            int len = lines[i].length();
            if (indices.contains(i)) {
                try {
                    // Offsets beyond the document raise BadLocationException, which is ignored;
                    // that line is simply left unhighlighted.
                    hl.addHighlight(offset, offset + len, painter);
                } catch (javax.swing.text.BadLocationException ignored) {}
            }
            // +1 for the '\n' we just split on
            offset += len + 1;
        }
    }

    private static JComponent emptySlot() {
        JPanel slot = new JPanel();
        slot.setOpaque(false);
        // A zero preferred size means the collapsed resolved card adds no height under the header.
        slot.setPreferredSize(new java.awt.Dimension(0, 0));
        return slot;
    }

    private static int countLines(String s) {
        // Null or empty counts as one line. A trailing newline counts as an extra line, so "a\n"
        // gives 2.
        if (s == null || s.isEmpty()) return 1;
        int n = 1;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') n++;
        return n;
    }

    private int contentWidth() {
        // Never below 180 px. With the default 680 px, the content width is 680 - 22 = 658.
        return Math.max(180, bubbleMaxWidth.getAsInt() - BUBBLE_INSETS);
    }
}
