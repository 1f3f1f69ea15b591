/*
 * Stand-in for OpenMPI's Java bindings (package mpi), which no registry serves: a world of a
 * single process. With OpenMPI installed, its mpi.jar replaces this module.
 */
package mpi;

/**
 * Error of an MPI call.
 */
public class MPIException extends Exception {

    public MPIException(String message) {
        super(message);
    }
}
