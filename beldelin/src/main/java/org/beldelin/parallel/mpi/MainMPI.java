package org.beldelin.parallel.mpi;

import java.io.IOException;

import org.beldelin.parallel.AbstractParallelTask;

/**
 * Start of an MPI program: rank 0 runs {@link #master()}, whose parallel tasks are split over
 * all the ranks; the other ranks execute the parts they receive until the master stops them.
 */
public abstract class MainMPI {

    private static MainMPI master = null;

    private final OpenMPIInterface mpi;
    protected String[] args;

    public MainMPI(OpenMPIInterface mpi, String[] args) {
        this.mpi = mpi;
        this.args = args;
    }

    /**
     * The program run by rank 0.
     */
    public abstract void master();

    /**
     * Prepares a worker rank before it receives tasks.
     */
    public abstract void initWorker(String[] args) throws IOException;

    public void run() throws Exception {
        mpi.init(args);
        try {
            if(mpi.getRank() == 0) {
                master = this;
                try {
                    master();
                } finally {
                    master = null;
                    // a null message stops a worker
                    for(int rank = 1; rank < mpi.getSize(); rank++) {
                        mpi.send(null, rank);
                    }
                }
            } else {
                initWorker(args);
                Object msg;
                while((msg = mpi.recv(0)) != null) {
                    Object[] part = (Object[]) msg;
                    AbstractParallelTask task = (AbstractParallelTask) part[0];
                    task.init();
                    mpi.send(task.execute((Integer) part[1], (Integer) part[2]), 0);
                }
            }
        } finally {
            mpi.finish();
        }
    }

    /**
     * @return the running master, null if this process is not the master of an MPI start
     */
    public static MainMPI getMaster() {
        return master;
    }

    /**
     * Splits the task over the ranks: the master executes the first part itself, then gathers
     * the parts in rank order.
     */
    public <R, T> void execute(AbstractParallelTask<R, T> task) {
        try {
            task.init();
            int n = task.getSplitRange();
            int size = mpi.getSize();
            for(int rank = 1; rank < size; rank++) {
                mpi.send(new Object[] {task, rank * n / size, (rank + 1) * n / size}, rank);
            }
            task.gather(task.execute(0, n / size));
            for(int rank = 1; rank < size; rank++) {
                task.gather((T) mpi.recv(rank));
            }
            task.finish();
        } catch (Exception ex) {
            throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
        }
    }
}
