/*
 * Builds a small scenario on disk for the mobisim tests. write saves the road grid, four populated
 * zones and three destinations as GeoPackages, along with the timetable CSV and an XML parameter
 * file that refers to them by absolute path. writeCut derives a variant with a separate car
 * network file. params reads a parameter file through Main's XStream, running Main once if no
 * instance exists yet. readCsv returns result files as rows.
 */
package org.beldelin.mobisim.soft;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.beldelin.data.IOFeature;
import org.beldelin.data.feature.DefaultFeature;

/**
 * Test input: 4 zones of 1 km² over a 3x3 grid of 1 km roads, 3 destinations, a transit line
 * A(0,0) B(1000,0) C(2000,0) D(2000,2000) served at 08:05 and 08:35, and a parameter XML.
 */
public final class Fixture {

    static final GeometryFactory FACT = new GeometryFactory();

    /**
     * Two trips over the same four stops, 30 minutes apart, with times as HH:MM:SS; stops are only
     * served from A towards D.
     */
    static final String TIMETABLE = "trip,stop,x,y,time\n"
            + "T1,A,0,0,08:05:00\nT1,B,1000,0,08:07:00\nT1,C,2000,0,08:09:00\nT1,D,2000,2000,08:12:00\n"
            + "T2,A,0,0,08:35:00\nT2,B,1000,0,08:37:00\nT2,C,2000,0,08:39:00\nT2,D,2000,2000,08:42:00\n";

    static DefaultFeature point(Object id, double x, double y) {
        return new DefaultFeature(id, FACT.createPoint(new Coordinate(x, y)));
    }

    /**
     * Writes the layers, the timetable and the parameter file NAME.xml in dir.
     */
    static File write(File dir, String name, boolean distribDuration) throws IOException {
        // For i in 0..2 and j in 0..1, this adds one horizontal segment on y = i*1000 starting at
        // x = j*1000, and one vertical segment on x = i*1000 starting at y = j*1000. That makes 12
        // segments of 1000 m, with ids 0 to 11 in order of addition.
        List<DefaultFeature> roads = new ArrayList<>();
        for(int i = 0; i <= 2; i++) {
            for(int j = 0; j < 2; j++) {
                roads.add(line(roads.size(), j * 1000, i * 1000, j * 1000 + 1000, i * 1000));
                roads.add(line(roads.size(), i * 1000, j * 1000, i * 1000, j * 1000 + 1000));
            }
        }
        IOFeature.saveFeatures(roads, new File(dir, "roads.gpkg"));

        List<DefaultFeature> zones = new ArrayList<>();
        // Rows are zones Z1 to Z4, and columns are worker, student, retired. Zone i has its corner
        // at ((i%2)*1000, (i/2)*1000), so Z1 is at (0,0), Z2 at (1000,0), Z3 at (0,1000) and Z4 at
        // (1000,1000). Z2 has no students and Z3 no retired people.
        double[][] pops = {{100, 40, 10}, {50, 0, 20}, {30, 60, 0}, {80, 20, 30}};
        for(int i = 0; i < 4; i++) {
            double x = (i % 2) * 1000, y = (i / 2) * 1000;
            zones.add(new DefaultFeature("Z" + (i + 1), FACT.toGeometry(new Envelope(x, x + 1000, y, y + 1000)),
                    Arrays.asList("worker", "student", "retired"), Arrays.asList(pops[i][0], pops[i][1], pops[i][2])));
        }
        IOFeature.saveFeatures(zones, new File(dir, "zones.gpkg"));

        List<DefaultFeature> dests = new ArrayList<>();
        // Each row is x, y, jobs, schools; the ids D0, D1, D2 come from the list size at the time
        // each point is added.
        double[][] ds = {{800, 200, 100, 0}, {1800, 1200, 50, 10}, {300, 1700, 30, 5}};
        for(double[] d : ds) {
            DefaultFeature f = point("D" + dests.size(), d[0], d[1]);
            f.addAttribute("jobs", d[2]);
            f.addAttribute("schools", d[3]);
            dests.add(f);
        }
        IOFeature.saveFeatures(dests, new File(dir, "dests.gpkg"));
        Files.writeString(new File(dir, "timetable.csv").toPath(), TIMETABLE);

        // The file names written into the XML are absolute paths built from dir.
        String d = dir.getAbsolutePath() + "/";
        // work draws workers with an ExpDistrib on jobs and retired people with a Distrib on jobs
        // limited to 1500 m; study draws students with a LogNormDistrib on schools. Modal choice
        // is keyed by population type, with a last entry whose key is null.
        String xml = "<Parameters><filePopZone>" + d + "zones.gpkg</filePopZone><idField>id</idField>"
            + "<distribDuration>" + distribDuration + "</distribDuration><activities>"
            + "<Activity><name>work</name><fileDest>" + d + "dests.gpkg</fileDest><distribTypes>"
            + "<entry><string>worker</string><ExpDistrib><freq>1.0</freq><massAttr>jobs</massAttr><avgLogDist>-0.3</avgLogDist></ExpDistrib></entry>"
            + "<entry><string>retired</string><Distrib><freq>0.5</freq><massAttr>jobs</massAttr><maxDist>1500</maxDist></Distrib></entry>"
            + "</distribTypes></Activity>"
            + "<Activity><name>study</name><fileDest>" + d + "dests.gpkg</fileDest><distribTypes>"
            + "<entry><string>student</string><LogNormDistrib><freq>2.0</freq><massAttr>schools</massAttr><avgLogDist>0.1</avgLogDist><stdLogDist>1.0</stdLogDist></LogNormDistrib></entry>"
            + "</distribTypes></Activity></activities><networks>"
            + network("WeightNetwork", "VP", d + "roads.gpkg", 36)
            + network("WeightNetwork", "MAP", d + "roads.gpkg", 3.6)
            + network("TimeTableNetwork", "TC", d + "timetable.csv", 0)
            + "</networks><modals>"
            + "<entry><string>worker</string><SimpleModalChoice><distMin>300</distMin><distMax>2000</distMax><pTCVP>0.6</pTCVP><dtMax>20</dtMax></SimpleModalChoice></entry>"
            + "<entry><string>student</string><LogitModalChoice><formula>"
            + "<entry><Mode>VP</Mode><list><Couple><coef>-1</coef></Couple><Couple><var>DURATION</var><coef>-0.1</coef></Couple></list></entry>"
            + "<entry><Mode>MAP</Mode><list><Couple><var>LDIST</var><coef>-1</coef></Couple></list></entry>"
            + "</formula></LogitModalChoice></entry>"
            + "<entry><null/><MultiNomialModalChoice><formula>"
            + "<entry><Mode>VP</Mode><list><Couple><coef>0.5</coef></Couple><Couple><var>DLOG_VP</var><coef>-1</coef></Couple></list></entry>"
            + "<entry><Mode>TC</Mode><list><Couple><var>DIST_STOP</var><coef>-0.001</coef></Couple></list></entry>"
            + "</formula></MultiNomialModalChoice></entry>"
            + "</modals></Parameters>";
        File f = new File(dir, name + ".xml");
        Files.writeString(f.toPath(), xml);
        return f;
    }

    /**
     * Writes the files of write, car.gpkg (the roads plus a piece cut off from them at D1) and
     * NAME.xml with the car network on car.gpkg.
     */
    static File writeCut(File dir, String name) throws IOException {
        File xml = write(dir, name, false);
        List<DefaultFeature> roads = IOFeature.loadFeatures(new File(dir, "roads.gpkg"));
        // Adds a segment with id 12 on y = 1200 from x = 1700 to 1900. It passes through D1 at
        // (1800,1200) and meets no grid road, since those lie on multiples of 1000.
        roads.add(line(roads.size(), 1700, 1200, 1900, 1200));
        IOFeature.saveFeatures(roads, new File(dir, "car.gpkg"));
        // Only the first occurrence is replaced. That is the VP network, the first network listed,
        // so MAP keeps roads.gpkg.
        Files.writeString(xml.toPath(), Files.readString(xml.toPath()).replaceFirst("roads.gpkg", "car.gpkg"));
        return xml;
    }

    /**
     * @return the rows of a csv file, header first
     */
    static List<String[]> readCsv(File f) throws IOException {
        try (CSVReader r = new CSVReader(new FileReader(f))) {
            return r.readAll();
        }
    }

    /**
     * Reads the parameters with the XML aliases that Main.main registers.
     */
    static Parameters params(File xml) throws Exception {
        // Main.xstream is set by Main.main. If it is still null, Main runs once in -duration mode
        // on a trip file holding only its header, which registers the aliases.
        if(Main.xstream == null) {
            File trips = new File(xml.getParentFile(), "no_trip.csv");
            Files.writeString(trips.toPath(), "id,xo,yo,xd,yd\n");
            Main.main(new String[] {xml.getPath(), "-duration", trips.getPath()});
        }
        // Later calls reuse the XStream from that first run, whichever parameter file it read.
        return (Parameters) Main.xstream.fromXML(xml);
    }

    private static String network(String type, String mode, String file, double speed) {
        return "<NetworkParam><type>" + type + "</type><mode>" + mode + "</mode><file>" + file
                + "</file><speed>" + speed + "</speed></NetworkParam>";
    }

    private static DefaultFeature line(Object id, double x1, double y1, double x2, double y2) {
        return new DefaultFeature(id, FACT.createLineString(new Coordinate[] {new Coordinate(x1, y1), new Coordinate(x2, y2)}));
    }
}
