/* Stand-in for Cytoscape's API (no registry here serves it): only the members CyChat and the host stand-in call. */
package org.cytoscape.work.json;

public interface JSONResult {
    String getJSON();
}
