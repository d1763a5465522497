package org.cytoscape.cychat.internal.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The session dropdown. Wraps a JComboBox so callers don't touch combobox
 * internals directly. Owns:
 *
 * - The JComboBox view (returned via {@link #getView()} for layout).
 * - The session ComboBoxModel.
 * - The right-click context menu (Rename / Duplicate / Forget approved hosts /
 *   Delete) and the Delete/Backspace keybinding on the combo field.
 * - The programmatic-load mute flag so bulk model edits don't fire
 *   onSessionSelected callbacks.
 */
public final class SessionPicker {
	/**
	 * Restored when the busy lock is released.
	 */
	private static final String TOOLTIP =
			"Switch chat session (right-click to rename, duplicate or delete)";

	/** Callbacks from picker-driven UI events. */
	public interface Callbacks {
		/** Fired when the active session changes - both user-driven and programmatic. */
		void onSessionSelected();
		/** Right-click Rename. */
		void onRenameSelectedChat();
		/** Right-click Duplicate. */
		void onDuplicateSelectedChat();
		/** Right-click Delete or Delete/Backspace key on the field. */
		void onDeleteSelectedChat();
		/** Right-click Forget approved hosts. */
		void onForgetApprovedHosts();
	}

	private final DefaultComboBoxModel<SessionItem> model =
			new DefaultComboBoxModel<SessionItem>();
	private final JComboBox<SessionItem> combo = new JComboBox<SessionItem>(model);
	private final Callbacks callbacks;

	private final JMenuItem renameItem = new JMenuItem("Rename chat");
	private final JMenuItem duplicateItem = new JMenuItem("Duplicate chat");
	private final JMenuItem deleteItem = new JMenuItem("Delete chat");
	private final JMenuItem forgetHostsItem = new JMenuItem("Forget approved hosts");

	/**
	 * Set around programmatic model and selection changes so the action listener does not fire
	 * callbacks; always reset in finally.
	 */
	private boolean muted;
	/**
	 * Last session reported through onSessionSelected, used to drop repeated events for the same
	 * item.
	 */
	private SessionItem lastNotified;
	private boolean hasApprovedHosts;
	private boolean lockedForBusy;

	public SessionPicker(Callbacks callbacks) {
		this.callbacks = callbacks;
		combo.setToolTipText(TOOLTIP);
		// Give the combo a small usable floor so it doesn't collapse to
		// ~zero pixels when its container runs out of room.
		combo.setMinimumSize(new Dimension(60, combo.getPreferredSize().height));

		combo.addActionListener(e -> {
			if (muted) return;
			SessionItem selected = getSelected();
			// Only fire on actual change (re-selection lands here too).
			if (selected == lastNotified) return;
			lastNotified = selected;
			callbacks.onSessionSelected();
		});

		combo.setComponentPopupMenu(buildContextMenu());
		installDeleteKeyBinding();
	}

	public JComboBox<SessionItem> getView() {
		return combo;
	}

	private JPopupMenu buildContextMenu() {
		JPopupMenu menu = new JPopupMenu();
		renameItem.addActionListener(e -> callbacks.onRenameSelectedChat());
		duplicateItem.addActionListener(e -> callbacks.onDuplicateSelectedChat());
		deleteItem.addActionListener(e -> callbacks.onDeleteSelectedChat());
		forgetHostsItem.addActionListener(e -> callbacks.onForgetApprovedHosts());
		forgetHostsItem.setToolTipText("<html>Clears every host you have approved this session.<br>The next outbound call will surface a fresh approval bubble.<br>Approvals are session-only and are already cleared on Cytoscape restart.</html>");

		menu.add(renameItem);
		menu.add(duplicateItem);
		menu.addSeparator();
		menu.add(forgetHostsItem);
		menu.addSeparator();
		menu.add(deleteItem);

		menu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Evaluated each time the menu opens, so lock and approved-host changes apply at
				// the next opening, not to a menu already shown.
				boolean haveSelection = getSelected() != null && !lockedForBusy;
				renameItem.setEnabled(haveSelection);
				duplicateItem.setEnabled(haveSelection);
				deleteItem.setEnabled(haveSelection);
				forgetHostsItem.setEnabled(haveSelection && hasApprovedHosts);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {}
		});
		return menu;
	}

	@SuppressWarnings("serial")
	private void installDeleteKeyBinding() {
		String key = "cychat-delete-selected-chat";
		// Active only while the combo itself has focus; Backspace deletes too.
		InputMap im = combo.getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap am = combo.getActionMap();
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), key);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), key);
		am.put(key, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same gating as the context menu.
				if (lockedForBusy) return;
				if (getSelected() == null) return;
				callbacks.onDeleteSelectedChat();
			}
		});
	}

	/* ============== Model mutation ============== */

	public void clear() {
		muted = true;
		try {
			model.removeAllElements();
		} finally {
			muted = false;
		}
	}

	public void addElement(SessionItem item) {
		if (item == null) return;
		muted = true;
		try {
			// DefaultComboBoxModel selects the first element added to an empty model; the mute
			// keeps that from notifying.
			model.addElement(item);
		} finally {
			muted = false;
		}
	}

	public void insertAt(SessionItem item, int index) {
		if (item == null) return;
		muted = true;
		try {
			model.insertElementAt(item, index);
		} finally {
			muted = false;
		}
	}

	/**
	 * Removing the selected item changes the selection silently; callers must select another item
	 * themselves.
	 */
	public void removeElement(SessionItem item) {
		if (item == null) return;
		muted = true;
		try {
			model.removeElement(item);
		} finally {
			muted = false;
		}
	}

	public SessionItem get(int index) {
		// DefaultComboBoxModel returns null for an out-of-range index.
		return model.getElementAt(index);
	}

	public int size() {
		return model.getSize();
	}

	/* ============== Selection ============== */

	public SessionItem getSelected() {
		Object selected = combo.getSelectedItem();
		// Null when nothing is selected.
		return selected instanceof SessionItem ? (SessionItem) selected : null;
	}

	/**
	 * Set the active session and fire onSessionSelected. Null is ignored.
	 */
	public void setSelected(SessionItem item) {
		if (item == null) return;
		muted = true;
		try {
			combo.setSelectedItem(item);
		} finally {
			muted = false;
		}
		lastNotified = item;
		callbacks.onSessionSelected();
	}

	public void setSelectedIndex(int index) {
		// An out-of-range index is ignored and nothing is notified.
		if (index < 0 || index >= model.getSize()) return;
		muted = true;
		try {
			combo.setSelectedIndex(index);
		} finally {
			muted = false;
		}
		lastNotified = getSelected();
		callbacks.onSessionSelected();
	}

	/** Force a repaint after a label change so the dropdown reflects new titles. */
	public void refreshLabels() {
		// Titles are changed in place on SessionItem and the model fires no change event, so a
		// repaint is needed.
		combo.repaint();
	}

	/** Update whether the context menu's "Forget approved hosts" item is enabled. */
	public void setForgetHostsEnabled(boolean enabled) {
		// Takes effect the next time the context menu opens.
		this.hasApprovedHosts = enabled;
	}

	/**
	 * Disable the picker for the duration of a busy operation. The tooltip is
	 * replaced so the user has an explanation of why the dropdown is inert.
	 */
	public void setLockedForBusy(boolean locked, String lockedTooltip) {
		this.lockedForBusy = locked;
		// Disabling the combo does not stop the key binding or menu items; they check
		// lockedForBusy themselves.
		combo.setEnabled(!locked);
		combo.setToolTipText(locked ? lockedTooltip : TOOLTIP);
	}
}
