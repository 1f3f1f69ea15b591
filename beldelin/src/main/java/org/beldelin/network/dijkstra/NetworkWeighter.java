package org.beldelin.network.dijkstra;

import org.geotools.graph.structure.Edge;
import org.beldelin.network.NetworkLocation;

/**
 * An interface to store states for each edge of the calculation.
 * 
 * The NetworkWeighter interface determine a weight for each edge. 
 * It is used in order to math several criteria for a shortest path, like time and price.
 */
public interface NetworkWeighter {
    
    /**
     * Calculates a new state from a state and going through an edge.
     * 
     * This method must be called only at the right time for the edge from
     * 
     * @param state the current state in the origin node
     * @param from the edge to go through for the next state
     * @param nextState the result state in the other side of the edge
     */
    void getNextState(NodeState state, Edge from, NodeState nextState);
    
    /**
     * Gets the first state when the route starts on an arbitrary location on a edge.
     * 
     * @param loc NetworkLocation
     * @param time start time
     * @return the first state
     */
    NodeState getFirstState(NetworkLocation loc, long time);
    
    /**
     * Gets the last state when the route finishes on an arbitrary location on a edge.
     * 
     * @param state the current state
     * @param loc NetworkLocation
     * @return the state at the exact location
     */
    NodeState getEndState(NodeState state, NetworkLocation loc);
}
