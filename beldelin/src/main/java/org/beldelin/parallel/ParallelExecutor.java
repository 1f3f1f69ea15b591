package org.beldelin.parallel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Executes a parallel task on the threads of this process.
 */
public final class ParallelExecutor {

    private static int nbProc = Runtime.getRuntime().availableProcessors();

    private ParallelExecutor() {
    }

    /**
     * @param n number of threads
     */
    public static void setNbProc(int n) {
        nbProc = n;
    }

    /**
     * Inits the task, executes one part per thread, gathers the parts in order and finishes.
     */
    public static <R, T> void execute(AbstractParallelTask<R, T> task) {
        task.init();
        int n = task.getSplitRange();
        int nbPart = Math.max(1, Math.min(n, nbProc));
        java.util.concurrent.ExecutorService pool = Executors.newFixedThreadPool(nbPart);
        try {
            List<Future<T>> parts = new ArrayList<>();
            for(int i = 0; i < nbPart; i++) {
                int start = i * n / nbPart, end = (i + 1) * n / nbPart;
                parts.add(pool.submit(() -> task.execute(start, end)));
            }
            for(Future<T> part : parts) {
                task.gather(part.get());
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        } catch (ExecutionException ex) {
            throw new RuntimeException(ex.getCause());
        } finally {
            pool.shutdownNow();
        }
        task.finish();
    }
}
