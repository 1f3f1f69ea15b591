package org.beldelin.network.dijkstra;

import org.geotools.graph.structure.Edge;
import org.beldelin.network.NetworkLocation;

/**
 * An interface to store states for each edge of the calculation.
 * 
 * The NetworkReverseWeighter interface determines a weight for each edge when searching backwards from destinations. 
 * It is used in order to math several criteria for a shortest path, like time and price.
 */
public interface NetworkReverseWeighter {
    
    /**
     * Calculates a previous state from a state and going backwards through an edge.
     * 
     * This method must be called only at the right time for the edge from
     * 
     * @param state the current state in the origin node
     * @param from the edge to go through for the next state
     * @param nextState the result state in the other side of the edge
     */
    void getReverseNextState(NodeState state, Edge from, NodeState nextState);
    
    /**
     * Gets the first state when the route starts on an arbitrary location on a edge.
     * 
     * @param destLoc destination location
     * @param destTime time of arrival
     * @return the first state
     */
    NodeState getReverseFirstState(NetworkLocation destLoc, long destTime);
    
    /**
     * Gets the last state when the route finishes on an arbitrary location on a edge.
     * 
     * @param state the current state
     * @param destLoc the location of arrival
     * @return the state at the exact location
     */
    NodeState getReverseEndState(NodeState state, NetworkLocation destLoc);
}
