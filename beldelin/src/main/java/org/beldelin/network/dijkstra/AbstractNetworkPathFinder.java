package org.beldelin.network.dijkstra;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.geotools.graph.structure.Node;
import org.beldelin.network.NetworkLocation;

/**
 * Base of the Dijkstra path finders: the reached nodes, the queue ordered by cost and the loop of
 * the calculation; subclasses expand a node in {@link #cont(DijkstraNode)}.
 */
public abstract class AbstractNetworkPathFinder implements NetworkPathFinder {

    /** The best node of the search for each reached graph node */
    protected final Map<Node, DijkstraNode> nodemap = new HashMap<>();

    /** Nodes to expand, the least cost first */
    protected final PriorityQueue<DijkstraNode> queue = new PriorityQueue<>();

    /** The calculation stops once all these nodes are visited; null to search the whole network */
    protected Set<Node> endNodes = null;

    private final List<NetworkLocation> sources;
    private final long sourceTime;
    private EdgeFilter filter = EdgeFilter.ALL;

    /**
     * @param sources the source locations
     * @param time the source time in milliseconds
     */
    public AbstractNetworkPathFinder(List<NetworkLocation> sources, long time) {
        this.sources = sources;
        this.sourceTime = time;
    }

    /**
     * Queues the first nodes of the search; of two nodes on the same graph node, the cheaper is
     * kept.
     */
    protected void init(List<DijkstraNode> nodes) {
        for(DijkstraNode dn : nodes) {
            DijkstraNode old = nodemap.get(dn.getNode());
            if(old == null || dn.getCost() < old.getCost()) {
                nodemap.put(dn.getNode(), dn);
                queue.add(dn);
            }
        }
    }

    /**
     * Expands a node taken from the queue.
     */
    protected abstract void cont(DijkstraNode current);

    @Override
    public void calculate() {
        calculate(Double.NaN);
    }

    /**
     * @param maxCost the limit value, NaN for no limit
     */
    @Override
    public void calculate(double maxCost) {
        while(!step(maxCost)) {
        }
    }

    @Override
    public boolean calculateOneStep() {
        return step(Double.NaN);
    }

    private boolean step(double maxCost) {
        DijkstraNode current = queue.poll();
        if(current == null) {
            return true;
        }
        if(current.getCost() > maxCost) {
            // left in the queue for a later calculation with a higher limit
            queue.add(current);
            return true;
        }
        cont(current);
        return queue.isEmpty() || endNodes != null && endNodes.stream().allMatch(
                n -> nodemap.containsKey(n) && nodemap.get(n).isVisited());
    }

    @Override
    public Double getCost(Node n) {
        DijkstraNode dn = nodemap.get(n);
        return dn == null || dn.getState().isNull() ? null : dn.getCost();
    }

    @Override
    public Long getTime(Node n) {
        DijkstraNode dn = nodemap.get(n);
        return dn == null || dn.getState().isNull() ? null : dn.getTime();
    }

    @Override
    public Node getParent(Node n) {
        DijkstraNode dn = nodemap.get(n);
        return dn == null || dn.getFrom() == null ? null : dn.getFrom().getOtherNode(n);
    }

    @Override
    public Double getBestCost(List<NetworkLocation> locDest) {
        NetworkLocation loc = getBestDestLoc(locDest);
        return loc == null ? null : getCost(loc);
    }

    /**
     * @return the reached location of least cost, null if none is reached
     */
    public NetworkLocation getBestDestLoc(List<NetworkLocation> locDest) {
        NetworkLocation best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        for(NetworkLocation loc : locDest) {
            Double cost = getCost(loc);
            if(cost != null && (best == null || cost < bestCost)) {
                best = loc;
                bestCost = cost;
            }
        }
        return best;
    }

    @Override
    public List<NetworkLocation> getSourceLocations() {
        return sources;
    }

    public long getSourceTime() {
        return sourceTime;
    }

    @Override
    public void setEdgeFilter(EdgeFilter filter) {
        this.filter = filter;
    }

    @Override
    public EdgeFilter getEdgeFilter() {
        return filter;
    }
}
