/*
 * Registers the CyChat action in the Apps menu and on the toolbar; running it docks the given
 * CytoPanel when hidden, then selects the tab that holds the chat panel.
 */
package org.cytoscape.cychat.internal.ui;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.ImageIcon;

import org.cytoscape.application.swing.AbstractCyAction;
import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.application.swing.CytoPanelState;

public class MenuAction extends AbstractCyAction {

    private final CytoPanel cytoPanel;
    private final ChatPanel panel;

    public MenuAction(final CytoPanel cytoPanel, final ChatPanel panel) {
        super("CyChat");
        this.cytoPanel = cytoPanel;
        this.panel = panel;
        setPreferredMenu("Apps");
        setIsInToolBar(true);
        setToolbarGravity(999.0f);
        putValue(SHORT_DESCRIPTION, "Open CyChat");

        final URL iconUrl = MenuAction.class.getResource("/images/cychat_logo.png");
        // The large icon is set only when the logo resource is found, scaled to 32x32.
        if (iconUrl != null) {
            final Image scaled = new ImageIcon(iconUrl).getImage().getScaledInstance(32, 32, Image.SCALE_SMOOTH);
            putValue(LARGE_ICON_KEY, new ImageIcon(scaled));
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // A hidden panel is docked first, because selecting its tab alone leaves it out of view.
        if (cytoPanel.getState() == CytoPanelState.HIDE) {
            cytoPanel.setState(CytoPanelState.DOCK);
        }
        cytoPanel.setSelectedIndex(cytoPanel.indexOfComponent(panel));
    }
}
