package org.beldelin.network.dijkstra;

import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Node;

/**
 * Represents a Node for the Dijkstra algorithm.
 */
public final class DijkstraNode implements Comparable<DijkstraNode> {
    private final Node node;
    private final NodeState state;
    private final Edge from;
    private boolean visited = false;
    
    /**
     * 
     * @param node the graph node
     * @param state the cumulated state to get this node
     * @param from the edge to reach this node
     */
    public DijkstraNode(Node node, NodeState state, Edge from) {
        this.node = node;
        this.state = state;
        this.from = from;
    }

    public Node getNode() {
        return node;
    }

    public double getCost() {
        return state.getCost();
    }
    
    public long getTime() {
        return state.getTime();
    }

    public NodeState getState() {
        return state;
    }

    public Edge getFrom() {
        return from;
    }

    public boolean isVisited() {
        return visited;
    }

    /**
     * Package-private so only the finders in this package mark nodes as visited.
     */
    void setVisited() {
        this.visited = true;
    }
    
    /**
     * Orders by cumulative cost only, so the queue polls the cheapest node first; equal costs
     * compare as 0.
     */
    @Override
    public int compareTo(DijkstraNode dn) {
        return state.getCost() < dn.state.getCost() ? -1 : state.getCost() > dn.state.getCost() ? 1 : 0;
    }
}
