/*
 * Prints the bar's title once when newProgressBar makes it, then a line "title p%" each time the
 * integer percentage changes.
 */
package org.beldelin.common;

/**
 * Progress bar printing its title and each new percentage on the console.
 */
public class ConsoleProgress implements ProgressBar {

    private final String title;
    private int max;
    private int progress;
    private int percent = -1;

    public ConsoleProgress() {
        this("", 0);
    }

    public ConsoleProgress(String title, int max) {
        this.title = title;
        this.max = max;
    }

    @Override
    public synchronized void setMaximum(int max) {
        this.max = max;
        progress = 0;
        percent = -1;
    }

    @Override
    public synchronized void incProgress(int n) {
        progress += n;
        // The 100L makes the product a long, so a large progress cannot overflow an int. For
        // example, progress 3 of max 7 gives 300/7 = 42. A maximum of 0 or less shows 100.
        int p = max > 0 ? (int) (100L * progress / max) : 100;
        if(p != percent) {
            percent = p;
            System.out.println(title + " " + p + "%");
        }
    }

    @Override
    public ProgressBar newProgressBar(String title) {
        System.out.println(title);
        return new ConsoleProgress(title, 0);
    }
}
