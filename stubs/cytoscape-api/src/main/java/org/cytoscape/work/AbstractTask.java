/* Stand-in for Cytoscape's API (no registry here serves it): only the members CyChat and the host stand-in call. */
package org.cytoscape.work;

public abstract class AbstractTask implements Task {
    protected volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }
}
