package org.beldelin.parallel;

import org.beldelin.parallel.mpi.MainMPI;

/**
 * Executes parallel tasks: over the MPI ranks after an MPI start, else on local threads.
 * A task executed inside another one stays local.
 */
public final class ExecutorService {

    private static boolean inTask = false;

    private ExecutorService() {
    }

    public static <R, T> void execute(AbstractParallelTask<R, T> task) {
        MainMPI mpi = MainMPI.getMaster();
        if(mpi == null || inTask) {
            ParallelExecutor.execute(task);
            return;
        }
        inTask = true;
        try {
            mpi.execute(task);
        } finally {
            inTask = false;
        }
    }
}
