package org.cytoscape.cychat.internal.sandbox.python;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.cytoscape.cychat.internal.ui.Theme;
import org.cytoscape.cychat.internal.ui.WrapTextArea;

/**
 * One chat-row bubble with a Python editor, its Run and Close buttons, and a slot for the last
 * result. Run hands the editor text to the runner, and showResult or resetForRetry later restore
 * the button.
 */
public final class UserPythonRow {

	private static Theme.Palette theme() { return Theme.get(); }

	// Bubble layout constants
	private static final int BUBBLE_INSETS       = 22;  // horizontal border + padding of the bubble
	private static final int EDITOR_MIN_HEIGHT  = 140; // code editor minimum height
	private static final int EDITOR_MAX_HEIGHT  = 320; // cap before the editor scrolls instead
	private static final int OUTPUT_MIN_HEIGHT  = 44;  // short output gets a small floor...
	private static final int OUTPUT_MAX_HEIGHT  = 220; // ...and a cap before it scrolls

	private final JPanel              row;
	private final JPanel              bubble;
	private final JTextArea           editor;
	private final JButton             runBtn;
	private final JButton             closeBtn;
	private final JPanel              resultSlot;
	private final Consumer<String>    runner;
	private final IntSupplier         bubbleMaxWidth;

	public static UserPythonRow create(Consumer<String> runner) {
		// Without a width supplier, the bubble content width is 680 - 22 = 658 px.
		return create(runner, () -> 680);
	}

	public static UserPythonRow create(Consumer<String> runner, IntSupplier bubbleMaxWidth) {
		return new UserPythonRow(runner, bubbleMaxWidth);
	}

	private UserPythonRow(Consumer<String> runner, IntSupplier bubbleMaxWidth) {
		this.runner = runner;
		// A null supplier gets the same 680 px default as the one-argument factory.
		this.bubbleMaxWidth = (bubbleMaxWidth != null) ? bubbleMaxWidth : (() -> 680);

		// Bubble chrome: own border and tint so it stands out from normal chat messages.
		bubble = new JPanel(new BorderLayout(0, 6));
		bubble.setOpaque(true);
		bubble.setBackground(theme().pythonBg);
		bubble.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(theme().pythonBorder, 1, true),
				BorderFactory.createEmptyBorder(8, 10, 8, 10)));

		JPanel headerPanel = new JPanel();
		headerPanel.setLayout(new javax.swing.BoxLayout(
				headerPanel, javax.swing.BoxLayout.Y_AXIS));
		headerPanel.setOpaque(false);

		JLabel header = new JLabel("Run Python");
		header.setFont(new Font("SansSerif", Font.BOLD, 12));
		header.setForeground(theme().pythonHeading);
		header.setAlignmentX(Component.LEFT_ALIGNMENT);
		headerPanel.add(header);

		// Word-wrapped hints; WrapTextArea constrains the preferred width to the bubble.
		headerPanel.add(hintText("Start a line with # to add a note to your workflow."));
		headerPanel.add(hintText("Remember to import the packages your code needs "
				+ "(e.g. import py4cytoscape as p4c)."));
		bubble.add(headerPanel, BorderLayout.NORTH);

		editor = new JTextArea("");
		editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		editor.setTabSize(4);
		editor.setBackground(theme().pythonCodeBg);
		editor.setForeground(theme().text);
		editor.setCaretColor(theme().text);
		editor.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(theme().pythonCodeBorder, 1),
				BorderFactory.createEmptyBorder(6, 8, 6, 8)));
		// Per-editor undo/redo with its own UndoManager and key bindings.
		UndoManager undoManager = new UndoManager();
		// The undo history keeps at most 500 edits, and older ones are dropped first.
		undoManager.setLimit(500);
		editor.getDocument().addUndoableEditListener(undoManager);
		installUndoRedoBindings(editor, undoManager);

		JScrollPane scroll = CodeView.wrap(editor,
				this::contentWidth, EDITOR_MIN_HEIGHT, EDITOR_MAX_HEIGHT);
		bubble.add(scroll, BorderLayout.CENTER);

		// Buttons live in a footer panel below the code editor.
		runBtn   = new JButton("Run");
		closeBtn = new JButton("Close");
		runBtn.addActionListener(e -> {
			String code = editor.getText();
			// Empty or whitespace-only code does nothing, and Run stays enabled.
			if (code == null || code.trim().isEmpty()) return;
			// From here Run stays disabled and shows "Running…" until showResult or resetForRetry
			// queues resetRunButton, so the runner must end with one of them.
			runBtn.setEnabled(false);
			runBtn.setText("Running\u2026");
			// This runs on the Swing event thread, so the runner must not block it for long.
			runner.accept(code);
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		buttons.setOpaque(false);
		buttons.add(runBtn);
		buttons.add(closeBtn);

		// Below the editor, stack the result slot above the button bar.
		resultSlot = new JPanel(new BorderLayout());
		resultSlot.setOpaque(false);
		JPanel southStack = new JPanel();
		southStack.setOpaque(false);
		southStack.setLayout(new javax.swing.BoxLayout(southStack, javax.swing.BoxLayout.Y_AXIS));
		resultSlot.setAlignmentX(Component.LEFT_ALIGNMENT);
		buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
		southStack.add(resultSlot);
		southStack.add(buttons);
		bubble.add(southStack, BorderLayout.SOUTH);

		// Bubble on the left, a fixed strut on the right.
		row = new JPanel(new BorderLayout());
		row.setOpaque(false);
		row.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Placing the bubble in WEST gives it its preferred width instead of stretching it across
		// the row.
		row.add(bubble, BorderLayout.WEST);
		// Keeps a fixed 40 px gap to the right of the bubble.
		row.add(javax.swing.Box.createHorizontalStrut(40), BorderLayout.EAST);

		closeBtn.addActionListener(e -> {
			// The row must sit directly in a JPanel for this cast; without a parent, Close does
			// nothing.
			JPanel parent = (JPanel) row.getParent();
			if (parent == null) return;
			// Remove the row and the filler that directly follows it, if any.
			int idx = -1;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				if (parent.getComponent(i) == row) { idx = i; break; }
			}
			parent.remove(row);
			if (idx >= 0 && idx < parent.getComponentCount()) {
				Component next = parent.getComponent(idx);
				// Only a Box.Filler right after the row is removed, and any other neighbour is
				// kept.
				if (next instanceof javax.swing.Box.Filler) parent.remove(idx);
			}
			parent.revalidate();
			parent.repaint();
		});
	}

	public JComponent getRow() { return row; }

	/**
	 * Usable text-column width for the code editor / output views, i.e. the bubble's content
	 * width (bubble max width minus BUBBLE_INSETS), at least 180.
	 */
	private int contentWidth() {
		// For example, a supplier returning 500 gives 478 px, and one returning 150 gives the 180
		// px floor.
		return Math.max(180, bubbleMaxWidth.getAsInt() - BUBBLE_INSETS);
	}

	/**
	 * Word-wrapped hint line whose preferred WIDTH is capped to the bubble's content width.
	 */
	private WrapTextArea hintText(String text) {
		WrapTextArea area = new WrapTextArea(text, this::contentWidth);
		area.setFont(new Font("SansSerif", Font.PLAIN, 11));
		area.setForeground(theme().mutedText);
		area.setAlignmentX(Component.LEFT_ALIGNMENT);
		return area;
	}

	private void resetRunButton() {
		runBtn.setEnabled(true);
		runBtn.setText("Run");
	}

	/**
	 * Show success/failure status + output below the editor.
	 * {@code statusLabel} is a small bold chip label; {@code output} is
	 * displayed in a monospace scrollable area.
	 */
	public void showResult(String statusLabel, String output, boolean success) {
		// May be called from any thread, because all UI work is queued onto the event thread.
		SwingUtilities.invokeLater(() -> {
			// A new result replaces the previous one instead of stacking under it.
			resultSlot.removeAll();
			JLabel chip = new JLabel(statusLabel);
			chip.setFont(new Font("SansSerif", Font.BOLD, 11));
			Color chipBg = success ? theme().successChipBg : theme().failureChipBg;
			Color chipFg = success ? theme().successChipFg : theme().failureChipFg;
			chip.setOpaque(true);
			chip.setBackground(chipBg);
			chip.setForeground(chipFg);
			chip.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

			// Anchor the small chip to the left so it doesn't stretch full-width inside the bubble.
			JPanel chipRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			chipRow.setOpaque(false);
			chipRow.add(chip);

			// A null output is shown as an empty area.
			JTextArea outArea = new JTextArea(output == null ? "" : output);
			outArea.setEditable(false);
			outArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
			outArea.setBackground(theme().pythonCodeBg);
			outArea.setForeground(theme().text);
			outArea.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(theme().pythonCodeBorder, 1),
					BorderFactory.createEmptyBorder(6, 8, 6, 8)));
			JScrollPane outScroll = CodeView.wrap(outArea,
					this::contentWidth, OUTPUT_MIN_HEIGHT, OUTPUT_MAX_HEIGHT);
			outScroll.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

			// Vertical stack: chip row above the output, both left-aligned.
			JPanel stack = new JPanel();
			stack.setOpaque(false);
			stack.setLayout(new javax.swing.BoxLayout(stack, javax.swing.BoxLayout.Y_AXIS));
			chipRow.setAlignmentX(Component.LEFT_ALIGNMENT);
			outScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
			stack.add(chipRow);
			stack.add(outScroll);
			resultSlot.add(stack, BorderLayout.CENTER);
			resultSlot.revalidate();
			resultSlot.repaint();
			// Run comes back only once the result is in place.
			resetRunButton();
		});
	}

	/** Re-enable Run so the user can fix and retry. */
	public void resetForRetry() {
		// May be called from any thread, because only the button reset is queued onto the event
		// thread.
		SwingUtilities.invokeLater(this::resetRunButton);
	}

	/**
	 * Install ctrl-Z / ctrl-Y (and ctrl-Shift-Z redo) on the editor backed by a per-bubble
	 * UndoManager. We use menu-shortcut masking so ⌃ on Linux/Windows and ⌘ on macOS both work.
	 */
	private static void installUndoRedoBindings(JTextArea editor, UndoManager undoManager) {
		int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		InputMap inputMap = editor.getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap actionMap = editor.getActionMap();
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcut), "userpy-undo");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, shortcut), "userpy-redo");
		// Shift plus the shortcut and Z is a second redo binding next to shortcut-Y.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcut | InputEvent.SHIFT_DOWN_MASK), "userpy-redo");
		actionMap.put("userpy-undo", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				// With no history this is a no-op, so an extra keypress never throws.
				try { if (undoManager.canUndo()) undoManager.undo(); } catch (CannotUndoException ignore) {}
			}
		});
		actionMap.put("userpy-redo", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				try { if (undoManager.canRedo()) undoManager.redo(); } catch (CannotRedoException ignore) {}
			}
		});
	}

	@SuppressWarnings("unused")
	private static int countLines(String s) {
		if (s == null || s.isEmpty()) return 1;
		int n = 1;
		for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') n++;
		return n;
	}
}
