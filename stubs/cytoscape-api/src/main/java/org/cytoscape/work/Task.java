/* Stand-in for Cytoscape's API (no registry here serves it): only the members CyChat and the host stand-in call. */
package org.cytoscape.work;

public interface Task {
    void run(TaskMonitor taskMonitor) throws Exception;

    void cancel();
}
