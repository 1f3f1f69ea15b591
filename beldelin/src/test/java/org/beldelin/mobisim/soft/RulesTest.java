/*
 * Checks the destination, distance and mode-choice rules against formulas recomputed in each test.
 * setUp rebuilds the parameters from a fixture in a fresh temporary folder and keeps its
 * destinations, network and first population zone. Each probability that Activity.getProbaDist or
 * ModalChoice.getProbaMode returns is compared with a closed-form value built from the same
 * network paths. testMultiNomialModalChoice swaps params and net for a second fixture.
 */
package org.beldelin.mobisim.soft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Coordinate;
import org.beldelin.common.collection.HashMap2D;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;
import org.beldelin.network.ModeFilter.UniqueModeFilter;
import org.beldelin.network.Network.Mode;
import org.beldelin.network.dijkstra.DefaultWeighter;
import org.beldelin.network.dijkstra.DijkstraNetworkPathFinder.NetworkPath;

/**
 * The rules of the distribution: destination probabilities, distance floors, modal choices.
 */
public class RulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Parameters params;
    private File dests;
    private List<DefaultFeature> destFeatures;
    private NetworkProcess net;
    private Feature zone1;

    @Before
    public void setUp() throws Exception {
        // The destinations file opened next is expected in the same temporary root that
        // Fixture.write filled.
        params = Fixture.params(Fixture.write(tmp.getRoot(), "rules", false));
        dests = new File(tmp.getRoot(), "dests.gpkg");
        // The order of this list gives the names D0, D1 and D2 used in the test comments.
        destFeatures = params.getDistanceMatrix().getDestinations(dests);
        net = params.getNetworkProcess();
        // Every path and modal choice below starts from this first zone.
        zone1 = params.getPopZones().get(0);
    }

    @Test
    public void testProbaDist() {
        Activity work = params.getActivities().get(0);
        DistanceMatrix dm = params.getDistanceMatrix();
        // D2 is beyond maxDist 1500; jobs 100 and 50
        Map<Feature, Double> p = work.getProbaDist(Fixture.point(0, 1500, 500).getGeometry(), "retired", dm);
        // Only the key sets are compared, so this checks that D2 is missing; the expected 2/3
        // comes from 100 / (100 + 50) and is asserted on the next line.
        assertEquals(Map.of(destFeatures.get(0), 2 / 3.0, destFeatures.get(1), 1 / 3.0).keySet(), p.keySet());
        assertEquals(2 / 3.0, p.get(destFeatures.get(0)), 1e-12);
        // An origin as far out as (9000, 9000) gets an empty map, not a map of zeros.
        assertTrue(work.getProbaDist(Fixture.point(0, 9000, 9000).getGeometry(), "retired", dm).isEmpty());

        // no school at D0; log-normal weights around 1 km
        p = params.getActivities().get(1).getProbaDist(zone1.getGeometry(), "student", dm);
        // The weight is the destination's factor times exp(-0.5·ln(d/1000)²), so the factor is
        // kept whole only at exactly 1000 m; here d = hypot(1300, 700) ≈ 1476.5 m.
        double w1 = 10 * Math.exp(-0.5 * Math.pow(Math.log(Math.hypot(1300, 700) / 1000), 2));
        double w2 = 5 * Math.exp(-0.5 * Math.pow(Math.log(Math.hypot(200, 1200) / 1000), 2));
        assertEquals(2, p.size());
        assertEquals(w1 / (w1 + w2), p.get(destFeatures.get(1)), 1e-6);
    }

    @Test
    public void testDistanceFloors() {
        Coordinate near = new Coordinate(810, 200);
        // With no network the distances are straight lines, and the nearest destination comes back
        // raised to the floor of exactly 100.
        float[] dists = new DistanceMatrix(null).getMatrix(dests, near);
        assertEquals(100, dists[0], 0);
        // The second destination is above the floor and keeps its plain distance hypot(990, 1000)
        // ≈ 1407.1.
        assertEquals(Math.hypot(990, 1000), dists[1], 1e-3);
        assertEquals(100, new DistanceMatrix(null).getDistance(near, destFeatures.get(0)), 0);

        // With the network the floor for the nearest destination becomes exactly 2.
        DistanceMatrix netDm = new DistanceMatrix(net);
        dists = netDm.getMatrix(dests, near);
        assertEquals(2, dists[0], 0);
        assertEquals(2, netDm.getDistance(near, destFeatures.get(0)), 0);
        // minutes both ways
        assertEquals(dists[1], netDm.getDistance(near, destFeatures.get(1)), 1e-4);
        assertTrue(dists[1] > 2);
    }

    /**
     * The departure time 8 * 3600 * 1000 = 28,800,000 is fixed, and the path is restricted to the
     * single given mode.
     */
    private NetworkPath path(Feature dest, Mode mode) {
        return net.getNetworkPath(zone1, dest, 8 * 3600 * 1000, new DefaultWeighter(), new UniqueModeFilter(mode));
    }

    /**
     * Each destination gets probability 1/3, so the mode shares are tested for every destination.
     */
    private HashMap2D<Feature, Mode, ModalChoice.ModeResult> probaMode(String type) {
        Map<Feature, Double> probaDest = new HashMap<>();
        for(DefaultFeature d : destFeatures) {
            probaDest.put(d, 1 / 3.0);
        }
        return params.getModalChoice(type).getProbaMode(zone1, type, "work", probaDest, net);
    }

    private static void assertSum1(Map<Mode, ModalChoice.ModeResult> line) {
        assertEquals(1, line.values().stream().mapToDouble(r -> r.proba).sum(), 1e-12);
    }

    @Test
    public void testSimpleModalChoice() {
        HashMap2D<Feature, Mode, ModalChoice.ModeResult> res = probaMode("worker");
        for(DefaultFeature d : destFeatures) {
            // The walk share is 1 up to 300 m and 0 from 2000 m, linear between; for example 1150
            // m gives 1 - 850/1700 = 0.5.
            double walk = Math.max(0, Math.min(1, 1 - (path(d, Mode.MAP).getLength() - 300) / 1700));
            NetworkPath vp = path(d, Mode.VP), tc = path(d, Mode.TC);
            Map<Mode, ModalChoice.ModeResult> line = res.getLine(d);
            // A zero walk share may leave no MAP entry, so 0 is compared with itself in that case.
            assertEquals(walk, walk > 0 ? line.get(Mode.MAP).proba : 0, 1e-12);
            if(walk < 1 && tc != null && !tc.getEdges().isEmpty()) {
                // For example, a car cost of 1,200,000 and a transit cost of 1,800,000 give 0.6 +
                // (-600,000 / 60000) / 40 = 0.35, clamped to [0, 1].
                double pTC = Math.max(0, Math.min(1, 0.6 + (vp.getFinalCost() - tc.getFinalCost()) / 60000 / 40));
                assertEquals((1 - walk) * pTC, line.get(Mode.TC).proba, 1e-12);
            } else {
                assertNull(line.get(Mode.TC));
            }
            assertEquals(vp.getLength(), line.get(Mode.VP).length, 1e-9);
            assertSum1(line);
        }
    }

    @Test
    public void testLogitModalChoice() {
        HashMap2D<Feature, Mode, ModalChoice.ModeResult> res = probaMode("student");
        for(DefaultFeature d : destFeatures) {
            // The straight distance is floored at 100 before the walking term uses it.
            double dist = Math.max(100, zone1.getGeometry().getCentroid().distance(d.getGeometry()));
            double vp = 1 / (1 + Math.exp(1 + 0.1 * path(d, Mode.VP).getDuration() / 60000.0));
            double walk = 1 / (1 + Math.exp(Math.log(dist / 1000)));
            // Binary logit: only car and walk share the trips.
            assertEquals(vp / (vp + walk), res.getLine(d).get(Mode.VP).proba, 1e-12);
            assertSum1(res.getLine(d));
        }
    }

    @Test
    public void testMultiNomialModalChoice() throws Exception {
        // no car path to D1: walking and transit share its trips
        params = Fixture.params(Fixture.writeCut(tmp.getRoot(), "cut"));
        net = params.getNetworkProcess();
        HashMap2D<Feature, Mode, ModalChoice.ModeResult> res = probaMode("retired");
        // Access term on the origin side: hypot(500, 500) ≈ 707.1.
        double stop0 = Math.hypot(500, 500);
        for(DefaultFeature d : destFeatures) {
            NetworkPath vp = path(d, Mode.VP);
            // Only D1 has no car path in the cut fixture.
            assertEquals(d == destFeatures.get(1), vp == null);
            assertEquals(vp == null, res.getLine(d).get(Mode.VP) == null);
            double durMAP = path(d, Mode.MAP).getFinalCost() / 60000;
            // exp(0.5 - ln(c/(m+1))) equals e^0.5·(m+1)/c, so a car much slower than walking gets
            // little weight.
            double sum = vp == null ? 0 : Math.exp(0.5 - Math.log(vp.getFinalCost() / 60000 / (durMAP + 1)));
            double stop = net.getNetwork().getLocations(d, new UniqueModeFilter(Mode.TC)).get(0).getDist2Network();
            sum += Math.exp(-0.001 * (stop0 + stop));
            // Walking is the reference utility 0, contributing exp(0) = 1 to the denominator.
            assertEquals(1 / (1 + sum), res.getLine(d).get(Mode.MAP).proba, 1e-12);
            assertSum1(res.getLine(d));
        }
    }
}
