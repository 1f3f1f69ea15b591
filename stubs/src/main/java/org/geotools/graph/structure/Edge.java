/*
 * Stand-in for GeoTools' graph structure (GeoTools is not served by Maven Central): the members
 * that the network builders and path finders call.
 */
package org.geotools.graph.structure;

/**
 * An edge between two nodes.
 */
public interface Edge extends Graphable {

    Node getNodeA();

    Node getNodeB();

    /**
     * @return the node at the other end of this edge from node
     */
    Node getOtherNode(Node node);
}
