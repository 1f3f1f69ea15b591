package org.beldelin.common.parallel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs a {@link SimpleParallelTask} on every item of its list over a pool of threads.
 */
public class ParallelFExecutor {

    private static int nbProc = Runtime.getRuntime().availableProcessors();

    private final SimpleParallelTask<?> task;

    public ParallelFExecutor(SimpleParallelTask<?> task) {
        this.task = task;
    }

    /**
     * @param n number of threads used by the executors created afterwards
     */
    public static void setNbProc(int n) {
        nbProc = n;
    }

    /**
     * Executes the task on every item and waits for the end; the exception of an item fails the
     * call.
     */
    public void executeAndWait() {
        executeAll(task);
    }

    private static <T> void executeAll(SimpleParallelTask<T> task) {
        ExecutorService pool = Executors.newFixedThreadPool(nbProc);
        try {
            List<Future<?>> futures = new ArrayList<>();
            for(T item : task.items) {
                futures.add(pool.submit(() -> task.executeOne(item)));
            }
            for(Future<?> f : futures) {
                f.get();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        } catch (ExecutionException ex) {
            throw new RuntimeException(ex.getCause());
        } finally {
            pool.shutdownNow();
        }
    }
}
