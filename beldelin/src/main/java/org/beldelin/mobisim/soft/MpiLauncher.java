/*
 * Launches the program under MPI: building an instance stores it in a static field that isMPI and
 * getMPI read, and the master process runs Main.run on the launcher's arguments.
 */
package org.beldelin.mobisim.soft;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.beldelin.parallel.mpi.MainMPI;
import org.beldelin.parallel.mpi.OpenMPIInterface;

public class MpiLauncher extends MainMPI {
    public MpiLauncher(String[] args) {
        super(new OpenMPIInterface(), args);
        launcher = this;
    }

    @Override
    public void master() {
        try {
            Main.run(args);
        } catch (IOException ex) {
            // An IOException from Main.run is logged instead of rethrown, so master returns
            // normally after the failure.
            Logger.getLogger(MpiLauncher.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void initWorker(String[] args) throws IOException {
        
    }

    public static boolean isMPI() {
        return launcher != null;
    }

    public static MpiLauncher getMPI() {
        return launcher;
    }
    private static MpiLauncher launcher = null;

}
