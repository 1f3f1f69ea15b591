/*
 * Checks that the MPI path gives the same results as a plain run. testMpiRun runs Main on the
 * fixture normally and with -mpi, then compares the detail CSVs and each activity's zone layer.
 * testWorkerPart imitates a worker rank: it serializes a DistributeTask as OpenMPIInterface.send
 * does, reads it back, then calls init and execute on an index range, the way MainMPI handles a
 * received part.
 */
package org.beldelin.mobisim.soft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.beldelin.common.ConsoleProgress;
import org.beldelin.data.IOFeature;
import org.beldelin.data.feature.DefaultFeature;

public class MpiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testMpiRun() throws Exception {
        File std = new File(tmp.getRoot(), "std");
        std.mkdir();
        // Separate input folders keep the two runs' layers apart; their results go to the folders
        // mpistd and mpi in the working directory.
        Main.main(new String[] {Fixture.write(std, "mpistd", false).getPath()});
        Main.main(new String[] {"-mpi", Fixture.write(tmp.getRoot(), "mpi", false).getPath()});
        assertTrue(MpiLauncher.isMPI());

        List<String[]> expected = Fixture.readCsv(new File("mpistd", "result_detail.csv"));
        List<String[]> rows = Fixture.readCsv(new File("mpi", "result_detail.csv"));
        assertEquals(expected.size(), rows.size());
        for(int i = 1; i < rows.size(); i++) {
            MainTest.assertRow(expected.get(i), rows.get(i));
        }
        for(String act : new String[] {"work", "study"}) {
            List<DefaultFeature> zones = IOFeature.loadFeatures(new File("mpi", "zones-" + act + ".gpkg"), "id");
            List<DefaultFeature> zonesStd = IOFeature.loadFeatures(new File("mpistd", "zones-" + act + ".gpkg"), "id");
            assertEquals(4, zones.size());
            for(int i = 0; i < 4; i++) {
                assertEquals(zonesStd.get(i).getId(), zones.get(i).getId());
                assertEquals(zonesStd.get(i).getAttributeNames(), zones.get(i).getAttributeNames());
                for(String attr : zones.get(i).getAttributeNames()) {
                    double x = ((Number) zonesStd.get(i).getAttribute(attr)).doubleValue();
                    // The same relative tolerance as assertRow, taken on x without its absolute
                    // value.
                    assertEquals(x, ((Number) zones.get(i).getAttribute(attr)).doubleValue(), 1e-9 * Math.max(1, x));
                }
            }
        }
    }

    /**
     * A worker rank receives the task serialized, then inits and executes its part.
     */
    @Test
    public void testWorkerPart() throws Exception {
        File dir = new File("worker");
        dir.mkdir();
        File xml = Fixture.write(tmp.getRoot(), "worker", false);
        // a worker starts through Main.main too
        Fixture.params(xml);
        // the first task writes the csv header, which the resumed one (-cont) reads back
        for(boolean cont : new boolean[] {false, true}) {
            DistributeTask task = new DistributeTask(xml, dir, false, cont, new ConsoleProgress());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(task);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                // Only the deserialized copy is initialised and executed, as on a worker that
                // never sees the original object.
                task = (DistributeTask) in.readObject();
            }
            task.init();
            // zones Z2 (worker, retired) and Z3 (worker, student): a row per mode, an attribute map per zone
            List<String[]> part = task.execute(1, 3);
            assertEquals(4 * 3 + 2, part.size());
        }
    }
}
