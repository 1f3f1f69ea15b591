package org.beldelin.mobisim.soft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.geotools.graph.structure.Node;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.network.NetworkLocation;
import org.beldelin.network.ModeFilter.UniqueModeFilter;
import org.beldelin.network.Network.Mode;
import org.beldelin.network.dijkstra.DefaultWeighter;
import org.beldelin.network.dijkstra.DijkstraNetworkPathFinder.NetworkPath;
import org.beldelin.network.dijkstra.ReverseDijkstraNetworkPathFinder;

/**
 * Paths on the fixture: roads at 36 km/h (VP, 10 m/s) and 3.6 km/h (MAP, 1 m/s), transit
 * A 08:05 / 08:35, B +2 min, C +4 min, D +7 min.
 */
public class NetworkTest {

    private static final long H8 = 8 * 3600 * 1000, MIN = 60000;

    /** On the road y=0 at 100 m from (0,0), nearest stop A */
    private static final DefaultFeature O = Fixture.point("o", 100, 10);
    /** On the road y=0 at 100 m from (2000,0), nearest stop C */
    private static final DefaultFeature T = Fixture.point("t", 1900, 10);
    /** On the road y=1000 at 900 m from (1000,1000) */
    private static final DefaultFeature D1 = Fixture.point("d1", 1900, 1050);
    /** On the road x=1000 at 200 m from (1000,0), nearest stop B */
    private static final DefaultFeature D2 = Fixture.point("d2", 1050, 200);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NetworkProcess net;

    @Before
    public void setUp() throws Exception {
        net = Fixture.params(Fixture.write(tmp.getRoot(), "net", false)).getNetworkProcess();
    }

    private NetworkPath path(DefaultFeature o, DefaultFeature d, long time, Mode mode) {
        return net.getNetworkPath(o, d, time, new DefaultWeighter(), new UniqueModeFilter(mode));
    }

    @Test
    public void testWeightNetwork() {
        // 900 m to (1000,0), 1000 m up, 900 m along y=1000
        NetworkPath vp = path(O, D1, H8, Mode.VP);
        assertEquals(280000, vp.getFinalCost(), 1e-6);
        assertEquals(280000, vp.getDuration());
        assertEquals(2800, vp.getLength(), 1e-9);
        assertEquals(1, vp.getEdges().size());
        assertEquals(2800 + 10 + 50, vp.getPathGeom().getLength(), 1e-9);
        assertEquals(2800000, net.getCost(O, D1, H8, new DefaultWeighter(), new UniqueModeFilter(Mode.MAP), Double.NaN), 1e-6);
        // the search stops at (1000,0), reached at 90 s
        assertNull(net.getCost(O, D1, H8, new DefaultWeighter(), new UniqueModeFilter(Mode.VP), 50000));
    }

    @Test
    public void testTimeTable() {
        NetworkPath tc = path(O, T, H8, Mode.TC);
        assertEquals(9 * MIN, tc.getDuration());
        assertEquals(2, tc.getEdges().size());
        assertEquals(2000, tc.getLength(), 1e-9);
        // waits for the 08:35 trip
        assertEquals(33 * MIN, path(O, T, H8 + 6 * MIN, Mode.TC).getFinalCost(), 1e-6);
        // after the last departure, and against the direction of the line
        assertNull(path(O, T, H8 + 40 * MIN, Mode.TC));
        assertNull(path(T, O, H8, Mode.TC));
    }

    @Test
    public void testNetworkProcessCalls() {
        // all modes from 0:00: transit waits until 08:05, cars are faster
        assertArrayEquals(new double[] {280000, 110000}, net.getCostVector(O, Arrays.asList(D1, D2), new DefaultWeighter()), 1e-6);
        // from the road x=2000 at 300 m from (2000,0): 700 m to (2000,1000)
        double[][] od = net.calcODMatrix(Arrays.asList(O, Fixture.point("o2", 1950, 300)), Arrays.asList(D1, D2), new DefaultWeighter());
        assertArrayEquals(new double[] {280000, 110000}, od[0], 1e-6);
        assertArrayEquals(new double[] {260000, 290000}, od[1], 1e-6);

        // to arrive at C by 08:38, leave A at 08:05; by 08:40, at 08:35
        List<NetworkLocation> locA = net.getNetwork().getLocations(O, new UniqueModeFilter(Mode.TC));
        ReverseDijkstraNetworkPathFinder reverse = net.getReversePathFinder(T, H8 + 38 * MIN, new DefaultWeighter(), new UniqueModeFilter(Mode.TC));
        assertEquals(33 * MIN, reverse.getBestCost(locA), 1e-6);
        reverse = net.getReversePathFinder(T, H8 + 40 * MIN, new DefaultWeighter(), new UniqueModeFilter(Mode.TC));
        assertEquals(5 * MIN, reverse.getCost(locA.get(0)), 1e-6);
        assertEquals(H8 + 35 * MIN, (long) reverse.getTime((Node) locA.get(0).getGraphElem()));

        // transit (9 min) beats the walk (30 min); the 5 min wait at A shifts the start by 4 min
        NetworkPath tc = net.getNetworkPathTC(O, T, H8, new DefaultWeighter(), Double.NaN);
        assertEquals(H8 + 4 * MIN, tc.getStartTime());
        assertEquals(5 * MIN, tc.getDuration());
        assertTrue(tc.getUsedModes().contains(Mode.TC));
    }

    @Test
    public void testDuration() throws Exception {
        File trips = tmp.newFile("trips.csv");
        Files.writeString(trips.toPath(), "id,xo,yo,xd,yd\n1,100,10,1900,1050\n2,1950,1900,100,10\n3,100,10,1800,1200\n");
        Main.main(new String[] {Fixture.writeCut(tmp.getRoot(), "cut").getPath(), "-duration", trips.getPath()});
        List<String[]> rows = Fixture.readCsv(new File("dep_duration.csv"));
        assertArrayEquals(new String[] {"id", "xo", "yo", "xd", "yd", "vp_dur", "tc_dur", "map_dur"}, rows.get(0));
        // 2800 m; A to D 08:05-08:12
        assertArrayEquals(new String[] {"4", "12", "46"}, Arrays.copyOfRange(rows.get(1), 5, 8));
        // 4200 m; no departure from D
        assertArrayEquals(new String[] {"7", "", "70"}, Arrays.copyOfRange(rows.get(2), 5, 8));
        // no car path to D1; walking 900 + 1000 + 800 m
        assertArrayEquals(new String[] {"", "12", "45"}, Arrays.copyOfRange(rows.get(3), 5, 8));
        assertEquals(4, rows.size());
    }
}
