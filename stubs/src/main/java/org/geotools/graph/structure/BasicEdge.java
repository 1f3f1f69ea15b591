/*
 * Stand-in for GeoTools' graph structure (GeoTools is not served by Maven Central): the members
 * that the network builders and path finders call.
 */
package org.geotools.graph.structure;

/**
 * An edge from node A to node B, added to the edges of both nodes.
 */
public class BasicEdge extends BasicGraphable implements Edge {

    private final Node nodeA;
    private final Node nodeB;

    public BasicEdge(Node nodeA, Node nodeB) {
        this.nodeA = nodeA;
        this.nodeB = nodeB;
        nodeA.add(this);
        if(nodeB != nodeA) {
            nodeB.add(this);
        }
    }

    @Override
    public Node getNodeA() {
        return nodeA;
    }

    @Override
    public Node getNodeB() {
        return nodeB;
    }

    @Override
    public Node getOtherNode(Node node) {
        return node == nodeA ? nodeB : node == nodeB ? nodeA : null;
    }
}
