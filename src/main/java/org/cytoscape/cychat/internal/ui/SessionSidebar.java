/*
 * Builds a Swing sidebar that lists chat sessions in a single-selection list with a "New chat"
 * button below it, and turns user actions into calls on the Callbacks object passed to the
 * constructor. Selection changes, double-clicks, the right-click menu, the Delete and Backspace
 * keys and the button each call one callback. The sidebar only reads the list model, and callers
 * fill it through getModel(). setLockedForBusy disables the list and the button together, and the
 * mouse handler also checks the list's enabled state.
 */
package org.cytoscape.cychat.internal.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class SessionSidebar {

    private static final int SIDEBAR_SCROLL_UNIT = 20;
    private static final Color ACTIVE_SESSION_BG = new Color(207, 226, 255);
    private static final Color ACTIVE_SESSION_ACCENT = new Color(64, 130, 250);

    /**
     * The id is final, but title, provider and model are public and mutable so callers can edit an
     * item in place. The renderer reads title directly, so an edited title appears only once the
     * list repaints.
     */
    public static final class SessionItem {
        public final String id;
        public String title;
        public String provider;
        public String model;

        public SessionItem(String id, String title, String provider, String model) {
            this.id = id;
            this.title = title;
            this.provider = provider;
            this.model = model;
        }

        @Override
        public String toString() {
            // A null title falls back to the id, so an item built as ("a1", null, ...) prints
            // "a1".
            return title != null ? title : id;
        }
    }

    /**
     * onRenameChat receives the clicked item, while the "Selected" methods take no argument and
     * depend on the list's current selection.
     */
    public interface Callbacks {
        void onSessionSelected(ListSelectionEvent e);
        void onCreateNewChat();
        void onRenameChat(SessionItem session);
        void onRenameSelectedChat();
        void onDuplicateSelectedChat();
        void onDeleteSelectedChat();
    }

    private final DefaultListModel<SessionItem> model = new DefaultListModel<>();
    private final JList<SessionItem> list = new JList<>(model);
    private final JButton newChatBtn = new JButton("New chat");
    private final JPanel view;
    private final Callbacks callbacks;

    /**
     * callbacks must be assigned before build() runs, because the method reference
     * callbacks::onSessionSelected evaluates its receiver at once; a null callbacks throws
     * NullPointerException there.
     */
    public SessionSidebar(Callbacks callbacks) {
        this.callbacks = callbacks;
        this.view = build();
        newChatBtn.setToolTipText("Start a new chat session");
        newChatBtn.addActionListener(e -> callbacks.onCreateNewChat());
    }

    public JPanel getView() {
        return view;
    }

    public DefaultListModel<SessionItem> getModel() {
        return model;
    }

    public JList<SessionItem> getList() {
        return list;
    }

    public JButton getNewChatButton() {
        return newChatBtn;
    }

    /**
     * Passing locked=false clears the list tooltip and restores the button's default text,
     * whatever lockedTooltip is. Disabling the list blocks keyboard selection, but mouse clicks
     * are checked separately.
     */
    public void setLockedForBusy(boolean locked, String lockedTooltip) {
        list.setEnabled(!locked);
        list.setToolTipText(locked ? lockedTooltip : null);
        newChatBtn.setEnabled(!locked);
        newChatBtn.setToolTipText(locked ? lockedTooltip : "Start a new chat session");
    }

    private JPanel build() {
        JPanel side = new JPanel(new BorderLayout());
        side.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
        side.setPreferredSize(new Dimension(160, 10));

        configureList();
        installDeleteKeyBinding();
        list.addListSelectionListener(callbacks::onSessionSelected);
        list.addMouseListener(buildMouseListener());

        JScrollPane sp = new JScrollPane(list);
        configureScrollSpeed(sp, SIDEBAR_SCROLL_UNIT);
        side.add(sp, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 4));
        bottom.add(newChatBtn);
        side.add(bottom, BorderLayout.SOUTH);
        return side;
    }

    private void configureList() {
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(-1);
        list.setLayoutOrientation(JList.VERTICAL);
        // A fixed height of 24 lets locationToIndex find the row from the y coordinate without
        // measuring each cell.
        list.setFixedCellHeight(24);
        list.setFocusable(true);
        list.setCellRenderer((source, value, index, isSelected, cellHasFocus) -> {
            JLabel label = new JLabel();
            label.setOpaque(true);
            // A null value renders as empty text, and a null title shows the id, the same as
            // toString.
            String title = value != null && value.title != null ? value.title : (value != null ? value.id : "");
            label.setText(title);
            if (isSelected) {
                label.setBackground(ACTIVE_SESSION_BG);
                label.setForeground(source.getForeground());
                label.setFont(source.getFont().deriveFont(Font.BOLD));
                // The selected left inset is the 3-pixel accent bar plus 4 pixels of padding, or 7
                // pixels in total. This equals the unselected 7-pixel padding, so text does not
                // shift when selection changes.
                label.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 3, 0, 0, ACTIVE_SESSION_ACCENT),
                        BorderFactory.createEmptyBorder(2, 4, 2, 4)));
            } else {
                label.setBackground(source.getBackground());
                label.setForeground(source.getForeground());
                label.setFont(source.getFont());
                label.setBorder(BorderFactory.createEmptyBorder(2, 7, 2, 4));
            }
            return label;
        });
    }

    private void installDeleteKeyBinding() {
        // Delete and Backspace share one action key. WHEN_FOCUSED means they work only while the
        // list has focus.
        Object key = "cychat-delete-selected-chat";
        InputMap im = list.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap am = list.getActionMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), key);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), key);
        am.put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                callbacks.onDeleteSelectedChat();
            }
        });
    }

    private MouseAdapter buildMouseListener() {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Mouse listeners still fire on a disabled list, so the busy lock is checked here.
                if (!list.isEnabled()) return;
                // Taking focus on click lets Delete and Backspace act right after a mouse
                // selection.
                list.requestFocusInWindow();
                // This returns -1 only for an empty list. A click below the last row maps to the
                // nearest row, the last one.
                int index = list.locationToIndex(e.getPoint());
                // Double-clicks are checked first and for any button, so a right double-click
                // renames the item instead of opening the menu.
                if (e.getClickCount() == 2 && index >= 0) {
                    callbacks.onRenameChat(model.get(index));
                    return;
                }
                if (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1 && index >= 0) {
                    // JList's default handling does not select on a right-click, so the row is
                    // selected here. This makes the menu's "Selected" callbacks act on the row
                    // that was clicked.
                    list.setSelectedIndex(index);
                    showContextMenu(e, model.get(index));
                }
            }
        };
    }

    private void showContextMenu(MouseEvent e, SessionItem hovered) {
        // A new menu is built on each right-click and shown at the click point relative to the
        // list.
        JPopupMenu menu = new JPopupMenu();

        JMenuItem rename = new JMenuItem("Rename chat");
        rename.addActionListener(ev -> callbacks.onRenameSelectedChat());
        menu.add(rename);

        JMenuItem duplicate = new JMenuItem("Duplicate chat");
        duplicate.addActionListener(ev -> callbacks.onDuplicateSelectedChat());
        menu.add(duplicate);

        menu.addSeparator();

        JMenuItem delete = new JMenuItem("Delete chat");
        delete.addActionListener(ev -> callbacks.onDeleteSelectedChat());
        menu.add(delete);

        menu.show(list, e.getX(), e.getY());
    }

    /**
     * Increments have a floor of 8, so a request of 3 becomes 8. With 20, the unit is 20, the
     * vertical block is 120 and the horizontal block is 80.
     */
    private static void configureScrollSpeed(JScrollPane pane, int unitIncrement) {
        if (pane == null) return;
        int unit = Math.max(8, unitIncrement);
        JScrollBar vertical = pane.getVerticalScrollBar();
        if (vertical != null) {
            vertical.setUnitIncrement(unit);
            vertical.setBlockIncrement(unit * 6);
        }
        JScrollBar horizontal = pane.getHorizontalScrollBar();
        if (horizontal != null) {
            horizontal.setUnitIncrement(unit);
            horizontal.setBlockIncrement(unit * 4);
        }
        // This is a look-and-feel hint and has no effect where the look-and-feel ignores it.
        pane.putClientProperty("JScrollBar.fastWheelScrolling", Boolean.TRUE);
    }

    /**
     * Listeners added here get the same events as onSessionSelected, including those fired while
     * valueIsAdjusting is true.
     */
    public void addSelectionListener(ListSelectionListener l) {
        list.addListSelectionListener(l);
    }
}
