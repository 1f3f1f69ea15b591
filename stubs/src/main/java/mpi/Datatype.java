/*
 * Stand-in for OpenMPI's Java bindings (package mpi), which no registry serves: a world of a
 * single process. With OpenMPI installed, its mpi.jar replaces this module.
 */
package mpi;

/**
 * Type of the elements of a message buffer; only bytes are known here.
 */
public final class Datatype {

    Datatype() {
    }
}
