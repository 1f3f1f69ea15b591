/*
 * Stand-in for OpenMPI's Java bindings (package mpi), which no registry serves: a world of a
 * single process. With OpenMPI installed, its mpi.jar replaces this module.
 */
package mpi;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * The world communicator of one process, rank 0: a message sent to rank 0 waits in a queue per
 * tag until it is received.
 */
public final class Intracomm {

    private final Map<Integer, Queue<byte[]>> messages = new HashMap<>();

    Intracomm() {
    }

    public int getRank() {
        return 0;
    }

    public int getSize() {
        return 1;
    }

    public synchronized void send(Object buf, int count, Datatype type, int dest, int tag) throws MPIException {
        checkRank(dest);
        byte[] msg = new byte[count];
        System.arraycopy(buf, 0, msg, 0, count);
        messages.computeIfAbsent(tag, t -> new ArrayDeque<>()).add(msg);
    }

    public synchronized Status probe(int source, int tag) throws MPIException {
        return new Status(next(source, tag).length);
    }

    public synchronized Status recv(Object buf, int count, Datatype type, int source, int tag) throws MPIException {
        byte[] msg = next(source, tag);
        if(msg.length > count) {
            throw new MPIException("Message truncated");
        }
        messages.get(tag).remove();
        System.arraycopy(msg, 0, buf, 0, msg.length);
        return new Status(msg.length);
    }

    /**
     * In a world of one process, a message not yet sent would never come.
     */
    private byte[] next(int source, int tag) throws MPIException {
        checkRank(source);
        Queue<byte[]> queue = messages.get(tag);
        if(queue == null || queue.isEmpty()) {
            throw new MPIException("No message from rank " + source + " with tag " + tag);
        }
        return queue.peek();
    }

    private void checkRank(int rank) throws MPIException {
        if(rank != 0) {
            throw new MPIException("Invalid rank " + rank + " in a world of size 1");
        }
    }
}
