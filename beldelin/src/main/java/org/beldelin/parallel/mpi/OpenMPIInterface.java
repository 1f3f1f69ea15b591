/*
 * Lets callers exchange Java objects between MPI ranks of the world communicator. send serializes
 * an object with Java serialization into a byte array and sends it as MPI bytes. recv first probes
 * to learn the size of the next message, receives exactly that many bytes and deserializes them.
 * init must come before the other calls, and finish ends MPI use.
 */
package org.beldelin.parallel.mpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import mpi.MPI;
import mpi.MPIException;
import mpi.Status;

/**
 * Rank, size and object messages over OpenMPI's Java bindings.
 * Objects are sent serialized as byte arrays.
 */
public class OpenMPIInterface {

    /**
     * Every message uses this one tag, so messages are told apart only by their source and
     * destination ranks.
     */
    private static final int TAG = 1;

    public void init(String[] args) throws MPIException {
        MPI.Init(args);
    }

    public int getRank() throws MPIException {
        return MPI.COMM_WORLD.getRank();
    }

    public int getSize() throws MPIException {
        return MPI.COMM_WORLD.getSize();
    }

    public void send(Object obj, int dest) throws IOException, MPIException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        }
        // The object stream is already closed here, so all serialized data has been flushed into
        // bytes.
        byte[] buf = bytes.toByteArray();
        MPI.COMM_WORLD.send(buf, buf.length, MPI.BYTE, dest, TAG);
    }

    /**
     * Waits for the next object sent by the rank source.
     */
    public Object recv(int source) throws IOException, MPIException, ClassNotFoundException {
        // probe blocks until a message from source with this tag is waiting, and its status gives
        // the byte count used to size the buffer exactly.
        Status status = MPI.COMM_WORLD.probe(source, TAG);
        byte[] buf = new byte[status.getCount(MPI.BYTE)];
        MPI.COMM_WORLD.recv(buf, buf.length, MPI.BYTE, source, TAG);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf))) {
            return in.readObject();
        }
    }

    public void finish() throws MPIException {
        MPI.Finalize();
    }
}
