package org.beldelin.parallel;

import java.util.ArrayList;
import java.util.List;

/**
 * A parallel task over a list: each part returns the list of {@link #executeOne(Object)} results
 * of its items.
 *
 * @param <T> the item type
 * @param <R> the result type of one item, and of the task
 */
public abstract class SimpleParallelTask<T, R> extends AbstractParallelTask<R, List<R>> {

    private final List<T> items;

    protected R result;

    public SimpleParallelTask(List<T> items) {
        this.items = items;
    }

    protected abstract R executeOne(T item);

    @Override
    public int getSplitRange() {
        return items.size();
    }

    @Override
    public List<R> execute(int start, int end) {
        List<R> res = new ArrayList<>();
        for(T item : items.subList(start, end)) {
            res.add(executeOne(item));
        }
        return res;
    }

    @Override
    public R getResult() {
        return result;
    }
}
