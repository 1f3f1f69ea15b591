package org.beldelin.parallel;

import java.io.Serializable;

import org.beldelin.common.ProgressBar;

/**
 * A task whose range [0, getSplitRange()) is split in parts executed in parallel, locally or on
 * MPI ranks, by {@link ExecutorService}.
 * The task is serialized to the ranks, so its transient state must be rebuilt in {@link #init()}.
 *
 * @param <R> the type of the final result
 * @param <T> the type of the result of one part
 */
public abstract class AbstractParallelTask<R, T> implements Serializable {

    private transient ProgressBar progress;

    public AbstractParallelTask() {
        this(null);
    }

    public AbstractParallelTask(ProgressBar progress) {
        this.progress = progress;
    }

    /**
     * Prepares the task before its execution; sets the progress maximum to the split range.
     */
    public void init() {
        if(progress != null) {
            progress.setMaximum(getSplitRange());
        }
    }

    /**
     * @return the size of the range to split
     */
    public abstract int getSplitRange();

    /**
     * Executes the part [start, end) of the range.
     */
    public abstract T execute(int start, int end);

    /**
     * Receives the result of a part; parts are gathered one at a time in the order of the range.
     */
    public abstract void gather(T results);

    /**
     * Called once every part is gathered.
     */
    public void finish() {
    }

    public abstract R getResult();

    public void incProgress(int n) {
        if(progress != null) {
            progress.incProgress(n);
        }
    }
}
