/*
 * Runs a forward shortest-path search over a geotools graph from one or more source locations,
 * with a NetworkWeighter turning each edge crossing into a new NodeState that carries cost and
 * time. The constructors seed one DijkstraNode per source and hand the seeds to init, and cont
 * then expands one node at a time, recording in nodemap each node's best state and the edge it was
 * reached by. getPath rebuilds a route by following those edges back to a seed. getNetworkPath
 * wraps that route with the matching source, the final cost and the duration. A location on an
 * edge enters the search at the edge's B node and is reached from its A node, except when a source
 * lies earlier on the same edge.
 */
package org.beldelin.network.dijkstra;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.geotools.graph.structure.DirectedNode;
import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Node;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.beldelin.graph.Util;
import org.beldelin.graph.pathfinder.Path;
import org.beldelin.network.Network;
import org.beldelin.network.NetworkLocation;
import org.beldelin.network.data.EdgeProperties;

/**
 * Calculation of a shortest path for a network.
 * 
 * Uses a user defined NetworkWeighter.
 */
 public final class DijkstraNetworkPathFinder extends AbstractNetworkPathFinder {
     
    /**
     * Computes every state the search stores: first states for sources, next states across edges
     * and end states at destinations.
     */
    private final NetworkWeighter weighter;
    
    /**
     * Scratch state reused by every relaxation in cont; it is cloned before being stored, so
     * stored DijkstraNodes never share it.
     */
    private final NodeState nextState = new NodeState(0, 0);
    
    /**
     * Creates a new instance for set of NetworkLocation and a NetworkWeighter
     * 
     * @param sources all the source locations
     * @param weighter an interface for the weight calculation
     * @param startTime the start time (in milliseconds) 
     */
    public DijkstraNetworkPathFinder(List<NetworkLocation> sources, NetworkWeighter weighter, long startTime) {
        super(sources, startTime);
        this.weighter = weighter;
        List<DijkstraNode> nodes = new ArrayList<>();
        for(NetworkLocation loc : sources) {
            // A source on a node starts there; a source on an edge starts at the edge's B node,
            // with whatever first state the weighter gives for that location.
            if(loc.getGraphElem() instanceof Node)
                nodes.add(new DijkstraNode((Node) loc.getGraphElem(), weighter.getFirstState(loc, startTime), null)); 
            else {
                Edge e = (Edge)loc.getGraphElem();
                nodes.add(new DijkstraNode(e.getNodeB(), weighter.getFirstState(loc, startTime), null)); 
            }
        }
        // Seeds have no from edge, which is what ends the backward walk in getPath.
        init(nodes);
    }
    
    /**
     * Creates a new instance for set of NetworkLocation, destination locations and a NetworkWeighter
     * 
     * @param sources all the source locations
     * @param destLocs all the destination locations
     * @param weighter an interface for the weight calculation
     * @param startTime the start time (in milliseconds) 
     */
    public DijkstraNetworkPathFinder(List<NetworkLocation> sources, List<NetworkLocation> destLocs, NetworkWeighter weighter, long startTime) {
        this(sources, weighter, startTime);
        // Collects the nodes the destinations attach to: the node itself, or the A node for a
        // destination on an edge, since that is where the forward search reaches the edge.
        endNodes = new HashSet<>();
        for(NetworkLocation loc : destLocs) {
            if(loc.getGraphElem() instanceof Node)
                endNodes.add((Node) loc.getGraphElem());
            else {
                Edge e = (Edge)loc.getGraphElem();
                endNodes.add(e.getNodeA());
            }
        }
    }
    
    @Override
    public Path getPath(Node n) {
        // Returns null when the node was never reached by the search.
        DijkstraNode dn = nodemap.get(n);
        if(dn == null)
            return null;
        
        List<Edge> edges = new ArrayList<>();
        // Walks the from edges back to a seed, prepending each one so that the list runs from
        // source to destination; e.g. C reached by BC from B, and B by AB from seed A, gives [AB,
        // BC] starting at A.
        while(dn.getFrom() != null) {
            edges.add(0, dn.getFrom());
            dn = nodemap.get(dn.getFrom().getOtherNode(dn.getNode()));
        } 
        return new Path(dn.getNode(), edges);
    }

    @Override
    public Path getPath(NetworkLocation destLoc) {
        if(destLoc.getGraphElem() instanceof Node)
            return getPath((Node) destLoc.getGraphElem());
        else {
            // destination on same edge
            if(getSrcLocIfSameEdge(destLoc) != null)
                return new Path(null);
            return getPath(((Edge) destLoc.getGraphElem()).getNodeA());
        }
    }
    
    /**
     * Retrieves the shortest path for a destination. 
     * Unlike getPath() which gives only Edges of the network, getNetworkPath() gives the complete path
     * from the origin to the destination.
     * 
     * @param destLoc destination to reach
     * @return the paths from the closest source location (origin) to the destination
     */
    public NetworkPath getNetworkPath(NetworkLocation destLoc) {
        Path path = getPath(destLoc);
        // Null when the destination's entry node was not reached.
        if(path == null)
            return null;
        Node startNode = path.getFirstNode();
        NetworkLocation srcLoc = null;
        if(startNode == null) {
            srcLoc = getSrcLocIfSameEdge(destLoc);
        } else {
            // Matches the source whose entry node (the node itself, or B for an edge) is the
            // path's first node; if several match, the last one in the list is kept.
            for(NetworkLocation loc : getSourceLocations()) {
                if(loc.getGraphElem() instanceof Node) {
                    if(loc.getGraphElem() == startNode)
                        srcLoc = loc;
                } else {
                    if(((Edge)loc.getGraphElem()).getNodeB() == startNode)
                        srcLoc = loc;
                }
            }
        }
            
        // Duration is the arrival time in the destination's end state minus the search's start
        // time.
        return new NetworkPath(srcLoc, destLoc, path, getCost(destLoc), getNodeState(destLoc).getTime() - getSourceTime());
    }
    
    /**
     * Resolves a destination to its end state, or null when its entry node is unreached or holds
     * NULL_STATE (time Long.MAX_VALUE).
     */
    private NodeState getNodeState(NetworkLocation locDest) {
        DijkstraNode node;
        if(locDest.getGraphElem() instanceof Node) {
            node = nodemap.get(locDest.getGraphElem());
        } else {
            Edge edge = (Edge) locDest.getGraphElem();
            // destination on same edge
            if(getSrcLocIfSameEdge(locDest) != null) {
                // In the same-edge case the source's first state is returned as is, without
                // passing through getEndState.
                return weighter.getFirstState(getSrcLocIfSameEdge(locDest), getSourceTime());
            }
            // Any other edge destination is reached through its A node.
            node = nodemap.get(edge.getNodeA());
        }
        if(node != null && !node.getState().isNull())
            return weighter.getEndState(node.getState(), locDest);
        return null;
    }
    
    @Override
    public Double getCost(NetworkLocation locDest) {
        NodeState state = getNodeState(locDest);
        if(state != null && !state.isNull())
            return state.getCost();
        return null;
    }
    
    /**
     * Only valid for edge destinations because of the unchecked cast; keeps the last source on
     * that edge and returns it only if it is not past the destination from node A, e.g. source at
     * 10 and destination at 25 qualifies, source at 30 does not and the route goes round through
     * node A.
     */
    private NetworkLocation getSrcLocIfSameEdge(NetworkLocation destLoc) {
        Edge edge = (Edge) destLoc.getGraphElem();
        NetworkLocation srcLoc = null;
        for(NetworkLocation l : getSourceLocations()) {
            if(l.getGraphElem() == edge) 
                srcLoc = l;
        } 
        if(srcLoc != null && srcLoc.getLengthFromNodeA() <= destLoc.getLengthFromNodeA()) 
            return srcLoc;
        else
            return null;
    }

    public NetworkWeighter getWeighter() {
        return weighter;
    }

    @Override
    protected final void cont(DijkstraNode current) {
        // The map entry, not the dequeued instance, is checked: when a cheaper DijkstraNode
        // replaces a node, the older copy stays in the queue, and it returns here once the node's
        // current entry has been expanded.
        DijkstraNode dn = nodemap.get(current.getNode());
        if(dn.isVisited())
            return;
        
        current.setVisited();
        Iterator itr = current.getNode().getEdges().iterator();
        while(itr.hasNext()) {
            Edge e = (Edge) itr.next();
            if(!getEdgeFilter().acceptEdge(e))
                continue;
            
            Node related = e.getOtherNode(current.getNode());
            
            // check for directed graph
            if(related instanceof DirectedNode && related != e.getNodeB())
                continue;
            
            DijkstraNode reldn = nodemap.get(related);
            // Visited nodes are final; an unvisited one is replaced only by a strictly lower cost,
            // so ties keep the first state found.
            if(reldn == null || !reldn.isVisited()) {
                weighter.getNextState(current.getState(), e, nextState);
                if(reldn == null || nextState.getCost() < reldn.getCost()) {
                    // Cloning detaches the stored state from the shared scratch buffer.
                    reldn = new DijkstraNode(related, nextState.clone(), e);
                    nodemap.put(related, reldn);
                    queue.add(reldn);
                }
            }
        }
    }

    /**
     * Stores a complete path from a NetworkLocation origin to a NetworkLocation destination.
     */
    public final class NetworkPath {
        private final NetworkLocation origin;
        private final NetworkLocation destination;
        private final Path path;
        private final double finalCost;
        private final long duration;

        public NetworkPath(NetworkLocation origin, NetworkLocation destination, Path path, double finalCost, long duration) {
            this.origin = origin;
            this.destination = destination;
            this.path = path;
            this.finalCost = finalCost;
            this.duration = duration;
        }

        public NetworkLocation getDestination() {
            return destination;
        }

        public NetworkLocation getOrigin() {
            return origin;
        }
        
        public List<Edge> getEdges() {
            return path.getEdges();
        }
        
        /**
         * Adds the origin's edge, then the path edges, then the destination's edge unless it is
         * the origin's own edge, so the same-edge case lists that edge once.
         */
        public List<Edge> getAllEdges() {
            List<Edge> edges = new ArrayList<>();
            if(origin.getGraphElem() instanceof Edge)
                edges.add((Edge) origin.getGraphElem());
            edges.addAll(path.getEdges());
            if(destination.getGraphElem() instanceof Edge) {
                Edge e = (Edge) destination.getGraphElem();
                if(origin.getGraphElem() != e)
                    edges.add(e);
            }
            return edges;
        }
        
        public List<Node> getNodes() {
            return path.getNodes();
        }
        
        /**
         * Each edge's object is cast to EdgeProperties to reach its network.
         */
        public Set<Network> getUsedNetworks() {
            HashSet<Network> nets = new HashSet<>();
            for(Edge e : getAllEdges())
                nets.add(((EdgeProperties) e.getObject()).getNetwork());
            return nets;
        }
        
        public EnumSet<Network.Mode> getUsedModes() {
            EnumSet<Network.Mode> modes = EnumSet.noneOf(Network.Mode.class);
            for(Edge e : getAllEdges())
                modes.add(((EdgeProperties) e.getObject()).getNetwork().getMode());
            return modes;
        }

        /**
         * Delegates to the enclosing finder, so any node it reached can be queried, not only those
         * on this path.
         */
        public long getTime(Node n) {
            return DijkstraNetworkPathFinder.this.getTime(n);
        }
        
        public double getCost(Node n) {
            return DijkstraNetworkPathFinder.this.getCost(n);
        }

        public long getStartTime() {
            return DijkstraNetworkPathFinder.this.getSourceTime();
        }

        public long getDuration() {
            return duration;
        }

        public double getFinalCost() {
            return finalCost;
        }
        
        /**
         * Sums the piece of the origin's edge after node B, the full path edges and the piece of
         * the destination's edge up to node A; the connector lines to the network are not counted
         * here.
         */
        public double getLength() {
            double length = 0;
            Geometry line = getOrigin().getLineFromNodeB();
            if(line != null) {
                length += line.getLength();
            }
            for(Edge e : getEdges())
                length += Util.getGeometry(e).getLength();
            line = getDestination().getLineFromNodeA();
            if(line != null)
                length += line.getLength();
            return length;
        }
        
        /**
         * Unlike getLength, this also includes each end's connector line to the network;
         * zero-length pieces are skipped, and at least one piece must remain because the geometry
         * factory is taken from the first line.
         */
        public MultiLineString getPathGeom() {
            List<LineString> lines = new ArrayList<>();
            Geometry line = getOrigin().getLineToNetwork();
            if(line.getLength() > 0)
                lines.add((LineString) line);
            line = getOrigin().getLineFromNodeB();
            if(line != null && line.getLength() > 0)
                lines.add((LineString) line);
            for(Edge e : getEdges())
                lines.add((LineString) Util.getGeometry(e));
            line = getDestination().getLineFromNodeA();
            if(line != null && line.getLength() > 0)
                lines.add((LineString) line);
            line = getDestination().getLineToNetwork();
            if(line.getLength() > 0)
                lines.add((LineString) line);
            return lines.get(0).getFactory().createMultiLineString(lines.toArray(new LineString[0]));
        }
    }
}
