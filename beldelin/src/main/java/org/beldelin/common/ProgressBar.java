package org.beldelin.common;

/**
 * Shows the progress of a long task.
 */
public interface ProgressBar {

    /**
     * Sets the value reached at the end of the task and restarts the progress from 0.
     */
    void setMaximum(int max);

    /**
     * Advances the progress by n.
     */
    void incProgress(int n);

    /**
     * @param title the title shown by the new bar
     * @return a new bar of the same kind
     */
    ProgressBar newProgressBar(String title);
}
