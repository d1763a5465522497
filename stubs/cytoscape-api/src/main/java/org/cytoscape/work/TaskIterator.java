/* Stand-in for Cytoscape's API (no registry here serves it): only the members CyChat and the host stand-in call. */
package org.cytoscape.work;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TaskIterator {
    private final List<Task> tasks;
    private int next;

    public TaskIterator(Task... tasks) {
        this.tasks = new ArrayList<>(Arrays.asList(tasks));
    }

    public boolean hasNext() {
        return next < tasks.size();
    }

    public Task next() {
        return tasks.get(next++);
    }
}
