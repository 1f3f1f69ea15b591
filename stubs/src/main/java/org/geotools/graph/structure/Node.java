/*
 * Stand-in for GeoTools' graph structure (GeoTools is not served by Maven Central): the members
 * that the network builders and path finders call.
 */
package org.geotools.graph.structure;

import java.util.List;

/**
 * A node of a graph.
 */
public interface Node extends Graphable {

    /**
     * @return the edges incident to this node
     */
    List<Edge> getEdges();

    void add(Edge e);
}
