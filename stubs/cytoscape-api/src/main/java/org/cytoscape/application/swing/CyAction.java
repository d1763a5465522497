/* Stand-in for Cytoscape's API (no registry here serves it): only the members CyChat and the host stand-in call. */
package org.cytoscape.application.swing;

import javax.swing.Action;

public interface CyAction extends Action {
    String getPreferredMenu();

    boolean isInToolBar();

    float getToolbarGravity();
}
