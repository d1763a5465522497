/*
 * Adapts a task supplier to Cytoscape's AbstractTaskFactory. It calls the supplier on every
 * createTaskIterator, so each command run gets a fresh task whose tunable fields start unset.
 */
package org.cytoscape.cychat.internal.command;

import org.cytoscape.work.AbstractTaskFactory;
import org.cytoscape.work.Task;
import org.cytoscape.work.TaskIterator;

public final class CommandTaskFactory extends AbstractTaskFactory {
    private final TaskSupplier taskSupplier;

    CommandTaskFactory(TaskSupplier taskSupplier) {
        this.taskSupplier = taskSupplier;
    }

    @Override
    public TaskIterator createTaskIterator() {
        return new TaskIterator(taskSupplier.create());
    }

    @FunctionalInterface
    interface TaskSupplier {
        Task create();
    }
}
