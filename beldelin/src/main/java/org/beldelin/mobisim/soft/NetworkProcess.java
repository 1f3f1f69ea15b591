/*
 * Wraps the combined network of a GraphNetworkFactory and answers routing questions on it. Each
 * query looks up a feature's network locations under a mode filter, runs a forward or reverse
 * Dijkstra search from them, and reads costs or paths back for destination features. Overloads
 * fill in defaults (ModeFilter.ALL, NaN as maxCost, start time 0) and delegate to the fullest
 * form. Methods that take an existing path finder reuse its edge filter to pick destination
 * locations, so one search serves many destinations. getNetworkPathTC runs a second search that
 * postpones departure when the first public-transport boarding involves a long wait.
 */
package org.beldelin.mobisim.soft;

import java.util.EnumSet;
import java.util.List;

import javax.swing.ProgressMonitor;

import org.geotools.graph.structure.Edge;
import org.beldelin.data.feature.Feature;
import org.beldelin.network.GraphNetworkFactory;
import org.beldelin.network.ModeFilter;
import org.beldelin.network.ModeFilter.MultiModeFilter;
import org.beldelin.network.MultiNetwork;
import org.beldelin.network.Network;
import org.beldelin.network.Network.Mode;
import org.beldelin.network.NetworkLocation;
import org.beldelin.network.data.EdgeProperties;
import org.beldelin.network.data.NodeProperties;
import org.beldelin.network.data.Stop;
import org.beldelin.network.dijkstra.DijkstraNetworkPathFinder;
import org.beldelin.network.dijkstra.DijkstraNetworkPathFinder.NetworkPath;
import org.beldelin.network.dijkstra.NetworkReverseWeighter;
import org.beldelin.network.dijkstra.NetworkWeighter;
import org.beldelin.network.dijkstra.ReverseDijkstraNetworkPathFinder;

public class NetworkProcess {

    GraphNetworkFactory netFactory;
    /**
     * Taken once from the factory at construction and returned by getNetwork for every query.
     */
    MultiNetwork network;

    public NetworkProcess(GraphNetworkFactory netFactory) {
        this.netFactory = netFactory;
        network = netFactory.getTotalNetwork();
    }

    public DijkstraNetworkPathFinder getPathFinder(Feature origin, long startTime, NetworkWeighter weighter) {
        return getPathFinder(origin, startTime, weighter, ModeFilter.ALL);
    }

    public DijkstraNetworkPathFinder getPathFinder(Feature origin, long startTime, NetworkWeighter weighter, ModeFilter filter) {
        return getPathFinder(origin, startTime, weighter, filter, Double.NaN);
    }

    public DijkstraNetworkPathFinder getPathFinder(Feature origin, long startTime, NetworkWeighter weighter, ModeFilter filter, double maxCost) {
        // The search is seeded with every origin location that passes the filter and is run up to
        // maxCost, so the returned finder can then be queried for any destination.
        DijkstraNetworkPathFinder pathfinder = new DijkstraNetworkPathFinder(getNetwork().getLocations(origin, filter), weighter, startTime);
        pathfinder.setEdgeFilter(filter);
        pathfinder.calculate(maxCost);

        return pathfinder;
    }

    public ReverseDijkstraNetworkPathFinder getReversePathFinder(Feature destination, long endTime,NetworkReverseWeighter weighter, ModeFilter filter) {
        ReverseDijkstraNetworkPathFinder pathFinder = new ReverseDijkstraNetworkPathFinder(
                getNetwork().getLocations(destination), weighter, endTime);
        pathFinder.setEdgeFilter(filter);
        pathFinder.calculate();
        return pathFinder;
    }

    public ReverseDijkstraNetworkPathFinder getReversePathFinder(Feature destination, long endTime,NetworkReverseWeighter weighter) {
        return getReversePathFinder(destination, endTime, weighter, ModeFilter.ALL);
    }

    public double [] getCostVector(Feature origin, List<? extends Feature> destinations, NetworkWeighter weighter) {
        return getCostVector(origin, destinations, 0, weighter, ModeFilter.ALL);
    }

    public double [] getCostVector(Feature origin, List<? extends Feature> destinations, long startTime, NetworkWeighter weighter, ModeFilter filter) {
        DijkstraNetworkPathFinder pathFinder = getPathFinder(origin, startTime, weighter, filter);

        return getCostVector(pathFinder, destinations);
    }

    public double [] getCostVector(DijkstraNetworkPathFinder pathFinder, List<? extends Feature> destinations) {
        double [] vector = new double[destinations.size()];

        int i = 0;
        for(Feature dest : destinations) {
            // The cast relies on the finder's edge filter being a ModeFilter, as set by
            // getPathFinder. It selects destination locations that match the searched modes.
            Double min = pathFinder.getBestCost(getNetwork().getLocations(dest, (ModeFilter)pathFinder.getEdgeFilter()));

            // Unreachable destinations are stored as Double.MAX_VALUE, so the vector keeps one
            // entry per destination in list order.
            vector[i++] = min != null ? min : Double.MAX_VALUE;
        }
        return vector;
    }

    public double [][] calcODMatrix(List<? extends Feature> origins, List<? extends Feature> destinations, NetworkWeighter weighter) {
        // The monitor has no parent component and counts origins, one row per origin.
        ProgressMonitor monitor = new ProgressMonitor(null, "Calculate OD matrix...", "", 0, origins.size());
        double [][] odMatrix = new double[origins.size()][];

        int indO = 0;
        for(Feature orig : origins) {
            monitor.setProgress(indO);
            monitor.setNote("Origin : "+orig.getId());
            // Each row runs its own full search with start time 0 and ModeFilter.ALL.
            odMatrix[indO] = getCostVector(orig, destinations, weighter);
            indO++;
        }
        monitor.close();

        return odMatrix;
    }

    public NetworkPath getNetworkPath(Feature origin, Feature destination, long startTime, NetworkWeighter weighter) {
        return getNetworkPath(origin, destination, startTime, weighter, ModeFilter.ALL);
    }

    public NetworkPath getNetworkPath(Feature origin, Feature destination, long startTime, NetworkWeighter weighter, ModeFilter filter) {
        return getNetworkPath(origin, destination, startTime, weighter, filter, Double.NaN);
    }

    public NetworkPath getNetworkPath(Feature origin, Feature destination, long startTime, NetworkWeighter weighter, ModeFilter filter, double maxCost) {
        // The destination locations are passed as well, so the finder gets the targets up front
        // instead of only the origin as in getPathFinder.
        DijkstraNetworkPathFinder pathfinder = new DijkstraNetworkPathFinder(getNetwork().getLocations(origin, filter), getNetwork().getLocations(destination, filter), weighter, startTime);
        pathfinder.setEdgeFilter(filter);
        pathfinder.calculate(maxCost);

        return getNetworkPath(pathfinder, destination);
    }

    public NetworkPath getNetworkPath(DijkstraNetworkPathFinder pathfinder, Feature destination) {
        NetworkLocation loc = pathfinder.getBestDestLoc(getNetwork().getLocations(destination, (ModeFilter)pathfinder.getEdgeFilter()));
        // Null when no location of the destination was reached; the modal-choice models test for
        // this.
        return loc == null ? null : pathfinder.getNetworkPath(loc);
    }

    public Double getCost(Feature origin, Feature destination, long startTime, NetworkWeighter weighter, ModeFilter filter, double maxCost) {
        DijkstraNetworkPathFinder pathfinder = new DijkstraNetworkPathFinder(getNetwork().getLocations(origin, filter), getNetwork().getLocations(destination, filter), weighter, startTime);
        pathfinder.setEdgeFilter(filter);
        pathfinder.calculate(maxCost);

        return getCost(pathfinder, destination);
    }

    public Double getCost(DijkstraNetworkPathFinder pathfinder, Feature destination) {
        NetworkLocation loc = pathfinder.getBestDestLoc(getNetwork().getLocations(destination, (ModeFilter)pathfinder.getEdgeFilter()));
        
        // A null Double, not MAX_VALUE, signals that the destination was not reached.
        return loc != null ? pathfinder.getCost(loc) : null;
    }
    
    public NetworkPath getNetworkPathTC(Feature origin, Feature destination, long startTime, NetworkWeighter weighter, double maxCost) {
        // Walking and public transport only, so car legs never appear in the candidate path.
        MultiModeFilter filter = new MultiModeFilter(EnumSet.of(Mode.MAP, Mode.TC));
        NetworkPath pathTC = getNetworkPath(origin, destination, startTime, weighter, filter);

        // No path, or a path that only walks, needs no wait adjustment.
        if(pathTC == null || !pathTC.getUsedModes().contains(Network.Mode.TC))
                return pathTC;

        // Only the first public-transport edge is examined, because the loop returns during its
        // first TC iteration.
        for(Edge e : pathTC.getEdges()) {
            EdgeProperties ep = (EdgeProperties) e.getObject();
            if(ep.getNetwork().getMode() != Network.Mode.TC)
                continue;

            NodeProperties na = ep.getNodeA();
            long waitTime = 0;
            if(na.getParam() instanceof Stop) {
                long ta = pathTC.getTime(na.getNode());
                // The wait is the next departure from this stop towards node B minus the arrival
                // time at the stop. When no departure is found, the wait stays 0.
                Long t = ((Stop)na.getParam()).getNextTotalTime(ta, (Stop)ep.getNodeB().getParam());
                if(t != null)
                    waitTime = t - ta;
            }
            
            // Waits of up to one minute are accepted as they are.
            long MAX_WAIT_TIME = 1 * 60 * 1000;
            if(waitTime > MAX_WAIT_TIME) {
                // Example: arriving at 8:00 for an 8:12 departure gives a 12 min wait, so delta is
                // 11 min and the search is redone leaving 11 min later. A 50 min wait is capped at
                // a 30 min shift.
                long delta = waitTime - MAX_WAIT_TIME;
                final long MAX_DELTA = 30 * 60 * 1000;

                if(delta > MAX_DELTA)
                    delta = MAX_DELTA;

                pathTC = getNetworkPath(origin, destination, startTime + delta, weighter, filter, maxCost);
            }
            return pathTC;
            
        }
        return pathTC;
	}

    public MultiNetwork getNetwork() {
        return network;
    }

}
