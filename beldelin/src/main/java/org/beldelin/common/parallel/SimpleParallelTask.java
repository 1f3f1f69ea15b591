package org.beldelin.common.parallel;

import java.util.List;

/**
 * A task applied to every item of a list, the items being processed in parallel by
 * {@link ParallelFExecutor}.
 */
public abstract class SimpleParallelTask<T> {

    final List<T> items;

    public SimpleParallelTask(List<T> items) {
        this.items = items;
    }

    /**
     * Processes one item.
     */
    protected abstract void executeOne(T item);
}
