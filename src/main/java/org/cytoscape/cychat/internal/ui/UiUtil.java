package org.cytoscape.cychat.internal.ui;

import java.awt.Component;

import javax.swing.SwingUtilities;

import org.cytoscape.application.swing.CytoPanel;
import org.cytoscape.application.swing.CytoPanelState;

/**
 * Small Swing helpers shared by the panel and the command tasks.
 */
public final class UiUtil {

    private UiUtil() {
    }

    /**
     * Brings the CyChat tab forward in its CytoPanel, docking the panel first if it is hidden (a
     * floating panel keeps its state). Safe to call from any thread and with null arguments.
     */
    public static void revealChatPanel(final Component panel, final CytoPanel cytoPanel) {
        if (panel == null || cytoPanel == null) {
            return;
        }
        final Runnable reveal = () -> {
            if (cytoPanel.getState() == CytoPanelState.HIDE) {
                cytoPanel.setState(CytoPanelState.DOCK);
            }
            final int index = cytoPanel.indexOfComponent(panel);
            if (index >= 0) {
                cytoPanel.setSelectedIndex(index);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            reveal.run();
        } else {
            SwingUtilities.invokeLater(reveal);
        }
    }
}
