package org.beldelin.common;

/**
 * Global settings of the programs.
 */
public final class Config {

    private static ProgressBar progressBar = new ConsoleProgress();

    private Config() {
    }

    /**
     * @param bar the kind of progress bar that {@link #getProgressBar(String)} gives
     */
    public static void setProgressBar(ProgressBar bar) {
        progressBar = bar;
    }

    /**
     * @return a new progress bar of the kind set, showing the title
     */
    public static ProgressBar getProgressBar(String title) {
        return progressBar.newProgressBar(title);
    }
}
