/*
 * Stand-in for GeoTools' graph structure (GeoTools is not served by Maven Central): the members
 * that the network builders and path finders call.
 */
package org.geotools.graph.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an undirected graph.
 */
public class BasicNode extends BasicGraphable implements Node {

    private final List<Edge> edges = new ArrayList<>();

    @Override
    public List<Edge> getEdges() {
        return edges;
    }

    @Override
    public void add(Edge e) {
        edges.add(e);
    }
}
