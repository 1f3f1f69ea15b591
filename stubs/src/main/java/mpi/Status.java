/*
 * Stand-in for OpenMPI's Java bindings (package mpi), which no registry serves: a world of a
 * single process. With OpenMPI installed, its mpi.jar replaces this module.
 */
package mpi;

/**
 * What a probe tells of a waiting message.
 */
public final class Status {

    private final int count;

    Status(int count) {
        this.count = count;
    }

    /**
     * @return the number of elements of the message
     */
    public int getCount(Datatype type) {
        return count;
    }
}
