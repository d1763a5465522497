package org.cytoscape.cychat.internal.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.undo.UndoManager;

/**
 * The prompt area of the chat panel: a scrollable {@link JTextArea} with a
 * placeholder hint. Owns the chat input idioms — multi-line editing
 * (shift+enter), input undo, an edit context menu, and prompt-history recall
 * with up/down arrows.
 */
public final class InputBar {

	/** Pixels per mouse-wheel notch on the input's scroll pane. */
	private static final int INPUT_SCROLL_UNIT = 18;

	/** Prompt-style hint drawn over the empty input so users know what to type. */
	private static final String PLACEHOLDER = "Ask CyChat to automate...";

	private final JTextArea textArea = new JTextArea(3, 40) {
		@Override
		protected void paintComponent(final Graphics g) {
			super.paintComponent(g);
			// The hint is painted only when the area is empty and unfocused, after the normal
			// paint so it sits on top of the background.
			if (getText().isEmpty() && !isFocusOwner()) {
				// Drawing on a copy keeps the colour and font changes out of the shared Graphics.
				// The copy is disposed below.
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setColor(Color.GRAY);
				g2.setFont(getFont());
				Insets ins = getInsets();
				// drawString takes a baseline y, so the font size is added to the top inset to
				// keep the text inside the first line.
				g2.drawString(PLACEHOLDER, ins.left + 2, ins.top + getFont().getSize());
				g2.dispose();
			}
		}
	};

	/**
	 * Fed by the listener that installContextMenu adds to the document, so it holds programmatic
	 * setText edits (history recall, shift+enter) as well as typing.
	 */
	private final UndoManager undo = new UndoManager();
	private final JScrollPane view;

	/** Prompts already submitted, oldest first. */
	private final List<String> history = new ArrayList<>();
	/** Position while stepping through {@link #history} with the arrow keys; -1 when not browsing. */
	private int historyIndex = -1;
	/**
	 * What the user had typed before they started stepping through history, so
	 * pressing down past the newest entry can put it back.
	 */
	private String historyDraft = "";

	/**
	 * Builds the input bar and wires Enter-to-send (shift+enter inserts a
	 * newline), prompt history, input undo and the context menu.
	 *
	 * @param onSend callback run when Enter is pressed without shift;
	 *               enabled/disabled state is the caller's responsibility
	 */
	public InputBar(final Runnable onSend) {
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		this.view = new JScrollPane(textArea);
		view.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		view.getVerticalScrollBar().setUnitIncrement(INPUT_SCROLL_UNIT);

		// The key bindings live in the WHEN_FOCUSED map. Enter is handled by the key listener,
		// which runs before bindings and consumes the event.
		installHistoryKeyBindings();
		installContextMenu();
		installEnterHandler(onSend);
	}

	/** @return the scrollable input component, for placement into a container. */
	public JScrollPane getView() {
		return view;
	}

	/** @return the underlying text area, for components that need direct access. */
	public JTextArea getTextArea() {
		return textArea;
	}

	/** @return the current input text. */
	public String getText() {
		return textArea.getText();
	}

	/** Replaces the input text. */
	public void setText(final String text) {
		textArea.setText(text);
	}

	/** Clears the input. */
	public void clear() {
		textArea.setText("");
	}

	/** Moves keyboard focus into the input. */
	public void requestFocus() {
		textArea.requestFocusInWindow();
	}

	/**
	 * Records a submitted prompt for recall with the up/down arrow keys,
	 * skipping blanks and an immediate repeat of the most recent entry.
	 *
	 * @param message the prompt just submitted
	 */
	public void recordHistory(final String message) {
		if (message == null)
			return;
		String p = message.trim();
		if (p.isEmpty())
			return;
		// A repeat of the newest entry is not stored again, but browsing state is still reset like
		// a normal record.
		if (!history.isEmpty() && p.equals(history.get(history.size() - 1))) {
			historyIndex = -1;
			historyDraft = "";
			return;
		}
		history.add(p);
		historyIndex = -1;
		historyDraft = "";
	}

	// ---------------------------------------------------------------- Enter / newline

	/**
	 * Wires Enter-to-send and shift+enter-for-newline through a plain key
	 * listener. The event is consumed so the editor's own Enter handling does
	 * not run as well.
	 */
	private void installEnterHandler(final Runnable onSend) {
		textArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				if (e.getKeyCode() != KeyEvent.VK_ENTER)
					return;
				// shift+enter inserts a newline at the caret; any other Enter sends.
				if (e.isShiftDown()) {
					int pos = textArea.getCaretPosition();
					String text = textArea.getText();
					// Rebuilding the whole text inserts the newline at the caret and leaves any
					// selected text in place. The undo manager records it as a remove plus an
					// insert.
					textArea.setText(text.substring(0, pos) + "\n" + text.substring(pos));
					// The caret goes just past the inserted newline. For example, caret 5 in
					// "hello world" gives "hello\n world" with the caret at 6.
					textArea.setCaretPosition(pos + 1);
				} else if (onSend != null) {
					onSend.run();
				}
				// Consumed in both branches, so the text area's default Enter binding never also
				// inserts a break or fires again.
				e.consume();
			}
		});
	}

	// ---------------------------------------------------------------- prompt history

	/**
	 * Maps up/down arrow onto prompt-history navigation, overriding the text
	 * area's default vertical caret movement.
	 *
	 * <p>Up recalls history only when the caret is at the very start of the
	 * input; otherwise it moves the caret as usual. Down steps forward through
	 * history only while browsing it, and otherwise moves the caret.
	 */
	private void installHistoryKeyBindings() {
		// Entries put on this component's own map shadow the look-and-feel's UP/DOWN bindings for
		// this area only. Lookups of "caret-up" and "caret-down" still reach the default caret
		// actions.
		final InputMap im = textArea.getInputMap(JComponent.WHEN_FOCUSED);
		final ActionMap am = textArea.getActionMap();
		Object upKey = "cychat-history-up";
		Object downKey = "cychat-history-down";
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), upKey);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), downKey);
		am.put(upKey, new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Away from the very start, Up keeps its usual caret movement.
				if (!isAtStartOfFirstLine()) {
					Action target = am.get("caret-up");
					if (target != null)
						target.actionPerformed(e);
					return;
				}
				if (history.isEmpty())
					return;
				// The first Up saves the current text as the draft and jumps to the newest entry.
				// Later presses step older and stop at index 0.
				if (historyIndex == -1) {
					historyDraft = textArea.getText();
					historyIndex = history.size() - 1;
				} else if (historyIndex > 0) {
					historyIndex--;
				}
				textArea.setText(history.get(historyIndex));
				textArea.setCaretPosition(textArea.getDocument().getLength());
			}
		});
		am.put(downKey, new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Down navigates only while browsing, whatever the caret position. Otherwise it
				// moves the caret.
				if (historyIndex == -1) {
					Action target = am.get("caret-down");
					if (target != null)
						target.actionPerformed(e);
					return;
				}
				if (historyIndex < history.size() - 1) {
					historyIndex++;
					textArea.setText(history.get(historyIndex));
				} else {
					historyIndex = -1;
					textArea.setText(historyDraft != null ? historyDraft : "");
				}
				textArea.setCaretPosition(textArea.getDocument().getLength());
			}
		});
	}

	/** @return {@code true} if the caret is at the start of the first line of the input. */
	private boolean isAtStartOfFirstLine() {
		try {
			int caret = textArea.getCaretPosition();
			int line = textArea.getLineOfOffset(caret);
			if (line != 0)
				return false;
			int start = textArea.getLineStartOffset(0);
			// Line 0 always starts at offset 0, so this holds only when the caret is at 0.
			return caret <= start;
		} catch (Exception e) {
			// If the offset lookups fail, fall back to the plain caret-at-0 test.
			return textArea.getCaretPosition() == 0;
		}
	}

	// ---------------------------------------------------------------- context menu

	/**
	 * Installs a right-click popup with Undo / Redo / Cut / Copy / Paste /
	 * Delete / Select All, plus OS-standard accelerators. Cut/Copy/Paste come
	 * from Swing's default text-editor {@code Action}s (they act on the focused
	 * text component); items are enabled/disabled each time the menu is about
	 * to show. Undo is bound to Ctrl/Cmd+Z and Redo to Ctrl/Cmd+Y on the input.
	 */
	private void installContextMenu() {
		// Capture every edit so undo/redo can step back through the typing.
		textArea.getDocument().addUndoableEditListener(e -> undo.addEdit(e.getEdit()));

		// Ctrl on Windows and Linux, Cmd on macOS, as an extended modifier mask.
		int menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		InputMap im = textArea.getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap am = textArea.getActionMap();

		Action undoAction = new AbstractAction("Undo") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Guarded because UndoManager throws when nothing can be undone. Redo is guarded
				// the same way.
				if (undo.canUndo())
					undo.undo();
			}
		};
		Action redoAction = new AbstractAction("Redo") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (undo.canRedo())
					undo.redo();
			}
		};
		Action cutAction = new DefaultEditorKit.CutAction();
		// Renamed so the menu shows a readable label instead of the editor kit's action key.
		cutAction.putValue(Action.NAME, "Cut");
		Action copyAction = new DefaultEditorKit.CopyAction();
		copyAction.putValue(Action.NAME, "Copy");
		Action pasteAction = new DefaultEditorKit.PasteAction();
		pasteAction.putValue(Action.NAME, "Paste");
		Action deleteAction = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// With a selection, drop it; with no selection, forward-delete
				// the character at the caret.
				int start = textArea.getSelectionStart();
				int end = textArea.getSelectionEnd();
				if (start != end) {
					textArea.replaceSelection("");
				} else {
					int caret = textArea.getCaretPosition();
					// At the end of the document there is nothing to forward-delete, so nothing
					// happens.
					if (caret < textArea.getDocument().getLength()) {
						try {
							textArea.getDocument().remove(caret, 1);
						} catch (BadLocationException ignore) {
							// nothing to delete
						}
					}
				}
			}
		};
		Action selectAllAction = new AbstractAction("Select All") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				textArea.selectAll();
			}
		};

		// Bind the edit accelerators on the input area (focus scope), so they
		// work even without opening the menu.
		bindShortcut(im, am, KeyEvent.VK_Z, menuMask, "inputUndo", undoAction);
		bindShortcut(im, am, KeyEvent.VK_Y, menuMask, "inputRedo", redoAction);
		bindShortcut(im, am, KeyEvent.VK_X, menuMask, "inputCut", cutAction);
		bindShortcut(im, am, KeyEvent.VK_C, menuMask, "inputCopy", copyAction);
		bindShortcut(im, am, KeyEvent.VK_V, menuMask, "inputPaste", pasteAction);
		// Delete has no modifier, and this binding replaces the area's default delete-next key for
		// this component.
		bindShortcut(im, am, KeyEvent.VK_DELETE, 0, "inputDelete", deleteAction);
		bindShortcut(im, am, KeyEvent.VK_A, menuMask, "inputSelectAll", selectAllAction);

		JPopupMenu menu = new JPopupMenu();
		menu.add(menuItem(undoAction, KeyEvent.VK_Z, menuMask));
		menu.add(menuItem(redoAction, KeyEvent.VK_Y, menuMask));
		menu.addSeparator();
		menu.add(menuItem(cutAction, KeyEvent.VK_X, menuMask));
		menu.add(menuItem(copyAction, KeyEvent.VK_C, menuMask));
		menu.add(menuItem(pasteAction, KeyEvent.VK_V, menuMask));
		menu.add(menuItem(deleteAction, KeyEvent.VK_DELETE, 0));
		menu.addSeparator();
		menu.add(menuItem(selectAllAction, KeyEvent.VK_A, menuMask));

		// Gate items on the current state each time the menu opens.
		menu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
				boolean hasSelection = textArea.getSelectionStart() != textArea.getSelectionEnd();
				boolean hasText = !textArea.getText().isEmpty();
				undoAction.setEnabled(undo.canUndo());
				redoAction.setEnabled(undo.canRedo());
				cutAction.setEnabled(hasSelection);
				copyAction.setEnabled(hasSelection);
				// In the menu, Delete needs a selection, though the shortcut also forward-deletes
				// at the caret.
				deleteAction.setEnabled(hasSelection);
				// Paste stays enabled without checking the clipboard.
				pasteAction.setEnabled(true);
				selectAllAction.setEnabled(hasText);
			}

			@Override
			public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
				// The same actions back the keyboard shortcuts, which must not
				// stay disabled once the menu closes.
				undoAction.setEnabled(true);
				redoAction.setEnabled(true);
				cutAction.setEnabled(true);
				copyAction.setEnabled(true);
				deleteAction.setEnabled(true);
				selectAllAction.setEnabled(true);
			}

			@Override
			public void popupMenuCanceled(final PopupMenuEvent e) {}
		});

		// Shows the menu on the platform's popup trigger, so no mouse listener is needed.
		textArea.setComponentPopupMenu(menu);
	}

	private static void bindShortcut(final InputMap im, final ActionMap am, final int keyCode,
			final int modifiers, final String key, final Action action) {
		im.put(KeyStroke.getKeyStroke(keyCode, modifiers), key);
		am.put(key, action);
	}

	/** A context-menu entry that mirrors {@code action}, with a right-aligned accelerator hint. */
	private static JMenuItem menuItem(final Action action, final int keyCode, final int modifiers) {
		// The item takes its label and enabled state from the action. The working key binding
		// comes from bindShortcut, and the accelerator here is only displayed.
		JMenuItem item = new JMenuItem(action);
		item.setAccelerator(KeyStroke.getKeyStroke(keyCode, modifiers));
		return item;
	}
}
