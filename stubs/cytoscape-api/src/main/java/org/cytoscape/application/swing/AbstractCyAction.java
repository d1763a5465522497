/* Stand-in for Cytoscape's API (no registry here serves it): only the members CyChat and the host stand-in call. */
package org.cytoscape.application.swing;

import javax.swing.AbstractAction;

public abstract class AbstractCyAction extends AbstractAction implements CyAction {
    private String preferredMenu;
    private boolean inToolBar;
    private float toolbarGravity;

    protected AbstractCyAction(String name) {
        super(name);
    }

    public void setPreferredMenu(String menu) {
        preferredMenu = menu;
    }

    @Override
    public String getPreferredMenu() {
        return preferredMenu;
    }

    public void setIsInToolBar(boolean inToolBar) {
        this.inToolBar = inToolBar;
    }

    @Override
    public boolean isInToolBar() {
        return inToolBar;
    }

    public void setToolbarGravity(float gravity) {
        toolbarGravity = gravity;
    }

    @Override
    public float getToolbarGravity() {
        return toolbarGravity;
    }
}
