package org.beldelin.network.data;

import org.locationtech.jts.geom.LineString;
import org.beldelin.network.Network;

/**
 * The object of a network edge.
 */
public class EdgeProperties {

    private final Network network;
    private final NodeProperties nodeA;
    private final NodeProperties nodeB;
    private final LineString geometry;
    private final double time;

    /**
     * @param network the network of the edge
     * @param nodeA the object of node A
     * @param nodeB the object of node B
     * @param geometry the line from node A to node B
     * @param time the travel time in milliseconds, 0 on a timetable edge
     */
    public EdgeProperties(Network network, NodeProperties nodeA, NodeProperties nodeB, LineString geometry, double time) {
        this.network = network;
        this.nodeA = nodeA;
        this.nodeB = nodeB;
        this.geometry = geometry;
        this.time = time;
    }

    public Network getNetwork() {
        return network;
    }

    public NodeProperties getNodeA() {
        return nodeA;
    }

    public NodeProperties getNodeB() {
        return nodeB;
    }

    public LineString getGeometry() {
        return geometry;
    }

    public double getTime() {
        return time;
    }
}
