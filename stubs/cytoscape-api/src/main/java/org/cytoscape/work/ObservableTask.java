/* Stand-in for Cytoscape's API (no registry here serves it): only the members CyChat and the host stand-in call. */
package org.cytoscape.work;

import java.util.Collections;
import java.util.List;

public interface ObservableTask extends Task {
    <R> R getResults(Class<? extends R> type);

    default List<Class<?>> getResultClasses() {
        return Collections.emptyList();
    }
}
