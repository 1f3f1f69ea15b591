package org.beldelin.network.dijkstra;

import java.util.List;

import org.geotools.graph.structure.Node;
import org.beldelin.graph.pathfinder.Path;
import org.beldelin.network.NetworkLocation;

/**
 * Calculation interface for shortest paths in a network.
 */
public interface NetworkPathFinder {

    /**
     * Performs all calculations.
     * The next call to calculate() will have no effect.
     */
    void calculate();

    /**
     * Performs all calculations up to a maximum cost.
     * 
     * @param maxCost the limit value
     */
    void calculate(double maxCost);

    /**
     * Performs one step of calculation.
     * 
     * @return true if all possible paths have been explored, i.e. if computation is complete.
     */
    boolean calculateOneStep();

    /**
     * Retrieves the computed cost for a destination.
     * If the end of calculation has not been reached, the returned value is not fixed.
     * 
     * @param locDest destination location
     * @return the cost or null if the node is not reached
     */
    Double getCost(NetworkLocation locDest);

    /**
     * Retrieves the computed cost for a node.
     * If the end of calculation has not been reached, the returned value is not fixed.
     * 
     * @param n destination node
     * @return the cost or null if the node is not reached
     */
    Double getCost(Node n);

    /**
     * Retrieves the best computed cost for a set of destinations.
     * If the end of calculation has not been reached, the returned value is not fixed.
     * The minimal value of (getCost(dest) for dest in locDest) 
     * 
     * @param locDest destination locations
     * @return the best cost or null if no node is reached
     */
    Double getBestCost(List<NetworkLocation> locDest);

    /**
     * Retrieves the computed arrival time for a node.
     * If the end of calculation has not been reached, the returned value is not fixed.
     * 
     * @param n destination node
     * @return the date or null if the node is not reached
     */
    Long getTime(Node n);

    /**
     * Same reachability rules as getPath; in the reverse finder, stored routes run toward the
     * destinations.
     */
    Node getParent(Node n);

    /**
     * Retrieves the shortest path for a destination.
     * If the end of calculation has not been reached, the returned value is not fixed.
     * 
     * @param destNode destination node
     * @return the path from the closest source node to the destination node or null if no path found
     */
    Path getPath(Node destNode);

    /**
     * Retrieves the shortest path for a destination.
     * If the end of calculation has not been reached, the returned value is not fixed.
     * 
     * @param destLoc destination location
     * @return the path from the closest source location to the destination or null if no path found
     */
    Path getPath(NetworkLocation destLoc);

    /**
     * Returns all source locations.
     * 
     * @return all source locations
     */
    List<NetworkLocation> getSourceLocations();

    /**
     * The finders call the filter on every edge as each node is expanded, so a change made
     * mid-calculation affects only later expansions.
     */
    void setEdgeFilter(EdgeFilter filter);

    /**
     * The finders call acceptEdge on the returned filter for each edge.
     */
    EdgeFilter getEdgeFilter();
    
}
