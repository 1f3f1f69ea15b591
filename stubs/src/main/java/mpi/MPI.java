/*
 * Stand-in for OpenMPI's Java bindings (package mpi), which no registry serves: a world of a
 * single process. With OpenMPI installed, its mpi.jar replaces this module.
 */
package mpi;

/**
 * Entry point of the bindings.
 */
public final class MPI {

    public static final Datatype BYTE = new Datatype();

    public static final Intracomm COMM_WORLD = new Intracomm();

    private static boolean initialized = false;

    private MPI() {
    }

    public static String[] Init(String[] args) throws MPIException {
        if(initialized) {
            throw new MPIException("MPI already initialized");
        }
        initialized = true;
        return args;
    }

    public static void Finalize() throws MPIException {
        if(!initialized) {
            throw new MPIException("MPI not initialized");
        }
        initialized = false;
    }
}
