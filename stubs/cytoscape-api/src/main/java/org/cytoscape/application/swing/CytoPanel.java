/* Stand-in for Cytoscape's API (no registry here serves it): only the members CyChat and the host stand-in call. */
package org.cytoscape.application.swing;

import java.awt.Component;

public interface CytoPanel {
    CytoPanelState getState();

    void setState(CytoPanelState state);

    void setSelectedIndex(int index);

    int indexOfComponent(Component component);
}
