package org.beldelin.network.dijkstra;

import org.geotools.graph.structure.Edge;

/**
 * An interface to test an edge. 
 * Allows the user to do specific edge filtering.
 */
public interface EdgeFilter {
    /**
     * Accepts every edge; one shared stateless instance.
     */
    EdgeFilter ALL = new EdgeFilter() {
        @Override
        public final boolean acceptEdge(Edge e) {
            return true;
        }
    };
    
    /**
     * Tests if this edge is pertinent for the algorithm.
     * 
     * @param e the edge to test
     * @return false if this edge must be ignored
     */
    boolean acceptEdge(Edge e);
}
