/*
 * End-to-end tests of Main on the fixture. run writes the scenario and calls Main.main, whose
 * results are read from a folder named after the parameter file, relative to the working
 * directory. The tests check estimated laws, the detail CSV, zone layers, durations, flows,
 * resuming with -cont, and equal results for different process counts. assertRow compares two
 * detail rows: labels exactly, numbers within a relative tolerance.
 */
package org.beldelin.mobisim.soft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.beldelin.data.IOFeature;
import org.beldelin.data.feature.DefaultFeature;

public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the fixture as NAME.xml and runs Main with the options; returns the result folder.
     */
    private File run(String name, boolean distribDuration, String... options) throws Exception {
        File xml = Fixture.write(tmp.getRoot(), name, distribDuration);
        // The result folder sits in the working directory, so files left there by an earlier run
        // are deleted first.
        File dir = new File(name);
        for(File f : dir.exists() ? dir.listFiles() : new File[0]) {
            f.delete();
        }
        // Main gets the parameter file path first, followed by the options.
        String[] args = new String[options.length + 1];
        args[0] = xml.getPath();
        System.arraycopy(options, 0, args, 1, options.length);
        Main.main(args);
        return dir;
    }

    @Test
    public void testEstimateAndDistribute() throws Exception {
        File dir = run("standard", false);
        Parameters estim = Fixture.params(new File(dir, "param_estim.xml"));
        for(Activity act : estim.getActivities()) {
            for(Distrib d : act.getDistrib().values()) {
                assertTrue(d.isParamEstimated());
            }
        }

        List<String[]> rows = Fixture.readCsv(new File(dir, "result_detail.csv"));
        // worker in 4 zones, retired in 3, student in 3; a row per mode
        assertEquals(1 + 10 * 3, rows.size());
        Map<String, Double> shares = new HashMap<>();
        Map<String, double[]> logDist = new HashMap<>();
        for(String[] r : rows.subList(1, rows.size())) {
            // Rows with the same first three columns differ only by mode, so their column 8 shares
            // are summed and must total 1.
            shares.merge(r[0] + r[1] + r[2], Double.parseDouble(r[8]), Double::sum);
            if(r[7].equals("VP")) {
                double[] s = logDist.computeIfAbsent(r[2], t -> new double[2]);
                // Accumulates, per type, the column 6 values weighted by column 3 over the VP
                // rows, so that sum / weight is a weighted mean.
                s[0] += Double.parseDouble(r[3]) * Double.parseDouble(r[6]);
                s[1] += Double.parseDouble(r[3]);
            }
            if(r[0].equals("Z2") && r[2].equals("retired")) {
                // D2 is beyond maxDist: D0 and D1 lie at 761.577 m
                assertEquals(761.577, Double.parseDouble(r[5]), 1e-3);
            }
        }
        for(double s : shares.values()) {
            assertEquals(1, s, 1e-9);
        }
        // the estimated laws give back avgLogDist
        assertEquals(-0.3, logDist.get("worker")[0] / logDist.get("worker")[1], 1e-3);
        assertEquals(0.1, logDist.get("student")[0] / logDist.get("student")[1], 1e-3);

        List<DefaultFeature> zones = IOFeature.loadFeatures(new File(dir, "zones-work.gpkg"), "id");
        assertEquals(4, zones.size());
        DefaultFeature z1 = zones.get(0);
        assertEquals("Z1", z1.getId());
        // Relies on row 1 being Z1's first worker row for work; its column 5 and column 8 values
        // must match the zone attributes work-worker and work-worker-VP_part.
        assertEquals(Double.parseDouble(rows.get(1)[5]), (Double) z1.getAttribute("work-worker"), 1e-9);
        assertEquals(Double.parseDouble(rows.get(1)[8]), (Double) z1.getAttribute("work-worker-VP_part"), 1e-9);
        // Z1 has 100 workers at frequency 1 and 10 retired at frequency 0.5. Each term is weighted
        // by the column 5 value of its first row (rows 1 and 4) and multiplied by 2.
        assertEquals(2 * 100 * Double.parseDouble(rows.get(1)[5]) + 2 * 10 * 0.5 * Double.parseDouble(rows.get(4)[5]),
                (Double) z1.getAttribute("work"), 1e-6);
    }

    @Test
    public void testNetworkDurations() throws Exception {
        // distribDuration is true here, so column 5 is compared as a duration in minutes.
        List<String[]> rows = Fixture.readCsv(new File(run("durations", true), "result_detail.csv"));
        for(String[] r : rows.subList(1, rows.size())) {
            // minutes, at least 2
            double avg = Double.parseDouble(r[5]);
            // The message is the raw column text, so a failure shows the value.
            assertTrue(r[5], avg >= 2 && avg < 10);
        }
    }

    @Test
    public void testFlows() throws Exception {
        double work = 0, study = 0;
        for(DefaultFeature line : IOFeature.loadFeatures(new File(run("flows", false, "-flow"), "flows.gpkg"))) {
            // Each flow line splits the same total by activity and by mode.
            double w = (Double) line.getAttribute("work"), s = (Double) line.getAttribute("study");
            assertEquals(w + s, (Double) line.getAttribute("VP") + (Double) line.getAttribute("TC")
                    + (Double) line.getAttribute("MAP"), 1e-9);
            work += w;
            study += s;
        }
        // population x frequency: workers 260 x 1 + retired 60 x 0.5, students 120 x 2
        assertEquals(290, work, 1e-6);
        assertEquals(240, study, 1e-6);
    }

    @Test
    public void testContinue() throws Exception {
        File dir = run("cont", false);
        File csv = new File(dir, "result_detail.csv");
        List<String[]> all = Fixture.readCsv(csv);
        // keeps Z1 and Z3, with the estimated laws
        StringBuilder kept = new StringBuilder();
        for(String line : Files.readAllLines(csv.toPath())) {
            // Fields are written quoted, so lines of Z2 and Z4 start with a quote; the header line
            // is kept.
            if(!line.startsWith("\"Z2\"") && !line.startsWith("\"Z4\"")) {
                kept.append(line).append('\n');
            }
        }
        Files.writeString(csv.toPath(), kept);
        File xml = new File(tmp.getRoot(), "cont.xml");
        // Copied as cont.xml so that the resumed run uses the folder "cont" again and starts from
        // the estimated laws.
        Files.copy(new File(dir, "param_estim.xml").toPath(), xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Main.main(new String[] {xml.getPath(), "-cont"});

        List<String[]> rows = Fixture.readCsv(csv);
        // The kept lines must stay as they were at the start of the file, with the missing zones
        // appended after them.
        assertTrue(Files.readString(csv.toPath()).startsWith(kept.toString()));
        assertEquals(all.size(), rows.size());
        int i = 0;
        for(String zone : new String[] {"Z1", "Z3", "Z2", "Z4"}) {
            for(String[] r : all) {
                if(r[0].equals(zone)) {
                    // The pre-increment skips the header in rows; Z2 and Z4 are expected after the
                    // kept Z1 and Z3, each in its original order.
                    assertRow(r, rows.get(++i));
                }
            }
        }

        try {
            // The fresh folder "nocsv" has no result file, so -cont must fail with this message.
            run("nocsv", false, "-cont");
            fail();
        } catch (IllegalStateException ex) {
            assertEquals("No result file for continue", ex.getMessage());
        }
    }

    @Test
    public void testProc() throws Exception {
        // The same scenario with 1 and with 3 processes must give the same rows in the same order.
        List<String[]> rows1 = Fixture.readCsv(new File(run("proc1", false, "-proc", "1"), "result_detail.csv"));
        List<String[]> rows3 = Fixture.readCsv(new File(run("proc3", false, "-proc", "3"), "result_detail.csv"));
        assertEquals(rows1.size(), rows3.size());
        for(int i = 1; i < rows1.size(); i++) {
            assertRow(rows1.get(i), rows3.get(i));
        }
    }

    /**
     * Same texts, same numbers up to the order of the sums.
     */
    static void assertRow(String[] expected, String[] row) {
        assertEquals(expected.length, row.length);
        for(int i = 0; i < row.length; i++) {
            // Columns 0 to 2 and 7 are labels. Other columns use a tolerance of 1e-9 x max(1,
            // |x|), for example 7.6e-7 for x = 761.577.
            if(i < 3 || i == 7) {
                assertEquals(expected[i], row[i]);
            } else {
                double x = Double.parseDouble(expected[i]);
                assertEquals(x, Double.parseDouble(row[i]), 1e-9 * Math.max(1, Math.abs(x)));
            }
        }
    }
}
