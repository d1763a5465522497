/* Stand-in for Cytoscape's API (no registry here serves it): only the members CyChat and the host stand-in call. */
package org.cytoscape.work;

public abstract class AbstractTaskFactory implements TaskFactory {
    @Override
    public boolean isReady() {
        return true;
    }
}
