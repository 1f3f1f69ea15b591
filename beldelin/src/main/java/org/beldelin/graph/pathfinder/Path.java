package org.beldelin.graph.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.geotools.graph.structure.Edge;
import org.geotools.graph.structure.Node;

/**
 * A path in a graph: a first node and the edges followed from it.
 */
public class Path {

    private final Node first;
    private final List<Edge> edges;

    public Path(Node first, List<Edge> edges) {
        this.first = first;
        this.edges = edges;
    }

    /**
     * A path without edges; new Path(null) is the empty path.
     */
    public Path(Node first) {
        this(first, Collections.<Edge>emptyList());
    }

    public Node getFirstNode() {
        return first;
    }

    public List<Edge> getEdges() {
        return edges;
    }

    /**
     * @return the nodes in travel order, none for the empty path
     */
    public List<Node> getNodes() {
        List<Node> nodes = new ArrayList<>();
        if(first == null) {
            return nodes;
        }
        Node n = first;
        nodes.add(n);
        for(Edge e : edges) {
            n = e.getOtherNode(n);
            nodes.add(n);
        }
        return nodes;
    }
}
