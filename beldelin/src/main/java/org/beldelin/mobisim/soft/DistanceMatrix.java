package org.beldelin.mobisim.soft;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.beldelin.data.IOFeature;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;
import org.beldelin.network.ModeFilter;
import org.beldelin.network.dijkstra.DefaultWeighter;
import org.beldelin.network.dijkstra.DijkstraNetworkPathFinder;

/**
 * Handle distance matrix from each origin to destinations.
 * The distance is euclidean or network distance.
 * 
 */
public class DistanceMatrix {
    
    /**
     * Lower bounds on distance. MIN_DIST applies to euclidean distance in coordinate units.
     * MIN_DUR applies to network cost converted to minutes.
     */
    static public double MIN_DIST = 100; // 100m ou 2min
    static public double MIN_DUR = 2;

    private NetworkProcess netProcess;
    private Map<File, Map<Coordinate, float[]> > distances;
    private Map<File, List<DefaultFeature>>      destinations;

    public DistanceMatrix(NetworkProcess netProcess) {
         this.netProcess = netProcess;

         // getMatrix is not synchronized, so the outer map and each per-file map are synchronized
         // maps.
         distances = Collections.synchronizedMap(new HashMap<File, Map<Coordinate, float[]> >());
         destinations = new HashMap<>();
    }

    /**
     * Get the distances to all destinations for a specified origin
     * 
     * dist(i,j)
     * @param fDest shapefile for destinations
     * @param start origin
     * @return array of distances
     */
    public float[] getMatrix(File fDest, Coordinate start) {
        // Loads the destinations and creates the per-file distance map before distances.get(fDest)
        // is used below.
        getDestinations(fDest);

        // Results are cached per file and per origin coordinate. Repeated origins reuse the stored
        // array.
        if(!distances.get(fDest).containsKey(start)) {
            float[] dists = calcMatrix(fDest, start);

            distances.get(fDest).put(start, dists);
        }

        return distances.get(fDest).get(start);
    }

    /**
     * @param fDest shapefile for destinations
     * @return list of all destinations features
     */
    public synchronized List<DefaultFeature> getDestinations(File fDest) {
        // Each file is loaded only once. IOException is rethrown unchecked, so callers get no
        // checked exception.
        if(!destinations.containsKey(fDest)) {
            try {
                destinations.put(fDest, IOFeature.loadFeatures(fDest));
                distances.put(fDest, Collections.synchronizedMap(new HashMap<Coordinate, float[]>()));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        return destinations.get(fDest);
    }

    /**
     * 
     * @param fDest shapefile for destinations
     * @param start origin
     * @return array of distances between given origin and all destinations
     * @see #getMatrix(java.io.File, org.locationtech.jts.geom.Coordinate) 
     */
    public float[]     calcMatrix(File fDest, Coordinate start) {
        List<DefaultFeature> dests = getDestinations(fDest);
        // dists[k] is the distance to dests.get(k). Callers rely on this order.
        float[] dists = new float[dests.size()];

        if(netProcess != null) {
            int i = 0;
            // One path finder per origin, limited to 28,800,000 ms (8 h), is reused for every
            // destination.
            DijkstraNetworkPathFinder pathFinder = netProcess.getPathFinder(new DefaultFeature("1", new GeometryFactory().createPoint(start)),
                        28800000L, // 8h
                        new DefaultWeighter());

            for(Feature dest : dests) {
                // Converts cost from ms to minutes, then floors it. For example, 90,000 ms gives
                // 1.5 min, which is raised to 2.
                double dist = netProcess.getCost(pathFinder, dest)/60000.0;
                if(dist < MIN_DUR) {
                    dist = MIN_DUR;
                }
                dists[i++] = (float)dist;
            }

        } else {
            int i = 0;
            for(Feature dest : dests) {
                // Straight-line distance to the destination centroid. For example, 40 is raised to
                // 100.
                double dist = start.distance(dest.getGeometry().getCentroid().getCoordinate());
                if(dist < MIN_DIST) {
                    dist = MIN_DIST;
                }

                dists[i++] = (float)dist;
            }
        }

        return dists;
    }

    /**
     * Calculate distance from EST / DEC zone to a destination 
     * @param start Origin in DEC zones
     * @param dest destination feature
     * @return distance from zone to destination
     */
    public final double getDistance(Coordinate start, Feature dest) { 
        // Applies the same floors as calcMatrix. It computes a single destination with no caching,
        // and runs a new network search on each call.
        double dist;

        if(netProcess != null) {
            dist = netProcess.getCost(new DefaultFeature("1", new GeometryFactory().createPoint(start)), dest, 28800000L, new DefaultWeighter(), ModeFilter.ALL, Double.NaN)/60000.0;

            if(dist < MIN_DUR) {
                dist = MIN_DUR;
            }
        } else {
            dist = start.distance(dest.getGeometry().getCentroid().getCoordinate());
            if(dist < MIN_DIST) {
                dist = MIN_DIST;
            }
        }

        return dist;
    }
}
