/*
 * Runs a backward shortest-path search from destination locations, using a NetworkReverseWeighter
 * that turns each edge crossed in reverse into an earlier NodeState, starting from a destination
 * time. The constructors seed the destinations and hand them to init, and cont expands nodes by
 * following edges against their direction, recording in nodemap each node's best state and the
 * edge leading toward a destination. getPath then walks from a start node forward to a seed, and
 * getCost derives a start location's cost from its entry node's state.
 */
package org.beldelin.network.dijkstra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.geotools.graph.structure.DirectedNode;
import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Node;
import org.beldelin.graph.pathfinder.Path;
import org.beldelin.network.NetworkLocation;

/**
 * Calculation of a shortest path for a network, searching backwards from the destinations.
 * 
 * Uses a user defined NetworkReverseWeighter.
 */
 public final class ReverseDijkstraNetworkPathFinder extends AbstractNetworkPathFinder {
     
    private final NetworkReverseWeighter weighter;
    
    /**
     * Scratch state reused by each relaxation and cloned before storage.
     */
    private final NodeState nextState = new NodeState(0, 0);
    
    /**
     * Creates a new instance for set of NetworkLocation and a NetworkReverseWeighter
     * 
     * @param dests all the destination locations
     * @param weighter an interface for the weight calculation
     * @param destTime the destination time (in milliseconds) 
     */
    public ReverseDijkstraNetworkPathFinder(List<NetworkLocation> dests, NetworkReverseWeighter weighter, long destTime) {
        super(dests, destTime);
        this.weighter = weighter;
        List<DijkstraNode> nodes = new ArrayList<>();
        for(NetworkLocation loc : dests) {
            if(loc.getGraphElem() instanceof Node)
                nodes.add(new DijkstraNode((Node) loc.getGraphElem(), weighter.getReverseFirstState(loc, destTime), null)); 
            else {
                // A destination on an edge is left through the edge's A node when going backwards.
                Edge e = (Edge)loc.getGraphElem();
                nodes.add(new DijkstraNode(e.getNodeA(), weighter.getReverseFirstState(loc, destTime), null)); 
            }
        }
        init(nodes);
    }
    
    /**
     * Creates a new instance for set of NetworkLocation, start locations and a NetworkReverseWeighter
     * 
     * @param dests all the destination locations
     * @param startLocs all the start locations
     * @param weighter an interface for the weight calculation
     * @param destTime the destination time (in milliseconds) 
     */
    public ReverseDijkstraNetworkPathFinder(List<NetworkLocation> dests, List<NetworkLocation> startLocs, NetworkReverseWeighter weighter, long destTime) {
        this(dests, weighter, destTime);
        // Start locations on an edge attach through their B node, the end a forward traveller
        // would leave by.
        endNodes = new HashSet<>();
        for(NetworkLocation loc : startLocs) {
            if(loc.getGraphElem() instanceof Node)
                endNodes.add((Node) loc.getGraphElem());
            else {
                Edge e = (Edge)loc.getGraphElem();
                endNodes.add(e.getNodeB());
            }
        }
    }
    
    @Override
    public Path getPath(Node start) {
        DijkstraNode dn = nodemap.get(start);
        if(dn == null)
            return null;
        
        List<Edge> edges = new ArrayList<>();
        // Walking from the start toward a seed follows the travel direction, so edges are appended
        // rather than prepended, and the Path begins at the start node.
        while(dn.getFrom() != null) {
            edges.add(dn.getFrom());
            dn = nodemap.get(dn.getFrom().getOtherNode(dn.getNode()));
        } 
        return new Path(start, edges);
    }

    @Override
    public Path getPath(NetworkLocation startLoc) {
        // An edge start location is resolved through its B node, mirroring the forward finder's
        // A-node rule.
        if(startLoc.getGraphElem() instanceof Node)
            return getPath((Node) startLoc.getGraphElem());
        else
            return getPath(((Edge) startLoc.getGraphElem()).getNodeB());
    }
    
    @Override
    public Double getCost(NetworkLocation locStart) {
        DijkstraNode node;
        if(locStart.getGraphElem() instanceof Node) {
            node = nodemap.get(locStart.getGraphElem());
        } else {
            Edge edge = (Edge) locStart.getGraphElem();
            NetworkLocation srcLoc = null;
            for(NetworkLocation l : getSourceLocations()) {
                if(l.getGraphElem() == edge) 
                    srcLoc = l;
            } 
            // A start on any destination edge costs 0.0, whatever its position relative to the
            // destination on that edge.
            if(srcLoc != null) {
                return 0.0;
            }
            // Otherwise the cost is read from the B node's state, adjusted by the weighter to the
            // exact start location.
            node = nodemap.get(edge.getNodeB());
        }
        if(node != null && !node.getState().isNull())
            return weighter.getReverseEndState(node.getState(), locStart).getCost();
        else
            return null;
    }
    
    public NetworkReverseWeighter getWeighter() {
        return weighter;
    }

    @Override
    protected final void cont(DijkstraNode current) {
        // Checks the dequeued instance's own flag, so only a repeat of that same instance is
        // skipped here.
        if(current.isVisited())
            return;
        
        current.setVisited();
        Iterator itr = current.getNode().getEdges().iterator();
        while(itr.hasNext()) {
            Edge e = (Edge) itr.next();
            if(!getEdgeFilter().acceptEdge(e))
                continue;
            
            Node related = e.getOtherNode(current.getNode());
            
            // check for directed graph
            if(related instanceof DirectedNode && related != e.getNodeA())
                continue;
            
            DijkstraNode reldn = nodemap.get(related);
            if(reldn == null || !reldn.isVisited()) {
                weighter.getReverseNextState(current.getState(), e, nextState);
                // Only a strictly lower cost replaces an unvisited node's state, so equal-cost
                // alternatives keep the first found.
                if(reldn == null || nextState.getCost() < reldn.getCost()) {
                    reldn = new DijkstraNode(related, nextState.clone(), e);
                    nodemap.put(related, reldn);
                    queue.add(reldn);
                }
            }
        }
    }

}
